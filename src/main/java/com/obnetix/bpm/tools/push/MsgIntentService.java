package com.obnetix.bpm.tools.push;

import android.app.IntentService;
import android.content.Intent;

/**
 * Receives each pushed message from the push SDK and shows it as a notification.
 */
public class MsgIntentService extends IntentService {

	private static int messageId;

	public MsgIntentService() {
		super("MsgIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		byte[] payload = intent.getByteArrayExtra("payload");
		if (payload != null) {
			new NotificationUtil(this).newNotification(messageId++, new String(payload));
		}
	}
}
