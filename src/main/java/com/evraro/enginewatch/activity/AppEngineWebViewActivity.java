package com.evraro.enginewatch.activity;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evraro.enginewatch.R;
import com.evraro.enginewatch.db.EngineWatchDBHelper;

/**
 * Shows the application's console dashboard, signed in with the session cookie that the sync
 * stored for one of the application's accounts.
 */
public class AppEngineWebViewActivity extends Activity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The application's name comes only from this extra and is used three times: in the title,
        // to look up the accounts, and in the dashboard URL.
        String app = getIntent().getStringExtra(QuotaListActivity.KEY_APPLICATION);
        setTitle(getString(R.string.webview_title, app));

        // The ahtoken column holds the ACSID cookie of appengine.google.com.
        EngineWatchDBHelper helper = new EngineWatchDBHelper(this);
        // The first account of the application that has a stored session supplies the cookie.
        // Accounts without one are skipped, and if none has a session no cookie is set.
        Cursor accounts = helper.getAccountsForApp(app);
        while (accounts.moveToNext()) {
            String cookie = accounts.getString(accounts.getColumnIndexOrThrow("ahtoken"));
            if (cookie != null) {
                CookieManager.getInstance().setCookie("https://appengine.google.com",
                        "ACSID=" + cookie + "; path=/; secure");
                break;
            }
        }
        // The cookie is already in CookieManager, so the cursor and the database can be closed
        // before the view is built.
        accounts.close();
        helper.close();

        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // Links of the console stay in this view instead of opening the browser.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl("https://appengine.google.com/dashboard?app_id=" + app);
    }
}
