package app.dubai.activity;

import static app.dubai.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.widget.TextView;

import app.dubai.Application;
import app.dubai.vpn.R;
import app.utils.UserDefaults;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private static final String SUCCESS = "{\"response_code\":\"1\",\"server_ip\":\"s\",\"server_ip_du\":\"du\","
            + "\"expire_in_days\":\"30\",\"validity_date\":\"2027-01-01\",\"ip_bundle\":[{\"ip\":\"127.0.0.1:1\"}]}";

    private final Application app = (Application) RuntimeEnvironment.getApplication();
    /** The listener's requests, form body by path. */
    private final Map<String, String> requests = new ConcurrentHashMap<>();
    private HttpServer server;

    /** Starts a login listener that answers reply and saves its URLs as the config. */
    private void listen(String reply) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.put(exchange.getRequestURI().getPath(),
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        configure("http://127.0.0.1:" + server.getAddress().getPort());
    }

    private void configure(String base) {
        UserDefaults defaults = new UserDefaults(app);
        defaults.setConfigURL(base + "/login");
        defaults.setPushUrl(base + "/push");
        defaults.save();
    }

    @After
    public void stop() {
        if (server != null) server.stop(0);
    }

    private LoginActivity login(String pin) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.etUsername.setText(pin);
        login.loginButton.performClick();
        return login;
    }

    private String status(LoginActivity login) {
        return ((TextView) login.findViewById(R.id.tv_status)).getText().toString();
    }

    @Test
    public void loginSavesUserWritesCredentialsPostsPushIdAndOpensDemo() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        listen(SUCCESS);
        app.getSharedPreferences("user_defaults", 0).edit().putString("oneSignalID", "player1").commit();
        LoginActivity login = login("1234");
        waitUntil(() -> requests.containsKey("/push"));

        assertEquals(DemoActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(requests.get("/login").startsWith("username=1234&pass=1234&udid="));
        assertEquals("username=1234&player_id=player1&device_type=android&app_id=1", requests.get("/push"));
        UserDefaults defaults = new UserDefaults(app);
        assertTrue(defaults.isLoggedIn());
        assertEquals("1234", defaults.getUserName());
        assertEquals("30", defaults.getRemainingDays());
        assertEquals("[{\"ip\":\"127.0.0.1:1\"}]", defaults.getServerList());
        File dir = new File(app.getFilesDir(), "DubaiVPN");
        assertEquals("1234~~1234", new String(Files.readAllBytes(new File(dir, "cred.txt").toPath())));
        assertFalse(new File(Environment.getExternalStorageDirectory(), "DubaiVPN/cred.txt").exists());
    }

    @Test
    public void refusedLoginsShowTheMessage() throws Exception {
        UserDefaults defaults = new UserDefaults(app);
        defaults.setLoggedIn(true);
        defaults.setServerList("[]");
        defaults.save();
        listen("{\"response_code\":\"0\",\"message\":\"Expired\"}");
        LoginActivity login = login("1234");
        waitUntil(() -> !status(login).isEmpty());
        assertEquals("Expired", status(login));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
        assertTrue(new UserDefaults(app).isLoggedIn());
        server.stop(0);

        listen("{\"response_code\":\"2\",\"message\":\"You cannot use this PIN\"}");
        LoginActivity blocked = login("1234");
        waitUntil(() -> !status(blocked).isEmpty());
        assertEquals("You cannot use this PIN", status(blocked));
        assertFalse(new UserDefaults(app).isLoggedIn());
        assertEquals("", new UserDefaults(app).getServerList());
        assertNull(shadowOf(blocked).getNextStartedActivity());
    }

    @Test
    public void noListenerAndEmptyField() throws Exception {
        configure("http://127.0.0.1:1");
        LoginActivity login = login("1234");
        waitUntil(() -> !status(login).isEmpty());
        assertEquals("Could not connect to server.", status(login));

        listen(SUCCESS);
        login("  ");
        Thread.sleep(300);
        assertTrue(requests.isEmpty());
    }

    @Test
    public void rememberedUserFillsTheFieldAndTheEyeShowsIt() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        app.writeToSDFile("5678", "5678");
        app.writeUDIDToSDFile("device-1");
        LoginActivity fromFile = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("5678", fromFile.etUsername.getText().toString());
        assertEquals("device-1", fromFile.udid);

        UserDefaults defaults = new UserDefaults(app);
        defaults.setUserName("4321");
        defaults.setUdid("device");
        defaults.save();
        LoginActivity saved = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("4321", saved.etUsername.getText().toString());
        assertTrue(saved.etUsername.getTransformationMethod() instanceof PasswordTransformationMethod);
        saved.visionToggle.performClick();
        assertFalse(saved.etUsername.getTransformationMethod() instanceof PasswordTransformationMethod);
        saved.visionToggle.performClick();
        assertTrue(saved.etUsername.getTransformationMethod() instanceof PasswordTransformationMethod);
    }
}
