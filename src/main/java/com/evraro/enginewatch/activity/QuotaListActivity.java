/*
 * Shows the quota rows of one application and lets the user set, clear or ignore a notification
 * threshold for each quota, or open billing, the dashboard or the application settings. onCreate
 * loads the quota cursor into the adapter and requests a quota sync. Every resume, and every sync
 * that ends without account errors, requeries the cursor and gives it back to the adapter. The
 * notification setting is read on each resume and decides which context menu a row offers. In
 * pthreshold, "use global" stores -1, "ignore" stores 0, and a chosen percentage stores 1 to 100.
 */
package com.evraro.enginewatch.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.InputType;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Toast;

import com.evraro.enginewatch.R;
import com.evraro.enginewatch.db.EngineWatchDBHelper;
import com.evraro.enginewatch.service.EngineWatchService;

import java.util.HashMap;

public class QuotaListActivity extends BaseListActivity<Cursor> {

    public static final String KEY_APPLICATION = "app";
    public static final String KEY_NOTIFICATION = "notification";
    public static final String ACTION_VIEW_SHORTCUT = "com.evraro.enginewatch.VIEW_SHORTCUT";

    protected static final String TAG = QuotaListActivity.class.getSimpleName();

    /**
     * Menu.FIRST is 1, so the ids run from 1 to 6 and stay distinct across both menus, which share
     * one handler.
     */
    private static final int MENU_BILLING = Menu.FIRST + 0;
    private static final int MENU_DASHBOARD = Menu.FIRST + 1;
    private static final int MENU_SETTINGS = Menu.FIRST + 2;

    private static final int MENU_IGNORE_QUOTA = Menu.FIRST + 3;
    private static final int MENU_USE_GLOBAL = Menu.FIRST + 4;
    private static final int MENU_SET_QUOTA = Menu.FIRST + 5;

    private String app;
    private Cursor cursor;
    private boolean notificationEnabled = false;
    private MenuItem ignoreQuotaMenu;
    private MenuItem useGlobalQuotaMenu;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app = getIntent().getStringExtra(KEY_APPLICATION);
        setTitle(getString(R.string.quota_title, app));
        helper = new EngineWatchDBHelper(this);

        QuotaListAdapter adapter = new QuotaListAdapter(this);
        cursor = helper.getQuotas(app);
        startManagingCursor(cursor);
        adapter.setQuota(cursor);
        setListAdapter(adapter);

        Intent intent = new Intent(this, EngineWatchService.class);
        intent.setAction(EngineWatchService.ACTION_SYNCHRONIZE_QUOTA);
        intent.putExtra(KEY_APPLICATION, app);
        intent.putExtra(EngineWatchService.KEY_LISTENER, EngineWatchService.addListener(newListener()));
        startSyncService(intent);

        // The delayed SHOW_PROGRESS reads the progress field when it fires, so replacing the
        // dialog after the sync request still shows this message.
        setProgressMessage(R.string.quota_progress);
        setEmptyText(R.string.empty_no_quotas, app);

        getListView().setOnCreateContextMenuListener(this);
        registerForContextMenu(getListView());
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
        if (v == getListView()) {
            AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo) menuInfo;
            Cursor c = (Cursor) getListAdapter().getItem(mi.position);
            String item = c.getString(c.getColumnIndexOrThrow("quota"));
            // The current threshold decides which items are disabled below.
            long thresh = c.getLong(c.getColumnIndexOrThrow("pthreshold"));
            menu.setHeaderTitle(item);

            // Uses the value read at the last onResume; with notifications off, a row offers only
            // the settings screen.
            if (notificationEnabled) {
                menu.add(0, MENU_SET_QUOTA, 0, getString(R.string.menu_set_quota));
                useGlobalQuotaMenu = menu.add(0, MENU_USE_GLOBAL, 0, getString(R.string.menu_use_global_quota));
                ignoreQuotaMenu = menu.add(0, MENU_IGNORE_QUOTA, 0, getString(R.string.menu_ignore_quota));

                // A threshold already at -1 uses the global setting, so that item is disabled; 0
                // likewise disables "ignore".
                if(thresh == -1) {
                    useGlobalQuotaMenu.setEnabled(false);
                }

                if(thresh == 0) {
                    ignoreQuotaMenu.setEnabled(false);
                }
            } else {
                menu.add(0, MENU_SETTINGS, 0, getString(R.string.menu_app_settings));
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.add(0, MENU_BILLING, 0, R.string.menu_billing).setIcon(R.drawable.billing);
        menu.add(0, MENU_DASHBOARD, 0, R.string.quota_open_dashboard).setIcon(R.drawable.dashboard);
        menu.add(0, MENU_SETTINGS, 0, R.string.menu_app_settings)
                .setIcon(android.R.drawable.ic_menu_preferences);
        return true;
    }

    @Override
    public boolean onMenuItemSelected(final int featureId, final MenuItem item) {
        long id;
        // Every item id returns true, including ones not listed.
        switch (item.getItemId()) {
            case MENU_BILLING:
                showBilling();
                break;
            case MENU_DASHBOARD:
                showDashboard();
                break;
            case MENU_SETTINGS:
                showSettings();
                break;
            case MENU_IGNORE_QUOTA:
                // The row id from the context-menu info is the quota's database id.
                id = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).id;
                helper.setQuotaNotification(id, 0);
                refreshQuotas();
                break;
            case MENU_USE_GLOBAL:
                id = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).id;
                helper.setQuotaNotification(id, -1);
                refreshQuotas();
                break;
            case MENU_SET_QUOTA:
                int pos = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position;
                setQuotaThreshold(pos);
                break;
        }
        return true;
    }

    private void showSettings() {
        Intent intent = new Intent(this, ApplicationSettingsActivity.class);
        intent.putExtra(ApplicationSettingsActivity.KEY_APPLICATION, app);
        startActivity(intent);
    }

    private void showBilling() {
        Intent intent = new Intent(this, BillingListActivity.class);
        intent.putExtra(BillingListActivity.EXTRA_APPLICATION, app);
        startActivity(intent);
    }

    private void showDashboard() {
        // Start the WebView AppEngineWebViewActivity
        Intent intent = new Intent(this, AppEngineWebViewActivity.class);
        intent.putExtra(KEY_APPLICATION, app);
        startActivity(intent);
    }

    @Override
    protected void onSyncComplete(final HashMap<String, Exception> accountErrors) {
        super.onSyncComplete(accountErrors);
        if (accountErrors.isEmpty())
            refreshQuotas();
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshQuotas();
        // Read on every resume, so a change made in the settings screen applies to the next
        // context menu.
        notificationEnabled = ApplicationSettingsActivity.isNotificationsActive(this, app);
    }

    private void setQuotaThreshold(final int pos) {
        Cursor c = (Cursor) getListAdapter().getItem(pos);
        final String item = c.getString(c.getColumnIndexOrThrow("quota"));
        long thresh = c.getLong(c.getColumnIndexOrThrow("pthreshold"));
        final long quotaId = c.getLong(c.getColumnIndexOrThrow("_id"));

        final EditText value = new EditText(this);
        value.setHint(R.string.quota_threshold_hint);
        value.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Only a positive threshold is prefilled; 0 and -1 leave the hint showing.
        if (thresh > 0)
            value.setText("" + thresh);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            public void onClick(final DialogInterface dialog, final int which) {
                // Only OK saves; the dialog has no other button.
                if (which == DialogInterface.BUTTON1) {
                    String newValue = value.getText().toString();
                    if (!"".equals(newValue)) {
                        // The field accepts digits only, so an entry beyond int range is above 100.
                        int percentage;
                        try {
                            // "75" stores 75. "0" switches the quota to the global setting (-1).
                            // "150" and "99999999999" leave it unchanged with a toast.
                            percentage = Integer.parseInt(newValue);
                        } catch (NumberFormatException e) {
                            percentage = Integer.MAX_VALUE;
                        }
                        if ((percentage > 0) && (percentage <= 100)) {
                            helper.setQuotaNotification(quotaId, percentage);
                            Toast.makeText(QuotaListActivity.this,
                                    getString(R.string.quota_set_toast, item, percentage), Toast.LENGTH_LONG).show();
                        } else {
                            if (percentage == 0) {
                                helper.setQuotaNotification(quotaId, -1);
                            } else {
                                Toast.makeText(QuotaListActivity.this,
                                        getString(R.string.quota_set_unchanged_toast, item), Toast.LENGTH_LONG).show();
                            }
                        }
                    } else {
                        Toast.makeText(QuotaListActivity.this,
                                getString(R.string.quota_set_unchanged_toast, item), Toast.LENGTH_LONG).show();
                    }
                }
            }
        };

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.quota_notification_title, item))
                .setView(value)
                .setPositiveButton(R.string.ok, listener)
                .create();

        // Refreshing on dismiss updates the list however the dialog closes, with OK or with back.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(final DialogInterface dismissedDialog) {
                refreshQuotas();
            }
        });
        dialog.show();
    }

    private void refreshQuotas() {
        // Requeried first so the adapter gets fresh rows before computing the over-quota index.
        cursor.requery();
        QuotaListAdapter adapter = (QuotaListAdapter) getListAdapter();
        adapter.setQuota(cursor);
        // scroll to first over quota item if activity was started from a notify
        if (getIntent().getBooleanExtra(KEY_NOTIFICATION, false)) {
            int overQuotaIndex = adapter.getFirstOverQuotaIndex();
            // Selecting one row earlier keeps the row above the first over-quota row in view:
            // index 3 selects 2, index 0 stays 0, and a negative index changes nothing.
            if (overQuotaIndex > 0)
                overQuotaIndex--;
            if (overQuotaIndex > -1)
                getListView().setSelection(overQuotaIndex);
        }
    }
}
