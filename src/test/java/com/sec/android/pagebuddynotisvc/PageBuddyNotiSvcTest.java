/*
 * Drives the notification service under Robolectric the way a device would: tests send broadcasts
 * for boot, S Pen, earphones, dock, roaming, emergency and locale, or change a system setting,
 * then drain the main looper so receivers and observers have run before anything is asserted.
 * Results are read back from the shadow NotificationManager, where each notification is looked up
 * by type, inflated from its RemoteViews and inspected for visible app icons, or clicked to
 * capture the activity it starts. Installed apps come from the shadow PackageManager and usage
 * history from a small ContentProvider filled through static fields. The service keeps static
 * state, so setUp resets it and tearDown clears the feature property and the PersonaManager
 * switches.
 */
package com.sec.android.pagebuddynotisvc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.PersonaManager;
import android.provider.Settings;
import android.telephony.ServiceState;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PageBuddyNotiSvcTest {
    /**
     * System property that FloatingFeature.getEnableStatus reads with Boolean.getBoolean; a test
     * sets it to "true" before start() so the service takes dock events, and tearDown clears it.
     */
    private static final String DOCK_FEATURE = "SEC_FLOATING_FEATURE_SETTINGS_SUPPORT_DOCK";
    /**
     * The five icon slots of a notification row, in display order; apps() walks them in this
     * order, so label lists follow slot order and hold at most five entries.
     */
    private static final int[] ICONS = {R.id.notiIcon1, R.id.notiIcon2, R.id.notiIcon3, R.id.notiIcon4, R.id.notiIcon5};

    private Application app;
    private NotificationManager nm;
    /**
     * Kept so that start() can destroy the previous instance and so that a test can call into the
     * running service directly, as the configuration test does.
     */
    private ServiceController<PageBuddyNotiSvc> svc;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // the service process is new for each test: its static state starts afresh
        ReflectionHelpers.setStaticField(PageBuddyNotiSvc.class, "knoxMode", -1);
        ((Map<?, ?>) ReflectionHelpers.getStaticField(PageBuddyNotiMgr.class, "awareHotseatItemsMap")).clear();
    }

    /**
     * System properties and PersonaManager's static flags outlive the test's Application, so they
     * are reset here, which also runs when an assertion has failed.
     */
    @After
    public void tearDown() {
        System.clearProperty(DOCK_FEATURE);
        PersonaManager.setKnoxMode(false);
        PersonaManager.setKioskModeEnabled(false);
    }

    // --- how the device runs the code ---

    private void idle() {
        // Runs every message queued on the paused main looper, so broadcast receivers and content
        // observers have handled a change before the next line checks it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        idle();
    }

    /**
     * Boots the device: the boot broadcast makes the receiver start the service, and the intent it
     * started is taken from the shadow to build, create and start the service. Destroying the
     * earlier controller first means a second start replaces the first instance rather than
     * running beside it.
     */
    private void start() {
        if (svc != null) {
            svc.destroy();
        }
        send(new Intent("android.intent.action.BOOT_COMPLETED"));
        svc = Robolectric.buildService(PageBuddyNotiSvc.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    }

    private void spen(boolean inserted) {
        // true when the pen goes back in, false when it is taken out, matching the S Pen test.
        send(new Intent("com.samsung.pen.INSERT").putExtra("penInsert", inserted));
    }

    private void earphones(int state) {
        // The tests use 1 for plugged in and 0 for unplugged.
        send(new Intent("com.sec.android.contextaware.HEADSET_PLUG").putExtra("state", state));
    }

    private void dock(int state) {
        send(new Intent(Intent.ACTION_DOCK_EVENT).putExtra(Intent.EXTRA_DOCK_STATE, state));
    }

    /**
     * Extras are filled by ServiceState itself, so the service reads roaming from the same bundle
     * layout a real service-state broadcast carries.
     */
    private void roaming(boolean on) {
        ServiceState state = new ServiceState();
        state.setRoaming(on);
        Bundle extras = new Bundle();
        state.fillInNotifierBundle(extras);
        send(new Intent("android.intent.action.SERVICE_STATE").putExtras(extras));
    }

    /**
     * The write is announced on the setting's own URI and the looper drained, so a registered
     * observer sees it before the test goes on; tests that set a value before start() skip this
     * because the service reads it when it starts.
     */
    private void setting(String name, String value) {
        Settings.System.putString(app.getContentResolver(), name, value);
        app.getContentResolver().notifyChange(Settings.System.getUriFor(name), null);
        idle();
    }

    private SharedPreferences prefs() {
        // The same preferences file holds cp_bit_flag, which both the receiver and the service
        // read and write.
        return app.getSharedPreferences("com.sec.android.pagebuddynotisvc.prefs", Context.MODE_PRIVATE);
    }

    /** Installs launchable apps, each "package/class", labelled by its class. */
    private void install(String... apps) {
        // Each name must be "package/class"; unflattenFromString gives null for any other form and
        // the next line would throw. The label is the class name, so apps() results can be
        // compared with class names.
        for (String name : apps) {
            ComponentName component = ComponentName.unflattenFromString(name);
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(component).nonLocalizedLabel = component.getClassName();
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            // The MAIN/LAUNCHER filter makes the activity count as launchable; an app in a list
            // but not installed here is dropped by the service.
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
        }
    }

    // --- what the device shows ---

    private Notification noti(int type) {
        // Each type is posted under id 2130837524 plus the type: type 2, earphones, sits at
        // 2130837526. The tests use 1 for S Pen, 2 earphones, 3 dock and 4 roaming; null means
        // none of that type is posted.
        return shadowOf(nm).getNotification(2130837524 + type);
    }

    private View row(int type) {
        // Inflating into a throwaway parent gives real views to inspect and click; it throws
        // NullPointerException when no notification of that type is posted.
        return noti(type).contentView.apply(app, new FrameLayout(app));
    }

    private boolean appsShown(int type) {
        // Only the row currently expanded with its app list has this layout visible: with
        // earphones and dock both in, only the dock row shows it.
        return row(type).findViewById(R.id.notiEditLayout).getVisibility() == View.VISIBLE;
    }

    /** The labels of the app icons that the notification of this type shows. */
    private List<String> apps(int type) {
        View row = row(type);
        List<String> labels = new ArrayList<>();
        for (int id : ICONS) {
            View icon = row.findViewById(id);
            // Slots beyond the list's length are hidden, so only visible icons count as shown
            // apps.
            if (icon.getVisibility() == View.VISIBLE) {
                labels.add(String.valueOf(icon.getContentDescription()));
            }
        }
        return labels;
    }

    private Intent click(int type, int id) {
        row(type).findViewById(id).performClick();
        // The click fires the view's pending intent; the shadow records the activity start and
        // hands it back here, or null when nothing was started.
        return shadowOf(app).getNextStartedActivity();
    }

    /** The usage-history provider of the device, with the rows a test gives it. */
    public static class UsageHistory extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance itself; usageHistory() sets
         * these before registering it, and query() ignores projection, selection and order,
         * returning every row.
         */
        static String[] columns;
        static Object[][] rows;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(columns);
            for (Object[] row : rows) {
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private void usageHistory(String authority, String[] columns, Object[]... rows) {
        UsageHistory.columns = columns;
        UsageHistory.rows = rows;
        // The authority chosen decides which provider version the service finds: the plain one or
        // its ".profile" form.
        Robolectric.setupContentProvider(UsageHistory.class, authority);
    }

    // --- 1. boot and headset start ---

    @Test
    public void bootAndHeadsetStartTheServiceWithTheFlagReset() {
        // The flag is set to 6 before each action, so a 0 seen on the second pass cannot be left
        // over from the first.
        for (String action : new String[] {"android.intent.action.BOOT_COMPLETED", "com.sec.android.contextaware.HEADSET_PLUG"}) {
            prefs().edit().putInt("cp_bit_flag", 6).commit();
            send(new Intent(action));
            Intent started = shadowOf(app).getNextStartedService();
            assertEquals("com.sec.android.pagebuddynotisvc", started.getAction());
            assertEquals(app.getPackageName(), started.getPackage());
            assertEquals(0, prefs().getInt("cp_bit_flag", -1));
        }
    }

    @Test
    public void aRunningServiceIsNotStartedAgainAndKeepsItsFlag() {
        // With the service listed as running, neither broadcast starts it again, so no started
        // intent is recorded and the flag is left at 6.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, PageBuddyNotiSvc.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        prefs().edit().putInt("cp_bit_flag", 6).commit();
        send(new Intent("android.intent.action.BOOT_COMPLETED"));
        send(new Intent("com.sec.android.contextaware.HEADSET_PLUG"));
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(6, prefs().getInt("cp_bit_flag", -1));
    }

    // --- 2. service start ---

    @Test
    public void theServiceRestoresItsFlagAndObservesTheSettings() {
        prefs().edit().putInt("cp_bit_flag", 2).commit(); // earphones were in when the service stopped
        // Built directly, without the boot receiver, so no flag reset happens and the service must
        // read the saved 2 itself.
        Robolectric.buildService(PageBuddyNotiSvc.class).create().startCommand(0, 1);
        // Turning the setting on then posts the earphones row from the restored flag, which proves
        // both the restore and the observer.
        setting("recommended_apps_setting", "1");
        assertNotNull(noti(2));
    }

    // --- 3. S Pen ---

    @Test
    public void sPenOutPostsTheTickerAndInRemovesIt() {
        start();
        spen(false);
        assertEquals(app.getString(R.string.noti_ticker_text_6), noti(1).tickerText);
        // The S Pen row carries only a ticker, with no app list.
        assertEquals(false, appsShown(1));
        spen(true);
        assertNull(noti(1));
    }

    // --- 4. earphones ---

    @Test
    public void earphonesInPostsTheUserListAndEarphonesOutRemovesIt() {
        install("a.music/a.music.Player", "b.radio/b.radio.Radio");
        Settings.System.putString(app.getContentResolver(), "recommended_apps_list_earphones", "a.music/a.music.Player;b.radio/b.radio.Radio");
        start();
        earphones(1);
        assertEquals(app.getString(R.string.noti_ticker_text_7), noti(2).tickerText);
        // Order follows the ';'-separated setting, so the second entry lands in the second icon
        // slot clicked next.
        assertEquals(Arrays.asList("a.music.Player", "b.radio.Radio"), apps(2));
        assertEquals(new ComponentName("b.radio", "b.radio.Radio"), click(2, R.id.notiIcon2).getComponent());
        Intent edit = click(2, R.id.notiEditBtn);
        // The edit button opens the settings list editor and names the list through edit_value.
        assertEquals("com.samsung.settings.CALL_RECOMMENDED_APPS_LIST", edit.getAction());
        assertEquals("earphones", edit.getStringExtra("edit_value"));
        earphones(0);
        assertNull(noti(2));
    }

    // --- 5. dock ---

    @Test
    public void dockInPostsTheUserListAndDockOutRemovesIt() {
        System.setProperty(DOCK_FEATURE, "true");
        install("c.clock/c.clock.Clock");
        Settings.System.putString(app.getContentResolver(), "recommended_apps_list_dockings", "c.clock/c.clock.Clock");
        start();
        dock(Intent.EXTRA_DOCK_STATE_DESK);
        assertEquals(app.getString(R.string.noti_ticker_text_4), noti(3).tickerText);
        assertEquals(Arrays.asList("c.clock.Clock"), apps(3));
        assertEquals("docking", click(3, R.id.notiEditBtn).getStringExtra("edit_value"));
        dock(Intent.EXTRA_DOCK_STATE_UNDOCKED);
        assertNull(noti(3));
    }

    @Test
    public void dockStatesThatCountAsDockedAndNoDockWithoutTheFeature() {
        start();
        dock(Intent.EXTRA_DOCK_STATE_DESK);
        assertNull(noti(3)); // the device has no dock: the action is not registered

        System.setProperty(DOCK_FEATURE, "true");
        start();
        // 1, 3, 4, 101 and 102 count as docked; undocking with 0 between each removes the row, and
        // 2 (car) below posts nothing.
        for (int state : new int[] {1, 3, 4, 101, 102}) {
            dock(state);
            assertNotNull("state " + state, noti(3));
            dock(0);
        }
        dock(Intent.EXTRA_DOCK_STATE_CAR); // 2
        assertNull(noti(3));
    }

    // --- 6. roaming ---

    @Test
    public void roamingOnPostsTheUsageHistoryAndOffRemovesIt() {
        install("a.music/a.music.Player", "m.maps/m.maps.Maps");
        // With no version-two package installed, the plain authority is read with package_name and
        // class_name columns; rows whose launcher_type is 0 are left out.
        usageHistory("com.samsung.android.providers.context",
                new String[] {"launcher_type", "package_name", "class_name"},
                new Object[] {1, "m.maps", "m.maps.Maps"},
                new Object[] {0, "a.music", "a.music.Player"}); // not launched from the launcher
        start();
        earphones(1);
        roaming(false);
        assertNotNull(noti(2)); // a network state without roaming leaves the earphones' notification
        roaming(true);
        // Roaming replaces the earphones row with the roaming row, type 4.
        assertNull(noti(2));
        assertEquals(Arrays.asList("m.maps.Maps"), apps(4));
        assertEquals("roaming", click(4, R.id.notiEditBtn).getStringExtra("edit_value"));
        earphones(0);
        earphones(1);
        assertNull(noti(2)); // earphones are ignored while roaming
        roaming(false);
        assertNull(noti(4));
    }

    // --- 7. which apps ---

    @Test
    public void theUserListLeavesOutMalformedUnlaunchableAndLauncherEntries() {
        // The list mixes an entry with no slash, a launcher entry and an uninstalled app; all
        // three are dropped and the rest keep their order.
        install("a.music/a.music.Player", "b.radio/b.radio.Radio", "com.sec.android.app.launcher/com.sec.android.app.launcher.Home");
        Settings.System.putString(app.getContentResolver(), "recommended_apps_list_earphones",
                "bad;a.music/a.music.Player;com.sec.android.app.launcher/com.sec.android.app.launcher.Home;x.gone/x.gone.Gone;b.radio/b.radio.Radio");
        start();
        earphones(1);
        assertEquals(Arrays.asList("a.music.Player", "b.radio.Radio"), apps(2));
    }

    @Test
    public void providerVersionTwoIsReadThroughItsProfileUriUpToTheCellCount() {
        // A provider package with versionCode 2 switches the service to the ".profile" authority
        // and the app_id and app_sub_id columns.
        PackageInfo provider = new PackageInfo();
        provider.packageName = "com.samsung.android.providers.context";
        provider.versionCode = 2;
        shadowOf(app.getPackageManager()).installPackage(provider);
        install("a.a/a.a.A", "b.b/b.b.B", "c.c/c.c.C", "d.d/d.d.D", "e.e/e.e.E", "f.f/f.f.F");
        usageHistory("com.samsung.android.providers.context.profile",
                new String[] {"launcher_type", "app_id", "app_sub_id"},
                new Object[] {1, "com.sec.android.app.launcher", "com.sec.android.app.launcher.Home"},
                new Object[] {1, "a.a", "a.a.A"}, new Object[] {1, "b.b", "b.b.B"}, new Object[] {1, "c.c", "c.c.C"},
                new Object[] {1, "d.d", "d.d.D"}, new Object[] {1, "e.e", "e.e.E"}, new Object[] {1, "f.f", "f.f.F"});
        start();
        roaming(true);
        // The launcher row is dropped and six remaining apps are cut to the five icon slots.
        assertEquals(Arrays.asList("a.a.A", "b.b.B", "c.c.C", "d.d.D", "e.e.E"), apps(4));
    }

    @Test
    public void theBundledDefaultListServesWhenThereIsNothingElse() {
        // With no setting and no usage history, the bundled default earphones list is used; only
        // its installed entries appear.
        install("com.android.music/com.android.music.MusicBrowserActivity", "com.android.soundrecorder/com.android.soundrecorder.SoundRecorder");
        start();
        earphones(1);
        assertEquals(Arrays.asList("com.android.music.MusicBrowserActivity", "com.android.soundrecorder.SoundRecorder"), apps(2));
    }

    // --- 8. several at once ---

    @Test
    public void removingOneMovesTheShownOneToTheNextAndRemovingTheLastClearsAll() {
        System.setProperty(DOCK_FEATURE, "true");
        start();
        earphones(1);
        dock(1);
        // Two rows are posted but only the latest, the dock row, carries the app list.
        assertEquals(false, appsShown(2));
        assertEquals(true, appsShown(3));
        dock(0);
        assertNull(noti(3));
        // Removing the dock row moves the app list back to the earphones row.
        assertEquals(true, appsShown(2));
        earphones(0);
        assertEquals(0, nm.getActiveNotifications().length);
    }

    // --- 9. the setting ---

    @Test
    public void theSettingOffRemovesAndOnRestores() {
        start();
        earphones(1);
        setting("recommended_apps_setting", "0");
        assertNull(noti(2));
        setting("recommended_apps_setting", "1");
        assertNotNull(noti(2));
    }

    // --- 10. locale and configuration ---

    @Test
    public void localeAndConfigurationChangesPostTheLastAgain() {
        start();
        earphones(1);
        // Clearing first makes the later checks prove the service posted again rather than a row
        // left from before.
        nm.cancelAll();
        send(new Intent(Intent.ACTION_LOCALE_CHANGED));
        assertEquals(true, appsShown(2));
        nm.cancelAll();
        svc.get().onConfigurationChanged(new Configuration());
        assertEquals(true, appsShown(2));
        // A repost after a configuration change carries no ticker, unlike the first post.
        assertNull(noti(2).tickerText);
    }

    // --- 11. emergency mode ---

    @Test
    public void emergencyModeRemovesAll() {
        start();
        earphones(1);
        spen(false);
        // After reason 3 both rows remain; reason 2 below removes every notification.
        send(new Intent("com.samsung.intent.action.EMERGENCY_STATE_CHANGED").putExtra("reason", 3));
        assertEquals(2, nm.getActiveNotifications().length);
        send(new Intent("com.samsung.intent.action.EMERGENCY_STATE_CHANGED").putExtra("reason", 2));
        assertEquals(0, nm.getActiveNotifications().length);
    }

    // --- 12. KNOX and kiosk mode ---

    @Test
    public void knoxModeAddsNoneAndKioskModePostsNone() {
        PersonaManager.setKnoxMode(true);
        start();
        earphones(1);
        assertNull(noti(2));

        PersonaManager.setKnoxMode(false);
        // Resetting knoxMode before the second start makes the service look again, so this half
        // tests kiosk mode alone rather than a value left from the first start.
        ReflectionHelpers.setStaticField(PageBuddyNotiSvc.class, "knoxMode", -1);
        PersonaManager.setKioskModeEnabled(true);
        start();
        earphones(1);
        assertNull(noti(2));
    }
}
