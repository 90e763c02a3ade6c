package com.sec.android.pagebuddynotisvc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part of the start, on the Robolectric device: boot, create and start the service
 * that the receiver asked for, plug in the earphones and print what was posted.
 * Run it with: mvn -q test -Dtest=PageBuddyNotiStart
 */
@RunWith(RobolectricTestRunner.class)
public class PageBuddyNotiStart {

    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent("android.intent.action.BOOT_COMPLETED"));
        // sendBroadcast only queues the boot broadcast. Idling the main looper runs the receiver,
        // which then asks for the service.
        shadowOf(Looper.getMainLooper()).idle();

        // Robolectric only records the service the receiver started. The recorded intent is handed
        // to a service built and started here.
        Intent started = shadowOf(app).getNextStartedService();
        Robolectric.buildService(PageBuddyNotiSvc.class, started).create().startCommand(0, 1);

        app.sendBroadcast(new Intent("com.sec.android.contextaware.HEADSET_PLUG").putExtra("state", 1));
        // The earphones broadcast reaches the running service only after the looper has run it.
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification n : nm.getActiveNotifications()) {
            System.out.println("notification " + n.getId() + ": " + n.getNotification().tickerText);
        }
    }
}
