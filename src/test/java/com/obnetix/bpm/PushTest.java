/*
 * Exercises the push path under Robolectric. push() feeds a JSON payload to MsgIntentService as
 * the SDK would and returns the newest notification. broadcast() sends the old receiver's action
 * and returns whatever notification that caused. The tests check each notification's text and tap
 * intent. They also check the unread count kept in preferences file "NUM" under key "num", the
 * badge broadcast that mirrors it, and the swipe-away receiver that lowers the count.
 */
package com.obnetix.bpm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.obnetix.bpm.prefs.UserPrefs;
import com.obnetix.bpm.tools.push.GexinSdkMsgReceiver;
import com.obnetix.bpm.tools.push.MsgIntentService;
import com.obnetix.bpm.tools.push.NotificationDeleteBroadcastReceiver;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    /**
     * getParam returns the stored value, or 0 when the key was never written. setParam stores only
     * ints, so the cast holds in both cases.
     */
    private int counter() {
        return (Integer) SharedpreferenceUtil.getParam(app, "NUM", "num", 0);
    }

    /** The push server's part: the SDK hands each message's payload to the registered service. */
    private Notification push(String json) {
        Intent message = new Intent(app, MsgIntentService.class).putExtra("payload", json.getBytes());
        // handleIntent runs onHandleIntent on the test thread, so the notification is already
        // posted when the list is read. The last entry in the list is the newest.
        Robolectric.buildIntentService(MsgIntentService.class, message).create().handleIntent();
        List<Notification> all = notifications.getAllNotifications();
        return all.get(all.size() - 1);
    }

    /** The old SDK's broadcast to GexinSdkMsgReceiver; answers the notification it showed, if any. */
    private Notification broadcast(Intent extras) {
        // The list from before the broadcast is removed from the list after it, leaving only
        // notifications this broadcast added. A null result means the receiver posted nothing.
        List<Notification> before = new ArrayList<Notification>(notifications.getAllNotifications());
        app.sendBroadcast(new Intent("com.igexin.sdk.action.com.obnetix.bpm").putExtras(extras));
        // Broadcasts are delivered on the main looper, so it is idled to let the receiver run
        // before the lists are compared.
        shadowOf(Looper.getMainLooper()).idle();
        List<Notification> shown = new ArrayList<Notification>(notifications.getAllNotifications());
        shown.removeAll(before);
        return shown.isEmpty() ? null : shown.get(0);
    }

    @Test
    public void everyScreenHasTheSameClientId() {
        // Both screens must report the same non-empty client id.
        String first = Robolectric.buildActivity(SetActivity.class).setup().get().getClientId();
        assertFalse(first.isEmpty());
        assertEquals(first, Robolectric.buildActivity(ObneTixBpmActivity.class).setup().get().getClientId());
    }

    @Test
    public void messagesNotifyCountAndOpenTheirUrl() throws Exception {
        Notification n = push("{\"title\":\"Task\",\"content\":\"Approve 1007\",\"url\":\"http://bpm.test/task\"}");
        push("{\"title\":\"Task 2\",\"content\":\"Approve 1008\",\"url\":\"http://bpm.test/task2\"}");
        assertEquals(2, notifications.size());
        assertEquals("Task", shadowOf(n).getContentTitle().toString());
        assertEquals("Approve 1007", shadowOf(n).getContentText().toString());
        // Two pushes must give a stored count of 2, and the latest badge broadcast must carry the
        // same 2.
        assertEquals(2, counter());
        assertEquals(2, LaunchTest.lastBadge(app));

        // Sending the content intent acts as the tap. It must start ObneTixBpmActivity with
        // ISPUSH, which in turn must open the first message's url in WebViewActivity.
        n.contentIntent.send();
        Intent tap = shadowOf(app).getNextStartedActivity();
        assertEquals(ObneTixBpmActivity.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("ISPUSH", false));
        Robolectric.buildActivity(ObneTixBpmActivity.class, tap).setup();
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("http://bpm.test/task", page.getStringExtra("domain"));
    }

    @Test
    public void swipingAwayLowersTheCountToZeroAtMost() throws Exception {
        Notification first = push("{\"title\":\"Task\",\"content\":\"Approve\",\"url\":\"http://bpm.test/\"}");
        Notification second = push("{\"title\":\"Task\",\"content\":\"Approve\",\"url\":\"http://bpm.test/\"}");
        // Deleting the first notification lowers the count from 2 to 1. The second delete plus an
        // extra ACTION_DELETE broadcast would reach -1, but the count and the badge must stop at
        // 0.
        first.deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, counter());
        assertEquals(1, LaunchTest.lastBadge(app));
        second.deleteIntent.send();
        app.sendBroadcast(new Intent(Intent.ACTION_DELETE).setClass(app, NotificationDeleteBroadcastReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, counter());
        assertEquals(0, LaunchTest.lastBadge(app));
    }

    @Test
    public void oldReceiverSavesWebsiteAndNotifies() {
        UserPrefs prefs = UserPrefs.get(app);
        prefs.setWebState("1");
        prefs.save();
        Intent message = new Intent().putExtra("action", 10001)
                .putExtra("payload", "{\"website\":\"http://new.test/\",\"title\":\"Hi\"}".getBytes());
        Notification json = broadcast(message);
        assertEquals("http://new.test/", UserPrefs.get(app).getDomain());
        assertEquals("", UserPrefs.get(app).getWebState());
        assertEquals("Hi", shadowOf(json).getContentTitle().toString());
        assertEquals(ObneTixBpmActivity.class.getName(),
                shadowOf(json.contentIntent).getSavedIntent().getComponent().getClassName());

        // A broadcast with a clientid extra must make getClientid return that id.
        broadcast(new Intent().putExtra("action", 10002).putExtra("clientid", "cid-1"));
        assertEquals("cid-1", GexinSdkMsgReceiver.getClientid(app));

        // A payload that is not JSON is shown as plain text, and its tap opens WebViewActivity
        // directly instead of ObneTixBpmActivity.
        Notification text = broadcast(new Intent().putExtra("action", 10001).putExtra("payload", "Approve 1007".getBytes()));
        assertEquals("Approve 1007", shadowOf(text).getContentText().toString());
        assertEquals(WebViewActivity.class.getName(),
                shadowOf(text.contentIntent).getSavedIntent().getComponent().getClassName());
        // An empty payload must open the fixed login.htm address, while a JSON url is opened as
        // given. A JSON array payload such as "[1]" must post no notification.
        Notification empty = broadcast(new Intent().putExtra("action", 10001).putExtra("payload", new byte[0]));
        Notification task = broadcast(new Intent().putExtra("action", 10001)
                .putExtra("payload", "{\"url\":\"http://new.test/task\"}".getBytes()));
        assertEquals("http://www.bpm.example/app/login/login.htm",
                shadowOf(empty.contentIntent).getSavedIntent().getStringExtra("domain"));
        assertEquals("http://new.test/task", shadowOf(task.contentIntent).getSavedIntent().getStringExtra("domain"));
        assertNull(broadcast(new Intent().putExtra("action", 10001).putExtra("payload", "[1]".getBytes())));
    }
}
