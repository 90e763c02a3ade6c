/*
 * Tracks four device conditions (stylus removed, earphones plugged, desk-docked, roaming) as bits
 * in a shared flag and asks PageBuddyNotiMgr to add or remove a matching contextual notification
 * as each condition starts or ends. Broadcasts arrive through one receiver registered on the first
 * start command, and a settings observer replays the current bits whenever the recommended-apps
 * settings change. The flag, manager, context and resolver are static so the static observer can
 * reach the objects set up in onCreate. After each broadcast the flag is written to private
 * preferences, and the next onCreate reads it back.
 */
package com.sec.android.pagebuddynotisvc;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PersonaManager;
import android.provider.Settings;
import android.telephony.ServiceState;
import android.util.Log;

import com.samsung.android.feature.FloatingFeature;

public class PageBuddyNotiSvc extends Service {

	private final String ACTION_SPEN = "com.samsung.pen.INSERT";
	private final String ACTION_EARPHONE = "com.sec.android.contextaware.HEADSET_PLUG";
	private final String ACTION_DOCK = "android.intent.action.DOCK_EVENT";
	private final String ACTION_ROAMING="android.intent.action.SERVICE_STATE";
	private final String ACTION_LOCALE = "android.intent.action.LOCALE_CHANGED";

	/**
	 * Bit 1 means the pen is out (notification type 1), 2 earphones in (type 2), 4 docked (type 3)
	 * and 8 roaming (type 4); for example 10 means earphones in while roaming.
	 */
	private static int mCpBitFlag;
	private static PageBuddyNotiMgr mCPNotiMgr;
	private static Context mContext;
	private SharedPreferences mPrefs;
	private boolean mRegistered;

	private static int isRecommendedAppsEnable = 1;

	private static int isRecommendedAppsAutoDockings = 1;

	private static int isRecommendedAppsAutoRoaming = 1;
	
	private static ContentResolver mResolver;
	
	/**
	 * Cached Knox state: -1 not yet queried, 0 not Knox, 1 Knox.
	 */
	private static int knoxMode = -1;

	/**
	 * Rereads the master setting and, for each bit already set, re-adds or removes its
	 * notification. With flag 10, the earphone notification is removed because bit 8 is set, and
	 * roaming type 4 is set up and added.
	 */
	private static final ContentObserver mSettingObserver = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean changed) {
			isRecommendedAppsEnable = Settings.System.getInt(mResolver, "recommended_apps_setting", 1);

			if((mCpBitFlag & 1) == 1) {
				if (isRecommendedAppsEnable == 1) {
					mCPNotiMgr.setupContextualAwareHotSeat(mContext, 1);
					mCPNotiMgr.addContextualPageNotification(1);
				} else {
					mCPNotiMgr.removeContextualPageNotification(1);
				}
			}

			if((mCpBitFlag & 2) == 2) {
				if ((isRecommendedAppsEnable == 1) && ((mCpBitFlag & 8) != 8)) {
					mCPNotiMgr.setupContextualAwareHotSeatForManual(mContext, 2);
					mCPNotiMgr.addContextualPageNotification(2);
				} else {
					mCPNotiMgr.removeContextualPageNotification(2);
				}
			}

			if((mCpBitFlag & 4) == 4) {
				if (isRecommendedAppsEnable == 1) {
					mCPNotiMgr.setupContextualAwareHotSeatForManual(mContext, 3);
					mCPNotiMgr.addContextualPageNotification(3);
				} else {
					mCPNotiMgr.removeContextualPageNotification(3);
				}
			}

			if((mCpBitFlag & 8) == 8) {
				if (isRecommendedAppsEnable == 1) {
					// While roaming, the roaming notification takes the place of the earphone one.
					mCPNotiMgr.removeContextualPageNotification(2);
					if(isRecommendedAppsAutoRoaming == 1)
						mCPNotiMgr.setupContextualAwareHotSeat(mContext, 4);
					else
						mCPNotiMgr.setupContextualAwareHotSeatForManual(mContext, 4);
					mCPNotiMgr.addContextualPageNotification(4);
				} else {
					mCPNotiMgr.removeContextualPageNotification(4);
				}
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		mPrefs = getSharedPreferences("com.sec.android.pagebuddynotisvc.prefs", MODE_PRIVATE);
		// Restores the bits from the last run; the boot/headset receiver writes 0 here before
		// starting the service, so a fresh start begins with no conditions.
		mCpBitFlag = mPrefs.getInt("cp_bit_flag", 0);
		Log.i("PageBuddyNotiSvc", "onCreate mCpBitFlag="+mCpBitFlag);

		mCPNotiMgr = new PageBuddyNotiMgr(this);

		mResolver = getContentResolver();
		
		// Kept in a static field so the static observer can pass it to the manager.
		mContext = getBaseContext();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mCPBroadcastReceiver);
		if(mSettingObserver != null) {
			mResolver.unregisterContentObserver(mSettingObserver);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flag, int startId) {
		// Repeated startService calls reach here; the flag keeps the receiver and observers from
		// being registered more than once.
		if (mRegistered) {
			return super.onStartCommand(intent, flag, startId);
		}
		mRegistered = true;
		IntentFilter intentFilter = new IntentFilter();

		intentFilter.addAction(ACTION_SPEN);
		intentFilter.addAction(ACTION_EARPHONE);
		// The dock action is only listened for when the platform reports dock support.
		if (FloatingFeature.getInstance().getEnableStatus("SEC_FLOATING_FEATURE_SETTINGS_SUPPORT_DOCK")) {
			intentFilter.addAction(ACTION_DOCK);
		}
		intentFilter.addAction(ACTION_ROAMING);
		intentFilter.addAction(ACTION_LOCALE);
		intentFilter.addAction("com.samsung.intent.action.EMERGENCY_STATE_CHANGED");
		registerReceiver(mCPBroadcastReceiver, intentFilter);

		// All four setting URIs go to the same observer, which rereads only the master setting.
		mResolver.registerContentObserver(Settings.System.getUriFor("recommended_apps_setting"),
                true, mSettingObserver);

        mResolver.registerContentObserver(Settings.System.getUriFor("recommended_apps_automatically_dockings"),
                true, mSettingObserver);
		
        mResolver.registerContentObserver(Settings.System.getUriFor("recommended_apps_list_earphones"),
                true, mSettingObserver);
		
        mResolver.registerContentObserver(Settings.System.getUriFor("recommended_apps_list_dockings"),
                true, mSettingObserver);
		
		return super.onStartCommand(intent, flag, startId);
	}

	BroadcastReceiver mCPBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean bPluged = false;

			String action = intent.getAction();
			Log.i("PageBuddyNotiSvc", "mCPBroadcastReceiver action="+action + " mCpBitFlag="+mCpBitFlag);

			// Reread on every broadcast, defaulting to enabled when the setting is absent.
			isRecommendedAppsEnable = Settings.System.getInt(mResolver, "recommended_apps_setting", 1);


			if(ACTION_SPEN.equals(action)) {
				bPluged = intent.getBooleanExtra("penInsert", false);
				if (bPluged == false) {/* pen out */
					if (isRecommendedAppsEnable == 1) {
						mCPNotiMgr.setupContextualAwareHotSeat(context, 1);
						//if not Knox mode, add PageBuddy
						if(((mCpBitFlag & 1) == 0 ) && (!isKnoxMode())) {
							mCPNotiMgr.addContextualPageNotification(1);
						}
					}
					// The bit is set even when recommended apps are off, so enabling the setting
					// later lets the observer show the notification.
					mCpBitFlag |= 1;
				} else {
					if ((isRecommendedAppsEnable == 1) && ((mCpBitFlag & 1) == 1)) {
						mCPNotiMgr.removeContextualPageNotification(1);
					}
					mCpBitFlag &= ~1;
				}
			} else if ( (ACTION_EARPHONE.equals(action)) && ((mCpBitFlag & 8) != 8)) {/* earphone ignored while roaming */
				// Only state 1 counts as plugged; any other value or a missing extra is treated as
				// unplugged.
				bPluged = (intent.getIntExtra("state", 0) == 1) ? true : false ;
				if (bPluged) { /* Earphone in */
					if (isRecommendedAppsEnable == 1) {
						mCPNotiMgr.setupContextualAwareHotSeatForManual(context, 2);
						//if not Knox mode, add PageBuddy
						if(((mCpBitFlag & 2) == 0 ) && (!isKnoxMode())) {
							mCPNotiMgr.addContextualPageNotification(2);
						}
					}
					mCpBitFlag |= 2;
				} else {/* Earphone Out */
					if ((isRecommendedAppsEnable == 1) && ((mCpBitFlag & 2)== 2)) {
						mCPNotiMgr.removeContextualPageNotification(2);
					}
					mCpBitFlag &= ~2;
				}
			} else if (ACTION_DOCK.equals(action)) {
				int dockState = intent.getIntExtra(Intent.EXTRA_DOCK_STATE, Intent.EXTRA_DOCK_STATE_UNDOCKED);
				// The three desk dock states and the values 101 and 102 count as docked; every
				// other state, including undocked, counts as removed.
				switch (dockState) {
				case Intent.EXTRA_DOCK_STATE_DESK:
				case Intent.EXTRA_DOCK_STATE_LE_DESK:
				case Intent.EXTRA_DOCK_STATE_HE_DESK:
				case 101:
				case 102:
					bPluged = true;
					break;
				default:
					bPluged = false;
					break;
				}

				if (bPluged) {
					if (isRecommendedAppsEnable == 1) {
						mCPNotiMgr.setupContextualAwareHotSeatForManual(context, 3);
						//if not Knox mode, add PageBuddy
						if(((mCpBitFlag & 4) == 0) && (!isKnoxMode())) {
							mCPNotiMgr.addContextualPageNotification(3);
						}
					}
					mCpBitFlag |= 4;
				} else {
					if ((isRecommendedAppsEnable == 1) && ((mCpBitFlag & 4) == 4)) {
						mCPNotiMgr.removeContextualPageNotification(3);
					}
					mCpBitFlag &= ~4;
				}
			} else if(ACTION_ROAMING.equals(action)) {
				ServiceState state = ServiceState.newFromBundle(intent.getExtras());
				boolean isRoaming = state.getRoaming();

				if(isRoaming) {
					// The earphone notification is removed on entering roaming whether or not
					// recommended apps are enabled.
					mCPNotiMgr.removeContextualPageNotification(2);
					if (isRecommendedAppsEnable == 1) {
						if(isRecommendedAppsAutoRoaming == 1)
							mCPNotiMgr.setupContextualAwareHotSeat(context, 4);
						else
							mCPNotiMgr.setupContextualAwareHotSeatForManual(context, 4);
						//if not Knox mode, add PageBuddy
						if(((mCpBitFlag & 8) == 0 ) && (!isKnoxMode())) {
							mCPNotiMgr.addContextualPageNotification(4);
						}
					}
					mCpBitFlag |= 8;
				} else {
					if ((isRecommendedAppsEnable == 1) && ((mCpBitFlag & 8) == 8)) {
						mCPNotiMgr.removeContextualPageNotification(4);
					}
					mCpBitFlag &= ~8;
				}
			} else if (ACTION_LOCALE.equals(action)){
				mCPNotiMgr.checkLastNotiType(true);
			} else if (action.equals("com.samsung.intent.action.EMERGENCY_STATE_CHANGED")) {
				int reason = intent.getIntExtra("reason", 0);
				Log.d("PageBuddyNotiSvc", "emergency state changed : " + reason);
				// Only reason 2 is handled; it clears every notification but leaves the bits
				// unchanged.
				switch (reason) {
				case 2:
					// remove all recommended apps noti if showing
					mCPNotiMgr.removeAllContextualPageNotification();
					break;
				}
			}

			// Reloads the preferences if the field is null, so the write below does not depend on
			// onCreate having set it.
			if(mPrefs == null) {
				mPrefs = getSharedPreferences("com.sec.android.pagebuddynotisvc.prefs", MODE_PRIVATE);
			}
			// Written synchronously after every broadcast, including locale and emergency
			// broadcasts that leave the bits unchanged.
			SharedPreferences.Editor editor = mPrefs.edit();
			editor.putInt("cp_bit_flag", mCpBitFlag);
			editor.commit();

		}
	};

	/**
	 * Queries the Knox info bundle only once. It reports Knox only when the version is "2.0" and
	 * isKnoxMode is "true"; a platform without the class or method counts as not Knox.
	 */
	public boolean isKnoxMode() {
		if(knoxMode == -1) {
			// Set to 0 before the query, so a failed lookup is cached as not Knox and is not tried
			// again.
			knoxMode=0;
			//If platform doesnt include KNOX feature, NoClassDefFoundError is occured
			try {
		        Bundle retSet =	PersonaManager.getKnoxInfoForApp(this, "isKnoxMode");
		        if("2.0".equals( retSet.getString("version")) ) {
		        	if ("true".equals( retSet.getString("isKnoxMode")) ) {
		        		knoxMode=1;
		            }
		        }
			} catch (NoClassDefFoundError e) {
				Log.e("PageBuddyNotiSvc", "not call android.os.PersonaManager." + e);
			} catch (java.lang.NoSuchMethodError e) {
				Log.e("PageBuddyNotiSvc", "not call getKnoxInfoForApp."+e);
			}
		}
		return (knoxMode==1) ? true : false;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Configuration changes are passed on so the manager can refresh the notification it last
		// showed.
		mCPNotiMgr.configChangeLastNotification();
	}
}
