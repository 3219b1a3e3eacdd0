package com.obnetix.bpm;

import android.content.Context;
import android.content.Intent;

/**
 * Tells the launcher the number to show on the app icon.
 */
public class BadgeNumberUtil {

	public static void sendBadgeNumber(Context context, String number) {
		Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
		intent.putExtra("badge_count", Integer.parseInt(number));
		intent.putExtra("badge_count_package_name", context.getPackageName());
		intent.putExtra("badge_count_class_name", ObneTixBpmActivity.class.getName());
		context.sendBroadcast(intent);
	}
}
