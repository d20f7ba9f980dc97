/*
 * Gives the Robolectric tests shared helpers: a polling wait that drains the main looper, a way to
 * host OpenVpnService so that a VPNConnector's bindService reaches it, a step that plays the
 * GrantPermissionsActivity flow and hands its start to the service, and a local TCP echo server.
 * hostService must run before anything binds. grantAndStart expects that a connect has just
 * started the grant activity.
 */
package app.dubai;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import app.dubai.activity.GrantPermissionsActivity;
import app.dubai.service.OpenVpnService;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/** What the tests share: waiting on the main looper, hosting the VPN service, an echo listener. */
public class TestSupport {
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Up to 300 rounds of looper idle and a 50 ms sleep, about 15 seconds, before the test
        // fails. The condition is checked after each idle, so a condition that is already true
        // returns after one pass.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(50);
        }
        fail("timed out");
    }

    /** Creates the service and lets bindService reach it, as the device would. */
    public static OpenVpnService hostService() {
        Application app = (Application) RuntimeEnvironment.getApplication();
        OpenVpnService service = Robolectric.setupService(OpenVpnService.class);
        // Ties the service's intent to its binder, so any bindService for OpenVpnService receives
        // this instance's LocalBinder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, OpenVpnService.class),
                new ComponentName(app, OpenVpnService.class), service.onBind(null));
        return service;
    }

    /** Runs the GrantPermissionsActivity that a connect started, allows the VPN and hands its start to the service. */
    public static void grantAndStart(OpenVpnService service) {
        Application app = (Application) RuntimeEnvironment.getApplication();
        Intent grant = shadowOf(app).getNextStartedActivity();
        GrantPermissionsActivity activity = Robolectric.buildActivity(GrantPermissionsActivity.class, grant).setup().get();
        Intent prepare = shadowOf(activity).getNextStartedActivity();
        // A prepare intent is recorded only while VPN consent is still needed; returning RESULT_OK
        // to it makes the activity start the service.
        if (prepare != null) shadowOf(activity).receiveResult(prepare, Activity.RESULT_OK, null);
        List<Intent> started = shadowOf(app).getAllStartedServices();
        // Robolectric records service starts without running them, so the last recorded start
        // intent is handed to this service's onStartCommand by hand.
        service.onStartCommand(started.get(started.size() - 1), 0, 1);
    }

    /** Sends back what each connection to the listener sends. */
    public static ServerSocket echoListener() throws Exception {
        // Port 0 lets the system pick a free port; tests read it back with getLocalPort.
        ServerSocket listener = new ServerSocket(0);
        new Thread(() -> {
            try {
                // The loop ends only when accept throws, as it does once the test closes the
                // listener; each connection gets its own echo thread.
                while (true) {
                    Socket socket = listener.accept();
                    new Thread(() -> echo(socket)).start();
                }
            } catch (Exception closed) {
            }
        }).start();
        return listener;
    }

    public static void echo(Socket socket) {
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            byte[] buffer = new byte[4096];
            // Copies until the end of the stream; for example 20 bytes sent come back as the same
            // 20 bytes.
            for (int read; (read = in.read(buffer)) > 0; ) out.write(buffer, 0, read);
        } catch (Exception closed) {
        }
    }
}
