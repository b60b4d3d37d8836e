/*
 * Drives the account screens through Robolectric and checks both the rows they show and what
 * reaches the database. Password accounts are added, edited and deleted through
 * BasicAccountActivity's dialogs and context menu. Google accounts come from a
 * ShadowAccountManager with the com.google authenticator and are stored or dropped by tapping them
 * in AccountManagerActivity, which first opens a grant screen when no auth token exists. Each
 * change also sets the screen's result to RESULT_OK, and the first test hands that result back to
 * the application list, which then runs its sync.
 */
package com.evraro.enginewatch;

import static com.evraro.enginewatch.Host.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;

import com.evraro.enginewatch.activity.AccountManagerActivity;
import com.evraro.enginewatch.activity.ApplicationListActivity;
import com.evraro.enginewatch.activity.BasicAccountActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAccountManager;

/** Jobs 2 and 3: password accounts and the device's Google accounts. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

    /**
     * Fills both fields of the account dialog and presses its positive button; press drains the
     * main looper, so the list already reflects the save when the caller asserts.
     */
    private static void fill(AlertDialog dialog, String user, String password) {
        ((EditText) dialog.findViewById(R.id.account_user)).setText(user);
        ((EditText) dialog.findViewById(R.id.account_password)).setText(password);
        press(dialog, AlertDialog.BUTTON_POSITIVE);
    }

    /**
     * Returns the password column of the first row that getAccounts gives; the test that calls it
     * stores a single account, so that row is the one just saved.
     */
    private static String storedPassword() {
        Cursor accounts = db().getAccounts();
        accounts.moveToNext();
        return accounts.getString(accounts.getColumnIndexOrThrow("password"));
    }

    @Test
    public void anAddedAccountReturnsOkAndTheApplicationListSyncs() throws Exception {
        console();
        ApplicationListActivity apps = launch(ApplicationListTest.launcher());
        // The intent is only peeked, not removed, so launchStarted can still take it and
        // receiveResult can later answer it.
        Intent opened = shadowOf(apps).peekNextStartedActivity();
        BasicAccountActivity accounts = launchStarted(apps);

        // The account screen shows its add dialog right after launch; with an empty password no
        // row is stored, so the add menu item has to open the dialog again.
        fill(dialog(), "ann@example.com", "");
        assertEquals(0, accounts.getListView().getCount());
        menu(accounts, R.string.menu_add_account);
        fill(dialog(), "ann@example.com", "s3cret");
        assertEquals(1, accounts.getListView().getCount());

        accounts.finish();
        assertEquals(Activity.RESULT_OK, shadowOf(accounts).getResultCode());
        // Handing the result back as the system would makes the list start its sync service, and
        // running that service fills the list with two rows.
        shadowOf(apps).receiveResult(opened, Activity.RESULT_OK, null);
        runStartedService();
        assertEquals(2, apps.getListView().getCount());
    }

    @Test
    public void editReplacesTheAccountAndRemoveDeletesIt() throws Exception {
        account("ann@example.com", "old");
        BasicAccountActivity accounts = launch(new Intent(context(), BasicAccountActivity.class));
        ListView list = accounts.getListView();

        longPress(list, 0, R.string.menu_edit_account);
        AlertDialog edit = dialog();
        assertEquals("ann@example.com", ((EditText) edit.findViewById(R.id.account_user)).getText().toString());
        // The password mixes non-ASCII characters and runs past 128 characters, so the check
        // covers every character surviving the trip through the char array and the database.
        String typed = "grüße, ☃ and a long tail of more than one hundred and twenty-eight characters to pass the length at which a byte stops holding its index";
        fill(edit, "ann@example.com", typed);
        assertEquals(1, list.getCount());
        assertEquals(typed, storedPassword());

        // Deleting through the context menu sets RESULT_OK as well, just as adding does.
        longPress(list, 0, R.string.menu_delete_account);
        assertEquals(0, list.getCount());
        assertEquals(Activity.RESULT_OK, shadowOf(accounts).getResultCode());
    }

    private static final Account DEVICE = new Account("dev@example.com", "com.google");

    /**
     * Registers the com.google authenticator and the one device account on the shadow, then
     * returns the manager so callers can set or omit its auth token.
     */
    private static AccountManager deviceAccount() {
        ShadowAccountManager manager = shadowOf(AccountManager.get(context()));
        manager.addAuthenticator("com.google");
        manager.addAccount(DEVICE);
        return AccountManager.get(context());
    }

    /**
     * Reads the first row's checked state from a freshly rendered view, so it follows the
     * adapter's data after each tap.
     */
    private static boolean checked(ListView list) {
        return ((CheckedTextView) list.getAdapter().getView(0, null, list)).isChecked();
    }

    @Test
    public void aTappedDeviceAccountIsStoredAndATappedStoredOneRemoved() throws Exception {
        // The token of type ah exists before launch, so the first tap finds a grant and stores the
        // account straight away.
        deviceAccount().setAuthToken(DEVICE, "ah", "device-token");
        AccountManagerActivity accounts = launch(new Intent(context(), AccountManagerActivity.class));
        ListView list = accounts.getListView();
        assertFalse(checked(list));

        tap(list, 0);
        assertTrue(checked(list));
        assertTrue(db().getAccountId("dev@example.com") > 0);
        assertEquals(Activity.RESULT_OK, shadowOf(accounts).getResultCode());

        // A second tap on the same stored row removes it rather than storing it twice, leaving no
        // accounts.
        tap(list, 0);
        assertFalse(checked(list));
        assertEquals(0, db().getAccounts().getCount());

        menu(accounts, R.string.menu_add_account);
        // On this screen the add item hands over to the system's sync settings instead of opening
        // a dialog.
        assertEquals("android.settings.SYNC_SETTINGS", shadowOf(accounts).getNextStartedActivity().getAction());
    }

    @Test
    public void withoutAGrantTheGrantScreenOpensAndTheTapIsRetriedOnReturn() throws Exception {
        AccountManager manager = deviceAccount();
        // The controller is kept so the screen can be paused and resumed later, as coming back
        // from the grant screen does.
        ActivityController<AccountManagerActivity> screen = Robolectric.buildActivity(AccountManagerActivity.class).setup();
        // Without a token the tap starts the grant screen and stores nothing yet.
        tap(screen.get().getListView(), 0);
        assertNotNull(shadowOf(screen.get()).getNextStartedActivity());
        assertEquals(0, db().getAccounts().getCount());

        manager.setAuthToken(DEVICE, "ah", "device-token");
        // Resuming once the token exists retries the pending tap, so the row ends up checked
        // without a second tap.
        screen.pause().resume();
        assertTrue(checked(screen.get().getListView()));
    }
}
