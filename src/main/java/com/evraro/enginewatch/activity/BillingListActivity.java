/*
 * Shows the billing rows stored for one application, named by the "app" intent extra, and asks the
 * sync service to refresh them when the screen opens. A custom adapter reads the helper's billing
 * cursor. Row 0 is a one-line header showing the budget column; later rows show item, value and
 * budget. After a sync with no account errors the adapter requeries and redraws; no row can be
 * clicked.
 */
package com.evraro.enginewatch.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evraro.enginewatch.R;
import com.evraro.enginewatch.db.EngineWatchDBHelper;
import com.evraro.enginewatch.service.EngineWatchService;

import java.util.HashMap;

public class BillingListActivity extends BaseListActivity<Cursor> {

    static final String EXTRA_APPLICATION = "app";

    private String app;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        helper = new EngineWatchDBHelper(this);

        app = getIntent().getStringExtra(EXTRA_APPLICATION);
        setTitle(getString(R.string.billing_title, app));

        Cursor cursor = helper.getBilling(app);
        startManagingCursor(cursor);
        BillingListAdapter adapter = new BillingListAdapter(this, cursor);
        setListAdapter(adapter);
        setEmptyText(R.string.no_billing, app);
        // Set before refreshBilling, so the dialog shown for this sync carries the billing
        // message.
        setProgressMessage(R.string.billing_progress);
        refreshBilling();
    }

    private void refreshBilling() {
        Intent intent = new Intent(this, EngineWatchService.class);
        intent.setAction(EngineWatchService.ACTION_SYNCHRONIZE_BILLING);
        intent.putExtra(EXTRA_APPLICATION, app);
        // newListener stores the listener in the activity and registers it; what addListener
        // returns is passed to the service as the listener key.
        intent.putExtra(EngineWatchService.KEY_LISTENER, EngineWatchService.addListener(newListener()));
        startSyncService(intent);
    }

    @Override
    protected void onSyncComplete(final HashMap<String, Exception> accountErrors) {
        super.onSyncComplete(accountErrors);
        // When an account failed, the rows already loaded stay as they were.
        if (accountErrors.isEmpty()) {
            BillingListAdapter adapter = (BillingListAdapter) getListAdapter();
            adapter.refresh();
        }
    }

    @Override
    protected void onItemSelected(final Cursor item) {}

    public static class BillingListAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private Cursor cursor;

        public BillingListAdapter(final Context context, final Cursor cursor) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.cursor = cursor;
        }

        public int getCount() {
            return cursor.getCount();
        }

        public Object getItem(final int position) {
            // Returns the one shared cursor, moved to this position; its values must be read
            // before the next getItem call moves it.
            cursor.moveToPosition(position);
            return cursor;
        }

        @Override
        public boolean isEnabled(final int position) {
            // Every row is disabled, so none can be selected or clicked.
            return false;
        }

        public long getItemId(final int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Two view types, with type 0 at position 0 and type 1 everywhere else, make the list
            // recycle the header layout only for the header and the billing_row2 layout only for
            // data rows, so convertView always has the expected ids.
            return 2;
        }

        @Override
        public int getItemViewType(final int position) {
            return position == 0 ? 0 : 1;
        }

        public View getView(final int position, final View convertView, final ViewGroup parent) {

            View v = convertView;
            if (v == null) {
                if (position == 0) {
                    v = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
                } else {
                    v = inflater.inflate(R.layout.billing_row2, parent, false);
                }
            }

            Cursor billing = (Cursor) getItem(position);

            if (position > 0) {
                int width = parent.getWidth();
                // The label takes 55% of the list width; a 400 px list gives 220 px. Before layout
                // the width is 0.
                int itemWidth = (int)(width * 0.55);

                TextView item = (TextView) v.findViewById(R.id.label);
                item.setWidth(itemWidth);
                item.setText(billing.getString(billing.getColumnIndexOrThrow("item")));

                TextView value = (TextView) v.findViewById(R.id.value);
                // The value is shown with the budget in parentheses, for example "3 (10)".
                value.setText(billing.getString(billing.getColumnIndexOrThrow("value"))
                        + " (" + billing.getString(billing.getColumnIndexOrThrow("budget")) + ")");
            } else {
                TextView view = (TextView) v.findViewById(android.R.id.text1);
                view.setText(billing.getString(billing.getColumnIndexOrThrow("budget")));
            }
            return v;
        }

        public void refresh() {
            cursor.requery();
            notifyDataSetChanged();
        }
    }
}
