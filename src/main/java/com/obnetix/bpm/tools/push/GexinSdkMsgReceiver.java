/*
 * Handles broadcasts from the push SDK, choosing the branch by the integer "action" extra. Message
 * payloads are decoded as text. If a payload parses as JSON with a non-empty website field, that
 * website becomes the stored domain. Each payload is also appended to a static log view and handed
 * to Notifier to post a notification. Client id broadcasts store the id both in the static field
 * and in the "SP" preferences that getClientid reads back; the remaining handled actions only log.
 */
package com.obnetix.bpm.tools.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.obnetix.bpm.prefs.UserPrefs;

public class GexinSdkMsgReceiver extends BroadcastReceiver
{
	/**
	 * Holds the last client id delivered in this process; it starts empty, so other code should
	 * read the persisted copy through getClientid instead.
	 */
	public static String clientid=""; 

	@SuppressWarnings("deprecation")
	@Override
	public void onReceive( Context context, Intent intent )
	{
		Bundle bundle = intent.getExtras();
		Log.d( "GexinSdkDemo", "onReceive() action=" + bundle.getInt( "action" ) );
		
		switch ( bundle.getInt( "action" ) )
		{
			// 消息数据
			case 10001:
				//生成消息通知
				byte[] payload = bundle.getByteArray( "payload" );
				
				if( payload != null )
				{
					// Decodes with the platform default charset, since no charset is given.
					String data = new String(payload);
					
					Gson gson = new Gson();
					PushWebsite pushWebsite = null;
					// Any payload that is not valid JSON leaves pushWebsite null, so it is still
					// shown as a notification but changes no preferences.
					try {
						pushWebsite = gson.fromJson(data, PushWebsite.class);
					} catch (JsonSyntaxException e) {
						// a plain text payload names no website
					}
					
					// Only a non-null, non-empty website replaces the domain, so a JSON payload
					// without that field keeps the current settings.
					if (pushWebsite != null
							&& pushWebsite.website != null
							&& !"".equals(pushWebsite.website)) {
						UserPrefs prefs = UserPrefs.get(context);
						
						// The web state is cleared before the new domain is set, and both changes
						// are written together by save().
						prefs.setWebState("");
						prefs.setDomain(pushWebsite.website);
						prefs.save();
					}
					
					Log.d("GexinSdkDemo", "Got Payload:" + data);
					
					// The activity's static views are null when it is not showing, so the echo is
					// skipped rather than failing.
					if( GexinSdkDemoActivity.tLogView != null )
					{
						GexinSdkDemoActivity.tLogView.append( data + "\n" );
					}
					
					//建造和发出消息
					Notifier notifier = new Notifier(context);
					// The raw payload text is passed on, and Notifier parses it again to build the
					// notification title, content and URL.
					notifier.notify("您好", data);
				}
				break;
			
			// ClientId
			case 10002:
				clientid = bundle.getString("clientid"); 
				
				// Persisting the id under "clientid" in "SP" is what later makes Notifier open
				// WebViewActivity instead of ObneTixBpmActivity.
				SharedPreferences sp = context.getSharedPreferences("SP", Context.MODE_PRIVATE);
				SharedPreferences.Editor ed = sp.edit();
				ed.putString("clientid", clientid);
				// commit() writes synchronously, so getClientid sees the id as soon as this
				// returns.
				ed.commit();
				
				if( GexinSdkDemoActivity.tView != null )
				{
					GexinSdkDemoActivity.tView.setText( clientid );
				}
				break;
				
			// 绑定手机号状态
			case 10004:
				String cell = bundle.getString( "cell" );
				
				Log.d( "GexinSdkDemo", "BIND_CELL_STATUS:" + cell );
				
				if( GexinSdkDemoActivity.tLogView != null )
				{
					GexinSdkDemoActivity.tLogView.append( "BIND_CELL_STATUS:" + cell + "\n" );
				}
				break;
			
			// 操作结果
			case 10006:
			    String appid = bundle.getString("appid");
				String taskid = bundle.getString("taskid");
			    String actionid = bundle.getString("actionid");
			    String result = bundle.getString("result");
			    // A missing timestamp reads as 0, because getLong falls back to 0.
			    long timestamp = bundle.getLong("timestamp");

			    Log.d("GexinSdkDemo", "appid:" + appid);
			    Log.d("GexinSdkDemo", "taskid:" + taskid);
			    Log.d("GexinSdkDemo", "actionid:" + actionid);
			    Log.d("GexinSdkDemo", "result:" + result);
			    Log.d("GexinSdkDemo", "timestamp:" + timestamp);
			    break;   
			default:
				break;
		}
	}
	
	/**
	 * Returns an empty string when no client id has been stored yet.
	 */
	public static String getClientid(Context context) {
		SharedPreferences sp = context.getSharedPreferences("SP", Context.MODE_PRIVATE);
		return sp.getString("clientid", "");
	}
}
