/*
 * Shows a cursor of quota rows as a list grouped under category headers. setQuota walks the cursor
 * once and builds rowMapping, which pairs each list row with a view type and a cursor position. A
 * header row is inserted whenever a row's category differs from the previous row's, so each
 * category appears once only if the rows are sorted by category. getCount, getItemViewType,
 * getItem and getItemId all index rowMapping, so setQuota must run before the list queries the
 * adapter.
 */
package com.evraro.enginewatch.activity;

import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evraro.enginewatch.R;

public class QuotaListAdapter extends BaseAdapter {

    private static final int INDEX_TYPE = 0;

    private static final int INDEX_POSITION = 1;

    private static final int CATEGORY = 0;

    private static final int QUOTA_NORMAL = 1;

    private static final int QUOTA_ALARM = 2;

    private final LayoutInflater inflater;

    /**
     * Each entry is {type, cursor position}, and a header entry points at the first cursor row of
     * its category.
     */
    private int[][] rowMapping;

    private Cursor cursor;

    public QuotaListAdapter(final Context context) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public int getItemViewType(final int position) {
        return rowMapping[position][INDEX_TYPE];
    }

    @Override
    public boolean isEnabled(final int position) {
        return rowMapping[position][INDEX_TYPE] != CATEGORY;
    }

    @Override
    public int getCount() {
        return rowMapping.length;
    }

    @Override
    public Object getItem(final int position) {
        // This moves the shared cursor, so a returned Cursor item reflects this row only until the
        // next getItem or getItemId call.
        cursor.moveToPosition(rowMapping[position][INDEX_POSITION]);

        return rowMapping[position][INDEX_TYPE] == CATEGORY ? cursor.getString(cursor
                .getColumnIndexOrThrow("category")) : cursor;
    }

    @Override
    public long getItemId(final int position) {
        // A quota row's id is its _ID column, or -1 if the cursor cannot move there, while a
        // header's id is its list position.
        return rowMapping[position][INDEX_TYPE] != CATEGORY ? cursor
                .moveToPosition(rowMapping[position][INDEX_POSITION]) ? cursor
                        .getLong(cursor.getColumnIndexOrThrow(BaseColumns._ID)) : -1 : position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {

        final Object item = getItem(position);

        // Only header rows yield a String from getItem, so this branch picks the header layout.
        if (item instanceof String) {

            if (convertView == null) {
                convertView = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
            }

            final TextView text = (TextView) convertView.findViewById(android.R.id.text1);
            text.setText((String) item);

        } else {

            if (convertView == null) {
                if (getItemViewType(position) == QUOTA_NORMAL) {
                    convertView = inflater.inflate(R.layout.quota_normal, parent, false);
                } else {
                    convertView = inflater.inflate(R.layout.quota_alarm, parent, false);
                }
            }

            final int width = parent.getWidth();
            // The label gets 45% of the parent width, so a 400 px parent gives a 180 px label.
            final int textWidth = (int) (width * 0.45);

            final TextView text = (TextView) convertView.findViewById(R.id.quotaText);
            text.setWidth(textWidth);
            final Cursor quota = (Cursor) item;
            text.setText(quota.getString(quota.getColumnIndexOrThrow("quota")));

            final ProgressBar pb = (ProgressBar) convertView.findViewById(R.id.quotaValue);
            // The percentage column is read directly as progress against a fixed maximum of 100.
            pb.setMax(100);
            pb.setProgress(quota.getInt(quota.getColumnIndex("percentage")));
            pb.setClickable(false);

            final TextView description = (TextView) convertView.findViewById(R.id.quotaDescription);
            description.setText(quota.getString(quota.getColumnIndexOrThrow("description")));

        }

        return convertView;
    }

    public void setQuota(final Cursor cursor) {
        this.cursor = cursor;

        // Moving to the first row and then back places the cursor before row 0, so the first
        // moveToNext visits row 0. An empty cursor yields an empty mapping.
        cursor.moveToFirst();
        cursor.moveToPrevious();

        String currentCategory = null;
        // At most every data row gets its own header, so twice the row count is enough: 3 rows in
        // 3 categories need 6 entries.
        final int[][] mapping = new int[cursor.getCount() * 2][];
        int listRow = 0;

        while (cursor.moveToNext()) {
            mapping[listRow] = new int[2];
            final String category = cursor.getString(cursor.getColumnIndexOrThrow("category"));
            // currentCategory starts null, so the first row always gets a header.
            if (!category.equals(currentCategory)) {
                currentCategory = category;
                mapping[listRow][INDEX_TYPE] = CATEGORY;
                mapping[listRow][INDEX_POSITION] = cursor.getPosition();
                listRow++;
                // A fresh slot is allocated for the quota row that follows its header at the same
                // cursor position.
                mapping[listRow] = new int[2];
            }

            mapping[listRow][INDEX_TYPE] = QUOTA_NORMAL;
            // Only an alarm value of exactly 1 selects the alarm layout, and any other value stays
            // normal.
            if (cursor.getInt(cursor.getColumnIndexOrThrow("alarm")) == 1) {
                mapping[listRow][INDEX_TYPE] = QUOTA_ALARM;
            }
            mapping[listRow][INDEX_POSITION] = cursor.getPosition();

            listRow++;
        }

        // The oversized work array is trimmed to the rows actually filled.
        rowMapping = new int[listRow][];
        System.arraycopy(mapping, 0, rowMapping, 0, listRow);

        notifyDataSetChanged();
    }

    /**
     * Returns the list index of the first alarm row, counting header rows, or -1 if there is none
     * or setQuota has not run.
     */
    public int getFirstOverQuotaIndex() {
        if (rowMapping != null) {
            for (int i = 0; i < rowMapping.length; i++) {
                if (rowMapping[i][INDEX_TYPE] == QUOTA_ALARM) {
                    return i;
                }
            }
            return -1;
        }
        return -1;
    }

}
