/*
 * Receives push messages through the GCM base service and logs registration and error events. For
 * each message, it turns the JSON payload into either a system notification or an in-app callback.
 * onMessage parses the "message" extra and fills title and alert from each other. It then routes
 * on MainActivityTemplate's visibility flag, building any notification with
 * MainActivityTemplate.currentActivity as its context.
 */
package com.symetix.nkt;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.symetix.main.MainActivityTemplate;
import com.symetix.main.aquatherm.R;

import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class GCMIntentService extends GCMBaseIntentService {

	/**
	 * Passes MainActivityTemplate.SENDER_ID to the base service as the sender this app accepts
	 * messages from.
	 */
	public GCMIntentService() {
		super(MainActivityTemplate.SENDER_ID);
		Log.d("GCM", "GCMIntentService init");
	}
	@Override
	protected void onRegistered(Context context, String registrationId) {
		Log.d("GCM", "GCM ON REGISTERED: " + context + " " + registrationId);
	}
	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Log.d("GCM", "GCM ON UNREGISTERED: " + context + " " + registrationId);
	}
	@Override
	protected void onError(Context context, String errorId) {
		Log.d("GCM", "GCM ON ERROR: " + context + " " + errorId);
	}
	@Override
	protected void onMessage(Context context, Intent intent) {
		String message = intent.getStringExtra("message");
		Log.d("GCM","GOT MESSAGE: "+message);

		// Logs each extra key for diagnosis; only "message" is read below.
		Set<String> keys = intent.getExtras().keySet();
		for (String k : keys) {
			Log.d("GCM", "GOT MESSAGE, key: "+k);
		}

		JSONObject json_msg = null;

		try {
			json_msg = new JSONObject(message);

			String alert = "";
			if (json_msg.has("alert")) {
				alert = json_msg.getString("alert");
			}
			String title = "";
			if (json_msg.has("title")) {
				title = json_msg.getString("title");
			}

			// Each of title and alert falls back to the other, so a payload with just one still
			// shows both; if both are empty the message is dropped at the check below.
			if(alert.isEmpty())
			    alert = title;
			if(title.isEmpty()) {
			    title = alert;
			}

			Log.d("GCM","GOT MESSAGE: "+alert+" "+title);

			if(!title.isEmpty()) {
				// type and id stay -1 when absent and reach only the in-app path.
				int msg_type = -1;
				if (json_msg.has("type")) {
					msg_type = json_msg.getInt("type");
				}

				int msg_id = -1;
				if (json_msg.has("id")) {
					msg_id = json_msg.getInt("id");
				}

				// While the activity is hidden a system notification is posted; while it is
				// visible, the activity receives title, type and id but not alert.
				if (!MainActivityTemplate.isActivityVisible()) {
					Notification.Builder builder = new Notification.Builder(MainActivityTemplate.currentActivity);
					builder.setAutoCancel(false);
					builder.setTicker(alert);
					builder.setContentTitle(title);
					builder.setContentText(alert);
					builder.setSmallIcon(R.drawable.icon);
					builder.setOngoing(false);
					builder.setNumber(100);
					NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
					Notification myNotication = builder.getNotification();
					notificationManager.notify(11, myNotication);
				} else {
					MainActivityTemplate.callPushNotification(title, msg_type, msg_id);
				}
			}
		} catch (JSONException e) {
			// Malformed JSON, or a type or id that is not an integer, ends here and nothing is
			// shown.
			e.printStackTrace();
		}


	}
}
