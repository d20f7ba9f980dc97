package app.dubai.activity;

import static app.dubai.TestSupport.echoListener;
import static app.dubai.TestSupport.grantAndStart;
import static app.dubai.TestSupport.hostService;
import static app.dubai.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.dubai.model.Constants;
import app.dubai.service.OpenVpnService;
import app.dubai.vpn.R;
import app.utils.UserDefaults;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SslTunnelTest {
    /**
     * Starts Debian's stunnel as a TLS listener in front of the echo listener; it hands a
     * connection on only when its SNI is vpn.example. Returns its port.
     */
    private static int tlsListener(File dir, int echoPort) throws Exception {
        new ProcessBuilder("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-subj", "/CN=vpn",
                "-keyout", dir + "/key.pem", "-out", dir + "/cert.pem").redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
        ServerSocket free = new ServerSocket(0);
        free.close();
        String certs = "cert = " + dir + "/cert.pem\nkey = " + dir + "/key.pem\n";
        Files.write(new File(dir, "tls.conf").toPath(), ("pid = " + dir + "/pid\n[tls]\n" + certs
                + "accept = 127.0.0.1:" + free.getLocalPort() + "\nconnect = 127.0.0.1:1\n[named]\n" + certs
                + "sni = tls:vpn.example\nconnect = 127.0.0.1:" + echoPort + "\n").getBytes());
        new ProcessBuilder("stunnel", dir + "/tls.conf").inheritIO().start().waitFor();
        return free.getLocalPort();
    }

    @Test
    public void tunnelCarriesTheVpnToTheTlsListenerAndStopsWithIt() throws Exception {
        File dir = Files.createTempDirectory("tls").toFile();
        ServerSocket vpn = echoListener();
        int tls = tlsListener(dir, vpn.getLocalPort());
        RuntimeEnvironment.getApplication().getSharedPreferences("user_defaults", 0).edit()
                .putString("sni", "vpn.example").commit();
        OpenVpnService service = hostService();
        String server = DemoActivityTest.server("SSL", "10.0.0.1:443", 0, 2)
                .replace("127.0.0.1:1", "127.0.0.1:" + tls);
        DemoActivity demo = DemoActivityTest.open("[" + server + "]");
        assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), Constants.EXECUTABLE).canExecute());

        DemoActivityTest.tap(demo, 0, R.id.sw_connect);
        String local = new UserDefaults(RuntimeEnvironment.getApplication()).getAnyConnectServer();
        assertTrue(local, local.matches("127\\.0\\.0\\.1:1(199[9]|2\\d\\d\\d)"));
        grantAndStart(service);
        waitUntil(() -> DemoActivityTest.text(demo, R.id.tv_download_volume).equals("10 B"));
        assertTrue(DemoActivityTest.shows(demo, R.id.ll_connected));

        File pid = new File(RuntimeEnvironment.getApplication().getFilesDir(), Constants.PID);
        assertTrue(pid.exists());
        demo.disconnectVPN(null);
        waitUntil(() -> service.getConnectionState() == 6 && !pid.exists());
        assertEquals("Disconnected", DemoActivityTest.text(demo, R.id.tv_status));
        new ProcessBuilder("sh", "-c", "kill $(cat " + dir + "/pid)").start().waitFor();
        vpn.close();
    }
}
