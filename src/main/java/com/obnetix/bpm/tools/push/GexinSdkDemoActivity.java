package com.obnetix.bpm.tools.push;

import android.app.Activity;
import android.widget.TextView;

/**
 * Views that GexinSdkMsgReceiver writes the client id and the message log to, when set.
 */
public class GexinSdkDemoActivity extends Activity {

	public static TextView tView;
	public static TextView tLogView;
}
