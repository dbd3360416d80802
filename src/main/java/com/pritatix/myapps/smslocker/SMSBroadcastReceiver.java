/*
 * On each SMS_RECEIVED broadcast, joins the message parts into one body, normalises the sender's
 * number and looks it up with DBHelper.CheckContact. When the number is found, it aborts the
 * broadcast, stores the body through InsertSMS, posts a notification that opens MainActivity, and
 * sends a "CONTENTS_NOTIFICATION" broadcast. Messages from numbers that are not found go on as
 * usual.
 */
package com.pritatix.myapps.smslocker;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.util.Log;

public class SMSBroadcastReceiver extends BroadcastReceiver {

	private static final String TAG = "SMSBroadcastReceiver";
	private static final String SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";
	DBHelper db;

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(TAG, "Intent recieved: " + intent.getAction());
		// A new helper is opened for each broadcast and closed at the end of onReceive.
		db = new DBHelper(context);
		if (intent.getAction().equals(SMS_RECEIVED)) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				Object[] pdus = (Object[]) bundle.get("pdus");
				// A long SMS arrives as several PDUs; their bodies are appended in order so body
				// holds the full text, and the sender is taken from the first part.
				final SmsMessage[] messages = new SmsMessage[pdus.length];
				StringBuffer body = new StringBuffer();
				for (int i = 0; i < pdus.length; i++) {
					messages[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
					body.append(messages[i].getDisplayMessageBody());
				}
				if (messages.length > -1) {
						try {
							// Strips parentheses, spaces and dashes so the lookup matches stored
							// numbers, e.g. "(12) 34-56" becomes "123456".
							String no = messages[0].getOriginatingAddress().trim()
									.replace(")", "").replace("(", "")
									.replace(" ", "").replace("-", "");
							Cursor c = db.CheckContact(no);
							if(c.getCount()>0){
								// Column 1 of the matching row is used as the contact's name in
								// the notification text.
								String Name = c.getString(1);
								// Stops this ordered broadcast from reaching receivers of lower
								// priority.
								this.abortBroadcast();
							    
								db.InsertSMS(body.toString(), no, "", "N", "N");
								
								// Sets an ID for the notification, so it can be
								// updated
								int notifyID = 47;
								// A fixed ID of 47 means each new message from a matched contact
								// replaces the earlier notification instead of adding another.
								CharSequence contentTitle = "SMS Locker"; // message
																			// title
								CharSequence contentText = "New Message From " + Name; // message
																						// text

								Intent notifIntent = new Intent(context,
										MainActivity.class);
								notifIntent.putExtra("ID", notifyID);
								PendingIntent pendInt = PendingIntent
										.getActivity(context, 0, notifIntent, 0);

								Notification notif = new Notification(
										R.drawable.sms_locker_textbox,
										"Received SMS",
										System.currentTimeMillis());

								NotificationManager nm = (NotificationManager) context
										.getSystemService(Context.NOTIFICATION_SERVICE);

								// Builds the notification and issues it
								notif.setLatestEventInfo(context, contentTitle,
										contentText, pendInt);
								notif.defaults = Notification.DEFAULT_ALL;
								// Auto-cancel removes the notification when it is tapped; the
								// light blinks cyan, 1500 ms on and 1500 ms off.
								notif.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;
								notif.ledARGB = Color.CYAN;
								notif.ledOnMS = 1500; // Set led blink
								notif.ledOffMS = 1500; // Set led blink

								nm.notify(notifyID, notif);
								Intent intentnew = new Intent();
								intentnew
										.setAction("CONTENTS_NOTIFICATION");
								// A bare action broadcast with no extras, which lets other parts
								// of the app learn that a new message was stored.
								context.sendBroadcast(intentnew);
								db.close();
							}
							c.close();
							
						} catch (Exception e) {
							// A failure in the lookup or notification steps is printed, and the
							// message is still logged below. If the failure comes before
							// abortBroadcast, the SMS is not held back.
							e.printStackTrace();
						}
						Log.i(TAG,
							"Message recieved from: "
									+ messages[0].getOriginatingAddress().trim());
				}

			}
		}
		db.close();
	}

}
