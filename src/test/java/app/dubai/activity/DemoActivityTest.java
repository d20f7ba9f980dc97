package app.dubai.activity;

import static app.dubai.TestSupport.echoListener;
import static app.dubai.TestSupport.grantAndStart;
import static app.dubai.TestSupport.hostService;
import static app.dubai.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.dubai.Application;
import app.dubai.service.OpenVpnService;
import app.dubai.vpn.R;
import app.openconnect.core.VPNConnector;
import app.utils.UserDefaults;

import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Drives DemoActivity against a hosted OpenVpnService, with server lists saved through
 * UserDefaults. The tests cover which servers are listed, every connection state shown while
 * connecting, a failed connect and a cancel, and the logout confirmation. Tests that connect point
 * a server at a local echo listener and advance the start by hand through grantAndStart. The
 * connect test adds its own VPNConnector whose onUpdate records the state and then blocks on a
 * semaphore, so the session thread stops at each state until the screen has been checked.
 */
@RunWith(RobolectricTestRunner.class)
public class DemoActivityTest {
    private final Application app = (Application) RuntimeEnvironment.getApplication();

    static String server(String name, String ip, int network, int connectionType) {
        return "{\"ip\":\"" + ip + "\",\"bundleName\":\"b\",\"ipName\":\"" + name + "\",\"note\":\"\",\"typeTxt\":\"\","
                + "\"priority\":\"1\",\"config\":\"\",\"type\":1,\"network\":" + network
                + ",\"connection_type\":" + connectionType + ",\"ssl_ip\":\"127.0.0.1:1\"}";
    }

    /** Opens Demo with the given saved server list; the service must be hosted first. */
    static DemoActivity open(String servers) {
        UserDefaults defaults = new UserDefaults(RuntimeEnvironment.getApplication());
        defaults.setServerList(servers);
        defaults.setRemainingDays("12");
        // Saved before the activity is built, so that it starts with this list and 12 remaining
        // days.
        defaults.save();
        return Robolectric.buildActivity(DemoActivity.class).setup().get();
    }

    static String text(DemoActivity demo, int id) {
        return ((TextView) demo.findViewById(id)).getText().toString();
    }

    static boolean shows(DemoActivity demo, int id) {
        return demo.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static void tap(DemoActivity demo, int position, int id) {
        RecyclerView list = demo.findViewById(R.id.recycle_view);
        // Clicks a view inside the row at the given adapter position, as a user tap would; the row
        // must already be laid out.
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(id).performClick();
    }

    @Test
    public void listsOnlyAllowedServersAndDaysLeft() {
        hostService();
        DemoActivity demo = open("[" + server("A", "x", 0, 1) + "," + server("B", "x", 1, 2) + ","
                + server("C", "x", 2, 1) + "]");
        RecyclerView list = demo.findViewById(R.id.recycle_view);
        // Of A with network 0, B with network 1 and C with network 2, two entries are listed and B
        // comes first, so A is the one dropped.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("B", ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_server)).getText());
        assertEquals("12 Days", text(demo, R.id.tv_expiry));

        // One entry missing its fields leaves the list empty, even though the other entry is well
        // formed.
        DemoActivity bad = open("[" + server("A", "x", 2, 1) + ",{\"ip\":\"no name\"}]");
        assertEquals(0, ((RecyclerView) bad.findViewById(R.id.recycle_view)).getAdapter().getItemCount());
    }

    @Test
    public void connectFollowsEveryStateThenDisconnects() throws Exception {
        ServerSocket vpn = echoListener();
        OpenVpnService service = hostService();
        DemoActivity demo = open("[" + server("Dubai 1", "127.0.0.1:" + vpn.getLocalPort(), 2, 1) + "]");
        // A second connector holds the service at each state until the screen has been checked.
        BlockingQueue<Integer> states = new LinkedBlockingQueue<>();
        // Starts with zero permits, so each onUpdate blocks until the loop below releases one
        // after checking the screen.
        Semaphore next = new Semaphore(0);
        // Created before the tap, and the waitUntil below lets its bind complete, so it is
        // registered before the session reports its first state.
        new VPNConnector(app, false) {
            @Override
            public void onUpdate(OpenVpnService from) {
                states.add(from.getConnectionState());
                next.acquireUninterruptibly();
            }
        };
        waitUntil(() -> true);
        // The tap shows the connecting layout at once, before consent or any service state.
        tap(demo, 0, R.id.sw_connect);
        assertTrue(shows(demo, R.id.ll_connecting));
        grantAndStart(service);
        // Each row holds a state code, the progress percentage the screen should show for it and
        // its status text: states 1, 3, 4 and 5 map to 25, 50, 75 and 100.
        String[][] expected = {{"1", "25", "Authenticating"}, {"3", "50", "Authenticated"},
                {"4", "75", "Connecting"}, {"5", "100", "Connected"}};
        for (String[] state : expected) {
            // poll waits up to 10 seconds; a timeout gives null, which prints as "null" and fails
            // the compare.
            assertEquals(state[0], String.valueOf(states.poll(10, TimeUnit.SECONDS)));
            // Drains the main looper so the screen's handling of this update runs before the
            // checks.
            waitUntil(() -> true);
            assertEquals(state[1] + "%", text(demo, R.id.tv_progress));
            assertEquals(Integer.parseInt(state[1]), ((ProgressBar) demo.findViewById(R.id.progress_circular)).getProgress());
            assertEquals(state[2], text(demo, R.id.tv_status));
            next.release();
        }
        assertTrue(shows(demo, R.id.ll_connected));
        assertFalse(shows(demo, R.id.ll_connecting));
        // Releases 100 permits so the following state-5 reports from mainloop pass without waiting
        // for checks.
        next.release(100);
        // The texts follow OpenVpnService.humanReadableByteCount: 20 bytes print as "20 B", and 10
        // with speed set print as "10 B/s".
        waitUntil(() -> text(demo, R.id.tv_download_volume).equals("20 B"));
        assertEquals("Dubai 1", text(demo, R.id.tv_server_name));
        assertEquals("20 B", text(demo, R.id.tv_upload_volume));
        assertEquals("10 B/s", text(demo, R.id.tv_upload_speed));
        assertEquals("10 B/s", text(demo, R.id.tv_download_speed));
        // The regex accepts one to nine seconds of session time, printed as 0:00:01 through
        // 0:00:09.
        assertTrue(text(demo, R.id.tv_session_time).matches("0:00:0[1-9]"));

        demo.disconnectVPN(null);
        // Polls the service until its session thread has reported 6, then checks the screen.
        waitUntil(() -> service.getConnectionState() == 6);
        assertTrue(shows(demo, R.id.ll_disconnected));
        assertEquals("Disconnected", text(demo, R.id.tv_status));
        vpn.close();
    }

    @Test
    public void unreachableServerAndCancelEndDisconnected() throws Exception {
        ServerSocket closed = new ServerSocket(0);
        // Closing the socket just after binding leaves a port with nothing listening, so the
        // connect to server A fails.
        closed.close();
        ServerSocket vpn = echoListener();
        OpenVpnService service = hostService();
        DemoActivity demo = open("[" + server("A", "127.0.0.1:" + closed.getLocalPort(), 2, 1) + ","
                + server("B", "127.0.0.1:" + vpn.getLocalPort(), 2, 1) + "]");
        // Tapping the row rather than the switch also starts a connect, which grantAndStart then
        // carries on.
        tap(demo, 0, R.id.linearLayout);
        grantAndStart(service);
        // The failed connect ends in state 6 through the catch in OpenVpnService.run, and the
        // screen shows its disconnected layout.
        waitUntil(() -> shows(demo, R.id.ll_disconnected) && service.getConnectionState() == 6);
        assertEquals("Disconnected", text(demo, R.id.tv_status));

        tap(demo, 1, R.id.sw_connect);
        grantAndStart(service);
        // State 5 means the session has reached its mainloop; a cancel from there must also end in
        // 6.
        waitUntil(() -> service.getConnectionState() == 5);
        demo.cancelConnection(null);
        waitUntil(() -> service.getConnectionState() == 6 && shows(demo, R.id.ll_disconnected));
        vpn.close();
    }

    @Test
    public void logOutAsksFirst() {
        hostService();
        UserDefaults defaults = new UserDefaults(app);
        defaults.setLoggedIn(true);
        defaults.save();
        DemoActivity demo = open("[]");
        // logOut opens a confirmation dialog; the no button closes it and leaves both the saved
        // login and the activity unchanged.
        demo.logOut(null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.no_btn).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(demo.isFinishing());
        // A new UserDefaults is made for each check, because an instance sees only the preferences
        // as they were when it was built.
        assertTrue(new UserDefaults(app).isLoggedIn());

        demo.logOut(null);
        // The yes button clears the saved login, finishes Demo and starts LoginActivity.
        ShadowDialog.getLatestDialog().findViewById(R.id.yes_btn).performClick();
        assertFalse(new UserDefaults(app).isLoggedIn());
        assertTrue(demo.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(demo).getNextStartedActivity().getComponent().getClassName());
    }
}
