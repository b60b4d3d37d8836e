/*
 * Keeps a local SQLite store of accounts, the applications linked to them, per-application quota
 * snapshots with alarm flags, and billing rows, and provides the reads and writes the rest of the
 * program uses. Quota alarms come from two thresholds: a per-quota one, and a per-application
 * default stored on the apps row. A quota threshold of -1 means the quota follows that default.
 * The triggers created in onCreate and the Java methods both set the alarm flag, while
 * markAlarmsRaised sets the raised flag that getAlarms and getPendingAlarms filter on. Deleting
 * account or application rows cascades through triggers, and returned cursors belong to the caller
 * to close.
 */
package com.evraro.enginewatch.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evraro.enginewatch.impl.AppEngineMonitorImpl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Opens one database named by DB_NAME at schema version 1. Each method calls getWritableDatabase
 * or getReadableDatabase for itself instead of keeping a database in a field.
 */
public class EngineWatchDBHelper extends SQLiteOpenHelper {

    public static class BaseColumns {
        public static final String ID = "_id";
    }

    public static class AccountColumns extends BaseColumns {
        public static final String TABLE = "accounts";

        public static final String EMAIL = "email";
        public static final String PASSWORD = "password";
        public static final String AHTOKEN = "ahtoken";

        /**
         * Includes PASSWORD, so AccountCursorWrapper, which requires that column, can wrap queries
         * built from this list.
         */
        public static final String[] ALL = { ID, EMAIL, PASSWORD, AHTOKEN };
    }

    public static class QuotaColumns extends BaseColumns {
        public static final String TABLE = "quotas";

        public static final String CATEGORY = "category";
        public static final String QUOTA = "quota";
        public static final String DESCRIPTION = "description";
        public static final String PERCENTAGE = "percentage";
        public static final String APPLICATION = "app";
        public static final String SORT = "sortorder";
        /**
         * A value of -1 makes the quota follow the application's default in apps.pthreshold; a
         * positive value is the quota's own percentage limit.
         */
        public static final String P_THRESHOLD = "pthreshold";
        /**
         * ALARM is 1 once the percentage has reached the threshold in force. RAISED is set to 1 by
         * markAlarmsRaised, and pending alarms are rows with ALARM 1 and RAISED 0.
         */
        public static final String ALARM = "alarm";
        public static final String RAISED = "raised";
        /**
         * Stamp of the snapshot that last wrote the row; storeQuotaSnapshot deletes rows whose
         * stamp is older than the current one.
         */
        public static final String SID = "sid";

        /**
         * Omits category, app, sortorder and sid; getQuotas(String) selects every column when
         * those are needed.
         */
        public static final String[] ALL = { ID, QUOTA, DESCRIPTION, PERCENTAGE, P_THRESHOLD, ALARM, RAISED };
    }

    public static class AppsColumns extends BaseColumns {
        public static final String TABLE = "apps";

        /**
         * Holds the text name in the apps table, but the same column name in account_apps holds an
         * apps _id as an integer.
         */
        public static final String APP = "app";
        public static final String PTHRESHOLD = "pthreshold";
        /**
         * Stored in milliseconds; setSyncInterval converts from minutes, and 0 means no interval
         * is set.
         */
        public static final String UPDATE_INTERVAL = "interval";
        public static final String LAST_UPDATE = "last_update";

        public static final String[] ALL = { ID, APP, PTHRESHOLD, UPDATE_INTERVAL, LAST_UPDATE };
    }

    public static class BillingColumns extends BaseColumns {
        public static final String TABLE = "billing";

        public static final String APPLICATION = "app";
        public static final String ITEM = "item";
        public static final String VALUE = "value";
        public static final String BUDGET = "budget";
        public static final String SORT = "sortorder";
        public static final String TIMESTAMP = "timestamp";

        /**
         * Item name of the synthetic first row that storeBilling writes, which carries the enabled
         * flag and the budget.
         */
        public static final String KEY_ENABLED = "_enabled";
        public static final String KEY_BUDGET = "_budget";
    }

    public static final String DB_NAME = "enginewatch";

    public EngineWatchDBHelper(Context context) {
        super(context, DB_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The unique index created below on category, quota and app matches the where clause that
        // storeQuotaSnapshot uses to update a quota in place.
        db.execSQL("create table " + QuotaColumns.TABLE + " ("
                + QuotaColumns.ID + " integer primary key autoincrement"
                + ", " + QuotaColumns.APPLICATION + " integer not null"
                + ", " + QuotaColumns.CATEGORY + " text not null"
                + ", " + QuotaColumns.QUOTA + " text not null"
                + ", " + QuotaColumns.DESCRIPTION + " text"
                + ", " + QuotaColumns.PERCENTAGE + " integer not null"
                + ", " + QuotaColumns.P_THRESHOLD + " integer default -1"
                + ", " + QuotaColumns.ALARM + " integer default 0"
                + ", " + QuotaColumns.RAISED + " integer default 0"
                + ", " + QuotaColumns.SORT + " integer default 0"
                + ", " + QuotaColumns.SID + " integer"
                + ")");

        // storeBilling replaces one application's rows as a whole, and getBilling reads them back
        // ordered by sortorder.
        db.execSQL("create table " + BillingColumns.TABLE + "("
                + BillingColumns.ID + " integer primary key autoincrement"
                + ", " + BillingColumns.APPLICATION + " integer not null"
                + ", " + BillingColumns.ITEM + " text not null"
                + ", " + BillingColumns.VALUE + " text"
                + ", " + BillingColumns.BUDGET + " text"
                + ", " + BillingColumns.TIMESTAMP + " integer"
                + ", " + BillingColumns.SORT + " integer not null"
                + ")");
        db.execSQL("create unique index i_" + QuotaColumns.TABLE + " on " + QuotaColumns.TABLE + " ("
                + QuotaColumns.CATEGORY + ", " + QuotaColumns.QUOTA + ", " + QuotaColumns.APPLICATION + ")");

        db.execSQL("create table " + AccountColumns.TABLE + " ("
                + AccountColumns.ID + " integer primary key autoincrement"
                + ", " + AccountColumns.EMAIL + " text not null"
                + ", " + AccountColumns.AHTOKEN + " text"
                + ", " + AccountColumns.PASSWORD + " blob"
                + ")");

        db.execSQL("create table " + AppsColumns.TABLE + " ("
                + AppsColumns.ID + " integer primary key autoincrement"
                + ", " + AppsColumns.APP + " text"
                + ", " + AppsColumns.PTHRESHOLD + " integer not null default -1"
                + ", " + AppsColumns.LAST_UPDATE + " integer not null default 0"
                + ", " + AppsColumns.UPDATE_INTERVAL + " integer not null default 0"
                + ")");

        // Links accounts and apps many-to-many; the unique index below rejects a second link of
        // the same pair.
        db.execSQL("create table account_apps"
                + " (" + AppsColumns.ID + " integer primary key autoincrement"
                + ", account integer not null"
                + ", " + AppsColumns.APP + " integer not null"
                + ")");

        db.execSQL("create unique index i_account_apps on account_apps(account, " + AppsColumns.APP + ")");
        db.execSQL("create unique index i_accounts on " + AccountColumns.TABLE + " (" + AccountColumns.EMAIL + ")");
        db.execSQL("create unique index i_apps on " + AppsColumns.TABLE + " (" + AppsColumns.APP + ")");

        // Fires only on updates that set percentage or pthreshold, never on inserts. The first
        // statement sets alarm to 1 when a positive own threshold is reached: a threshold of 80
        // with a percentage of 85 gives alarm 1.
        db.execSQL("create trigger update_alarm after update of " + QuotaColumns.PERCENTAGE + ", " + QuotaColumns.P_THRESHOLD + " on " + QuotaColumns.TABLE + " begin"
                + " update " + QuotaColumns.TABLE + " set " + QuotaColumns.ALARM + " = 1"
                    + " where " + QuotaColumns.P_THRESHOLD + " > 0 and " + QuotaColumns.PERCENTAGE + " >= " + QuotaColumns.P_THRESHOLD
                    + " and rowid = new.rowid;"
                + "update " + QuotaColumns.TABLE + " set " + QuotaColumns.ALARM + " = 0, " + QuotaColumns.RAISED + " = 0"
                    + " where " + QuotaColumns.P_THRESHOLD + " >= 0 and " + QuotaColumns.PERCENTAGE + " < "
                                    + QuotaColumns.P_THRESHOLD + " or " + QuotaColumns.P_THRESHOLD + " = 0"
                    + " and rowid = new.rowid;"
                + "end");

        // Runs when an application's default changes and touches only that application's quotas.
        // The unqualified pthreshold names the quota's own column, because the statements update
        // quotas, while new.pthreshold is the application's new value. Example: new default 80 and
        // a quota at 90 percent with own threshold -1; the first statement does not clear it, and
        // the second sets alarm 1 because 90 >= 80 and 90 >= -1.
        db.execSQL("create trigger update_default_alarm after update of " + AppsColumns.PTHRESHOLD + " on " + AppsColumns.TABLE + " begin"
                + " update " + QuotaColumns.TABLE + " set " + QuotaColumns.ALARM + " = 0, " + QuotaColumns.RAISED + " = 0"
                    + " where " + QuotaColumns.APPLICATION + " = new." + AppsColumns.ID
                    + " and (" + QuotaColumns.PERCENTAGE + " < new." + AppsColumns.PTHRESHOLD
                    + " or new." + AppsColumns.PTHRESHOLD + " <= 0)"
                    + " and (" + QuotaColumns.PERCENTAGE + " < " + AppsColumns.PTHRESHOLD
                    + " or " + AppsColumns.PTHRESHOLD + " <= 0);"
                + "update " + QuotaColumns.TABLE + " set " + QuotaColumns.ALARM + " = 1"
                    + " where " + QuotaColumns.APPLICATION + " = new." + AppsColumns.ID
                    + " and (" + QuotaColumns.PERCENTAGE + " >= new." + AppsColumns.PTHRESHOLD
                    + " and new." + AppsColumns.PTHRESHOLD + " > 0)"
                    + " and (" + QuotaColumns.PERCENTAGE + " >= " + AppsColumns.PTHRESHOLD
                    + " or " + AppsColumns.PTHRESHOLD + " == -1);"
                + "end");

        // Removing an account drops only its links; its applications stay until
        // removeOrphanedApplications or removeOldApplications deletes them.
        db.execSQL("create trigger delete_apps delete on " + AccountColumns.TABLE
                + " begin"
                + " delete from account_apps where account = old." + AccountColumns.ID + ";"
                + " end");

        // Deleting an apps row through any of the delete methods also removes that application's
        // quotas and billing rows.
        db.execSQL("create trigger delete_quotas delete on " + AppsColumns.TABLE
                + " begin"
                + " delete from " + QuotaColumns.TABLE + " where " + QuotaColumns.APPLICATION + " = old." + AppsColumns.ID + ";"
                + " delete from " + BillingColumns.TABLE + " where " + BillingColumns.APPLICATION + " = old." + AppsColumns.ID + ";"
                + "end");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Writes one polled set of quotas for appId in a single transaction. Each quota is updated in
     * place by category, item and app, or inserted when no row matched. Stale rows are then
     * deleted, the application default is reapplied, and last_update is stamped. Sort order counts
     * from 1 across all categories in map order, so two categories of three quotas each get 1 to
     * 6.
     */
    public void storeQuotaSnapshot(long appId, LinkedHashMap<String, ArrayList<AppEngineMonitorImpl.Quota>> quotas) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put(QuotaColumns.APPLICATION, appId);

            int sortOrder = 0;
            // Every row written in this pass carries the same stamp. A quota missing from this map
            // keeps an earlier stamp, for example 1000 against a new 2000, so the delete after the
            // loop removes it.
            long sid = System.currentTimeMillis();
            for (Map.Entry<String, ArrayList<AppEngineMonitorImpl.Quota>> category : quotas.entrySet()) {
                // Reused for every quota; only the middle slot changes, and the three slots line
                // up with the placeholders in the update's where clause.
                String[] categoryParams = new String[] { category.getKey(), null, String.valueOf(appId) };
                for (AppEngineMonitorImpl.Quota quota : category.getValue()) {
                    values.put(QuotaColumns.CATEGORY, category.getKey());
                    values.put(QuotaColumns.QUOTA, quota.item);
                    values.put(QuotaColumns.DESCRIPTION, quota.description);
                    values.put(QuotaColumns.PERCENTAGE, quota.percentage);
                    values.put(QuotaColumns.SORT, ++sortOrder);
                    // The update sets percentage, so it fires update_alarm in the same statement;
                    // a quota still past its own positive threshold therefore goes back to alarm
                    // 1.
                    values.put(QuotaColumns.ALARM, 0);
                    values.put(QuotaColumns.SID, sid);

                    categoryParams[1] = quota.item;
                    int up = db.update(QuotaColumns.TABLE, values,
                                       QuotaColumns.CATEGORY + " = ? and " + QuotaColumns.QUOTA + " = ? and "
                                       + QuotaColumns.APPLICATION + " = ?",
                                       categoryParams);
                    if (up == 0) {
                        // insertOrThrow throws on failure, which skips setTransactionSuccessful
                        // and rolls back the whole snapshot.
                        db.insertOrThrow(QuotaColumns.TABLE, QuotaColumns.SID, values);
                    }
                }
            }
            db.delete(QuotaColumns.TABLE, QuotaColumns.APPLICATION + " = ? and " + QuotaColumns.SID + " < ?",
                      new String[] { String.valueOf(appId), String.valueOf(sid) });

            // Must follow the upserts, because they reset alarm to 0 and the trigger restores
            // alarms only for quotas with their own threshold. Quotas that follow the default get
            // their alarm back here.
            updateGlobalThreshold(appId);

            values.clear();
            values.put(AppsColumns.LAST_UPDATE, System.currentTimeMillis());
            db.update(AppsColumns.TABLE, values, AppsColumns.ID + " = " + appId, null);

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Applies the application default to each quota of appId whose own threshold is -1, setting
     * alarm 1 where the percentage has reached it. Example: with a default of 75, a quota at 80
     * percent gets alarm 1 and one at 60 stays at 0. A default of 0 or below sets no alarm.
     */
    private void updateGlobalThreshold(long appId) {
        SQLiteDatabase db = getWritableDatabase();
        Cursor c = db.query(AppsColumns.TABLE, new String[] { AppsColumns.PTHRESHOLD }, AppsColumns.ID + " = " + appId, null, null, null, null);
        ContentValues values = new ContentValues();
        try {
            // singleIdResult throws IllegalArgumentException when appId has no apps row.
            long threshold = singleIdResult(c);
            if (threshold > 0) {
                values.clear();
                values.put(QuotaColumns.ALARM, 1);
                // When called from storeQuotaSnapshot this nests inside the outer transaction, so
                // it commits only when that transaction does.
                db.beginTransaction();
                try {
                    db.update(QuotaColumns.TABLE, values,
                            QuotaColumns.P_THRESHOLD + " = -1 and " + QuotaColumns.APPLICATION + " = " + appId + " and "
                                    + QuotaColumns.PERCENTAGE + " >= " + threshold, null);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
            // A global-threshold quota out of alarm is told again when it next crosses.
            values.clear();
            values.put(QuotaColumns.RAISED, 0);
            db.update(QuotaColumns.TABLE, values, QuotaColumns.P_THRESHOLD + " = -1 and " + QuotaColumns.APPLICATION + " = ? and "
                    + QuotaColumns.ALARM + " = 0", new String[] { String.valueOf(appId) });
        } finally {
            c.close();
        }
    }

    /**
     * Replaces the stored billing of one application and throws IllegalArgumentException for an
     * unknown name. When billing is disabled, the application ends with no billing rows. When
     * enabled, the KEY_ENABLED row holding the flag and budget is written with sort 0, followed by
     * each item with the next number.
     */
    public void storeBilling(String application, AppEngineMonitorImpl.Billing billing) {
        SQLiteDatabase db = getWritableDatabase();
        long appId = getApplicationId(application);
        if (appId == -1) {
            throw new IllegalArgumentException();
        }
        db.beginTransaction();
        try {
            db.delete(BillingColumns.TABLE, BillingColumns.APPLICATION + "=" + appId, null);
            if (billing.enabled) {
                int sort = 0;
                // One timestamp shared by every row of this write.
                long ts = System.currentTimeMillis();
                ContentValues values = new ContentValues();
                // LinkedHashMap keeps insertion order, which becomes the sort column. An item key
                // equal to KEY_ENABLED would replace that row's values but keep it first.
                LinkedHashMap<String, String[]> items = new LinkedHashMap<String, String[]>();
                items.put(BillingColumns.KEY_ENABLED, new String[] { String.valueOf(billing.enabled), billing.budget });
                items.putAll(billing.items);
                for (Map.Entry<String, String[]> item : items.entrySet()) {
                    // Each value array needs at least two elements: index 0 goes to value and
                    // index 1 to budget.
                    String[] v = item.getValue();
                    values.clear();
                    values.put(BillingColumns.TIMESTAMP, ts);
                    values.put(BillingColumns.APPLICATION, appId);
                    values.put(BillingColumns.SORT, sort++);
                    values.put(BillingColumns.ITEM, item.getKey());
                    values.put(BillingColumns.VALUE, v[0]);
                    values.put(BillingColumns.BUDGET, v[1]);
                    db.insertOrThrow(BillingColumns.TABLE, null, values);
                }
            }
            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }
    }

    /**
     * Sets raised to 1 for each quota id in the cursor, inside one transaction. The cursor needs
     * an _id column, which getAlarms and getPendingAlarms both return, and it stays open for the
     * caller.
     */
    public void markAlarmsRaised(Cursor alarms) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        ContentValues values = new ContentValues();
        values.put(QuotaColumns.RAISED, 1);
        // Moving to the first row and then one step back leaves the cursor before the first row
        // whatever its position, so the loop visits every row. On an empty cursor both moves fail
        // and the loop does nothing.
        alarms.moveToFirst();
        alarms.moveToPrevious();
        try {
            while (alarms.moveToNext()) {
                long quotaId = alarms.getLong(alarms.getColumnIndexOrThrow(QuotaColumns.ID));
                db.update(QuotaColumns.TABLE, values, "_id = " + quotaId, null);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Returns column 0 of the next row as a long. It closes the cursor in every case, including
     * when it throws IllegalArgumentException on an empty result, so callers must pass a cursor
     * positioned before the row they want.
     */
    private long singleIdResult(Cursor query) {
        try {
            if (query.moveToNext()) {
                return query.getLong(0);
            }
            throw new IllegalArgumentException();
        } finally {
            query.close();
        }
    }

    /**
     * Stores a new account and returns its row id. The unique index on email makes insertOrThrow
     * throw for an address that already exists, and a null password leaves the column null.
     */
    public long createAccount(String email, char[] password) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(AccountColumns.EMAIL, email);
        if (password != null) {
            values.put(AccountColumns.PASSWORD, encrypt(password));
        }
        db.beginTransaction();
        try {
            long id = db.insertOrThrow(AccountColumns.TABLE, AccountColumns.ID, values);
            db.setTransactionSuccessful();
            return id;
        } finally {
            db.endTransaction();
        }
    }

    // XORs each byte with its index; AccountCursorWrapper reverses this when reading
    private byte[] encrypt(char[] password) {
        // This getBytes and the new String in AccountCursorWrapper both use the platform default
        // charset. The compound assignment keeps only the low 8 bits of n, so byte 256 is XORed
        // with 0.
        byte[] bytes = new String(password).getBytes();
        for (int n = bytes.length - 1; n >= 0; --n) {
            bytes[n] ^= n;
        }
        return bytes;
    }

    /**
     * Unlike getApplicationId, an unknown email makes singleIdResult throw
     * IllegalArgumentException instead of returning -1.
     */
    public long getAccountId(String email) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor query = null;
        try {
            query = db.query(AccountColumns.TABLE, new String[] { AccountColumns.ID }, AccountColumns.EMAIL + " = ?", new String[] { email }, null, null, null);
            return singleIdResult(query);
        } finally {
            if (query != null) {
                query.close();
            }
        }
    }

    /**
     * Sets the application default. The update fires update_default_alarm, which recomputes the
     * alarms of that application's quotas, and an unknown application throws
     * IllegalArgumentException.
     */
    public void setDefaultQuotaNotification(String application, int percentage) {
        long appId = getApplicationId(application);
        if (appId == -1) {
            throw new IllegalArgumentException();
        }
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.execSQL("update " + AppsColumns.TABLE + " set " + AppsColumns.PTHRESHOLD + " = " + percentage + " where " + AppsColumns.ID + " = " + appId);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Sets one quota's own threshold, which fires update_alarm for that row. Passing -1 returns
     * the quota to the application default, and the code below recomputes its alarm against that
     * default. With a default of 80, a quota at 90 percent ends with alarm 1, and one at 50 ends
     * with alarm 0 and raised 0.
     */
    public void setQuotaNotification(long id, int percentage) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.execSQL("update " + QuotaColumns.TABLE + " set " + QuotaColumns.P_THRESHOLD + " = " + percentage + " where " + QuotaColumns.ID + " = " + id);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        if (percentage == -1) {
            Cursor q = db.rawQuery("select apps." + AppsColumns.PTHRESHOLD + " from " + AppsColumns.TABLE + ", "
                    + QuotaColumns.TABLE + " where " + AppsColumns.TABLE + "." + AppsColumns.ID + " = "
                    + QuotaColumns.TABLE + "." + QuotaColumns.APPLICATION + " and " + QuotaColumns.TABLE + "." + QuotaColumns.ID + " = " + id,
                    null);
            // -1 stands for no default when the join finds no row.
            long gthreshold = q.moveToNext() ? q.getLong(0) : -1;
            q.close();
            // An alarm raised under the quota's own threshold ends unless the global one holds it.
            db.execSQL("update " + QuotaColumns.TABLE + " set " + QuotaColumns.ALARM + " = 0, " + QuotaColumns.RAISED + " = 0 where "
                    + QuotaColumns.ID + " = ? and (? <= 0 or " + QuotaColumns.PERCENTAGE + " < ?)", new Object[] { id, gthreshold, gthreshold });
            if (gthreshold > 0) {
                db.beginTransaction();
                try {
                    db.execSQL("update " + QuotaColumns.TABLE + " set " + QuotaColumns.ALARM + " = 1 where " + QuotaColumns.ID + " = ? and "
                            + QuotaColumns.PERCENTAGE + " >= ?", new Object[] { id, gthreshold });
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
        }
    }

    /**
     * Links an account to an application by name and returns the link row id, creating the apps
     * row first if needed, all in one transaction. insert, unlike insertOrThrow, returns -1 when
     * the unique index already holds the pair.
     */
    public long addApplicationForAccount(long accountId, String application) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            long appId = getApplicationId(application);
            if (appId == -1) {
                appId = addApplication(application);
            }
            ContentValues values = new ContentValues();
            values.put("account", accountId);
            values.put(AppsColumns.APP, appId);
            long id = db.insert("account_apps", AppsColumns.ID, values);
            db.setTransactionSuccessful();
            return id;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Returns the apps _id for a name, or -1 when there is none.
     */
    public long getApplicationId(String application) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor query = db.query(AppsColumns.TABLE, new String[] {
                AppsColumns.ID
        }, AppsColumns.APP + " = ?", new String[] {
                application
        }, null, null, null);
        if (query.moveToNext()) {
            // The moveToNext probe has already moved onto the row, and singleIdResult also reads
            // with moveToNext. The cursor is therefore rewound to before the first row, and
            // singleIdResult then closes it.
            query.moveToFirst();
            query.moveToPrevious();
            return singleIdResult(query);
        }
        query.close();
        return -1;
    }

    /**
     * Returns the name for an id, or null when the id has no row.
     */
    public String getApplication(long appId) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor query = db.query(AppsColumns.TABLE, new String[] { AppsColumns.APP }, AppsColumns.ID + '=' + appId, null, null, null, null);
        try {
            if (query.moveToNext()) {
                return query.getString(0);
            }
            return null;
        } finally {
            query.close();
        }
    }

    /**
     * Inserts an apps row with default -1, meaning no application-wide threshold. Returns the new
     * id, or -1 from insert if the unique name index rejects a duplicate.
     */
    public long addApplication(String application) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(AppsColumns.APP, application);
        values.put(AppsColumns.PTHRESHOLD, -1);

        db.beginTransaction();
        try {
            long id = db.insert(AppsColumns.TABLE, AppsColumns.ID, values);
            db.setTransactionSuccessful();
            return id;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The caller closes the cursor; the wrapper decodes the password column when it is read
     * through getString.
     */
    public Cursor getAccounts() {
        SQLiteDatabase db = getReadableDatabase();
        return new AccountCursorWrapper(db.query(AccountColumns.TABLE, AccountColumns.ALL, null, null, null, null, null));
    }

    /**
     * Ordered by application name.
     */
    public Cursor getApplications() {
        SQLiteDatabase db = getReadableDatabase();
        return db.query(AppsColumns.TABLE, AppsColumns.ALL, null, null, null, null, AppsColumns.APP);
    }

    /**
     * Joins through account_apps, whose app column holds the apps _id, to list the accounts linked
     * to the named application.
     */
    public Cursor getAccountsForApp(String application) {
        SQLiteDatabase db = getReadableDatabase();
        return new AccountCursorWrapper(db.rawQuery("select " + AccountColumns.TABLE + ".* from account_apps a, "
                + AccountColumns.TABLE + ", " + AppsColumns.TABLE
                + " where " + AppsColumns.TABLE + "." + AppsColumns.APP + " = ?"
                + " and a." + AppsColumns.APP + " = " + AppsColumns.TABLE + "." + AppsColumns.ID
                + " and " + AccountColumns.TABLE + "." + AccountColumns.ID + " = a.account",
                new String[] { application }));
    }

    /**
     * Lists the applications linked to accountId; there is no order by, so row order is left to
     * SQLite.
     */
    public Cursor getApplications(long accountId) {
        SQLiteDatabase db = getReadableDatabase();
        return db.rawQuery("select " + AppsColumns.TABLE + ".* from account_apps a, " + AppsColumns.TABLE
                + " where a.account = ? and a." + AppsColumns.APP + " = " + AppsColumns.TABLE + "." + AppsColumns.ID,
                new String[] { String.valueOf(accountId) });
    }

    public Cursor getAccountById(long accountId) {
        SQLiteDatabase db = getReadableDatabase();
        return new AccountCursorWrapper(db.query(AccountColumns.TABLE, AccountColumns.ALL, AccountColumns.ID + " = " + accountId, null, null, null,
                null));
    }

    /**
     * Returns the pending alarms of one application as _id values only, the one column
     * markAlarmsRaised reads.
     */
    public Cursor getAlarms(long applicationId) {
        SQLiteDatabase db = getReadableDatabase();
        return db.query(QuotaColumns.TABLE, new String[] { QuotaColumns.ID }, QuotaColumns.APPLICATION + "=" + applicationId + " and " + QuotaColumns.ALARM + " = 1 and " + QuotaColumns.RAISED + " = 0", null, null, null, null);
    }

    /**
     * Applies the same filter as getAlarms to every application.
     */
    public Cursor getPendingAlarms() {
        SQLiteDatabase db = getReadableDatabase();
        return db.query(QuotaColumns.TABLE, QuotaColumns.ALL, QuotaColumns.ALARM + " = 1 and " + QuotaColumns.RAISED + " = 0", null, null, null, null);
    }

    /**
     * Finds quotas by application name through a join and returns every quota column in snapshot
     * sort order.
     */
    public Cursor getQuotas(String application) {
        SQLiteDatabase db = getReadableDatabase();
        return db.rawQuery("select " + QuotaColumns.TABLE + ".* from " + QuotaColumns.TABLE + ", " + AppsColumns.TABLE
                + " where " + AppsColumns.TABLE + "." + AppsColumns.APP + " = ? and " + QuotaColumns.TABLE + "."
                + QuotaColumns.APPLICATION + " = " + AppsColumns.TABLE + "." + AppsColumns.ID
                + " order by " + QuotaColumns.TABLE + "." + QuotaColumns.SORT + " asc", new String[] { application });
    }

    /**
     * Unlike getQuotas(String), this returns only the columns in QuotaColumns.ALL.
     */
    public Cursor getQuotas(long appId) {
        SQLiteDatabase db = getReadableDatabase();
        return db.query(QuotaColumns.TABLE, QuotaColumns.ALL, QuotaColumns.APPLICATION + " = " + appId, null, null, null, QuotaColumns.SORT + " asc");
    }

    /**
     * Takes minutes and stores milliseconds, so 15 becomes 900000. The product is computed in int,
     * so it holds only up to 35791 minutes. An unknown application throws
     * IllegalArgumentException.
     */
    public void setSyncInterval(String application, int interval) {
        long appId = getApplicationId(application);
        if (appId == -1) {
            throw new IllegalArgumentException();
        }
        interval = interval * 60 * 1000;
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.execSQL("update " + AppsColumns.TABLE + " set " + AppsColumns.UPDATE_INTERVAL + " = " + interval
                    + " where " + AppsColumns.ID + " = " + appId);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Returns the smallest positive interval across all applications, in milliseconds, or -1 when
     * none is set. The where clause excludes rows with 0, and the ascending order puts the minimum
     * first.
     */
    public long getLowestSyncInterval() {
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.query(AppsColumns.TABLE, new String[] { AppsColumns.UPDATE_INTERVAL }, AppsColumns.UPDATE_INTERVAL + " > 0", null, null, null, AppsColumns.UPDATE_INTERVAL);
        try {
            if (c.moveToNext()) {
                return c.getLong(0);
            }
            return -1;
        } finally {
            c.close();
        }
    }

    /**
     * The delete_apps trigger removes the account's links in the same statement.
     */
    public void deleteAccount(long accountId) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete(AccountColumns.TABLE, AccountColumns.ID + " = " + accountId, null);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Reads the account id from the cursor's current row, so the cursor must already be positioned
     * on a row.
     */
    public void setAuthToken(Cursor account, String ahToken) {
        long accountId = account.getLong(account.getColumnIndexOrThrow(BaseColumns.ID));
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(AccountColumns.AHTOKEN, ahToken);
        db.beginTransaction();
        try {
            db.update(AccountColumns.TABLE, values, AccountColumns.ID + " = " + accountId, null);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Deletes every application with no row in account_apps; the left join leaves account_apps.app
     * null for those. The delete_quotas trigger then removes their quotas and billing.
     */
    public void removeOrphanedApplications() {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.execSQL("delete from " + AppsColumns.TABLE
                    + " where " + AppsColumns.ID
                    + " in (select " + AppsColumns.TABLE + "." + AppsColumns.ID + " from " + AppsColumns.TABLE
                    + " left join account_apps on " + AppsColumns.TABLE + "." + AppsColumns.ID + " = account_apps." + AppsColumns.APP
                    + " where account_apps." + AppsColumns.APP + " is null)");
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Deletes every application whose name is not in the set. An empty set makes the where clause
     * null, which deletes every application and, through the trigger, all quotas and billing.
     */
    public void removeOldApplications(HashSet<String> currentApplications) {
        String where;
        String[] args = new String[currentApplications.size()];
        StringBuilder statement = new StringBuilder("not ").append(AppsColumns.APP).append(" in (");
        int i = 0;
        for (String app : currentApplications) {
            args[i++] = app;
            statement.append("?,");
        }
        // Drops the trailing comma, so two names give not app in (?,?).
        statement.setLength(statement.length() - 1);
        statement.append(")");
        where = statement.toString();
        if (currentApplications.isEmpty()) {
            where = null;
        }
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete(AppsColumns.TABLE, where, args);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Returns every billing column for a known application, ordered by sortorder so the
     * KEY_ENABLED row comes first. An unknown name throws IllegalArgumentException.
     */
    public Cursor getBilling(String application) {
        long appId = getApplicationId(application);
        if (appId == -1) {
            throw new IllegalArgumentException();
        }
        SQLiteDatabase db = getReadableDatabase();
        return db.query(BillingColumns.TABLE, null, BillingColumns.APPLICATION + "=" + appId, null, null, null, BillingColumns.SORT);
    }

    /**
     * Wraps account cursors so that reading the password column as a string undoes the XOR applied
     * when the account was created.
     */
    private static class AccountCursorWrapper extends CursorWrapper {
        private final int index;

        public AccountCursorWrapper(Cursor cursor) {
            super(cursor);
            // getColumnIndexOrThrow makes construction fail for a cursor without the password
            // column.
            index = cursor.getColumnIndexOrThrow(AccountColumns.PASSWORD);
        }

        @Override
        public String getString(int columnIndex) {
            String result;
            // Only getString is overridden; getBlob on the same column still returns the stored
            // bytes.
            if (columnIndex == index) {
                byte[] blob = getBlob(columnIndex);
                if (blob != null) {
                    // XOR with the same index reverses itself, so this restores the bytes that
                    // encrypt started from.
                    for (int n = blob.length - 1; n >= 0; --n) {
                        blob[n] ^= n;
                    }
                    result = new String(blob);
                }
                else {
                    // Accounts created with a null password read back as null.
                    result = null;
                }
            } else {
                result = super.getString(columnIndex);
            }
            return result;
        }
    }
}
