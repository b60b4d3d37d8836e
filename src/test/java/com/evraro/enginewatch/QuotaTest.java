/*
 * Checks alpha's quota list and the thresholds set for single quotas from its long-press menu.
 * Each test starts console(), stores one account with alpha and beta, and sets alpha's global
 * threshold to 80. quotas() then opens the list and runs the sync it starts, and only after that
 * does the list have rows. threshold() reads the stored value back from the pthreshold column,
 * where these tests see 0, -1 or a number from 1 to 100, and a row's view type tells the normal
 * layout (1) from the alarm layout (2).
 */
package com.evraro.enginewatch;

import static com.evraro.enginewatch.Host.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evraro.enginewatch.activity.ApplicationListActivity;
import com.evraro.enginewatch.activity.ApplicationSettingsActivity;
import com.evraro.enginewatch.activity.QuotaListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Jobs 5 and 6: an application's quota list and the thresholds set from it. */
@RunWith(RobolectricTestRunner.class)
public class QuotaTest {

    // List rows of alpha: 0 Requests, 1 CPU Time (90%), 2 Outgoing Bandwidth (20%), 3 Storage, 4 Stored Data
    private static final int BANDWIDTH = 2;

    @Before
    public void alpha() throws Exception {
        console();
        account("ann@example.com", "s3cret", "alpha", "beta");
        // 80 is the global threshold that rows without their own fall back to: CPU Time at 90% is
        // over it and Outgoing Bandwidth at 20% is not.
        db().setDefaultQuotaNotification("alpha", 80);
    }

    private static QuotaListActivity quotas() throws Exception {
        QuotaListActivity quotas = launch(new Intent(context(), QuotaListActivity.class).putExtra("app", "alpha"));
        runStartedService();
        return quotas;
    }

    /**
     * Scans alpha's quota rows for the named quota and returns its pthreshold; a name that is
     * missing fails the test instead of yielding a default.
     */
    private static long threshold(String quota) {
        Cursor c = db().getQuotas("alpha");
        while (c.moveToNext()) {
            if (quota.equals(c.getString(c.getColumnIndexOrThrow("quota")))) {
                return c.getLong(c.getColumnIndexOrThrow("pthreshold"));
            }
        }
        throw new AssertionError(quota);
    }

    private static void notificationsOn() {
        // The flag lives in a preferences file named after the application; the threshold tests
        // set it, and the last test leaves it off to reach the settings item from the same menu.
        context().getSharedPreferences("alpha", 0).edit().putBoolean("notifications_enabled", true).commit();
    }

    /**
     * Opens the threshold dialog on the bandwidth row, types into the dialog's view, which is an
     * EditText itself, and confirms; press drains the looper, so the store and the toast have
     * happened when the caller checks.
     */
    private static void setThreshold(QuotaListActivity quotas, String value) {
        longPress(quotas.getListView(), BANDWIDTH, R.string.menu_set_quota);
        AlertDialog dialog = dialog();
        ((EditText) shadowOf(dialog).getView()).setText(value);
        press(dialog, AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void aTappedApplicationSyncsAndShowsItsQuotasByCategory() throws Exception {
        ApplicationListActivity apps = launch(new Intent(context(), ApplicationListActivity.class));
        tap(apps.getListView(), 0);
        QuotaListActivity quotas = launchStarted(apps);
        runStartedService();

        ListView list = quotas.getListView();
        assertEquals("Quotas of alpha", quotas.getTitle().toString());
        assertEquals(5, list.getCount());
        assertEquals("Requests", list.getAdapter().getItem(0));
        assertEquals("Storage", list.getAdapter().getItem(3));
        TextView cpu = list.getAdapter().getView(1, null, list).findViewById(R.id.quotaText);
        assertEquals("CPU Time", cpu.getText().toString());
        ProgressBar bar = list.getAdapter().getView(1, null, list).findViewById(R.id.quotaValue);
        assertEquals(90, bar.getProgress());
        // over the global threshold of 80 the row takes the alarm layout, the others the normal one
        assertEquals(2, list.getAdapter().getItemViewType(1));
        assertEquals(1, list.getAdapter().getItemViewType(BANDWIDTH));
    }

    @Test
    public void aPageWithASingleCategoryIsRead() throws Exception {
        // beta's page has a single category, so its list holds the one heading plus one quota row.
        QuotaListActivity beta = launch(new Intent(context(), QuotaListActivity.class).putExtra("app", "beta"));
        runStartedService();
        assertEquals(2, beta.getListView().getCount()); // Requests, CPU Time
    }

    @Test
    public void withinFiveMinutesAReopenedListDoesNotSyncAgain() throws Exception {
        // Built through a controller so recreate() can destroy and rebuild the same screen right
        // after its sync.
        ActivityController<QuotaListActivity> screen = Robolectric.buildActivity(QuotaListActivity.class,
                new Intent(context(), QuotaListActivity.class).putExtra("app", "alpha")).setup();
        runStartedService();
        screen.recreate();
        // The rebuilt screen starts no service, because the sync that just ran still counts as
        // recent.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void aThresholdFromOneToAHundredIsStored() throws Exception {
        notificationsOn();
        QuotaListActivity quotas = quotas();
        setThreshold(quotas, "10");
        assertEquals(10, threshold("Outgoing Bandwidth"));
        assertEquals("Outgoing Bandwidth: threshold set to 10%", ShadowToast.getTextOfLatestToast());
        // With a threshold of 10, the bandwidth row at 20% now counts as over it and takes the
        // alarm layout.
        assertEquals(2, quotas.getListView().getAdapter().getItemViewType(BANDWIDTH));
    }

    @Test
    public void zeroTakesTheGlobalThresholdAndOverAHundredOrEmptyLeaveItUnchanged() throws Exception {
        notificationsOn();
        QuotaListActivity quotas = quotas();
        String unchanged = "Threshold of Outgoing Bandwidth left unchanged";

        longPress(quotas.getListView(), BANDWIDTH, R.string.menu_ignore_quota);
        // Ignoring stores 0, while typing 0 stores -1, the same value that the use-global item
        // writes at the end.
        assertEquals(0, threshold("Outgoing Bandwidth"));
        setThreshold(quotas, "0");
        assertEquals(-1, threshold("Outgoing Bandwidth"));

        setThreshold(quotas, "30");
        // 101 is out of range, so the 30 stored before stays and a toast says the threshold is
        // unchanged.
        setThreshold(quotas, "101");
        assertEquals(30, threshold("Outgoing Bandwidth"));
        assertEquals(unchanged, ShadowToast.getTextOfLatestToast());
        // Resetting between cases lets each toast check see only the toast of the entry that
        // follows.
        ShadowToast.reset();
        setThreshold(quotas, "99999999999"); // more than an int holds
        assertEquals(30, threshold("Outgoing Bandwidth"));
        assertEquals(unchanged, ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        // An empty entry gets the same treatment as an out-of-range one.
        setThreshold(quotas, "");
        assertEquals(30, threshold("Outgoing Bandwidth"));
        assertEquals(unchanged, ShadowToast.getTextOfLatestToast());

        longPress(quotas.getListView(), BANDWIDTH, R.string.menu_use_global_quota);
        assertEquals(-1, threshold("Outgoing Bandwidth"));
    }

    @Test
    public void withNotificationsOffTheMenuOffersTheSettings() throws Exception {
        QuotaListActivity quotas = quotas();
        // With notifications left off, the long-press menu leads to the application's settings
        // screen, which gets the name under the app extra.
        longPress(quotas.getListView(), BANDWIDTH, R.string.menu_app_settings);
        Intent settings = shadowOf(quotas).getNextStartedActivity();
        assertEquals(ApplicationSettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals("alpha", settings.getStringExtra("app"));
    }
}
