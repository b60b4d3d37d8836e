/*
 * Supplies the shared behaviour of the app's list screens: a list whose clicks arrive as typed
 * items, a cancellable progress dialog, and a time-limited start of the synchronisation service. A
 * subclass creates a listener with newListener, registers it with EngineWatchService, and passes
 * its intent to startSyncService. The inner listener then posts a delayed SHOW_PROGRESS when a
 * sync starts and gathers errors for each account. On completion it dismisses the dialog and hands
 * the errors to onSyncComplete through the handler. The listener field is shared state: each
 * callback acts only while that field still points to its own instance. lastSync survives
 * recreation through the saved-state bundle.
 */
package com.evraro.enginewatch.activity;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.evraro.enginewatch.R;
import com.evraro.enginewatch.auth.AuthenticationException;
import com.evraro.enginewatch.auth.ClientLogin;
import com.evraro.enginewatch.db.EngineWatchDBHelper;
import com.evraro.enginewatch.service.EngineWatchService;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * T is whatever the list adapter's getItem returns; onItemClick casts to it unchecked, so a
 * subclass must choose T to match its adapter.
 */
public class BaseListActivity<T> extends ListActivity implements AdapterView.OnItemClickListener,
        DialogInterface.OnCancelListener, DialogInterface.OnClickListener {

    // Not 0: runnables posted to the handler carry what 0, and removeMessages(SHOW_PROGRESS) would
    // drop a pending error report with them.
    protected static final int SHOW_PROGRESS = 2;
    protected static final int DISMISS_PROGRESS = 1;
    protected static final String LAST_SYNC = "lastsync";

    protected EngineWatchService.SynchronisationListener listener;
    protected EngineWatchDBHelper helper;
    protected ProgressDialog progress;
    /**
     * Wall-clock milliseconds of the last finished sync; 0 means none yet, so the first
     * startSyncService call always starts the service.
     */
    protected long lastSync = 0;
    /**
     * Created with the activity, so runnables posted here and its messages run on the activity's
     * thread, which is how listener callbacks reach the dialogs.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SHOW_PROGRESS:
                    if (progress != null) progress.show();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restoring the timestamp keeps a recreated activity, for example after rotation, from
        // syncing again inside the five-minute window.
        lastSync = (savedInstanceState != null) ? savedInstanceState.getLong(LAST_SYNC, 0) : 0;

        setContentView(R.layout.list);

        // A default dialog exists before any setProgressMessage call; cancelling it closes the
        // activity through onCancel.
        progress = new ProgressDialog(this);
        progress.setOnCancelListener(this);

        getListView().setOnItemClickListener(this);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onItemClick(final AdapterView<?> parent, final View view, final int pos, final long id) {
        onItemSelected((T) parent.getAdapter().getItem(pos));
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong(LAST_SYNC, lastSync);
    }

    protected void startSyncService(final Intent intent) {
        // 5 * 60 * 1000 = 300000 ms. If the last sync finished 240000 ms ago, the check fails, no
        // service starts, and the new listener is dropped.
        if (System.currentTimeMillis() - lastSync > 5 * 60 * 1000) {
            startService(intent);
        } else if (listener != null) {
            // With the field cleared, later callbacks from that instance fail their listener ==
            // this checks and do nothing.
            listener = null; // no sync, release the listener
        }
    }

    /**
     * The progress dialog has been cancelled, close the activity
     */
    public void onCancel(final DialogInterface dialog) {
        finish();
    }

    protected void onItemSelected(final T item) {
    }

    @Override
    protected void onPause() {
        super.onPause();
        // cancel() fires the cancel listener, so pausing while the dialog shows finishes the
        // activity.
        if ((progress != null) && progress.isShowing())
            progress.cancel();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (listener != null) {
            // Unregistering stops the service from calling back into a destroyed activity.
            EngineWatchService.removeListener(listener);
            listener = null;
        }

        if (helper != null)
            helper.close();
    }

    protected void onSyncComplete(final HashMap<String, Exception> accountErrors) {
        // Recorded even when errors occurred, so a failed sync also holds off the next one for
        // five minutes.
        lastSync = System.currentTimeMillis();
        if (!accountErrors.isEmpty()) {
            // Only one dialog is shown: the first entry in HashMap iteration order, which picks an
            // arbitrary account when several failed.
            Map.Entry<String, Exception> entry = accountErrors.entrySet().iterator().next();
            Exception ex = entry.getValue();
            String account = entry.getKey();
            if (ex instanceof AuthenticationException) {
                AuthenticationException ae = (AuthenticationException) ex;
                ClientLogin.Error error = ae.getError();
                if (error == ClientLogin.Error.CaptchaRequired)
                    showError(account, R.string.error_account, R.string.google_captcha);
                else if (error == ClientLogin.Error.BadAuthentication)
                    showError(account, R.string.error_account, R.string.google_badauth);
                else
                    showError(account, R.string.error_account, R.string.google_generic);
            } else {
                showError(account, R.string.error_account, R.string.error_other);
            }
        }
    }

    protected void showError(final String account,
                             final int title,
                             final int message) {
        // The title string gets the account as its format argument; the network error passes null.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(getString(title, account))
                .setMessage(getString(message))
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(R.string.ok, this)
                .create();
        dialog.show();
    }

    public void onClick(final DialogInterface dialog, final int which) {
        // override in subclass if needed
    }

    protected EngineWatchService.SynchronisationListener newListener() {
        // Replacing the field makes any earlier listener's callbacks no-ops.
        listener = new ActivitySynchronisationListener();
        return listener;
    }

    protected void setProgressMessage(final int id) {
        // The message must be set before showing, so a showing dialog is dismissed and a fresh,
        // unshown one is built; the handler shows it on SHOW_PROGRESS.
        if ((progress != null) && progress.isShowing())
            progress.dismiss();
        progress = new ProgressDialog(this);
        progress.setMessage(getString(id));
        progress.setOnCancelListener(this);
    }

    protected void refreshCursor() {
        SimpleCursorAdapter adapter = (SimpleCursorAdapter) getListAdapter();
        Cursor cursor = adapter.getCursor();
        // Reloads the adapter's cursor in place; this works only when the list adapter is a
        // SimpleCursorAdapter.
        cursor.requery();
        adapter.notifyDataSetChanged();
    }

    protected void setEmptyText(final int resId, final Object... args) {
        // ListActivity shows the android.R.id.empty view while the list has no rows; args fill the
        // string's format placeholders.
        TextView view = (TextView) findViewById(android.R.id.empty);
        view.setText(getString(resId, args));
    }

    class ActivitySynchronisationListener implements EngineWatchService.SynchronisationListener {

        private HashMap<String, Exception> accountErrors = new HashMap<String, Exception>();
        private boolean networkError;

        public void onSyncError(final String account, final String app, final Exception exception) {
            if (listener == this) {
                // Any IOException counts as a network failure. The listener unregisters itself and
                // posts one error dialog. Other exceptions are kept per account, and a later one
                // for the same account replaces the earlier one.
                if (exception instanceof IOException) {
                    EngineWatchService.removeListener(this);
                    handler.post(new Runnable() {
                        public void run() {
                            onNetworkError();
                        }
                    });
                } else {
                    accountErrors.put(account, exception);
                }
            }
        }

        public void onSyncComplete() {
            if (listener == this) {
                // Dropping the pending message means a sync that ends within 250 ms never shows
                // the dialog.
                handler.removeMessages(SHOW_PROGRESS);
                if (progress != null)
                    progress.dismiss();

                handler.post(new Runnable() {
                    public void run() {
                        // The outer method receives this same map, which onSyncStart clears for
                        // the next run.
                        BaseListActivity.this.onSyncComplete(accountErrors);
                    }
                });
            }
        }

        protected void onNetworkError() {
            // The flag allows one network dialog per sync run; onSyncStart resets it.
            if (!networkError) {
                networkError = true;
                showError(null, R.string.error, R.string.network_error);
            }
        }

        public void onSyncStart() {
            accountErrors.clear();
            networkError = false;
            // The 250 ms delay keeps short syncs from flashing the dialog.
            if (listener == this)
                handler.sendEmptyMessageDelayed(SHOW_PROGRESS, 250);
        }
    }
}
