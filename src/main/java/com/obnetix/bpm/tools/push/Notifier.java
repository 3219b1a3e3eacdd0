/*
 * Builds and posts one system notification for each push message. notify chooses the activity to
 * open based on whether GexinSdkMsgReceiver has stored a client id. It turns the content into a
 * Push: a parsed JSON object, a fixed sample when the content is empty, or plain text wrapped with
 * a default title and URL. That URL is passed to the opened activity as the "domain" extra.
 */
package com.obnetix.bpm.tools.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.obnetix.bpm.R;
import com.obnetix.bpm.WebViewActivity;
import com.obnetix.bpm.ObneTixBpmActivity;

import java.util.Random;

import org.json.JSONObject;

public class Notifier {
	private Context context;
	private NotificationManager notificationManager;
	/**
	 * This single generator supplies both the PendingIntent request code and the notification id.
	 */
	private final Random random = new Random(System.currentTimeMillis());
	
	@SuppressWarnings("deprecation")
	public Notifier(Context context){
		this.context = context;
		this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}
	
	public void notify(String title, String pushContent){
		Notification n = new Notification();// 实例化一个Notification
		
		n.icon = R.drawable.ic_launcher;// 设置通知的图标
		
		// 灯光、声音和震动
		n.defaults = Notification.DEFAULT_LIGHTS;
		n.defaults |= Notification.DEFAULT_SOUND;
		n.defaults |= Notification.DEFAULT_VIBRATE;
				 
		n.flags |= Notification.FLAG_AUTO_CANCEL;// 点击后自动清除
		
        n.when = System.currentTimeMillis();

		// 点击通知时打开的 Intent
		Intent localIntent = new Intent();
		
		// 这里很重要，标记为新的 activity
		localIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// 将此消息传递出activity
		localIntent.putExtra("push", "push");
		
		// With a stored client id the tap opens WebViewActivity; with an empty one it opens
		// ObneTixBpmActivity.
		if (!GexinSdkMsgReceiver.getClientid(context).equals("")) {
			localIntent.setClass(context, WebViewActivity.class);
		} else {
			localIntent.setClass(context, ObneTixBpmActivity.class);
		}
		
		Push resObj = null;
		
		try {
			// The first character selects the handling: "{" parses a JSON object, "[" builds
			// nothing, and anything else becomes plain-text content.
			if (pushContent.startsWith("{")) {
				JSONObject jObj = new JSONObject(pushContent);
				resObj = (Push) ParseComm.parse(jObj, Push.class);
			} else if (pushContent.startsWith("[")) {
				// 数组格式不处理
			} else {
				if (pushContent.length() == 0) {
					JSONObject jObj = new JSONObject("{\"title\":\"任务通知\",\"content\":\"您有新的任务,任务号：1007，个人报销申请\",\"url\":\"http://www.bpm.example/app/login/login.htm\"}	");

					resObj = (Push) ParseComm.parse(jObj, Push.class);
				} else {
					resObj = new Push();
					resObj.setTitle("任务通知");
					resObj.setContent(pushContent);
					resObj.setUrl("http://www.bpm.example/app/login/login.htm");
				}
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		// Array content, or any parse failure caught above, leaves resObj null, so no notification
		// is posted.
		if (resObj == null) {
			return;
		}

		// The opened activity receives the push URL under "domain".
		localIntent.putExtra("domain", resObj.getUrl());
		
		// 设置PendingIntent
		PendingIntent localPendingIntent = PendingIntent.getActivity(context, random.nextInt(), localIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	
		n.setLatestEventInfo(context, resObj.getTitle(), resObj.getContent(), localPendingIntent);
		
		//最后一步，用notificationManager发出通知
		notificationManager.notify(random.nextInt(), n);
	}
}
