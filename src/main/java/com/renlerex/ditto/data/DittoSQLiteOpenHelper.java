/*
 * Creates and migrates the app's SQLite database through Android's SQLiteOpenHelper. A fresh
 * install runs every CREATE TABLE statement held in a static list, all inside one transaction. An
 * existing database at version 2, 3 or 4 is brought forward by chained blocks in onUpgrade. The
 * framework picks which callback to run by comparing the stored version with
 * DITTO_DATABASE_VERSION, and the table definitions come from SQLDataConstants.
 */
package com.renlerex.ditto.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.renlerex.ditto.log.LogHelper;

import java.util.ArrayList;

class DittoSQLiteOpenHelper extends SQLiteOpenHelper {
    private static final String TAG = DittoSQLiteOpenHelper.class.getSimpleName();

    private static String DITTO_DATABASE_NAME = "sm_ditto_database.db";

    /**
     * The framework stores this number in the database file and calls onUpgrade when this value is
     * higher, so each schema change needs both a bump here and a matching block there.
     */
    private static int DITTO_DATABASE_VERSION = 5;

    /**
     * createTables runs these in list order; each uses CREATE TABLE IF NOT EXISTS, so running one
     * against an existing table does nothing.
     */
    private static ArrayList<String> createTablesSqlArray = new ArrayList<>();

    static {
        createTablesSqlArray.add(SQLDataConstants.FavoriteContactsTable.Query.CREATE_TABLE);
        createTablesSqlArray.add(SQLDataConstants.NotificationCategoryTable.Query.CREATE_TABLE);
        createTablesSqlArray.add(SQLDataConstants.TimerInfoTable.Query.CREATE_TABLE);
    }

    /**
     * The null cursor factory means queries use the default cursor, and the file is opened only
     * when a readable or writable database is first requested.
     */
    public DittoSQLiteOpenHelper(Context context) {
        super(context, DITTO_DATABASE_NAME, null, DITTO_DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // A new install gets the latest schema directly, including the snooze column in the timer
        // table, without passing through onUpgrade.
        createTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Migrations run step by step, each bringing the schema one version forward
        if (oldVersion == 2) {
            // Each step has its own transaction, so if a statement throws, only that step rolls
            // back and the exception stops the later blocks from running.
            db.beginTransaction();
            try {
                db.execSQL(SQLDataConstants.NotificationCategoryTable.Query.CREATE_TABLE);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            // Incrementing lets the next block run in the same call, so a database at version 2
            // passes through the later steps to reach 5.
            oldVersion++;
        }
        if (oldVersion == 3) {
            db.beginTransaction();
            try {
                db.execSQL(SQLDataConstants.TimerInfoTable.Query.CREATE_TABLE);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            // The table is created with the snooze column, so the step that adds it is skipped.
            oldVersion += 2;
        }
        // Only a database stored at version 4 reaches this block, since version 3 jumps to 5
        // above; the DEFAULT 0 fills the new column on existing timer rows.
        if (oldVersion == 4) {
            db.beginTransaction();
            try {
                db.execSQL("" +
                        "ALTER TABLE " + SQLDataConstants.TimerInfoTable.TABLE_NAME + " " +
                        "ADD COLUMN " + SQLDataConstants.TimerInfoTable.Columns.TIMER_SNOOZE_TIME + " " +
                        "INTEGER DEFAULT 0");
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            oldVersion++;
        }
    }

    private void createTables(SQLiteDatabase sqLiteDatabase) {
        LogHelper.logD(TAG, "Creating tables");
        // With all statements in one transaction, a failure leaves none of the tables created
        // rather than only some of them.
        sqLiteDatabase.beginTransaction();
        try {
            for (String createTableSql : createTablesSqlArray) {
                sqLiteDatabase.execSQL(createTableSql);
            }
            sqLiteDatabase.setTransactionSuccessful();
        } finally {
            sqLiteDatabase.endTransaction();
        }
    }
}
