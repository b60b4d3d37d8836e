package com.evraro.enginewatch;

import static com.evraro.enginewatch.Host.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;

import com.evraro.enginewatch.activity.ApplicationListActivity;
import com.evraro.enginewatch.auth.AuthenticationException;
import com.evraro.enginewatch.auth.ClientLogin;

import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import stubs.Console;
import stubs.GoogleAuthenticatorShadow;

/** Job 4: syncing the applications, and the sign-in it rests on. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    @Before
    public void console() throws Exception {
        Host.console();
    }

    private static ApplicationListActivity refresh() throws Exception {
        ApplicationListActivity list = launch(new Intent(context(), ApplicationListActivity.class));
        menu(list, R.string.menu_refresh_applications);
        runStartedService();
        return list;
    }

    private static List<String> applications() {
        List<String> apps = new ArrayList<String>();
        Cursor c = db().getApplications();
        while (c.moveToNext()) {
            apps.add(c.getString(c.getColumnIndexOrThrow("app")));
        }
        return apps;
    }

    private static String message(Dialog dialog) {
        return shadowOf((AlertDialog) dialog).getMessage().toString();
    }

    @Test
    public void refreshSignsInKeepsTheSessionAndStoresTheApplications() throws Exception {
        long ann = account("ann@example.com", "s3cret", "vanished");
        ApplicationListActivity list = refresh();

        assertEquals(List.of("alpha", "beta"), applications());
        assertEquals(2, list.getListView().getCount());
        assertNotNull(session(ann));
    }

    @Test
    public void aStoredSessionIsReusedAndAnExpiredOneLeadsToAFreshLogin() throws Exception {
        long ann = account("ann@example.com", "s3cret");
        refresh();
        String first = session(ann);
        Console.requests().clear();

        refresh();
        assertFalse(Console.requests().contains("POST /accounts/ClientLogin"));
        assertEquals(first, session(ann));

        Console.start(); // the console forgets every session
        refresh();
        assertTrue(Console.requests().contains("POST /accounts/ClientLogin"));
        assertFalse(first.equals(session(ann)));
        assertEquals(List.of("alpha", "beta"), applications());
    }

    @Test
    public void aWrongPasswordShowsBadAuthentication() throws Exception {
        account("ann@example.com", "wrong");
        refresh();
        assertEquals(context().getString(R.string.google_badauth), message(dialog()));
    }

    @Test
    public void aRefusalWithoutAKnownErrorCodeIsAnAuthenticationError() throws Exception {
        DefaultHttpClient client = new DefaultHttpClient();
        client.addResponseInterceptor((response, http) -> {
            response.setStatusCode(503);
            response.setEntity(new StringEntity("Service Unavailable\n"));
        });
        try {
            new ClientLogin(client).login("ann@example.com", "s3cret", "ah");
            fail();
        } catch (AuthenticationException e) {
            assertEquals(ClientLogin.Error.Unknown, e.getError());
        }
    }

    @Test
    public void anUnreachableConsoleShowsTheNetworkErrorOnce() throws Exception {
        account("ann@example.com", "s3cret");
        account("bob@example.com", "hunter2");
        Console.stop();
        try {
            refresh();
        } finally {
            Console.start();
        }
        int shown = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog
                    && context().getString(R.string.network_error).equals(message(dialog))) {
                shown++;
            }
        }
        assertEquals(1, shown);
    }

    @Test
    public void exactlyTwentyLinksTakeTheFullListFromTheSelector() throws Exception {
        account("many@example.com", "many");
        refresh();
        assertEquals(21, applications().size());
    }

    @Test
    public void aFailedAccountPrunesNothing() throws Exception {
        account("ann@example.com", "s3cret", "vanished");
        account("bob@example.com", "wrong", "delta");
        refresh();
        assertEquals(List.of("alpha", "beta", "delta", "vanished"), applications());
    }

    @Test
    @Config(shadows = GoogleAuthenticatorShadow.class)
    public void aDeviceAccountSignsInWithItsToken() throws Exception {
        Account device = new Account("dev@example.com", "com.google");
        shadowOf(AccountManager.get(context())).addAuthenticator("com.google");
        shadowOf(AccountManager.get(context())).addAccount(device);
        AccountManager.get(context()).setAuthToken(device, "ah", "device-token");
        account("dev@example.com", null);
        refresh();
        assertEquals(List.of("gamma"), applications());
    }
}
