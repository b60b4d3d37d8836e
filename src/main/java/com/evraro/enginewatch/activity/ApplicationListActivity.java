/*
 * Main list of stored applications, read through a managed database cursor and shown by their app
 * column. With no applications it sends the user straight to account setup. An OK result from
 * there, or the refresh menu item, starts EngineWatchService to sync applications for all
 * accounts. It also registers a listener, so onSyncComplete can requery the cursor when no account
 * failed. Picking an application opens its quota list; when the activity was launched to create a
 * home screen shortcut, it returns a shortcut intent for that list instead.
 */
package com.evraro.enginewatch.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.evraro.enginewatch.R;
import com.evraro.enginewatch.auth.EngineWatchAccountManager;
import com.evraro.enginewatch.db.EngineWatchDBHelper;
import com.evraro.enginewatch.service.EngineWatchService;

import java.util.HashMap;

public class ApplicationListActivity extends BaseListActivity<Cursor> {
    /**
     * Menu ids start at Menu.FIRST, giving accounts, info and refresh the values 1, 2 and 3.
     */
    private static final int MENU_ACCOUNTS = Menu.FIRST;
    private static final int MENU_INFO = Menu.FIRST + 1;
    private static final int MENU_REFRESH = Menu.FIRST + 2;

    /**
     * Intent extra key for the account to sync; refreshApplications puts ALL_APPLICATIONS under
     * it.
     */
    static final String KEY_ACCOUNT_ID = "account";

    static final int RESULT_ACCOUNT_ADDED = RESULT_FIRST_USER + 0;
    static final int RESULT_ACCOUNT_REMOVED = RESULT_FIRST_USER + 1;

    /**
     * Kept so onPrepareOptionsMenu can enable or disable it; null until the menu is first created.
     */
    private MenuItem menuRefresh;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list);

        helper = new EngineWatchDBHelper(this);

        Cursor c = helper.getApplications();
        // Managed by the activity so its lifecycle follows the screen, unlike the one-off cursor
        // in onPrepareOptionsMenu.
        startManagingCursor(c);
        setListAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, c, new String[]{"app"}, new int[]{android.R.id.text1}));

        // Clicks go to this activity, acting as the click listener it inherits from
        // BaseListActivity.
        getListView().setOnItemClickListener(this);

        setEmptyText(R.string.empty_no_applications);

        // With no applications stored yet, the account screen opens at once.
        if (c.getCount() == 0) {
            openAccounts();
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (menuRefresh != null) {
            // Counts stored accounts each time the menu is shown and closes the unmanaged cursor
            // right away; refresh is disabled when no account exists, since there is nothing to
            // sync.
            Cursor c = helper.getAccounts();
            int count = c.getCount();
            c.close();
            menuRefresh.setEnabled(count > 0);
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        menuRefresh = menu.add(Menu.NONE, MENU_REFRESH, 0, getString(R.string.menu_refresh_applications)).setIcon(R.drawable.ic_menu_refresh);
        menu.add(Menu.NONE, MENU_ACCOUNTS, 0, getString(R.string.menu_list_accounts)).setIcon(R.drawable.ic_menu_account_list);
        menu.add(Menu.NONE, MENU_INFO, 0, getString(R.string.menu_about)).setIcon(android.R.drawable.ic_menu_info_details);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshCursor();
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
            case MENU_ACCOUNTS:
                openAccounts();
                break;
            case MENU_INFO:
                showInfo(this);
                break;
            case MENU_REFRESH:
                refreshApplications();
                break;
        }
        return super.onMenuItemSelected(featureId, item);
    }

    /* ---------------------------------------------------------------------------------------------
	 * 打开帐户和结果处理
	 * ---------------------------------------------------------------------------------------------
	 */

    private void openAccounts() {
        Intent intent = null;
        // The platform account list screen is used only when the account service exists and the
        // wrapper reports it valid; otherwise the basic account screen opens.
        if (getSystemService(ACCOUNT_SERVICE) != null) {
            EngineWatchAccountManager ewam = new EngineWatchAccountManager(getSystemService(ACCOUNT_SERVICE));
            if (ewam.isValid()) {
                intent = new Intent(this, AccountManagerActivity.class);
            }
        }
        if (intent == null) {
            intent = new Intent(this, BasicAccountActivity.class);
        }
        // Started for a result so onActivityResult learns whether accounts changed.
        startActivityForResult(intent, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK starts a sync; AccountManagerActivity sets it after creating or deleting
        // an account row, while a screen closed without changes returns RESULT_CANCELED.
        if (resultCode == RESULT_OK) {
            refreshApplications();
        }
    }

    /* ---------------------------------------------------------------------------------------------
	 * 应用程序同步
	 * ---------------------------------------------------------------------------------------------
	 */

    private void refreshApplications() {
        setProgressMessage(R.string.progress_refresh_applications);
        Intent intent = new Intent(this, EngineWatchService.class);
        intent.setAction(EngineWatchService.ACTION_SYNCHRONIZE_APPS);
        // Every stored account is synced, as opposed to a single stored id.
        intent.putExtra(KEY_ACCOUNT_ID, EngineWatchService.ALL_APPLICATIONS);
        // The value addListener returns for the new listener travels in the intent under
        // KEY_LISTENER, so the service can report back to it.
        intent.putExtra(EngineWatchService.KEY_LISTENER, EngineWatchService.addListener(newListener()));
        startService(intent);
    }

    /* ---------------------------------------------------------------------------------------------
	 * 各种
	 * ---------------------------------------------------------------------------------------------
	 */

    protected void onItemSelected(Cursor item) {
        // getColumnIndexOrThrow fails at once if the cursor lacks the app column.
        final String selected = item.getString(item.getColumnIndexOrThrow("app"));

        Intent intent = new Intent(this, QuotaListActivity.class);
        intent.putExtra(QuotaListActivity.KEY_APPLICATION, selected);
        // When launched by a shortcut picker, the quota-list intent is returned inside a shortcut
        // instead of being opened; for an app named demo the shortcut is titled "demo quotas".
        if (Intent.ACTION_CREATE_SHORTCUT.equals(getIntent().getAction())) {
            Intent shortcut = new Intent();
            intent.setAction(QuotaListActivity.ACTION_VIEW_SHORTCUT);
            // With CLEAR_TOP, a shortcut tap reuses a running quota list and clears activities
            // above it, instead of stacking another copy.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
            shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, selected + " quotas");
            Parcelable iconResource = Intent.ShortcutIconResource.fromContext(this, R.drawable.icon);
            shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);

            setResult(RESULT_OK, shortcut);
            finish();
        } else {
            startActivity(intent);
        }
    }

    private void showInfo(Context context) {
        View aboutView = LayoutInflater.from(context).inflate(R.layout.about, null);

        TextView tv = (TextView) aboutView.findViewById(R.id.message);
        // Lets links in the about text be tapped.
        tv.setMovementMethod(LinkMovementMethod.getInstance());

        AlertDialog dialog = new AlertDialog.Builder(context)
            .setTitle(R.string.app_name)
            .setIcon(R.drawable.icon)
            .setView(aboutView)
            .create();
        dialog.show();
    }

    @Override
    protected void onSyncComplete(HashMap<String, Exception> accountErrors) {
        super.onSyncComplete(accountErrors);

        // The list is requeried only when no account reported an error; with errors the old rows
        // stay on screen.
        if (accountErrors.isEmpty()) {
            SimpleCursorAdapter adapter = (SimpleCursorAdapter) getListAdapter();
            adapter.getCursor().requery();
            adapter.notifyDataSetChanged();
        }
    }
}
