/*
 * Tests WebViewActivity, the screen that shows an address in BpmWebView, under Robolectric. It
 * covers the HEAD check against a local HTTP server and the device and user info handed to the
 * page once loading reaches 100%. It also covers the "galaxy" JavaScript bridge that opens or
 * closes other screens, photo picking with the picked files served back to the page, the menu, the
 * Back key and the page's file input. Helpers reach the web view's shadow, the bridge object and
 * the class of the next started activity.
 */
package com.obnetix.bpm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.gson.Gson;
import com.obnetix.bpm.model.UserInfo;
import com.obnetix.bpm.prefs.UserPrefs;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

import me.iwf.photopicker.PhotoPickerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    /**
     * Nothing in these tests listens at this address. The shadow web view only records the URLs it
     * is asked to load.
     */
    private static final String DOMAIN = "http://127.0.0.1:9/app/index.html";

    private final Application app = RuntimeEnvironment.getApplication();

    private WebViewActivity open(String domain) {
        return Robolectric.buildActivity(WebViewActivity.class, new Intent().putExtra("domain", domain)).setup().get();
    }

    private static ShadowWebView web(Activity activity) {
        return shadowOf((BpmWebView) activity.findViewById(R.id.webView));
    }

    private static WebViewActivity.Saveinfo bridge(Activity activity) {
        return (WebViewActivity.Saveinfo) web(activity).getJavascriptInterface("galaxy");
    }

    private static String next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /** The page's App.get argument after the page at the domain reports 100%. */
    private static UserInfo pageInfo(WebViewActivity activity) {
        BpmWebView view = (BpmWebView) activity.findViewById(R.id.webView);
        // Reporting 100% progress must make the activity load a javascript:App.get('...') URL that
        // carries the page info.
        web(activity).getWebChromeClient().onProgressChanged(view, 100);
        String url = web(activity).getLastLoadedUrl();
        assertTrue(url, url.startsWith("javascript:App.get('"));
        // The prefix and the trailing two characters "')" are cut off, leaving the JSON. For
        // example, "javascript:App.get('{\"deviceType\":\"android\"}')" parses to deviceType
        // "android".
        return new Gson().fromJson(url.substring("javascript:App.get('".length(), url.length() - 2), UserInfo.class);
    }

    @Test
    public void headCheckShowsLoadErrorOnlyFor404() throws Exception {
        // status is a one-element array so the handler lambda can read a value the test changes
        // later. The server answers every path with that status and no body (length -1).
        final int[] status = {200};
        // Port 0 lets the system pick a free port, which is read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(status[0], -1);
            exchange.close();
        });
        server.start();
        try {
            String domain = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            WebViewActivity ok = open(domain);
            assertEquals(domain, web(ok).getLastLoadedUrl());
            BpmWebView view = (BpmWebView) ok.findViewById(R.id.webView);
            assertTrue(view.getSettings().getJavaScriptEnabled());
            assertFalse(view.getSettings().getAllowFileAccessFromFileURLs());
            assertFalse(view.getSettings().getAllowUniversalAccessFromFileURLs());
            // Returning false means links inside the page load in the same web view.
            assertFalse(web(ok).getWebViewClient().shouldOverrideUrlLoading(view, domain + "next.html"));
            // The check answers asynchronously, so the test waits, then idles the main looper
            // before checking that a 200 answer raised no alert.
            Thread.sleep(1000);
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(ShadowAlertDialog.getLatestAlertDialog());

            status[0] = 404;
            WebViewActivity missing = open(domain);
            // Polls up to 100 times at 50 ms intervals, about 5 seconds in all, until the 404
            // answer has raised the alert.
            for (int i = 0; i < 100 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(app.getString(R.string.url_invalid), shadowOf(dialog).getMessage().toString());
            // Pressing the alert's positive button must send the user to SetActivity.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(SetActivity.class.getName(), next(missing));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void pageGetsDeviceAndSavedUserInfo() {
        Locale locale = Locale.getDefault();
        try {
            WebViewActivity activity = open(DOMAIN);
            // Each pair gives a locale and the deviceLan code the page must receive. An unlisted
            // locale such as fr_FR must fall back to "en".
            String[][] languages = {{"zh_CN", "ch"}, {"zh_TW", "tw"}, {"ja_JP", "jp"}, {"en_GB", "en"}, {"fr_FR", "en"}};
            for (String[] language : languages) {
                String[] parts = language[0].split("_");
                // The page is reloaded after each locale change so the info is built again with
                // the new default locale.
                Locale.setDefault(new Locale(parts[0], parts[1]));
                ((BpmWebView) activity.findViewById(R.id.webView)).loadUrl(DOMAIN);
                UserInfo info = pageInfo(activity);
                assertEquals("android", info.deviceType);
                assertEquals(activity.getClientId(), info.deviceToken);
                assertEquals(language[1], info.deviceLan);
            }

            // saveUser takes a JSON object. Its webState must reach UserPrefs, and its userAccount
            // must come back in the next page info.
            bridge(activity).saveUser("{\"userAccount\":\"ann\",\"webState\":\"1\"}");
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("1", UserPrefs.get(app).getWebState());
            ((BpmWebView) activity.findViewById(R.id.webView)).loadUrl(DOMAIN);
            UserInfo info = pageInfo(activity);
            assertEquals("ann", info.userAccount);
            assertEquals("1", info.webState);
            assertNotNull(info.deviceToken);
        } finally {
            // The JVM default locale is restored so the locales set here do not leak into other
            // tests.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void bridgeOpensAndClosesScreens() {
        WebViewActivity activity = open(DOMAIN);
        // logout must open SetActivity, and logreload must open it with reload set, which then
        // reopens the saved domain. The address passed to openNewWindow must load in
        // OtherWebViewActivity, and exit must finish the screen.
        bridge(activity).logout();
        assertEquals(SetActivity.class.getName(), next(activity));

        activity = open(DOMAIN);
        UserPrefs prefs = UserPrefs.get(app);
        prefs.setDomain(DOMAIN);
        prefs.save();
        bridge(activity).logreload();
        Intent reload = shadowOf(activity).getNextStartedActivity();
        assertTrue(reload.getBooleanExtra("reload", false));
        SetActivity set = Robolectric.buildActivity(SetActivity.class, reload).setup().get();
        assertEquals(DOMAIN, shadowOf(set).getNextStartedActivity().getStringExtra("domain"));

        activity = open(DOMAIN);
        bridge(activity).openNewWindow("http://127.0.0.1:9/other.html");
        Intent window = shadowOf(activity).getNextStartedActivity();
        OtherWebViewActivity other = Robolectric.buildActivity(OtherWebViewActivity.class, window).setup().get();
        assertEquals("http://127.0.0.1:9/other.html", web(other).getLastLoadedUrl());

        bridge(activity).exit();
        assertTrue(activity.isFinishing());
    }

    /**
     * A minimal GET request for a sub-resource with null headers. It is enough for
     * shouldInterceptRequest to read its URL.
     */
    private static WebResourceRequest request(final String url) {
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return false;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return false;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return null;
            }
        };
    }

    @Test
    public void pickedPhotosReachThePageAndAreServed() throws Exception {
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        // Six small files are written to the public Pictures folder so the picker has more images
        // than the five that can come back.
        for (int i = 0; i < 6; i++) {
            FileOutputStream out = new FileOutputStream(new File(pictures, "p" + i + ".png"));
            out.write(("photo" + i).getBytes());
            out.close();
        }
        WebViewActivity activity = open(DOMAIN);
        bridge(activity).openFileChoose("");
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PhotoPickerActivity.class.getName(), pick.intent.getComponent().getClassName());

        PhotoPickerActivity picker = Robolectric.buildActivity(PhotoPickerActivity.class, pick.intent).setup().get();
        LinearLayout layout = (LinearLayout) ((android.view.ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        ListView list = (ListView) layout.getChildAt(1);
        // All six items are clicked, but the result must hold only five paths.
        for (int i = 0; i < 6; i++) {
            shadowOf(list).performItemClick(i);
        }
        ((Button) layout.getChildAt(0)).performClick();
        Intent result = shadowOf(picker).getResultIntent();
        ArrayList<String> photos = result.getStringArrayListExtra("SELECTED_PHOTOS");
        assertEquals(5, photos.size());

        // Passing the result back must make the activity call androidPics in the page with the
        // last chosen path.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, result);
        String last = photos.get(4);
        assertEquals("javascript:androidPics(\"" + last + "\")", web(activity).getLastLoadedUrl());

        BpmWebView view = (BpmWebView) activity.findViewById(R.id.webView);
        // A request for the page's /app path followed by a chosen file's path must be answered
        // with that file's bytes. Paths of files that were not chosen must get null, which leaves
        // the request to the web view.
        WebResourceResponse served = web(activity).getWebViewClient()
                .shouldInterceptRequest(view, request("http://127.0.0.1:9/app" + last));
        assertEquals(new String(java.nio.file.Files.readAllBytes(new File(last).toPath())),
                new String(served.getData().readAllBytes()));
        for (int i = 0; i < 6; i++) {
            String path = new File(pictures, "p" + i + ".png").getPath();
            if (!photos.contains(path)) {
                assertNull(web(activity).getWebViewClient().shouldInterceptRequest(view, request("http://127.0.0.1:9/app" + path)));
            }
        }
    }

    @Test
    public void menuOpensSettingsAndBackTwiceCloses() {
        WebViewActivity activity = open(DOMAIN);
        assertTrue(shadowOf(activity).clickMenuItem(Menu.FIRST));
        assertEquals(SetActivity.class.getName(), next(activity));
        SetActivityTest.assertBackTwiceCloses(open(DOMAIN));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void pageFileInputGetsTheChosenImage() throws Exception {
        WebViewActivity activity = open(DOMAIN);
        WebChromeClient chrome = web(activity).getWebChromeClient();
        // received starts as Uri.EMPTY instead of null, so the final assertNull proves that a
        // cancelled choice delivers null to the callback.
        final Uri[] received = {Uri.EMPTY};
        ValueCallback<Uri> callback = value -> received[0] = value;
        // The three-argument openFileChooser is looked up by reflection on the activity's client
        // class and invoked as a page's file input would trigger it.
        chrome.getClass().getMethod("openFileChooser", ValueCallback.class, String.class, String.class)
                .invoke(chrome, callback, "", "");
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        Intent content = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", content.getType());

        Uri image = Uri.parse("content://media/images/1");
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(image));
        assertEquals(image, received[0]);

        // A second choice, cancelled with no data, must deliver null to the same callback.
        chrome.getClass().getMethod("openFileChooser", ValueCallback.class, String.class, String.class)
                .invoke(chrome, callback, "", "");
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        assertNull(received[0]);
    }
}
