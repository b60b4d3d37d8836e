/*
 * Opens alpha's quota list for a stored account, with console() started and the list's sync run to
 * its end, then follows two of the list's menu items. The billing screen starts a sync of its own,
 * so each billing test runs the started service again before reading rows. The dashboard test
 * compares the cookie with the session that the sync wrote into the account row, which session()
 * reads back.
 */
package com.evraro.enginewatch;

import static com.evraro.enginewatch.Host.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.evraro.enginewatch.activity.BillingListActivity;
import com.evraro.enginewatch.activity.QuotaListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 7 and 8: the billing screen and the console dashboard, both reached from the quota list. */
@RunWith(RobolectricTestRunner.class)
public class BillingAndDashboardTest {

    private QuotaListActivity quotas;
    /**
     * Id of the stored account, kept so the dashboard test can read that account's session.
     */
    private long ann;

    @Before
    public void openAlpha() throws Exception {
        console();
        ann = account("ann@example.com", "s3cret", "alpha", "beta");
        quotas = launch(new Intent(context(), QuotaListActivity.class).putExtra("app", "alpha"));
        // Running the quota list's sync is what stores the session and the data that the later
        // screens read.
        runStartedService();
    }

    /**
     * Renders a row afresh and returns the text of one child view, which has to be a TextView.
     */
    private static String text(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void billingShowsTheBudgetAndEachItemAgainstItsBudget() throws Exception {
        menu(quotas, R.string.menu_billing);
        BillingListActivity billing = launchStarted(quotas);
        runStartedService();

        ListView list = billing.getListView();
        assertEquals("Billing of alpha", billing.getTitle().toString());
        // Three rows: a header with the daily budget, then one row per billed item showing its
        // cost and, in parentheses, that item's own budget.
        assertEquals(3, list.getCount());
        assertEquals("Daily budget: $5.00", text(list, 0, android.R.id.text1));
        assertEquals("CPU Time", text(list, 1, R.id.label));
        assertEquals("$1.25 ($2.00)", text(list, 1, R.id.value));
        assertEquals("Outgoing Bandwidth (GBytes)", text(list, 2, R.id.label));
        assertEquals("$0.40 ($1.00)", text(list, 2, R.id.value));
    }

    @Test
    public void anApplicationWithoutBillingSaysSo() throws Exception {
        // beta is launched straight into billing, without the quota list, and having no billing it
        // ends on the empty view.
        BillingListActivity billing = launch(new Intent(context(), BillingListActivity.class).putExtra("app", "beta"));
        runStartedService();
        assertEquals(0, billing.getListView().getCount());
        assertEquals("beta has no billing enabled.", ((TextView) billing.getListView().getEmptyView()).getText().toString());
    }

    @Test
    public void theDashboardOpensSignedInWithTheStoredSession() throws Exception {
        menu(quotas, R.string.quota_open_dashboard);
        Activity dashboard = launchStarted(quotas);

        // The activity sets a bare WebView as its content, so that view is the first child of the
        // content frame.
        WebView web = (WebView) ((ViewGroup) dashboard.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Dashboard of alpha", dashboard.getTitle().toString());
        assertEquals("https://appengine.google.com/dashboard?app_id=alpha", shadowOf(web).getLastLoadedUrl());
        // getCookie returns every cookie for the site in one string, so contains finds the ACSID
        // pair among any others.
        assertTrue(CookieManager.getInstance().getCookie("https://appengine.google.com").contains("ACSID=" + session(ann)));
    }
}
