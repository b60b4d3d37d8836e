/*
 * Checks where the launcher's list screen sends the user and what its shortcut and About paths
 * produce, all under Robolectric. launcher() resolves the manifest's launcher intent as the home
 * screen would. With nothing stored, the list moves on to an account screen, and the screen it
 * picks depends on whether a com.google authenticator is registered. With a stored account, it
 * shows that account's applications.
 */
package com.evraro.enginewatch;

import static com.evraro.enginewatch.Host.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.widget.TextView;

import com.evraro.enginewatch.activity.AccountManagerActivity;
import com.evraro.enginewatch.activity.ApplicationListActivity;
import com.evraro.enginewatch.activity.BasicAccountActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 1, 11 and 12: the launcher's list, its shortcut picker and its About dialog. */
@RunWith(RobolectricTestRunner.class)
public class ApplicationListTest {

    /**
     * Package-visible so AccountsTest can start from the same launcher intent.
     */
    static Intent launcher() {
        return context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
    }

    @Test
    public void withNothingStoredTheLauncherOpensTheAccountScreen() throws Exception {
        Activity list = launch(launcher());
        assertEquals(BasicAccountActivity.class.getName(),
                shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withAGoogleAuthenticatorItOpensTheDeviceAccounts() throws Exception {
        // Registering the authenticator alone, with no account on it, is enough to switch the
        // first screen to the device accounts.
        shadowOf(AccountManager.get(context())).addAuthenticator("com.google");
        Activity list = launch(launcher());
        assertEquals(AccountManagerActivity.class.getName(),
                shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aShortcutOpensTheQuotasOfTheTappedApplication() throws Exception {
        account("ann@example.com", "s3cret", "alpha", "beta");
        // Launched with ACTION_CREATE_SHORTCUT, as a home screen asking for a shortcut would do,
        // the list answers a tap with a result instead of opening the quotas.
        ApplicationListActivity list = launch(new Intent(Intent.ACTION_CREATE_SHORTCUT)
                .setClass(context(), ApplicationListActivity.class));
        assertEquals(2, list.getListView().getCount());
        // Row 1 is beta, so the shortcut that comes back has to name beta.
        tap(list.getListView(), 1);

        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        Intent shortcut = shadowOf(list).getResultIntent().getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals("com.evraro.enginewatch.VIEW_SHORTCUT", shortcut.getAction());
        // Launching the returned intent proves that the shortcut reaches the quota list of the
        // tapped application.
        assertEquals("Quotas of beta", launch(shortcut).getTitle().toString());
    }

    @Test
    public void aboutShowsTheAboutTextWithClickableLinks() throws Exception {
        account("ann@example.com", "s3cret", "alpha");
        Activity list = launch(launcher());
        menu(list, R.string.menu_about);

        TextView message = dialog().findViewById(R.id.message);
        // LinkMovementMethod together with at least one URLSpan is what lets the links in the
        // dialog's text respond to taps.
        assertTrue(message.getMovementMethod() instanceof LinkMovementMethod);
        Spanned text = (Spanned) message.getText();
        assertTrue(text.getSpans(0, text.length(), URLSpan.class).length > 0);
    }
}
