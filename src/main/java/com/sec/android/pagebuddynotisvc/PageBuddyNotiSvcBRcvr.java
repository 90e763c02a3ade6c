/*
 * Starts the notification service on boot-completed or a headset-plug broadcast, but only when no
 * instance is already running. Before starting it, the receiver writes 0 to the stored condition
 * bits, so the new service's onCreate begins with no conditions set. When the service is already
 * running, it only logs; the running service gets headset events from its own receiver.
 */
package com.sec.android.pagebuddynotisvc;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Iterator;
import java.util.List;

public class PageBuddyNotiSvcBRcvr extends BroadcastReceiver{
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("PageBuddyNotiSvcBRcvr", "Intent received");

		String action = intent.getAction();
		
		if ("android.intent.action.BOOT_COMPLETED".equals(action)) {
			if(!isPageBuddyNotiServiceRunning(context)) {
				// The reset is committed before startService, so onCreate is certain to read 0.
				SharedPreferences prefs = context.getSharedPreferences("com.sec.android.pagebuddynotisvc.prefs", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt("cp_bit_flag", 0); /* Reset mCpBitFlag */
				editor.commit();
				context.startService(new Intent("com.sec.android.pagebuddynotisvc").setPackage(context.getPackageName()));
			} else {
				Log.i("PageBuddyNotiSvcBRcvr", "Intent received BOOT_COMPLETED : service already running");
			}//end PageBuddyNotiSvc is not running
		} else if ("com.sec.android.contextaware.HEADSET_PLUG".equals(action)) {
			if(!isPageBuddyNotiServiceRunning(context)) {
				Log.i("PageBuddyNotiSvcBRcvr", "Intent received HEADSET_PLUG : service not running");
				SharedPreferences prefs = context.getSharedPreferences("com.sec.android.pagebuddynotisvc.prefs", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt("cp_bit_flag", 0); /* Reset mCpBitFlag */
				editor.commit();

				context.startService(new Intent("com.sec.android.pagebuddynotisvc").setPackage(context.getPackageName()));
			} else {
				Log.i("PageBuddyNotiSvcBRcvr", "Intent received HEADSET_PLUG : service running");
			}//end PageBuddyNotiSvc is not running
		}
	}

	/**
	 * Checks up to 100 running services for this package's service by its full class name; a
	 * service past that limit would not be found.
	 */
	private boolean isPageBuddyNotiServiceRunning(Context context) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		final int MAX_NUM = 100;
		List< ActivityManager.RunningServiceInfo > service_list = manager.getRunningServices(MAX_NUM);
		boolean found = false;
		Iterator<ActivityManager.RunningServiceInfo> iter = service_list.iterator();
		while (iter.hasNext()) {
		    if (iter.next().service.getClassName().equals("com.sec.android.pagebuddynotisvc.PageBuddyNotiSvc")) {
		        found = true;
		        break;
		    }
		}
		return found;
	}
	
}
