/*
 * Runs the app from SplashActivity under Robolectric and prints what it reaches rather than
 * asserting: the splash screen's visible text, then either the next screen it started or the
 * latest toast. The firestore.dir property is set to stubs/firestore only when it was not already
 * given. The print helpers walk the view tree depth first and skip a hidden view together with all
 * its children.
 */
package app.dubai;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.dubai.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as its launcher would, with the config document in stubs/firestore unless
 * -Dfirestore.dir names another folder, and prints each screen it reaches and what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        if (System.getProperty("firestore.dir") == null) System.setProperty("firestore.dir", "stubs/firestore");
        Activity screen = Robolectric.buildActivity(SplashActivity.class).setup().get();
        print(screen);
        // A condition that is already true makes waitUntil idle the main looper once, so tasks
        // posted by the splash run before its next activity is read.
        TestSupport.waitUntil(() -> true);
        Intent next = shadowOf(screen).getNextStartedActivity();
        if (next != null) {
            // The next screen is built from its component class name with the same intent, so it
            // sees the extras the splash passed.
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            print(Robolectric.buildActivity(type, next).setup().get());
        } else if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private static void print(Activity screen) {
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView());
    }

    private static void print(View view) {
        // isShown is false when the view or any ancestor is not visible, so a hidden subtree
        // prints nothing.
        if (!view.isShown()) return;
        if (view instanceof TextView) System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
