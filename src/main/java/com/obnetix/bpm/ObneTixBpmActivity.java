/*
 * Launch screen that shows a progress bar, forwards at once to another activity, then closes
 * itself when paused. A launch carrying the boolean extra ISPUSH goes straight to WebViewActivity
 * with the intent's own "domain" extra. Otherwise the stored web state decides between the address
 * setup screen and the saved domain. Each resume clears the badge count and all posted
 * notifications.
 */
package com.obnetix.bpm;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.obnetix.bpm.prefs.UserPrefs;

public class ObneTixBpmActivity extends BaseActivity {

    private boolean isPaused = false;

    private ProgressBar progressBar = null;
    private int backCount;
    /**
     * True only when the launching intent has ISPUSH set; next() uses it to decide whether the
     * domain comes from the intent or from UserPrefs.
     */
    private boolean pushflag = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        progressBar = (ProgressBar) findViewById(R.id.progresssid);
        progressBar.setVisibility(View.VISIBLE);
        if (getIntent().getExtras() != null) {
            pushflag = getIntent().getExtras().getBoolean("ISPUSH", false);
        } else {
            pushflag = false;
        }
        next();

        Log.e("xinghanbpm", "onC");
    }

    private void next() {
        Intent intent;
        if (pushflag == false) {
            String webState = UserPrefs.get(this).getWebState();
            // These three values mean no web state has been saved yet, so the user is sent to set
            // an address; WebViewActivity stores this value from the page.
            if ("".equals(webState) || "0".equals(webState) || "undefined".equals(webState)) {
                intent = new Intent(this, SetActivity.class);
            } else {
                intent = new Intent(this, WebViewActivity.class);
                intent.putExtra("domain",
                        UserPrefs.get(this).getDomain());
            }
        } else {
            intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("domain",
                    getIntent().getStringExtra("domain"));
        }
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();

        BadgeNumberUtil.sendBadgeNumber(this, "0");
        NotificationManager nm = (NotificationManager)
                getSystemService(NOTIFICATION_SERVICE);// 获取NotificationManager实例

        nm.cancelAll();// 清除通知栏上的所有通知
        Log.e("xinghanbpm", "onResume");
    }

    @Override
    protected void onPause() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        isPaused = true;
        // Finishing here removes the launch screen once the forwarded activity covers it, so Back
        // from there does not return to it.
        finish();
        super.onPause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        // The first Back only shows the hint; any later Back finishes.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (backCount == 0) {
                backCount++;
                Toast.makeText(this, getString(R.string.exit_note), Toast.LENGTH_LONG).show();
            } else {
                finish();
            }
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    private void time() {
        Thread th = new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(300);
                    backCount = 0;
                } catch (Exception e) {

                }
            }
        });
        th.start();
    }
}
