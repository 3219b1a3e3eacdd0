/*
 * Base activity for the app's screens. Creating any subclass initialises the push SDK through
 * PushManager and caches the client id it reports. A touch that reaches the activity while some
 * view holds focus hides the soft keyboard instead of getting normal handling.
 */
package com.obnetix.bpm;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;

import com.igexin.sdk.PushManager;
import com.obnetix.bpm.tools.push.MsgIntentService;
import com.obnetix.bpm.tools.push.UserPushService;

public class BaseActivity extends Activity {
    private String clientId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getClientId();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // When a view has focus, the keyboard request consumes the event and super is skipped; the
        // return value is whether the keyboard was actually hidden.
        if (getCurrentFocus() != null) {
            InputMethodManager mInputMethodManager = (InputMethodManager) getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            return mInputMethodManager.hideSoftInputFromWindow(
                    getCurrentFocus().getWindowToken(), 0);
        } else {
            return super.onTouchEvent(event);
        }
    }

    public String getClientId() {

        // Setup runs again on every call until the SDK reports a non-empty id.
        if (TextUtils.isEmpty(clientId)) {
            PushManager.getInstance().initialize(this.getApplicationContext(), UserPushService.class);
            PushManager.getInstance().registerPushIntentService(this.getApplicationContext(),
                    MsgIntentService.class);
            clientId = PushManager.getInstance().getClientid(this);
        }

        return clientId;
    }
}
