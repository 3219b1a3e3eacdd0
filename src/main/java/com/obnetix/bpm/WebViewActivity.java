/*
 * Shows the web app at the address from the "domain" extra in a BpmWebView and connects it to
 * native code. initWebView configures the view, loads that address and starts a background HEAD
 * request; the status reaches the main-thread handler, which offers the setup screen on a 404.
 * Each time the start address finishes loading, setInfo hands device details to the page as JSON.
 * The page answers through the "galaxy" JavaScript object to save user info, log out, reload,
 * exit, pick photos or open windows. Photos picked for the page are recorded so that requests for
 * them are served from local files.
 */
package com.obnetix.bpm;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.google.gson.Gson;
import com.obnetix.bpm.model.UserInfo;
import com.obnetix.bpm.prefs.UserPrefs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Locale;
import java.util.Random;

import me.iwf.photopicker.PhotoPicker;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.DefaultHttpClient;

public class WebViewActivity extends BaseActivity {

    private BpmWebView webView;
    private String domain;
    /**
     * Same double-Back scheme as the setup screen: 0 shows the hint, 1 closes, and time() resets
     * it after three seconds.
     */
    private int backCount;
    /* 定义一个返回上传结果的回调 */
    private ValueCallback<Uri> mUploadMessage;
    /* 定义一个上传的请求代码 */
    private final static int FILECHOOSER_REQUEST_CODE = 1;
    private static final int MENU_SET = Menu.FIRST;

    /**
     * Start address; page-load completion is compared against it to decide when to send device
     * info.
     */
    private String host;
    private String clientId;

    private int randomValue;

    /**
     * Synchronized because onActivityResult adds paths on the main thread while WebView calls
     * shouldInterceptRequest on a background thread.
     */
    private final Set<String> pickedPhotos = Collections.synchronizedSet(new HashSet<String>());

    /**
     * Created on the activity's thread, so messages from the JavaScript bridge and from the
     * status-check thread are handled on the main thread.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            if (msg.what == 0) {
                // what 0 carries the page's user JSON: the raw string is stored, and its webState
                // is saved separately; the launch screen later reads webState to decide whether to
                // skip setup.
                UserPrefs userPrefs = UserPrefs.get(WebViewActivity.this);
                userPrefs.setUserInfo((String) msg.obj);

                Gson gson = new Gson();
                UserInfo userInfo = gson.fromJson((String) msg.obj, UserInfo.class);
                userPrefs.setWebState(userInfo.webState);
                userPrefs.save();
            } else if (msg.what == 1) {
                // 404
                if (msg.arg1 == 404) {
                    showNote();
                }
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.web_view_activity);

        domain = getIntent().getStringExtra("domain");
        webView = (BpmWebView) findViewById(R.id.webView);

        Random random = new Random();
        randomValue = random.nextInt();

        initWebView();
    }

    private void initWebView() {

        webView.enablecrossdomain41();
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setGeolocationEnabled(true);
        // Pages are always fetched from the network rather than from the HTTP cache.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setAllowFileAccess(true);
        // Local files may be read, but pages loaded from file URLs cannot reach other files or
        // other origins.
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
    	webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false keeps every link inside this WebView instead of handing it to
                // another app.
                return false;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.e("description", "description:" + errorCode);
            }

            @Override
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest webResourceRequest) {
                String url = webResourceRequest.getUrl().toString();
                Uri uri = webResourceRequest.getUrl();

                String path = uri.getPath();
                if (path.startsWith("/")) {
                	path = path.replaceFirst("/", "");
                }
                // Strip scheme, authority and first path segment; the rest is served as a local file
                // when it is one of the photos picked for the page
                String[] pathSegments = path.split("/");
                String prefix = uri.getScheme() + "://" + uri.getAuthority() + "/" + pathSegments[0];
                if (url.contains(prefix)) {
                    String imgPath = url.replace(prefix, "");
                    // Paths that were not picked in this activity load normally over the network.
                    if (!pickedPhotos.contains(imgPath.trim())) {
                        return super.shouldInterceptRequest(webView, webResourceRequest);
                    }
                    InputStream inputStream;
                    try {
                        inputStream = new FileInputStream(new File(imgPath.trim()));
                        // The file is served as image/png whatever its type; a missing file falls
                        // through to a normal load.
                        return new WebResourceResponse("image/png", "UTF-8", inputStream);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                return super.shouldInterceptRequest(webView, webResourceRequest);
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // Runs whenever a load reaches 100% while the current URL equals host exactly. A
                // redirect to a different URL means no device info is sent, and reloading the
                // start page sends it again.
                if (newProgress == 100 && view.getUrl().equals(host)) {
                    Log.e("setInfo", "setInfo:");
                    setInfo();
                }
            }

            // Keeps the WebView's upload callback until onActivityResult answers it; a second
            // request before that replaces the pending callback.
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                mUploadMessage = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("image/*");
                WebViewActivity.this.startActivityForResult(Intent.createChooser(i, "File Chooser"),
                        FILECHOOSER_REQUEST_CODE);
            }
        });

        // The page reaches the Saveinfo methods as window.galaxy.
        webView.addJavascriptInterface(new Saveinfo(), "galaxy");

        host = domain;
        webView.loadUrl(host);
        // The status check runs in parallel with the page load and reports through the handler.
        check404();
    }

    private void check404() {
        Thread th = new Thread(new Runnable() {
            public void run() {
                getRespStatus(host);
            }
        });
        th.start();
    }

    /**
     * Runs on the worker thread started by check404. The status goes to the handler as what 1,
     * while a network failure is only logged, so an unreachable host shows no dialog.
     */
    private void getRespStatus(String urlString) {
        try {
            HttpHead httpRequest = new HttpHead(urlString);
            HttpClient httpClient = new DefaultHttpClient();
            HttpResponse httpResponse = httpClient.execute(httpRequest);
            int statuscode = httpResponse.getStatusLine().getStatusCode();
            httpClient.getConnectionManager().shutdown();
            Message msg = handler.obtainMessage();
            msg.what = 1;
            msg.arg1 = statuscode;
            handler.sendMessage(msg);
        } catch (IOException e) {
            Log.e("", "" + e);
        }

    }

    private void setInfo() {
        String userInfoStr = UserPrefs.get(this).getUserInfo();
        // Starts from the stored user JSON if there is one, else from a fresh object; deviceType
        // and deviceToken (the push client id) are always overwritten.
        UserInfo userInfo = new UserInfo();
        Gson gson = new Gson();
        if ("".equals(userInfoStr)) {
            userInfo.deviceType = "android";
            userInfo.deviceToken = getClientId();
        } else {
            userInfo = gson.fromJson(userInfoStr, UserInfo.class);
            userInfo.deviceType = "android";
            userInfo.webState = UserPrefs.get(this).getWebState();
            userInfo.deviceToken = getClientId();
        }

        String locale = Locale.getDefault().toString();
        Log.e("locale", locale);
        // Maps Locale.toString() values: "zh_CN" to "ch", any "en_" locale to "en", "zh_TW" to
        // "tw", any "ja_" locale to "jp", and everything else, e.g. "fr_FR" or "zh_HK", to "en".
        if ("zh_CN".equals(locale)) {
            locale = "ch";
        } else if (locale.startsWith("en_")) {
            locale = "en";
        } else if ("zh_TW".equals(locale)) {
            locale = "tw";
        } else if (locale.startsWith("ja_")) {
            locale = "jp";
        } else {
            locale = "en";
        }
        userInfo.deviceLan = locale;
        userInfoStr = gson.toJson(userInfo);
        Log.e("info", userInfoStr);
        // The JSON is passed to the page's App.get as a single-quoted string literal inside a
        // javascript: URL.
        webView.loadUrl("javascript:App.get('" + userInfoStr + "')");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        /**
         * 第一个参数group 第二个参数itemId 第三个参数:order(用于排列菜单) 第四个参数:title(用于指定标题)
         */
        menu.add(Menu.NONE, MENU_SET, Menu.FIRST, getString(R.string.menu_set));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean flag = false;

        // Returns true only for the settings item, which replaces this screen with the setup
        // screen.
        switch (item.getItemId()) {
            case MENU_SET:
                Intent intent = new Intent(this, SetActivity.class);
                startActivity(intent);
                finish();
                flag = true;
                break;
            default:
                break;
        }
        return flag;
    }

    private void showNote() {

        // Shown on a 404 from the start address; OK closes this screen and opens the setup screen
        // so the address can be corrected.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.load_err)).setMessage(getString(R.string.url_invalid))
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(WebViewActivity.this, SetActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        }

                );
        builder.show();
    }

    /**
     * Back pressed once shows a hint; pressed again within three seconds closes the activity.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (backCount == 0) {
                backCount++;
                time();
                Toast.makeText(this, getString(R.string.exit_note), Toast.LENGTH_LONG).show();
            } else {
                finish();
            }
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    /**
     * These methods run on a WebView background thread when the page calls them, so saveUser hands
     * its data to the main-thread handler rather than writing prefs itself.
     */
    public class Saveinfo {

        @JavascriptInterface
        public void saveUser(String userInfo) {
            Message msg = new Message();
            msg.what = 0;
            msg.obj = userInfo;
            handler.sendMessage(msg);
            Log.e("aa", userInfo);
        }

        @JavascriptInterface
        public void logout() {
            // Returns to the setup screen with the address form shown, so the user can change it.
            Intent intent = new Intent(WebViewActivity.this, SetActivity.class);
            startActivity(intent);
            finish();

        }

        @JavascriptInterface
        public void logreload() {
            // The reload extra makes the setup screen reopen this activity at once with the stored
            // domain, so the page starts over.
            Intent intent = new Intent(WebViewActivity.this, SetActivity.class);
            intent.putExtra("reload", true);
            startActivity(intent);
            finish();

        }

        @JavascriptInterface
        public void exit() {
            finish();
        }

        @JavascriptInterface
        public void openFileChoose(String params) {
            // Allows up to five photos, with a camera option and no preview, starting with nothing
            // preselected; results arrive in onActivityResult under request code 2.
            PhotoPicker.builder()
                    .setPhotoCount(5)
                    .setSelected(new ArrayList<String>())
                    .setShowCamera(true)
                    .setPreviewEnabled(false)
                    .start(WebViewActivity.this, 2);
        }

        @JavascriptInterface
        public void openNewWindow(String url) {
            // Opens the given URL in a separate activity as its "domain" extra and leaves this one
            // open beneath it.
            Intent intent = new Intent(WebViewActivity.this, OtherWebViewActivity.class);
            intent.putExtra("domain", url);
            startActivity(intent);
        }
    }

    private void time() {
        Thread th = new Thread(new Runnable() {
            public void run() {
                try {
                    // Resets the Back counter after 3000 ms; an interrupted sleep leaves it at 1.
                    Thread.sleep(3000);
                    backCount = 0;
                } catch (Exception e) {

                }
            }
        });
        th.start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == FILECHOOSER_REQUEST_CODE) {
            // Without a pending callback, the result is dropped.
            if (null == mUploadMessage)
                return;
            // Cancellation or missing data still answers with null so the page's upload completes,
            // and the callback is cleared for the next request.
            Uri result = data == null || resultCode != RESULT_OK ? null
                    : data.getData();
            mUploadMessage.onReceiveValue(result);
            mUploadMessage = null;
        } else if (requestCode == 2) {
            if (data != null) {
                // Each path is recorded, trimmed, before the page hears of it, so a following
                // request for it can be intercepted; e.g. "/sdcard/a.png" produces
                // javascript:androidPics("/sdcard/a.png").
                List<String> photos = data.getStringArrayListExtra("SELECTED_PHOTOS");
                for (String str : photos) {
                    if (str != null) {
                        pickedPhotos.add(str.trim());
                    }
                    String back = "androidPics(\"" + str + "\")";
                    webView.loadUrl("javascript:" + back);
                }

            }
        }
    }
}
