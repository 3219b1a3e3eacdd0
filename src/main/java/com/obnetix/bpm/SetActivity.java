/*
 * Screen where the user enters the server address, either typed or filled in from a QR scan. OK
 * validates the address, stores it in UserPrefs, opens it in WebViewActivity and closes this
 * screen. When started with the "reload" extra, it skips the form: it saves the stored domain
 * again and forwards to WebViewActivity at once. Back needs two presses within three seconds to
 * close.
 */
package com.obnetix.bpm;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.obnetix.bpm.prefs.UserPrefs;
import com.obnetix.bpm.zxing.activity.CaptureActivity;

public class SetActivity extends BaseActivity implements View.OnClickListener {
    /**
     * 0 means the next Back shows the hint and 1 means it closes; time() puts it back to 0.
     */
    private int backCount;
    /**
     * 扫描跳转Activity RequestCode
     */
    private static final int SCANNING_REQUEST_CODE = 1;
    private EditText domainEdit;
    private ImageView iv_scan;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.set_activity2);
        Boolean reload = getIntent().getBooleanExtra("reload", false);
        // finish() does not end onCreate, so the views below are still set up before the activity
        // closes.
        if (reload) {
            String domain = UserPrefs.get(this).getDomain();
            UserPrefs userPrefs = UserPrefs.get(this);
            userPrefs.setDomain(domain);
            userPrefs.save();
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("domain",
                    domain);
            startActivity(intent);
            finish();
        }
        domainEdit = (EditText) findViewById(R.id.domainEdit);
        iv_scan = (ImageView) findViewById(R.id.iv_scan);
        String domain = UserPrefs.get(this).getDomain();
        // With nothing saved, the field starts with the hint string, and the cursor is placed
        // after the text.
        if ("".equals(domain)) {
            domain = getString(R.string.hit_http);
        }
        domainEdit.setText(domain);
        domainEdit.setSelection(domain.length());
        iv_scan.setOnClickListener(this);
    }

    public void onOkClick(View view) {
        String domain = domainEdit.getEditableText().toString();
        if (domain.contains(" ")) {
            showDialog();
        } else if ("".equals(domain.replaceAll("http://", ""))) {
            showDialog();
        } else {
            UserPrefs userPrefs = UserPrefs.get(this);
            userPrefs.setDomain(domain);
            userPrefs.save();

            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("domain",
                    domain);
            startActivity(intent);
            finish();
        }
    }

    private void showDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.note));
        builder.setMessage(getString(R.string.input_right_url));
        // The button only dismisses the dialog and leaves the text for correction.
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });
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

    private void time() {
        Thread th = new Thread(new Runnable() {
            public void run() {
                try {
                    // After 3000 ms the count resets, so a later Back shows the hint again; if the
                    // sleep is interrupted, the count stays at 1.
                    Thread.sleep(3000);
                    backCount = 0;
                } catch (Exception e) {

                }
            }
        });
        th.start();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // 点击跳转到二维码扫描界面
            case R.id.iv_scan:
                Intent intent = new Intent();
                intent.setClass(this, CaptureActivity.class);
                // The scanned text comes back through onActivityResult under this request code.
                startActivityForResult(intent, SCANNING_REQUEST_CODE);
                break;
            // 默认情况
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case SCANNING_REQUEST_CODE:
                // Only a successful scan replaces the field text, and the text is not saved until
                // OK is pressed.
                if (resultCode == RESULT_OK) {
                    Bundle bundle = data.getExtras();
                    // 显示扫描到的内容
                    domainEdit.setText(bundle.getString("result"));
                }
                break;
        }
    }
}
