/*
 * Drives SetActivity, where the server address is typed or scanned, under Robolectric. A malformed
 * address must show an alert and save nothing. A good address must be saved, opened in
 * WebViewActivity and prefilled next time. The reload extra must reopen the saved address and
 * finish, and pressing Back twice must close the screen. The scan test builds its own camera
 * frames so the real ZXing decoder runs on them.
 */
package com.obnetix.bpm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.obnetix.bpm.prefs.UserPrefs;
import com.obnetix.bpm.zxing.activity.CaptureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SetActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private SetActivity open(Intent intent) {
        return Robolectric.buildActivity(SetActivity.class, intent).setup().get();
    }

    private static EditText field(Activity activity) {
        return (EditText) activity.findViewById(R.id.domainEdit);
    }

    /**
     * Finds the OK button by its place in the layout: the field's grandparent is the root
     * LinearLayout, and the button is that root's second child. Any change to that layout breaks
     * this helper.
     */
    private static void pressOk(Activity activity) {
        LinearLayout root = (LinearLayout) field(activity).getParent().getParent();
        ((Button) root.getChildAt(1)).performClick();
    }

    /**
     * Also used by WebViewActivityTest. The first Back press must only show the exit note toast,
     * and the second must finish the activity.
     */
    static void assertBackTwiceCloses(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(activity.getString(R.string.exit_note), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void badAddressShowsNoteAndSavesNothing() {
        SetActivity activity = open(new Intent());
        assertEquals("http://", field(activity).getText().toString());
        for (String bad : new String[] {"http://", "http://bpm .test"}) {
            field(activity).setText(bad);
            pressOk(activity);
            assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
        }
        assertEquals("", UserPrefs.get(app).getDomain());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void goodAddressIsSavedAndOpened() {
        SetActivity activity = open(new Intent());
        field(activity).setText("http://bpm.test/");
        pressOk(activity);
        assertEquals("http://bpm.test/", UserPrefs.get(app).getDomain());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("http://bpm.test/", next.getStringExtra("domain"));
        assertEquals("http://bpm.test/", field(open(new Intent())).getText().toString());
    }

    @Test
    public void reloadReopensSavedAddress() {
        UserPrefs prefs = UserPrefs.get(app);
        prefs.setDomain("http://bpm.test/");
        prefs.save();
        // With reload set to true, the screen must open the saved domain at once and finish itself
        // without any user input.
        SetActivity activity = open(new Intent().putExtra("reload", true));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("http://bpm.test/", next.getStringExtra("domain"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backTwiceCloses() {
        assertBackTwiceCloses(open(new Intent()));
    }

    /** An NV21 frame of the shadow camera's 640x480 preview, with the QR code of text drawn in it. */
    private static byte[] frame(String text) throws Exception {
        // An NV21 frame holds width*height luminance bytes plus half as many chroma bytes:
        // 640*480*3/2 = 460800. Every byte is set to 255, so the frame stays blank unless a code
        // is drawn.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        java.util.Arrays.fill(frame, (byte) 255);
        if (text != null) {
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
            for (int y = 0; y < 300; y++) {
                for (int x = 0; x < 300; x++) {
                    // The 300x300 code is drawn centred in the luminance plane, at x offset
                    // (640-300)/2 = 170 and y offset (480-300)/2 = 90. Dark modules are 0 and
                    // light ones 255.
                    frame[(y + 90) * 640 + x + 170] = code.get(x, y) ? 0 : (byte) 255;
                }
            }
        }
        return frame;
    }

    @Test
    public void scannedAddressFillsTheField() throws Exception {
        SetActivity activity = open(new Intent());
        activity.findViewById(R.id.iv_scan).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());

        ActivityController<CaptureActivity> controller = Robolectric.buildActivity(CaptureActivity.class, scan.intent).setup();
        CaptureActivity capture = controller.get();
        SurfaceView surface = (SurfaceView) ((android.view.ViewGroup) capture.findViewById(android.R.id.content)).getChildAt(0);
        // The surface is reported as created by calling each registered callback. That call is
        // what makes CaptureActivity open the camera that the test then reads by reflection.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        Camera camera = ReflectionHelpers.getField(capture, "camera");
        assertNotNull(camera);

        shadowOf(camera).invokePreviewCallback(frame(null));
        assertFalse(capture.isFinishing());
        assertEquals("http://", field(activity).getText().toString());

        shadowOf(camera).invokePreviewCallback(frame("http://scanned.test/"));
        assertTrue(capture.isFinishing());
        // Pausing must release the camera. The scan's result code and intent are then passed back
        // to SetActivity as its activity result.
        controller.pause();
        assertTrue(shadowOf(camera).isReleased());
        shadowOf(activity).receiveResult(scan.intent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        assertEquals("http://scanned.test/", field(activity).getText().toString());
    }
}
