package app.dubai.activity;

import static app.dubai.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import app.dubai.vpn.R;
import app.utils.UserDefaults;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @After
    public void clearSetting() {
        System.clearProperty("firestore.dir");
    }

    private Intent start() throws InterruptedException {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals("Version: 1.0", ((TextView) splash.findViewById(R.id.tv_version)).getText().toString());
        waitUntil(() -> true);
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void readsConfigDocumentAndOpensLogin() throws Exception {
        System.setProperty("firestore.dir", "stubs/firestore");
        Intent next = start();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("http://127.0.0.1:8080/login", new UserDefaults(app).getConfigURL());
        assertEquals("http://127.0.0.1:8080/push", new UserDefaults(app).getPushUrl());
    }

    @Test
    public void errorPathsAndSavedConfig() throws Exception {
        File dir = Files.createTempDirectory("firestore").toFile();
        System.setProperty("firestore.dir", dir.getPath());
        assertNull(start());
        assertEquals("Something wrong with google.", ShadowToast.getTextOfLatestToast());

        new File(dir, "config").mkdir();
        Files.write(new File(dir, "config/urls.json").toPath(), "not json".getBytes());
        assertNull(start());
        assertEquals("Somethings wrong with google.", ShadowToast.getTextOfLatestToast());

        // A saved config URL skips the read, and the logged-in flag opens Demo.
        UserDefaults defaults = new UserDefaults(app);
        defaults.setConfigURL("http://127.0.0.1:1/login");
        defaults.setLoggedIn(true);
        defaults.save();
        assertEquals(DemoActivity.class.getName(), start().getComponent().getClassName());
    }
}
