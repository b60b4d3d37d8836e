package stubs;

import android.accounts.AccountManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

/**
 * Stand-in for the device's Google authenticator, which belongs to the host. Robolectric's own
 * shadow forgets a token once it is invalidated; a real authenticator answers the next request with
 * a token again, and this one answers with the token that the test or run gave the account.
 */
@Implements(AccountManager.class)
public class GoogleAuthenticatorShadow extends ShadowAccountManager {

    @Implementation
    @Override
    protected void invalidateAuthToken(String accountType, String authToken) {
    }
}
