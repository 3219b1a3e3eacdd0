/*
 * When a posted notification is dismissed, lowers the stored unread count by one and republishes
 * it as the icon badge, undoing NotificationUtil's increment.
 */
package com.obnetix.bpm.tools.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obnetix.bpm.BadgeNumberUtil;
import com.obnetix.bpm.SharedpreferenceUtil;

public class NotificationDeleteBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(Intent.ACTION_DELETE)) {// 如果点击删除
			int i = (Integer) SharedpreferenceUtil.getParam(context, "NUM", "num", 0);
			// Keeps the count from dropping below zero.
			if(i>0){
				i = i - 1;
				BadgeNumberUtil.sendBadgeNumber(context, String.valueOf(i));
				SharedpreferenceUtil.setParam(context, "NUM", "num", i);
			}
		}

	}

}
