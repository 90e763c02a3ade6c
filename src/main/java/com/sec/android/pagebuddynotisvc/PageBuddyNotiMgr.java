/*
 * Manages contextual-page notifications and the hotseat app lists shown for each context category
 * (categories 1 to 4 in this code). The add and remove methods keep a static list of active
 * categories, send or clear notifications through one shared PageBuddyNoti, and work out which
 * category stays visible after a removal. Default hotseat items come from an XML workspace file or
 * resource when the manager is constructed. Per-category "aware" lists are filled later from a
 * context provider's recent-usage data or from system settings. getHotseatItems prefers an aware
 * list for a category and falls back to the defaults.
 */
package com.sec.android.pagebuddynotisvc;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Settings;
import android.util.AttributeSet;
import android.util.Xml;
import android.util.secutil.Log;

import com.android.internal.util.XmlUtils;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class PageBuddyNotiMgr {
    private static final Uri STATUS_SPEN_URI = Uri.parse("content://com.samsung.android.providers.context/app_usage/recent/spen");
    private static final Uri STATUS_EARPHONE_URI = Uri.parse("content://com.samsung.android.providers.context/app_usage/recent/earphone");
    private static final Uri STATUS_DOCK_URI = Uri.parse("content://com.samsung.android.providers.context/app_usage/recent/docking");
    private static final Uri STATUS_ROAMING_URI = Uri.parse("content://com.samsung.android.providers.context/app_usage/recent/roaming");
    /**
     * Static and shared by every instance; each constructor call replaces it, as it also does
     * MAX_AWARE_HOTSEAT_CELL_COUNT, and it clears kindCP.
     */
    private static PageBuddyNoti mCPNotification = null;
    private static int MAX_AWARE_HOTSEAT_CELL_COUNT;
    /**
     * Maps a category number to its aware items, as built by the two setup methods; an entry is
     * replaced whole on each setup.
     */
    private static HashMap<Integer, ArrayList<PageBuddyHotseatItem>> awareHotseatItemsMap = new HashMap<>();
    /**
     * Active categories, each listed once, in the order they were first added.
     */
    private static ArrayList<Integer> kindCP = new ArrayList<>();
    private Context mContext;
    private final ArrayList<PageBuddyHotseatItem> mHotseatItems = new ArrayList<>();
    /**
     * Orders items by ascending screen, which holds the hotseat position; subtraction is fine for
     * the small position values used here.
     */
    public static final Comparator<PageBuddyHotseatItem> IN_HOTSEAT_POSITION_COMPARATOR = new Comparator<PageBuddyHotseatItem>() {
        @Override
        public final int compare(PageBuddyHotseatItem a, PageBuddyHotseatItem b) {
            return a.screen - b.screen;
        }
    };

    PageBuddyNotiMgr(Context context) {
        this.mContext = context;
        mCPNotification = new PageBuddyNoti(context, this);
        MAX_AWARE_HOTSEAT_CELL_COUNT = this.mContext.getResources().getInteger(R.integer.max_aware_hotseat_cell_count);
        // Default items are loaded before kindCP is cleared, so a new manager starts with no
        // active categories but a fresh default list.
        this.loadHotseatItem();
        kindCP.clear();
    }

    /**
     * Category 1 is sent with the visibility flag false and leaves the previous notification
     * alone. Any other category first re-sends the last notification with the flag false, then
     * sends its own with the flag true.
     */
    protected void addContextualPageNotification(int kindOfCategory) {
        if (kindOfCategory == 1) {
            mCPNotification.notificationSend(this.mContext, kindOfCategory, false, false);
        } else {
            this.checkLastNotiType(false);
            mCPNotification.notificationSend(this.mContext, kindOfCategory, true, false);
        }

        // Recorded so later calls to checkLastNotiType and configChangeLastNotification can
        // re-send this category.
        mCPNotification.setLastNotificationType(kindOfCategory);
        if (!kindCP.contains(kindOfCategory)) {
            kindCP.add(kindOfCategory);
        }

    }

    /**
     * Picks the category to show next, nextCpType, and passes it to notificationClear. It is 0
     * when the removed kind was not active or none remain. Otherwise it is the smallest remaining
     * kind, found by starting at 4 and taking the minimum.
     */
    protected void removeContextualPageNotification(int kindOfCategory) {
        int nextCpType = 0;
        if (kindCP != null && kindCP.indexOf(kindOfCategory) >= 0) {
            nextCpType = kindCP.indexOf(kindOfCategory);
            kindCP.remove(nextCpType);
            if (kindCP.size() == 0) {
                nextCpType = 0;
            } else if (kindCP.size() > 0) {
                nextCpType = 4;
                Iterator<Integer> iterator = kindCP.iterator();

                while(iterator.hasNext()) {
                    Integer kind = iterator.next();
                    if (nextCpType > kind) {
                        nextCpType = kind;
                    }
                }
            }
        }

        int size = kindCP.size();
        // If the smallest remaining kind is 1 and others exist, the next one in list order is used
        // instead. Example: kindCP [1,3,2], remove 3 gives [1,2] and minimum 1; index (0+1)%2 = 1,
        // so nextCpType becomes 2.
        if (nextCpType == 1 && size > 1) {
            int index = (kindCP.indexOf(nextCpType) + 1) % size;
            nextCpType = kindCP.get(index);
        }

        // The notification id is a fixed base plus the category, matching the ids cleared in
        // removeAllContextualPageNotification.
        mCPNotification.notificationClear(this.mContext, 2130837524 + kindOfCategory, nextCpType);
    }

    /**
     * Clears every active category with next type 0 but does not empty kindCP, so those kinds
     * still count as active afterwards.
     */
    protected void removeAllContextualPageNotification() {
        if (kindCP != null && kindCP.size() > 0) {
            Iterator<Integer> iterator = kindCP.iterator();

            while(iterator.hasNext()) {
                Integer kind = iterator.next();
                mCPNotification.notificationClear(this.mContext, 2130837524 + kind, 0);
            }

        }
    }

    // CSC workspace files take precedence over the bundled default workspace resource.
    private boolean loadHotseatItem() {
        FileReader cscFile = null;
        boolean isCSC = false;

        try {
            this.mHotseatItems.clear();
            File pageBuddyCscFile = new File("/system/csc/default_workspace_pagebuddy_cp.xml");
            XmlPullParser parser;
            // A file counts only if it exists and is non-empty; otherwise the next source is
            // tried.
            if (!pageBuddyCscFile.exists() || pageBuddyCscFile.length() <= 0L) {
                File defaultCscFile = new File("/system/csc/default_workspace_cp.xml");
                if (defaultCscFile.exists() && defaultCscFile.length() > 0L) {
                    cscFile = new FileReader("/system/csc/default_workspace_cp.xml");
                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    factory.setNamespaceAware(true);
                    parser = factory.newPullParser();
                    parser.setInput(cscFile);
                    // Only the event type is read; the parser stays at the document start, so
                    // depth below is the root level.
                    parser.getEventType();
                    isCSC = true;
                } else {
                    XmlResourceParser resParser = this.mContext.getResources().getXml(R.xml.default_workspace_cp);
                    // For the bundled resource, parsing first moves to the root "favorites"
                    // element, so the loop below reads that element's children.
                    XmlUtils.beginDocument(resParser, "favorites");
                    parser = resParser;
                }
            } else {
                cscFile = new FileReader("/system/csc/default_workspace_pagebuddy_cp.xml");
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                parser = factory.newPullParser();
                parser.setInput(cscFile);
                parser.getEventType();
                isCSC = true;
            }

            int depth = parser.getDepth();
            String hotSeatTagName = "hotseat";

            while(true) {
                int type = parser.next();
                // Stops at the end of the document or of the starting element and reports success;
                // it returns false only through the caught exceptions.
                if ((type == XmlPullParser.END_TAG && parser.getDepth() <= depth) || type == XmlPullParser.END_DOCUMENT) {
                    return true;
                }

                if (type == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    if (hotSeatTagName.equals(name)) {
                        // isCSC tells the container parser to read raw attributes rather than
                        // styled attributes from the resource.
                        this.loadHotseatItemContainer(this.mContext, parser, isCSC);
                    } else {
                        Log.e("PageBuddyNotiMgr", "Invalid tag <" + name + "> detected while parsing favorites at line " + parser.getLineNumber());
                    }
                }
            }
        } catch (XmlPullParserException e) {
            Log.e("PageBuddyNotiMgr", "Got exception parsing default_workspace_cp.xml", e);
            return false;
        } catch (IOException e) {
            Log.e("PageBuddyNotiMgr", "Got exception parsing default_workspace_cp.xml", e);
            return false;
        } catch (Resources.NotFoundException e) {
            Log.e("PageBuddyNotiMgr", "Got exception parsing default_workspace_cp.xml", e);
            return false;
        } finally {
            if (cscFile != null) {
                try {
                    cscFile.close();
                } catch (Exception e) {
                    Log.e("PageBuddyNotiMgr", "Got exception parsing default_workspace_cp.xml", e);
                }
            }

        }
    }

    /**
     * Reads the children of one hotseat element until its closing tag. The XML attribute x becomes
     * the item's position (screen field), and the attribute screen becomes its category (cpType).
     * Both must parse as integers or Integer.valueOf throws. For example, x="2" screen="3" gives
     * position 2 in category 3.
     */
    private void loadHotseatItemContainer(Context context, XmlPullParser parser, boolean isCSC) throws XmlPullParserException, IOException {
        String name;
        AttributeSet attrs = Xml.asAttributeSet(parser);
        int depth = parser.getDepth();
        String packageName = null;
        String className = null;
        String x = null;
        String screen = null;
        TypedArray a = null;

        int type;
        while(true) {
            type = parser.next();
            if ((type == XmlPullParser.END_TAG && parser.getDepth() <= depth) || type == XmlPullParser.END_DOCUMENT) {
                return;
            }

            if (type == XmlPullParser.START_TAG) {
                name = parser.getName();
                // Attributes are read for every child tag before its name is checked, so a
                // non-favorite tag still takes a styled-attribute lookup.
                if (isCSC) {
                    packageName = parser.getAttributeValue(null, "packageName");
                    className = parser.getAttributeValue(null, "className");
                    screen = parser.getAttributeValue(null, "screen");
                    x = parser.getAttributeValue(null, "x");
                } else {
                    a = context.obtainStyledAttributes(attrs, R.styleable.Favorite);
                    packageName = a.getString(R.styleable.Favorite_packageName);
                    className = a.getString(R.styleable.Favorite_className);
                    screen = a.getString(R.styleable.Favorite_screen);
                    x = a.getString(R.styleable.Favorite_x);
                }

                if ("favorite".equals(name)) {
                    PageBuddyHotseatItem item = new PageBuddyHotseatItem(packageName, className, Integer.valueOf(x), Integer.valueOf(screen));
                    this.mHotseatItems.add(item);
                } else {
                    Log.e("PageBuddyNotiMgr", "Invalid tag <" + name + "> detected while parsing favorites at line " + parser.getLineNumber());
                }

                // In resource mode one TypedArray is obtained per child element and recycled
                // straight after use.
                if (!isCSC) {
                    a.recycle();
                }
            }
        }
    }

    /**
     * Returns the aware list for the category when it is non-empty, sorted in place by position.
     * That is the stored list itself, not a copy. Otherwise it collects default items whose cpType
     * equals the category, up to MAX_AWARE_HOTSEAT_CELL_COUNT, in file order, and then sorts them
     * by position.
     */
    protected ArrayList<PageBuddyHotseatItem> getHotseatItems(int kindOfCP) {
        int hotseatSetupItemsCnt = 0;
        ArrayList<PageBuddyHotseatItem> hotseatItems = new ArrayList<>();
        ArrayList<PageBuddyHotseatItem> awareHotseatItem = awareHotseatItemsMap.get(kindOfCP);
        int awareHotseatCnt;
        if (awareHotseatItem == null) {
            awareHotseatCnt = 0;
        } else {
            awareHotseatCnt = awareHotseatItem.size();
        }

        int i;
        PageBuddyHotseatItem tmphotseatItem;
        if (awareHotseatCnt > 0) {
            Collections.sort(awareHotseatItem, IN_HOTSEAT_POSITION_COMPARATOR);
            hotseatItems = awareHotseatItem;
        } else {
            for(i = 0; i < this.mHotseatItems.size(); ++i) {
                if (this.mHotseatItems.get(i).cpType == kindOfCP) {
                    if (awareHotseatCnt > 0) {
                        tmphotseatItem = awareHotseatItem.get(hotseatSetupItemsCnt++);
                        hotseatItems.add(tmphotseatItem);
                        --awareHotseatCnt;
                        --i;
                        if (hotseatItems.size() >= MAX_AWARE_HOTSEAT_CELL_COUNT) {
                            break;
                        }
                    } else {
                        tmphotseatItem = this.mHotseatItems.get(i);
                        if (hotseatSetupItemsCnt <= 0 || hotseatSetupItemsCnt >= MAX_AWARE_HOTSEAT_CELL_COUNT || !this.duplicateCheckOfAwareHotseat(hotseatSetupItemsCnt, awareHotseatItem, tmphotseatItem.className)) {
                            // Shifts the default item's position past the aware items for this
                            // category. The change is made on the stored default item, so it
                            // persists across calls.
                            tmphotseatItem.screen += (awareHotseatItem == null ? 0 : awareHotseatItem.size());
                            hotseatItems.add(tmphotseatItem);
                            if (hotseatItems.size() >= MAX_AWARE_HOTSEAT_CELL_COUNT) {
                                break;
                            }
                        }
                    }
                }
            }

            Collections.sort(hotseatItems, IN_HOTSEAT_POSITION_COMPARATOR);
        }

        return hotseatItems;
    }

    /**
     * Scans only the first cnt aware items for an entry with the same class name; className must
     * be non-null on those items.
     */
    private boolean duplicateCheckOfAwareHotseat(int cnt, ArrayList<PageBuddyHotseatItem> awareHotseatItem, String className) {
        boolean isDup = false;

        for(int i = 0; i < cnt; ++i) {
            PageBuddyHotseatItem item = awareHotseatItem.get(i);
            if (item.className.equals(className)) {
                isDup = true;
                break;
            }
        }

        return isDup;
    }

    /**
     * Chooses the usage URI by category (1 to 4) and by provider version. A missing provider
     * leaves verCode at -1, which selects the older per-category URIs. The query failing or
     * returning no rows leaves the existing map entry unchanged.
     */
    public void setupContextualAwareHotSeat(Context context, int type) {
        Uri uri_status = null;
        int verCode = -1;

        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo("com.samsung.android.providers.context", PackageManager.GET_META_DATA);
            verCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }

        switch(type) {
            case 1:
                if (verCode >= 2) {
                    uri_status = Uri.parse("content://com.samsung.android.providers.context.profile/app_used?device_type=5");
                } else {
                    uri_status = STATUS_SPEN_URI;
                }
                break;
            case 2:
                if (verCode >= 2) {
                    uri_status = Uri.parse("content://com.samsung.android.providers.context.profile/app_used?device_type=0");
                } else {
                    uri_status = STATUS_EARPHONE_URI;
                }
                break;
            case 3:
                if (verCode >= 2) {
                    uri_status = Uri.parse("content://com.samsung.android.providers.context.profile/app_used?device_type=4");
                } else {
                    uri_status = STATUS_DOCK_URI;
                }
                break;
            case 4:
                if (verCode >= 2) {
                    uri_status = Uri.parse("content://com.samsung.android.providers.context.profile/app_used?device_type=6");
                } else {
                    uri_status = STATUS_ROAMING_URI;
                }
        }

        Cursor c = null;

        try {
            c = context.getContentResolver().query(uri_status, null, null, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (c != null && c.moveToFirst()) {
            ArrayList<PageBuddyHotseatItem> awareHotseatItems = new ArrayList<>();
            int index = 0;

            while(true) {
                // Only apps launched from the launcher are taken into account.
                if (c.getInt(c.getColumnIndex("launcher_type")) == 1) {
                    // Newer providers name the package and class columns app_id and app_sub_id;
                    // older ones use package_name and class_name.
                    int idxCol_pkg = c.getColumnIndex(verCode >= 2 ? "app_id" : "package_name");
                    int idxCol_cls = c.getColumnIndex(verCode >= 2 ? "app_sub_id" : "class_name");
                    String pkgName = c.getString(idxCol_pkg);
                    String clsName = c.getString(idxCol_cls);
                    // The launcher itself and packages without a launch intent are skipped.
                    // Because index only grows for accepted rows, positions run 0, 1, 2 with no
                    // gaps.
                    if (pkgName != null && !pkgName.equals("com.sec.android.app.launcher") && context.getPackageManager().getLaunchIntentForPackage(pkgName) != null) {
                        PageBuddyHotseatItem item = new PageBuddyHotseatItem(pkgName, clsName, index++, type);
                        awareHotseatItems.add(item);
                    }
                }

                // Reading ends when the cursor runs out or the list reaches the cell limit,
                // whichever comes first.
                if (!c.moveToNext() || index >= MAX_AWARE_HOTSEAT_CELL_COUNT) {
                    break;
                }
            }

            awareHotseatItemsMap.remove(type);
            awareHotseatItemsMap.put(type, awareHotseatItems);
        } else {
            Log.d("PageBuddyNotiMgr", "[OOPS] Fail to get cursor because DB empty. ");
        }

        if (c != null) {
            c.close();
        }

    }

    /**
     * Builds the aware list from a settings string for categories 2 and 3. Category 4 returns at
     * once, and any other category finds no string, so nothing changes. Entries are separated by
     * ";" and each is "package/class".
     */
    public void setupContextualAwareHotSeatForManual(Context context, int type) {
        String appsList = null;
        switch(type) {
            case 4:
                return;
            case 2:
                appsList = Settings.System.getString(context.getContentResolver(), "recommended_apps_list_earphones");
                break;
            case 3:
                appsList = Settings.System.getString(context.getContentResolver(), "recommended_apps_list_dockings");
        }

        if (appsList != null) {
            String[] appInfo = appsList.split(";");
            ArrayList<PageBuddyHotseatItem> awareHotseatItems = new ArrayList<>();

            for(int i = 0; i < appInfo.length; ++i) {
                String[] appInfoDetail = appInfo[i].split("/");
                // Entries that do not split into exactly two parts are skipped. The position is
                // the entry's index in the string, so "a/A;bad;b/B" gives positions 0 and 2, and
                // sorting still keeps the order.
                if (appInfoDetail.length == 2) {
                    String pkgName = appInfoDetail[0];
                    String clsName = appInfoDetail[1];
                    Intent intent = new Intent();
                    intent.setClassName(pkgName, clsName);
                    List<ResolveInfo> pkgAppsList = context.getPackageManager().queryIntentActivities(intent, 0);
                    // An entry is kept only if the exact activity resolves and the package has a
                    // launch intent. No cell limit is applied here.
                    if (pkgName != null && !pkgName.equals("com.sec.android.app.launcher") && context.getPackageManager().getLaunchIntentForPackage(pkgName) != null && pkgAppsList.size() != 0) {
                        PageBuddyHotseatItem item = new PageBuddyHotseatItem(pkgName, clsName, i, type);
                        awareHotseatItems.add(item);
                    }
                }
            }

            awareHotseatItemsMap.remove(type);
            awareHotseatItemsMap.put(type, awareHotseatItems);
        }

    }

    /**
     * -1 means no notification has been sent yet, so there is nothing to re-send.
     */
    protected void checkLastNotiType(boolean bVisible) {
        if (mCPNotification.getLastNotificationType() != -1) {
            mCPNotification.notificationSend(this.mContext, mCPNotification.getLastNotificationType(), bVisible, false);
        }

    }

    /**
     * Re-sends the last notification with the fourth flag set. This happens only for a category
     * above 0 other than 1, so nothing is sent when no notification was recorded.
     */
    public void configChangeLastNotification() {
        int lastIndex = mCPNotification.getLastNotificationType();
        if (lastIndex > 0 && lastIndex != 1) {
            mCPNotification.notificationSend(this.mContext, lastIndex, true, true);
        }

    }

    /**
     * Holds one hotseat entry. screen is the position used for sorting, and cpType is the category
     * it belongs to.
     */
    public static class PageBuddyHotseatItem {
        public String packageName;
        public String className;
        public int screen;
        public int cpType;

        public PageBuddyHotseatItem(String pkg, String cls, int screen, int cpType) {
            this.packageName = pkg;
            this.className = cls;
            this.screen = screen;
            this.cpType = cpType;
        }
    }
}
