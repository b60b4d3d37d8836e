/*
 * Exercises the scheduled sync from alarm to notification. The setup stores two accounts and turns
 * on notifications, vibration, flash and a ringtone for alpha and zeta, with a 15-minute interval
 * and an 80% threshold for each. It then arms the first alarm through ScheduleUtil. alarmFires
 * sends the alarm's PendingIntent and drains the main looper, and runStartedService then runs the
 * sync that this started to its end. Each notification is found by the application's database id
 * plus 1000, and syncAgain zeroes last_update so the next alarm fetches again.
 */
package com.evraro.enginewatch;

import static com.evraro.enginewatch.Host.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.os.PowerManager;
import android.widget.ListView;

import com.evraro.enginewatch.activity.QuotaListActivity;
import com.evraro.enginewatch.service.ScheduleUtil;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

import stubs.Console;

/** Job 10: the alarm's sync, its notification and the quota list that the notification opens. */
@RunWith(RobolectricTestRunner.class)
public class ScheduledSyncTest {

    /**
     * The tests only check that the notification carries this URI back unchanged.
     */
    private static final String RINGTONE = "content://media/internal/audio/media/7";

    private ShadowAlarmManager alarms;
    private NotificationManager notifications;

    @Before
    public void watched() throws Exception {
        console();
        account("ann@example.com", "s3cret", "alpha", "beta");
        account("cat@example.com", "cat", "zeta");
        for (String app : new String[] { "alpha", "zeta" }) {
            context().getSharedPreferences(app, 0).edit().putBoolean("notifications_enabled", true)
                    .putBoolean("vibrate", true).putBoolean("flash", true).putString("ringtone", RINGTONE).commit();
            db().setSyncInterval(app, 15);
            db().setDefaultQuotaNotification(app, 80);
        }
        alarms = shadowOf((AlarmManager) context().getSystemService(Context.ALARM_SERVICE));
        notifications = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        ScheduleUtil.scheduleNextUpdate(context()); // as leaving the settings screen does
    }

    /** The alarm goes off: its broadcast reaches ScheduleReceiver, which starts the sync. */
    private void alarmFires() throws Exception {
        // The PendingIntent is sent directly instead of moving the clock forward, and idle() lets
        // its broadcast be handled.
        alarms.getNextScheduledAlarm().operation.send();
        idle();
    }

    @Test
    public void theAlarmSyncsNotifiesOncePerApplicationAndReArms() throws Exception {
        alarmFires();
        // The wake lock is held from the alarm until the sync ends and is released once the
        // service has run.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        runStartedService();
        assertFalse(lock.isHeld());

        // Two notifications, for alpha and zeta, the applications with notifications turned on;
        // beta gets none.
        assertEquals(2, shadowOf(notifications).getAllNotifications().size());
        Notification alpha = shadowOf(notifications).getNotification((int) db().getApplicationId("alpha") + 1000);
        assertEquals(Uri.parse(RINGTONE), alpha.sound);
        // The vibrate and flash settings become the default vibration and lights flags, while the
        // ringtone is set as the sound rather than taken from the defaults.
        assertEquals(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS, alpha.defaults);
        // The sync has armed the next alarm.
        assertNotNull(alarms.peekNextScheduledAlarm());

        // the next alarm syncs again, and an alarm already told is not told twice
        notifications.cancelAll();
        // Clearing the recorded requests lets the test show that the second alarm fetched the
        // quota details again.
        Console.requests().clear();
        syncAgain();
        assertTrue(Console.requests().contains("GET /dashboard/quotadetails"));
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
    }

    /** The next alarm, once the minute that spares a fresh snapshot has passed. */
    private void syncAgain() throws Exception {
        // Setting last_update to 0 for every application makes the last snapshot look old, so the
        // next sync fetches instead of reusing it.
        db().getWritableDatabase().execSQL("update apps set last_update = 0");
        alarmFires();
        runStartedService();
    }

    @Test
    public void aQuotaThatFellBelowItsThresholdIsToldAgainWhenItCrossesIt() throws Exception {
        alarmFires();
        runStartedService();
        // A copy of the data where alpha's CPU Time value drops to a ninth, 5.85 to 0.65, which
        // takes it from 90% to 10%; the file can be deleted as soon as the console has started
        // with it.
        Path low = Files.createTempFile("console", ".txt");
        Files.writeString(low, Files.readString(Paths.get("src/test/resources/console.txt"))
                .replace("CPU Time|5.85", "CPU Time|0.65"));
        console(low.toString());
        Files.delete(low);
        syncAgain(); // alpha's CPU Time at 10%
        console(); // and back at 90%
        // Only the last sync's notifications are counted: alpha, back over 80%, is told again,
        // while zeta, over all along, stays quiet.
        notifications.cancelAll();
        syncAgain();

        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        assertNotNull(shadowOf(notifications).getNotification((int) db().getApplicationId("alpha") + 1000));
    }

    @Test
    public void theNotificationOpensTheQuotaListAtTheFirstOverQuotaRow() throws Exception {
        alarmFires();
        runStartedService();
        Notification zeta = shadowOf(notifications).getNotification((int) db().getApplicationId("zeta") + 1000);
        // The notification's saved intent is launched as tapping the notification would.
        QuotaListActivity quotas = launch(shadowOf(zeta.contentIntent).getSavedIntent());
        runStartedService(); // the sync that the quota list starts

        ListView list = quotas.getListView();
        int over = 21; // Requests, 19 calls, Storage, then Stored Data over its threshold
        assertEquals("Quotas of zeta", quotas.getTitle().toString());
        // Row 21 has the alarm layout, and the list has scrolled down from the top so that this
        // row is in view.
        assertEquals(2, list.getAdapter().getItemViewType(over));
        assertTrue(list.getFirstVisiblePosition() > 0);
        assertTrue(list.getFirstVisiblePosition() <= over && over <= list.getLastVisiblePosition());
    }
}
