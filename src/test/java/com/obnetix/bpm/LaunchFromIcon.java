/*
 * Follows the chain of screens that an icon launch produces under Robolectric. It starts from the
 * package's launcher intent and sets up each activity in turn. For each one it prints the class
 * and the view tree below the content frame, then takes the next activity that screen started. The
 * loop ends when a screen starts no further activity.
 */
package com.obnetix.bpm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as the launcher does from its icon, and prints the screen it leads to and
 * what that screen shows. Run it with: mvn -q test -Dtest=LaunchFromIcon
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchFromIcon {

    @Test
    @SuppressWarnings("unchecked")
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("Application: " + app.getClass().getName());
        while (intent != null) {
            // The class named in the intent's component is loaded by reflection, so each intent in
            // the chain must name an explicit activity class on the test classpath.
            Class<? extends Activity> screen =
                    (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
            System.out.println("Screen: " + screen.getName());
            show(activity.getWindow().getDecorView().findViewById(android.R.id.content), "  ");
            intent = shadowOf(app).getNextStartedActivity();
        }
    }

    private static void show(View view, String indent) {
        String what = view.getClass().getSimpleName();
        // A web view prints the URL it loaded and a text view prints its text in quotes, for
        // example TextView "OK". Each level of the tree is indented two more spaces.
        if (view instanceof WebView) {
            what += " " + ((WebView) view).getUrl();
        } else if (view instanceof TextView) {
            what += " \"" + ((TextView) view).getText() + "\"";
        }
        System.out.println(indent + what);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                show(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
