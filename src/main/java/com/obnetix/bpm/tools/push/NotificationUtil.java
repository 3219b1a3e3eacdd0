/*
 * Turns a JSON push payload into a system notification and keeps the icon badge count in step.
 * newNotification parses the text with Gson into Push. It builds one PendingIntent that opens
 * ObneTixBpmActivity with the push URL and another that fires NotificationDeleteBroadcastReceiver
 * on dismissal. Then it raises the stored count and posts the notification.
 */
package com.obnetix.bpm.tools.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.gson.Gson;
import com.obnetix.bpm.BadgeNumberUtil;
import com.obnetix.bpm.R;
import com.obnetix.bpm.SharedpreferenceUtil;
import com.obnetix.bpm.ObneTixBpmActivity;

public class NotificationUtil {

	@SuppressWarnings("unused")
	private NotificationUtil notificationUtil;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder mBuilder;
	private Context context;

	public NotificationUtil(Context cxt) {
		context = cxt;
		if (notificationManager == null) {
			notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		}
		if (null == mBuilder) {
			mBuilder = new NotificationCompat.Builder(context);
		}
	}

	/**
	 * ringStatus is both the PendingIntent request code and the notification id. A second push
	 * with the same value therefore replaces the first notification and, through
	 * FLAG_CANCEL_CURRENT, its click intent.
	 */
	public void newNotification(int ringStatus, String msg) {
		Push push = new Gson().fromJson(msg, Push.class);
		if (push != null) {
			Intent msgIntent = new Intent(context, ObneTixBpmActivity.class);
			Bundle bundle = new Bundle();
			bundle.putBoolean("ISPUSH", true);
			bundle.putString("domain", push.getUrl());
			msgIntent.putExtras(bundle);
			PendingIntent mPendingIntent = PendingIntent.getActivity(context, ringStatus, msgIntent,
					PendingIntent.FLAG_CANCEL_CURRENT);
			// 在Android通知栏删除推送标签
			Intent deleteIntent = new Intent();
			deleteIntent.setClass(context, NotificationDeleteBroadcastReceiver.class);
			deleteIntent.setAction("notification_cancelled");
			deleteIntent.putExtra("type", ringStatus);
			// This second setAction replaces the first, so the broadcast carries ACTION_DELETE,
			// the action the receiver checks.
			deleteIntent.setAction(Intent.ACTION_DELETE);
			PendingIntent penddeleteIntent = PendingIntent.getBroadcast(context, ringStatus, deleteIntent,
					PendingIntent.FLAG_ONE_SHOT);

			// 推送消息手机震动 LED灯
			mBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher))
					.setSmallIcon(R.drawable.ic_launcher).setContentTitle(push.getTitle())
					.setContentText(push.getContent()).setWhen(System.currentTimeMillis())
					.setContentIntent(mPendingIntent).setDeleteIntent(penddeleteIntent).setDefaults(Notification.DEFAULT_ALL); // 使用系统默认的声音、默认LED灯
			Notification notification = mBuilder.getNotification();
			notification.flags |= Notification.FLAG_AUTO_CANCEL; // 点击通知后自动清除

			// 在Android应用图标上显示推送消息数目
			int i = (Integer) SharedpreferenceUtil.getParam(context, "NUM", "num", 0);
			i++;
			SharedpreferenceUtil.setParam(context, "NUM", "num", i);
			BadgeNumberUtil.sendBadgeNumber(context, String.valueOf(i));

			notificationManager.notify(ringStatus, notification);
		}
	}

}
