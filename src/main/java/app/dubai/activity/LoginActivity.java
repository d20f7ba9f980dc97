/*
 * Runs the sign-in screen, where a single text field supplies both the username and the password
 * sent to the login API. onCreate wires the views, builds the progress HUD and calls
 * checkSavedPIN, which prefills the field from stored defaults or, once read permission is
 * granted, from a credentials file. The device id is also restored there, or created in
 * attemptLogin from ANDROID_ID with a Build-based fallback, then saved. performLogin sends the
 * request on an IO thread and handles the reply on the main thread. A success stores the server
 * data, marks the user logged in and opens DemoActivity.
 */
package app.dubai.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;

import app.dubai.Application;
import app.dubai.requestHandler.ApiUtils;
import app.dubai.vpn.R;
import app.utils.Connectivity;
import app.utils.FProgressHUD;
import app.utils.UserDefaults;

import com.nabinbhandari.android.permissions.PermissionHandler;
import com.nabinbhandari.android.permissions.Permissions;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    /**
     * Builds a stable pseudo-UUID from five digits, each the length of a Build field modulo 10.
     * For example, a BOARD of length 12 gives '2'. The digit string's hashCode becomes the high 64
     * bits and appName's hashCode the low 64 bits, each int sign-extended to a long.
     */
    public static String UniqueDeviceId(String appName) {

        String buildDigits = "" +
                (Build.BOARD.length() % 10) +
                (Build.BRAND.length() % 10) +
                (Build.DEVICE.length() % 10) +
                (Build.MANUFACTURER.length() % 10) +
                (Build.PRODUCT.length() % 10);

        // An appName is required for a unique UUID
        try {
            return new UUID(buildDigits.hashCode(), appName.hashCode()).toString();
        } catch (Exception e) {
            // A null appName throws NullPointerException, so the fixed "serial" string is used for
            // the low bits instead.
            return new UUID(buildDigits.hashCode(), "serial".hashCode()).toString();
        }
    }

    AppCompatEditText etUsername;
    Button loginButton;
    TextView statusText;
    ImageView visionToggle;
    FProgressHUD progressHud;
    /**
     * Device id sent with every login; it stays null until restored from defaults or the udid
     * file, or generated in attemptLogin.
     */
    String udid;

    /**
     * When both a username and a udid are already stored, they are restored directly. Otherwise
     * the saved files are read, which needs read permission. Denial leaves udid null, so
     * attemptLogin will generate one.
     */
    private void checkSavedPIN() {
        UserDefaults defaults = new UserDefaults(getApplicationContext());
        if (!defaults.getUserName().isEmpty() && !defaults.getUdid().isEmpty()) {
            etUsername.setText(defaults.getUserName());
            udid = defaults.getUdid();
        } else {
            Permissions.check(this, Manifest.permission.READ_EXTERNAL_STORAGE, null,
                    new PermissionHandler() {
                        @Override
                        public void onGranted() {
                            String credentials = readFile();
                            udid = readFileForUDID();
                            if (credentials != null && !credentials.isEmpty()) {
                                // readFile ends every line with '\n', so those are removed before
                                // splitting. For example, "user1~~pw\n" becomes "user1~~pw" and
                                // splits into ["user1", "pw"].
                                credentials = credentials.replace("\n", "");
                                final String[] usr = credentials.split("~~");
                                String username = usr[0];
                                String password = usr[1];
                                // Only the first "~~" part is shown; the field itself is what
                                // attemptLogin sends as both username and password.
                                runOnUiThread(() -> etUsername.setText(username));
                            }

                        }

                        @Override
                        public void onDenied(Context context, ArrayList<String> deniedPermissions) {
                            super.onDenied(context, deniedPermissions);
                        }
                    });
        }
    }

    /**
     * Reads cred.txt from the app-named folder under internal files storage. It returns null when
     * the folder or file is missing. Otherwise it returns the content with a '\n' after each line,
     * or only the part read before an IOException.
     */
    final String readFile() {
        File dir = new File(getFilesDir().getAbsolutePath() + "/" +
                getString(R.string.app));

        if (!dir.exists()) {
            return null;
        }
        File file = new File(dir, "cred.txt");

        if (!file.exists()) {
            return null;
        }
        //Read text from file
        StringBuilder text = new StringBuilder();

        try {
            BufferedReader br = new BufferedReader(new FileReader(file));
            String line;

            while ((line = br.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
            br.close();
        } catch (IOException e) {
            //You'll need to add proper error handling here
            e.printStackTrace();
        }

        return text.toString();
    }

    /**
     * Same read as readFile, but from the app-named folder on external storage and for udid.txt.
     * The result is trimmed, so a file holding "abc\n" yields "abc".
     */
    final String readFileForUDID() {
        File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" +
                getString(R.string.app));

        if (!dir.exists()) {
            return null;
        }
        File file = new File(dir, "udid.txt");

        if (!file.exists()) {
            return null;
        }
        //Read text from file
        StringBuilder text = new StringBuilder();

        try {
            BufferedReader br = new BufferedReader(new FileReader(file));
            String line;

            while ((line = br.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
            br.close();
        } catch (IOException e) {
            //You'll need to add proper error handling here
            e.printStackTrace();
        }

        return text.toString().trim();
    }

    /**
     * Callers disable loginButton first; both onNext and onError enable it again. The HUD is shown
     * before simulateProgressUpdate so that its isShowing check keeps the animation running until
     * the reply arrives.
     */
    void performLogin(String baseURL, String username, String pass, String udid) {
        progressHud.show();
        simulateProgressUpdate();
        ApiUtils.getAPIService()
                .login(baseURL, Application.getInstance().prefix + username,
                        pass, udid, "230", "4"
                        , Application.getInstance().customAppID)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<String>() {
                    @Override
                    public void onNext(String body) {
                        loginButton.setEnabled(true);
                        progressHud.dismiss();
                        if (body != null && !body.equalsIgnoreCase("")) {
                            try {
                                // Any missing key makes getString or getJSONArray throw, and the
                                // catch below shows that exception's message in statusText.
                                JSONObject responseObject = new JSONObject(body);
                                String responseCode = responseObject.getString("response_code");
                                if (responseCode.equals("1")) {
                                    String serverURL = responseObject.getString("server_ip");
                                    String duURL = responseObject.getString("server_ip_du");
                                    String remainingDays = responseObject.getString("expire_in_days");
                                    JSONArray serverListArray = responseObject.getJSONArray("ip_bundle");
                                    String validity = responseObject.getString("validity_date");
                                    // With response_code "1" but an empty ip_bundle, nothing is
                                    // saved and no navigation happens. The button is already
                                    // re-enabled and no status text is set.
                                    if (serverListArray != null && serverListArray.length() > 0) {
                                        // Save stuffs here
                                        UserDefaults defaults = new UserDefaults(getApplicationContext());
                                        defaults.setUserName(username);

                                        defaults.setPassword(pass);
                                        defaults.setServerList(serverListArray.toString());
                                        defaults.setServer(serverURL);
                                        defaults.setDuServer(duURL);
                                        defaults.setRemainingDays(remainingDays);
                                        defaults.setValidity(validity);

                                        defaults.setLoggedIn(true);
                                        defaults.save();

                                        String[] PERMISSIONS_WRITE = {
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                        };
                                        // The credentials file is written only if write permission
                                        // was already granted; this path never asks for it.
                                        if(Application.hasPermissions(getApplicationContext() ,PERMISSIONS_WRITE)) {
                                            Application.getInstance().writeToSDFile(username, pass);
                                        }
                                        navigateToDemo();
                                        // The push id is updated only after login data is saved,
                                        // and only when a push id is already stored.
                                        if (!defaults.getOneSignalID().isEmpty()) {
                                            Application.getInstance().updatePushID();
                                        }
                                    }
                                }
                                else {
                                    String messages = responseObject.getString("message");
                                    statusText.setText(messages);
                                    // A message containing "cannot use" also clears the stored
                                    // server list and logged-in flag, so SplashActivity will route
                                    // back to this screen next time.
                                    if(!messages.isEmpty() && messages.contains("cannot use")){
                                        UserDefaults defaults = new UserDefaults(getApplicationContext());
                                        defaults.setServerList("");
                                        defaults.setLoggedIn(false);
                                        defaults.save();
                                    }
                                }
                            } catch (Exception e) {
                                statusText.setText("" + e.getLocalizedMessage());
                            }
                        } else {
                            statusText.setText("Could not connect to server.");
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        loginButton.setEnabled(true);
                        progressHud.dismiss();
                        statusText.setText("Could not connect to server.");
                        e.printStackTrace();
                    }

                    @Override
                    public void onComplete() {

                    }
                });

    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so ViewPump interceptors apply to the views this activity
        // inflates.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    void attemptLogin() {
        statusText.setText("");
        String username = etUsername.getText().toString().trim();
        // The trimmed field text serves as both username and password.
        String pass = username;
        // A udid from defaults or the udid file is saved and used right away. Only a fresh id goes
        // through the write-permission request below.
        if (udid != null && udid.length() != 0) {
            UserDefaults defaults = new UserDefaults(getApplicationContext());
            defaults.setUdid(udid);
            defaults.save();
            loginButton.setEnabled(false);
            performLogin(defaults.getConfigURL(), username, pass, udid);
        } else {
            udid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

            // getString can return null here; the Build-based id then stands in.
            if (udid == null) udid = UniqueDeviceId(getString(R.string.app));
            UserDefaults defaults = new UserDefaults(getApplicationContext());
            defaults.setUdid(udid);
            defaults.save();
            Permissions.check(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, null, new PermissionHandler() {
                @Override
                public void onGranted() {
                    // The udid file is written in the background, so the login request does not
                    // wait for the file write.
                    Application.getInstance().runInBackground(() -> {
                        Application.getInstance().writeUDIDToSDFile(udid);
                    });
                    loginButton.setEnabled(false);
                    UserDefaults defaults = new UserDefaults(getApplicationContext());
                    performLogin(defaults.getConfigURL(), username, pass, udid);
                }

                @Override
                public void onDenied(Context context, ArrayList<String> deniedPermissions) {
                    super.onDenied(context, deniedPermissions);
                    loginButton.setEnabled(false);
                    UserDefaults defaults = new UserDefaults(getApplicationContext());
                    performLogin(defaults.getConfigURL(), username, pass, udid);
                }
            });
        }

    }

    void navigateToDemo() {
        // Sets the static flag before DemoActivity starts so that screen can read it. finish()
        // removes the login screen from the back stack.
        Application.isOpenConnect = true;
        Intent intent = new Intent(this, DemoActivity.class);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        etUsername = findViewById(R.id.et_username);
        loginButton = findViewById(R.id.btn_login);
        statusText = findViewById(R.id.tv_status);
        visionToggle = findViewById(R.id.iv_vision);
        visionToggle.setOnClickListener(v -> {
            // The password transformation is a shared singleton, so equals checks whether the
            // field is currently masked; each click switches between masked and visible.
            if (etUsername.getTransformationMethod().equals(PasswordTransformationMethod.getInstance())) {
                visionToggle.setImageResource(R.drawable.icon_vision_on);
                etUsername.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            } else {
                visionToggle.setImageResource(R.drawable.icon_vision_off);
                etUsername.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
        });

        loginButton.setOnClickListener(v -> {
            // Blank input does nothing. Connectivity is checked before any permission prompt or
            // request.
            if (etUsername.getText().toString().trim().isEmpty()) return;
            boolean connected = Connectivity.isConnected(getApplicationContext());
            if (connected) {
                 attemptLogin();
            } else {
                Toast.makeText(getApplicationContext(), "Please check your internet", Toast.LENGTH_SHORT).show();
            }
        });

        // The HUD must exist before checkSavedPIN, since nothing may call performLogin until it is
        // built.
        progressHud = FProgressHUD.create(this).setStyle(FProgressHUD.Style.PIE_DETERMINATE)
                .setAutoDismiss(false).setLabel("Please wait");
        checkSavedPIN();
    }

    /**
     * Fakes pie progress on a Handler bound to the calling thread's looper. The first tick comes
     * after 50 ms and the next ones every 30 ms.
     */
    public void simulateProgressUpdate() {
        progressHud.setMaxProgress(100);
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            int progress = 0;

            @Override
            public void run() {
                // At 100 the counter wraps to 0, so the check below stays true. The pie keeps
                // cycling about every 3 s (100 × 30 ms) until the HUD is dismissed.
                if (++progress == 100) {
                    progress = 0;
                }
                progressHud.setProgress(progress);
                if (progress < 100 && progressHud.isShowing()) handler.postDelayed(this, 30);
                else progress = 0;
            }
        }, 50);
    }
}
