/*
 * Posts ongoing notifications that show a row of recommended app icons for a context type, one
 * notification per type with ID equal to a fixed base plus the type number. notificationSend
 * builds each notification, notificationCreate fills its RemoteViews from the hotseat items that
 * mCpMgr returns, and notificationClickEvent binds each icon's bitmap, label and launch intent.
 * Icons are loaded at the density chosen by setIconDpi, and labels go through a per-package string
 * cache. The static fields lastNotiType, notiIdList and remoteViewList are shared by all instances
 * and record which types are posted with icons. notificationClear cancels one ID and then either
 * switches to another type or resets everything.
 */
package com.sec.android.pagebuddynotisvc;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.PersonaManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.HashMap;

public class PageBuddyNoti {

    /**
     * Type whose notification was most recently chosen for display; -1 means none, and
     * resetAllNotification restores that value.
     */
    private static int lastNotiType = -1;
    /**
     * IDs of notifications posted with their icon row visible; hidden or emptied notifications are
     * not added, and notificationClear consults this list to pick a replacement type.
     */
    private static ArrayList<Integer> notiIdList = new ArrayList<Integer>();
    /**
     * Static, so the constructor's assignment of 5 replaces the initial 3 for every instance; it
     * caps how many hotseat items notificationCreate considers.
     */
    static int MAX_RECOMMENDED_APPS = 3;
    /**
     * Last built RemoteViews per type, reused by notificationSend on a configuration change
     * instead of rebuilding.
     */
    private static HashMap<Integer,RemoteViews> remoteViewList = new HashMap<Integer,RemoteViews>();
    /**
     * A distinct String instance that getTitle compares by identity to mark a label lookup that
     * already failed, so an empty real label is never confused with it.
     */
    private final String nullString = new String();
    private static PendingIntent mLaunchIntent;
    private static int mIconDpi;
    /**
     * Label cache keyed by package name, guarded by synchronizing on the map itself in getTitle.
     */
    private final HashMap<String, PkgEntry> mPkgCache = new HashMap<String, PkgEntry>(80);

    public final PageBuddyNotiMgr mCpMgr;

    private static class PkgEntry {
        /**
         * Label strings of one package keyed by label resource ID.
         */
        private final SparseArray<String> mStrings = new SparseArray<String>(3);
    }

    /**
     * Clears the notifications for types 1 to 4 and the shared static state first, so a new
     * instance never inherits stale IDs or a stale last type.
     */
    PageBuddyNoti(Context context, PageBuddyNotiMgr cpMgr) {
        resetAllNotification(context);
        MAX_RECOMMENDED_APPS = 5;
        mIconDpi = setIconDpi(context);
        mCpMgr = cpMgr;
        mLaunchIntent = null;
    }

    protected int getLastNotificationType() {
        return lastNotiType;
    }

    protected void setLastNotificationType(int cpType) {
        lastNotiType = cpType;
    }

    /**
     * Skips everything in kiosk mode. Otherwise it picks ticker and title resources for the type,
     * with types other than 1, 2 and 3 using the type-2 set, and reposts the notification under
     * the type's own ID. bVisible false or cpType 1 posts an empty layout with the edit area
     * hidden, and that ID is then not tracked. isConfigChange suppresses the ticker and reuses
     * cached views.
     */
    protected void notificationSend (Context context, int cpType, boolean bVisible, boolean isConfigChange) {
        if (PersonaManager.isKioskModeEnabled(context)) {
            return;
        }

        // each page type has its own notification id, offset from a common base
        int notiID = 2130837524 + cpType;
        int tickerTitle;
        int tickerIcon;
        int title;
        int icon;

        Log.d("ContextualPageNotification", "notificationSend cpType : " + cpType + ", Visible = " + bVisible);

        NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        switch(cpType){
            case 1:
                tickerIcon = R.drawable.ic_noti_ticker_icon_6;
                tickerTitle = R.string.noti_ticker_text_6;
                icon = R.drawable.recommended_app_icon_6;
                title = R.string.noti_title_text_6;
                break;
            case 2:
                tickerIcon = R.drawable.ic_noti_ticker_icon_7;
                tickerTitle = R.string.noti_ticker_text_7;
                icon = R.drawable.recommended_app_icon_7;
                title = R.string.noti_title_text_7;
                break;
            case 3:
                tickerIcon = R.drawable.ic_noti_ticker_icon_4;
                tickerTitle = R.string.noti_ticker_text_4;
                icon = R.drawable.recommended_app_icon_4;
                title = R.string.noti_title_text_4;
                break;
            default:
                tickerIcon = R.drawable.ic_noti_ticker_icon_7;
                tickerTitle = R.string.noti_ticker_text_7;
                icon = R.drawable.recommended_app_icon_7;
                title = R.string.noti_title_text_7;

        }

        Notification.Builder builder = new Notification.Builder(context);
        if (!isConfigChange) {
            // The ticker text is left out on a configuration change so a redraw does not announce
            // the notification again.
            builder.setTicker(context.getResources().getString(tickerTitle));
        }
        builder.setSmallIcon(tickerIcon);
        builder.setWhen(System.currentTimeMillis());
        Notification notification = builder.build();

        // set remote view
        RemoteViews notiViews = null;
        boolean isNotiRemove = false;

        if(bVisible && cpType != 1) {
            if (isConfigChange) {
                // Reuse the views built earlier for this type; only when none are cached are they
                // built and stored now.
                notiViews = remoteViewList.get(cpType);
                if (notiViews == null) {
                    notiViews = notificationCreate(context, cpType, icon, title);
                    notiViews.setViewVisibility(R.id.notiEditLayout, View.VISIBLE);
                    remoteViewList.put(cpType, notiViews);
                }
            } else {
                notiViews = notificationCreate(context, cpType, icon, title);
                notiViews.setViewVisibility(R.id.notiEditLayout, View.VISIBLE);
                remoteViewList.put(cpType, notiViews);
            }
        }
        else {
            notiViews = new RemoteViews(context.getPackageName(), R.layout.notification_bar);
            notiViews.setViewVisibility(R.id.notiEditLayout, View.GONE);
            // Marks the notification as the emptied variant; the key and value are passed through
            // to whatever reads the extras.
            notification.extras.putInt("commonValue", 0x80808080);
            isNotiRemove = true;
        }
        notification.contentView = notiViews;
        notification.contentIntent = mLaunchIntent;
        notification.extras.putInt("twQuickPanelEvent", 0x00000010);
        // Ongoing, so the user cannot swipe it away; only cancel calls here remove it.
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        notification.priority = Notification.PRIORITY_LOW;

        // Cancelling before notify forces a full repost under the same ID instead of an in-place
        // update.
        mNM.cancel(notiID);
        mNM.notify(notiID, notification);

        if (!isNotiRemove) {
            if(!notiIdList.contains(notiID)){
                notiIdList.add(notiID);
            }
        }
    }

    /**
     * Builds the icon row for one type. Title text comes from a format string with the type title
     * inserted, and the edit button opens a settings screen with an edit_value extra naming the
     * type: earphones, docking or roaming for types 2 to 4, otherwise null. Only hotseat items
     * whose package has a launch intent fill slots, in order and without gaps.
     */
    private RemoteViews notificationCreate(Context context, int cpType, int icon, int title){
        String editValue = null;
        RemoteViews notiViews = new RemoteViews(context.getPackageName(), R.layout.notification_bar);
        PackageManager pm = context.getPackageManager();

        ArrayList<PageBuddyNotiMgr.PageBuddyHotseatItem> hotseatItems = mCpMgr.getHotseatItems(cpType);

        notiViews.setTextViewText(R.id.notiTitle , String.format(context.getResources().getString(R.string.noti_recommended_apps),context.getResources().getString(title)));
        notiViews.setImageViewResource(R.id.launcher_icon, getContextualIcon(cpType));

        switch(cpType){
            case 2:
                editValue = "earphones";
                break;
            case 3:
                editValue = "docking";
                break;
            case 4:
                editValue = "roaming";
                break;
        }

        Intent edit_intent = new Intent("com.samsung.settings.CALL_RECOMMENDED_APPS_LIST");
        Bundle edit_bundle = new Bundle();
        edit_bundle.putString("edit_value", editValue);
        edit_bundle.putInt("edit_direct", 1);
        edit_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        edit_intent.putExtras(edit_bundle);
        PendingIntent edit_pIntent = PendingIntent.getActivity(context, 0, edit_intent, PendingIntent.FLAG_UPDATE_CURRENT);
        notiViews.setOnClickPendingIntent(R.id.notiEditBtn, edit_pIntent);

        // All five icon slots start hidden; only slots that receive an app are made visible again,
        // so unused slots never show stale icons.
        for (int i = 0; i < 5; i++) {
            notiViews.setViewVisibility(getImageView(i), View.GONE);
        }

        // For example, 7 hotseat items with MAX_RECOMMENDED_APPS at 5 give item_count 5; 2 items
        // give 2.
        int item_count = hotseatItems.size() > MAX_RECOMMENDED_APPS ? MAX_RECOMMENDED_APPS : hotseatItems.size();
        int index = 0;
        for (int i = 0; i < item_count; i++) {
            String packageName = hotseatItems.get(i).packageName;
            Intent pkgIntent = pm.getLaunchIntentForPackage(packageName);
            ComponentName cpName = new ComponentName(hotseatItems.get(i).packageName, hotseatItems.get(i).className);
            // A package with no launch intent is skipped without advancing index, so for items A,
            // B and C where B has none, C takes slot 1.
            if(pkgIntent == null)
                continue;

            // The launch intent targets the exact component from the hotseat item rather than the
            // package's default launch intent; the flags bring an existing task to the front
            // instead of stacking a new one.
            Intent launch = new Intent(Intent.ACTION_MAIN);
            launch.addCategory(Intent.CATEGORY_LAUNCHER);
            launch.setComponent(cpName);
            launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                    | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

            notiViews = notificationClickEvent(context, pm, launch, index,notiViews);
            notiViews.setViewVisibility(getImageView(index), View.VISIBLE);
            index++;
        }
        return notiViews;
    }

    /**
     * Binds one slot: resolves the intent, and only if it resolves sets the slot's bitmap icon,
     * click PendingIntent and content description. An unresolvable intent leaves the slot's image
     * unset, though notificationCreate still makes it visible.
     */
    private RemoteViews notificationClickEvent(Context context, PackageManager pm, Intent intent, int num,RemoteViews notiViews) {
        int iIcon = getImageView(num);

        if(intent != null) {
            ResolveInfo rInfo = pm.resolveActivity(intent, 0);
            // All slots use request code 0 with FLAG_UPDATE_CURRENT; the intents differ in their
            // component, so each slot gets its own PendingIntent.
            PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent,PendingIntent.FLAG_UPDATE_CURRENT);
            if (rInfo != null) {
                Bitmap bIcon = drawableToBitmap(getIcon(context, intent));
                notiViews.setImageViewBitmap(iIcon,bIcon);
                notiViews.setOnClickPendingIntent(iIcon, pIntent);
                notiViews.setContentDescription(iIcon,getTitle(context, intent));
            }
        }
        else {
            Log.e("ContextualPageNotification", "notificationClickEvent : intent is NULL!!");
        }

        return notiViews;
    }

    private Drawable getIcon(Context context, Intent intent) {
        PackageManager pm = context.getPackageManager();
        ResolveInfo resolveInfo = pm.resolveActivity(intent, 0);
        Drawable draw = null;

        if (resolveInfo != null) {
            draw = getIcon(context, resolveInfo);
        }
        return draw;
    }

    /**
     * Uses the service info when the resolve result carries no activity. It first asks the target
     * app's resources for the icon at mIconDpi; when those resources are unavailable, the icon
     * resource is missing or the result is null, it falls back to the component's default
     * loadIcon.
     */
    private Drawable getIcon(Context context, ResolveInfo info) {
        ComponentInfo ci;

        if(info.activityInfo == null){
            ci = info.serviceInfo;
        }else{
            ci = info.activityInfo;
        }

        PackageManager pm = context.getPackageManager();
        Resources appRes = null;
        ComponentName componentName = new ComponentName(ci.packageName, ci.name);
        Drawable icon = null;
        boolean bDefaultIcon = false;

        try {
            appRes = pm.getResourcesForActivity(componentName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (appRes != null) {
            try {
                icon = appRes.getDrawableForDensity( info.getIconResource(), mIconDpi);
            } catch (Resources.NotFoundException ex) {
                // The finally block runs after this catch, so the flag routes this case to the
                // loadIcon fallback.
                bDefaultIcon = true;
            } finally {
                if (bDefaultIcon || icon == null) {
                    icon = ci.loadIcon(pm);
                }
            }
        } else {
            icon = ci.loadIcon(pm);
        }

        return icon;
    }

    /**
     * Picks the density for loading app icons so they match this app's launcher icon size. Equal
     * sizes keep the display density; otherwise the density is scaled by the size ratio and
     * rounded up to a standard bucket. Example: a 96 px target, a 72 px standard and 320 dpi give
     * scale 1.333 and 426, which is above XHIGH (320) and becomes XXHIGH (480).
     */
    private int setIconDpi(Context context) {
        Resources appRes = context.getResources();
        Resources sysRes = Resources.getSystem();
        float scale;
        int targetDPI = DisplayMetrics.DENSITY_HIGH;

        if (appRes != null)
        {
            int targetIconSize = appRes.getDimensionPixelSize(R.dimen.launcher_app_icon_size);
            int stdIconSize = sysRes.getDimensionPixelSize(android.R.dimen.app_icon_size);
            DisplayMetrics dm = appRes.getDisplayMetrics();

            if (targetIconSize == stdIconSize) {
                targetDPI = dm.densityDpi;
            }
            else {
                scale = (float)targetIconSize/(float)stdIconSize;
                targetDPI = (int)(scale * dm.densityDpi);
                if (targetDPI <= DisplayMetrics.DENSITY_LOW) {
                    targetDPI = DisplayMetrics.DENSITY_LOW;
                }
                else if (targetDPI <= DisplayMetrics.DENSITY_MEDIUM) {
                    targetDPI = DisplayMetrics.DENSITY_MEDIUM;
                }
                else if (targetDPI <= DisplayMetrics.DENSITY_HIGH) {
                    targetDPI = DisplayMetrics.DENSITY_HIGH;
                }
                else if (targetDPI <= DisplayMetrics.DENSITY_XHIGH) {
                    targetDPI = DisplayMetrics.DENSITY_XHIGH;
                }
                else {
                    targetDPI = DisplayMetrics.DENSITY_XXHIGH;
                }
            }
        }
        return targetDPI;
    }
    
    /**
     * Maps slot 0 to 4 to the matching icon view ID; any other value falls back to the first slot.
     */
    private int getImageView(int num) {
        int icon = R.id.notiIcon1;
        switch (num){
            case 0:
                icon = R.id.notiIcon1;
                break;
            case 1:
                icon = R.id.notiIcon2;
                break;
            case 2:
                icon = R.id.notiIcon3;
                break;
            case 3:
                icon = R.id.notiIcon4;
                break;
            case 4:
                icon = R.id.notiIcon5;
                break;
        }
        return icon;
    }

    /**
     * Only type 3 gets its own icon; type 2 and every other type share the default.
     */
    private int getContextualIcon(int cpType) {
        int icon = R.drawable.ic_noti_ticker_icon_7;

        switch(cpType){
            case 2:
                icon = R.drawable.ic_noti_ticker_icon_7;
                break;
            case 3:
                icon = R.drawable.ic_noti_ticker_icon_4;
                break;
        }

        return icon;
    }

    /**
     * Renders the drawable at its intrinsic size; opaque drawables use the smaller RGB_565 config,
     * others ARGB_8888 to keep alpha. It requires a non-null drawable with positive intrinsic
     * width and height, since Bitmap.createBitmap rejects zero sizes.
     */
    private Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(), drawable.getOpacity() != PixelFormat.OPAQUE
                        ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    private void resetAllNotification(Context context){
        NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Cancels the IDs for types 1 to 4, the same base-plus-type scheme notificationSend uses.
        for (int index = 1; index <= 4; index++) {
            mNM.cancel(2130837524 + index);
        }
        notiIdList.clear();
        lastNotiType = -1;

        Log.d("ContextualPageNotification", "resetAllNotification : all clear!!!");
    }

    /**
     * Cancels notiID and drops it from the tracked list. A non-zero nextCpType that differs from
     * lastNotiType moves the display to that type: for example, lastNotiType 2, clearing type 3
     * and nextCpType 4 posts type 2 emptied, then type 4 with icons, and sets lastNotiType to 4.
     * Otherwise, only when the cleared type was the one last shown, another tracked type takes its
     * place.
     */
    public void notificationClear(Context context, int notiID, int nextCpType){
        NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        mNM.cancel(notiID);
        if(notiIdList.contains(notiID)){
            notiIdList.remove(notiIdList.indexOf(notiID));
        }

        if(nextCpType != 0){
            if(lastNotiType != nextCpType){
                // The previous type is posted as an emptied notification unless it is the one just
                // cancelled, which needs no repost.
                if (lastNotiType != (notiID - 2130837524))
                    notificationSend(context, lastNotiType, false, false);

                lastNotiType = nextCpType;

                notificationSend(context, nextCpType, true, false);
                Log.d("ContextualPageNotification", "notificationClear : move to cpType = " + nextCpType);
            }
        }
        else{ // 제거하려는 Notification 이 존재하는 경우에는 다른 가능한 데이터로 생성하고, 없으면 전부 취소해 버린다.

            if (lastNotiType == (notiID - 2130837524)) {
                int cpType = -1;

                // Counting down and overwriting cpType leaves the lowest remaining tracked type:
                // with types 2 and 4 still tracked, cpType ends as 2.
                for (int i=4
                     ; i>0
                        ;i--)
                {
                    if (i == (notiID - 2130837524) )
                        continue;

                    if (notiIdList.contains(2130837524 + i)) {
                        cpType = i;
                    }
                }

                if (cpType != -1) {
                    lastNotiType = cpType;
                    notificationSend(context, lastNotiType, true, false);
                    Log.d("ContextualPageNotification", "notificationClear : move to cpType = " + cpType);
                }
                else {
                    // No other tracked type remains, so every ID is cancelled and the shared state
                    // returns to its initial values.
                    resetAllNotification(context);
                    Log.d("ContextualPageNotification", "notificationClear : cpType all clear");
                }
            }
        }
    }

    private String getTitle(Context context, Intent intent) {
        PackageManager pm = context.getPackageManager();
        ResolveInfo resolveInfo = pm.resolveActivity(intent, 0);
        String title = null;

        if (resolveInfo != null) {
            title = getTitle(context, resolveInfo);
        }

        return title;
    }

    /**
     * Searches for a label in order: the resolve result's own text, then its resource, then the
     * component's text and resource, then the application's text and resource. A text label is
     * returned trimmed at once. A resource label is looked up in mPkgCache, loaded on a miss, and
     * cached; a failed load is cached as nullString so later calls return null without asking the
     * package manager again.
     */
    private String getTitle(Context context, ResolveInfo info) {
        ComponentInfo ci;
        if(info.activityInfo == null){
            ci = info.serviceInfo;
        }else{
            ci = info.activityInfo;
        }

        PackageManager pm = context.getPackageManager();
        CharSequence label = null;
        String title = null;
        int labelRes = 0;

        label = info.nonLocalizedLabel;
        if (label == null) {
            labelRes = info.labelRes;
            if (labelRes == 0) {
                label = ci.nonLocalizedLabel;
                if (label == null) {
                    labelRes = ci.labelRes;
                    if (labelRes == 0) {
                        label = ci.applicationInfo.nonLocalizedLabel;
                        if (label == null) {
                            labelRes = ci.applicationInfo.labelRes;
                        }
                    }
                }
            }
        }
        if (label != null) {
            title = label.toString().trim();
        } else if (labelRes != 0) {
            // The check-then-insert on the cache runs under one lock so concurrent callers do not
            // create two entries for the same package.
            synchronized (mPkgCache) {
                PkgEntry pkgEntry = mPkgCache.get(ci.packageName);
                if (pkgEntry != null) {
                    title = pkgEntry.mStrings.get(labelRes);
                } else {
                    pkgEntry = new PkgEntry();
                    mPkgCache.put(ci.packageName, pkgEntry);
                }
                // Identity comparison with the sentinel: a cached failure returns null, while a
                // real empty label would be a different instance.
                if (title == nullString) {
                    title = null;
                } else if (title == null) {
                    try {
                        Resources res = pm.getResourcesForApplication(ci.applicationInfo);
                        String pkgName = ci.labelRes != 0 ? ci.name : ci.packageName;
                        title = loadString(context, res, labelRes, pkgName);
                        pkgEntry.mStrings.put(labelRes, title != null ? title
                                : nullString);
                    } catch (PackageManager.NameNotFoundException e) {
                        pkgEntry.mStrings.put(labelRes, nullString);
                    }
                }
            }
        }
        return title;
    }

    /**
     * Returns the resource text trimmed, or null when the ID is not found in res.
     */
    private String loadString(Context context, Resources res, int resId, String pkgName) {
        CharSequence text = null;
        String newString = null;

        try {
            text = res.getText(resId);
            newString = text.toString().trim();
        } catch (Resources.NotFoundException e) {
        }

        return newString;
    }
}
