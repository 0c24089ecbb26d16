package com.alnerio.slaterlib;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.os.Bundle;

import java.util.Calendar;

/**
 * Turns connectivity changes and boot into alarms, and starts SlaterService when those alarms
 * fire.
 */
public class SlaterStartup extends BroadcastReceiver {

	// Delay before checking after a connection is made
	public static int connectDelaySeconds = 15; // 15 seconds
	/**
	 * The first hourly alarm after boot fires after this many seconds.
	 */
	public static int bootDelaySeconds = 30; 

	private void startSlaterService(Context context) {
		// Fire out an intent to start the service
		SlaterMain.startSlaterService(context);
	}
	
	private void scheduleAlarm(Context context, int delaySeconds, boolean repeating, long interval) {
		if (context != null) {
			Calendar alarmStart = Calendar.getInstance();
			if (alarmStart != null) {
				alarmStart.add(Calendar.SECOND, delaySeconds); 
				Intent alarmIntent = new Intent(context, SlaterStartup.class);
				if (alarmIntent != null) {
					// Each alarm kind has its own request code, so the one-shot check leaves the
					// hourly alarm in place and scheduling a kind again replaces only its own.
					PendingIntent alarmSender = PendingIntent.getBroadcast(context,
							repeating ? 0 : 1, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					AlarmManager am = (AlarmManager) context
							.getSystemService(Context.ALARM_SERVICE);
					if ((am != null) && (alarmSender != null)) {
						if (repeating) {
							// The alarm is inexact, so the system may shift it to batch it with
							// other alarms.
							am.setInexactRepeating(AlarmManager.RTC_WAKEUP, alarmStart.getTimeInMillis(),
									interval, alarmSender);
						} else {
							// Used in dynamic mode to check as soon as the network arrives
							am.set(AlarmManager.RTC_WAKEUP, alarmStart.getTimeInMillis(),
								alarmSender);
						}
					}
				}
			}
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		Bundle bundle = intent.getExtras();
	 
		if (action != null) {
			if (action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
				// Validate we have a network
				NetworkInfo info = intent.getParcelableExtra("networkInfo");
				// Only a connected network schedules the one-shot check.
				if ((info != null) && info.isConnected()) {
					// Schedule an alarm to check the connectivity
					scheduleAlarm(context, connectDelaySeconds, false, 0);
				}
			} else if (action.equals("android.intent.action.BOOT_COMPLETED")) {
				// On boot we are going to schedule a repeating alarm which
				// will check the connectivity
				scheduleAlarm(context, bootDelaySeconds, true, AlarmManager.INTERVAL_HOUR);
			}
		} else {
			// These are alarms which we can check by an incremented alarm number
		    int val = bundle.getInt(Intent.EXTRA_ALARM_COUNT, -1);
		    // Alarm broadcasts carry no action but do carry EXTRA_ALARM_COUNT. Its absence means
		    // the intent is not one of these alarms.
		    if (val != -1) {
		    	startSlaterService(context);
		    }
		} 
	}

}
