package com.obnetix.bpm.tools.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The service that the push SDK is initialized with; started by the SDK and kept running (sticky) for it.
 */
public class UserPushService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
