/*
 * Gets the user's VPN consent through the system prompt, or skips the prompt when consent already
 * stands. Only when consent is given does it pass the caller's UUID extra on to OpenVpnService,
 * and it closes itself either way.
 */
package app.dubai.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

import app.dubai.service.OpenVpnService;

/**
 * Asks for the VPN permission, then starts OpenVpnService with the profile's UUID and finishes.
 */
public class GrantPermissionsActivity extends Activity {
    private String uuidKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built from the package name in the same way OpenVpnService.onStartCommand builds it, so
        // the UUID reaches the service under the key it reads.
        uuidKey = getPackageName() + ".UUID";
        Intent prepare = VpnService.prepare(this);
        if (prepare != null) {
            startActivityForResult(prepare, 0);
        } else {
            // A null prepare intent means consent was already given, so the result path runs at
            // once as if the prompt had returned OK.
            onActivityResult(0, RESULT_OK, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            Intent intent = new Intent(this, OpenVpnService.class);
            intent.putExtra(uuidKey, getIntent().getStringExtra(uuidKey));
            startService(intent);
        }
        finish();
    }
}
