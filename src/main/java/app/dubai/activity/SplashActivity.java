/*
 * Shows the app version, then sends the user to DemoActivity or LoginActivity depending on the
 * stored logged-in flag. If no config URL is stored yet, fetchConfig first loads one from a remote
 * document through the shared ref. Routing happens only after that URL and the reset and push URLs
 * are saved.
 */
package app.dubai.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.dubai.Application;
import app.dubai.vpn.R;
import app.utils.UserDefaults;

public class SplashActivity extends AppCompatActivity {

    void navigateToDemo() {
        Intent intent = new Intent(this, DemoActivity.class);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    void navigateToLogin() {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    /**
     * Routing happens only when the document exists and has a non-empty url_v3. An empty url_v3, a
     * missing document or a failed request leaves the user on this screen, and the last two show a
     * toast.
     */
    void fetchConfig() {
        UserDefaults defaults = new UserDefaults(getApplicationContext());
        Application.getInstance().ref.get().addOnSuccessListener(documentSnapshot -> {
            String baseURL = "";
            String baseURL_v2 = "";
            String pushURL = "";

            // Checkpoint: this will be executed if all is fine
            if (documentSnapshot != null && documentSnapshot.exists()) {
                baseURL = documentSnapshot.getString("url_v3");
                baseURL_v2 = documentSnapshot.getString("reset_url");
                pushURL = documentSnapshot.getString("push_url");
                if ((baseURL != null && !baseURL.isEmpty())) {
                    defaults.setConfigURL(baseURL);
                    // reset_url and push_url are saved even when null or empty; only url_v3 is
                    // checked.
                    defaults.setReseturl(baseURL_v2);
                    defaults.setPushUrl(pushURL);
                    defaults.save();
                    if (defaults.isLoggedIn()) {
                        navigateToDemo();
                    } else {
                        navigateToLogin();
                    }
                }
            } else {
                Toast.makeText(getApplicationContext(), "Something wrong with google.", Toast.LENGTH_SHORT).show();
            }
        }).addOnFailureListener(e -> {
            // This will be triggered if anything goes wrong
            Log.e("FS : ", e.toString());
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), "Somethings wrong with google.", Toast.LENGTH_SHORT).show();
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        TextView version = findViewById(R.id.tv_version);
        try {
            // A failed package lookup only leaves the version label unset; routing still goes
            // ahead.
            version.setText("Version: " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        UserDefaults defaults = new UserDefaults(getApplicationContext());
        // A stored config URL skips the remote fetch, so later changes to url_v3 are not picked up
        // here.
        if (defaults.getConfigURL().isEmpty()) {
            fetchConfig();
        } else {
            if (defaults.isLoggedIn()){
                navigateToDemo();
            } else navigateToLogin();

        }
    }
}
