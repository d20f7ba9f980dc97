package app.dubai;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;

import app.dubai.requestHandler.ApiUtils;
import app.dubai.vpn.R;
import app.utils.UserDefaults;

import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;

import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class Application extends android.app.Application {
    private static Application instance;

    public static boolean isConnected, isConnectAttempted, isOpenConnect;

    /** The config document that SplashActivity reads. */
    public DocumentReference ref;
    /** Put before the user name that the login sends. */
    public String prefix = "";
    /** The app's id at the server. */
    public String customAppID = "1";

    public static Application getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        ref = FirebaseFirestore.getInstance().collection("config").document("urls");
    }

    public static boolean hasPermissions(Context context, String... permissions) {
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) return false;
        }
        return true;
    }

    /** Writes text to the file that LoginActivity reads, in the app folder under root. */
    private void writeToAppFolder(File root, String name, String text) {
        File dir = new File(root, getString(R.string.app));
        dir.mkdirs();
        try (FileWriter writer = new FileWriter(new File(dir, name))) {
            writer.write(text);
        } catch (IOException e) {
            Log.e("Application", "cannot write " + name, e);
        }
    }

    /** The credentials stay in the app's private files, where other apps cannot read them. */
    public void writeToSDFile(String username, String pass) {
        writeToAppFolder(getFilesDir(), "cred.txt", username + "~~" + pass);
    }

    public void writeUDIDToSDFile(String udid) {
        writeToAppFolder(Environment.getExternalStorageDirectory(), "udid.txt", udid);
    }

    public void runInBackground(Runnable runnable) {
        new Thread(runnable).start();
    }

    /** Registers the saved push id with the saved push URL. */
    public void updatePushID() {
        UserDefaults defaults = new UserDefaults(this);
        ApiUtils.getAPIService()
                .setPush(defaults.getPushUrl(), prefix + defaults.getUserName(), defaults.getOneSignalID(),
                        "android", customAppID)
                .subscribeOn(Schedulers.io())
                .subscribe(body -> Log.i("Push", body), e -> Log.e("Push", e.toString()));
    }
}
