package com.evraro.enginewatch;

import static com.evraro.enginewatch.Host.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.EditTextPreference;
import android.widget.ListView;

import com.evraro.enginewatch.activity.ApplicationSettingsActivity;
import com.evraro.enginewatch.activity.QuotaListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Job 9: an application's notification settings. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    // Rows of the settings list: 1 notifications, 2 interval, 3 threshold, 4 ringtone, 5 vibrate, 6 flash
    private ActivityController<ApplicationSettingsActivity> screen;

    @Before
    public void openFromTheQuotaList() throws Exception {
        account("ann@example.com", "s3cret", "alpha");
        QuotaListActivity quotas = launch(new Intent(context(), QuotaListActivity.class).putExtra("app", "alpha"));
        menu(quotas, R.string.menu_app_settings);
        screen = Robolectric.buildActivity(ApplicationSettingsActivity.class,
                shadowOf(quotas).getNextStartedActivity()).setup();
        idle();
    }

    private void click(int row) {
        ListView list = screen.get().getListView();
        list.performItemClick(list.getChildAt(row), row, row);
        idle();
    }

    private void enterThreshold(String value) {
        click(3);
        ((EditTextPreference) screen.get().findPreference("threshold")).getEditText().setText(value);
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
    }

    private static long apps(String column) {
        Cursor c = db().getApplications();
        c.moveToNext();
        return c.getLong(c.getColumnIndexOrThrow(column));
    }

    @Test
    public void settingsAreKeptPerApplicationAndLeavingReArmsTheAlarm() {
        assertEquals("Notifications for alpha", screen.get().getTitle().toString());
        click(1);
        click(2);
        dialog().getListView().performItemClick(null, 0, 0); // every 15 minutes
        idle();
        enterThreshold("75");
        click(5);
        click(6);
        screen.pause();

        SharedPreferences alpha = context().getSharedPreferences("alpha", 0);
        assertTrue(alpha.getBoolean("notifications_enabled", false));
        assertEquals("15", alpha.getString("update_interval", null));
        assertEquals("75", alpha.getString("threshold", null));
        assertTrue(alpha.getBoolean("vibrate", false));
        assertTrue(alpha.getBoolean("flash", false));
        assertFalse(context().getSharedPreferences("beta", 0).getBoolean("notifications_enabled", false));
        assertEquals(15 * 60 * 1000, apps("interval"));
        assertEquals(75, apps("pthreshold"));
        AlarmManager alarms = (AlarmManager) context().getSystemService(Context.ALARM_SERVICE);
        assertNotNull(shadowOf(alarms).peekNextScheduledAlarm());
    }

    @Test
    public void anEmptyOrNonPositiveThresholdIsRefused() {
        click(1);
        enterThreshold("");
        enterThreshold("0");
        SharedPreferences alpha = context().getSharedPreferences("alpha", 0);
        assertEquals("90", alpha.getString("threshold", "90"));
        assertEquals(90, apps("pthreshold"));
    }
}
