/*
 * Checks under Robolectric where ObneTixBpmActivity sends the user at launch. Each test writes the
 * saved preferences, sets up the activity with a given intent and reads the next activity it
 * started. Without a usable web state it must open SetActivity, and with web state "1" it must
 * open WebViewActivity on the saved domain. A push intent must open its own domain, clear
 * notifications and set the badge to 0.
 */
package com.obnetix.bpm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.obnetix.bpm.prefs.UserPrefs;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private Intent launch(Intent intent) {
        Robolectric.buildActivity(ObneTixBpmActivity.class, intent).setup();
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Scans the broadcasts from newest to oldest, so the latest badge update wins. A result of -1
     * means no badge broadcast was sent.
     */
    static int lastBadge(Application app) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if ("android.intent.action.BADGE_COUNT_UPDATE".equals(sent.get(i).getAction())) {
                return sent.get(i).getIntExtra("badge_count", -1);
            }
        }
        return -1;
    }

    @Test
    public void withoutWebStateOpensSettings() {
        assertSame(app, SoftApplication.getInstance());
        // Empty, "0" and "undefined" must each count as no web state. The preferences are
        // rewritten and saved before each of the three launches.
        for (String state : new String[] {"", "0", "undefined"}) {
            UserPrefs prefs = UserPrefs.get(app);
            prefs.setWebState(state);
            prefs.save();
            assertEquals(SetActivity.class.getName(), launch(new Intent()).getComponent().getClassName());
        }
    }

    @Test
    public void savedWebStateOpensSavedDomain() {
        UserPrefs prefs = UserPrefs.get(app);
        prefs.setDomain("http://bpm.test/");
        prefs.setWebState("1");
        prefs.save();
        Intent next = launch(new Intent());
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("http://bpm.test/", next.getStringExtra("domain"));
    }

    @Test
    public void pushOpensItsDomainAndResumeClearsBadgeAndNotifications() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification posted beforehand with id 7 lets the test see that the push launch
        // cancels it: afterwards the manager must be empty and the last badge 0.
        nm.notify(7, new Notification());
        Intent next = launch(new Intent().putExtra("ISPUSH", true).putExtra("domain", "http://push.test/"));
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("http://push.test/", next.getStringExtra("domain"));
        assertEquals(0, shadowOf(nm).size());
        assertEquals(0, lastBadge(app));
    }
}
