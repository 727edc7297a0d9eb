// Stand-in for the ActiveAndroid ORM (com.activeandroid.ActiveAndroid): opens one SQLite database
// file for the app and creates each Model's table the first time it is used.
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashSet;
import java.util.Set;

public final class ActiveAndroid {

    public static final String DATABASE_NAME = "raqeb.db";

    private static DatabaseHelper sHelper;

    private ActiveAndroid() {
    }

    /**
     * Opens the database of this app; a second call closes the previous one first.
     */
    public static synchronized void initialize(Context context) {
        if (sHelper != null) {
            sHelper.close();
        }
        sHelper = new DatabaseHelper(context);
    }

    public static synchronized SQLiteDatabase getDatabase() {
        if (sHelper == null) {
            throw new IllegalStateException("ActiveAndroid.initialize(Context) was not called");
        }
        return sHelper.getWritableDatabase();
    }

    /**
     * The database, with the table of the given model created if it is not there yet.
     */
    public static synchronized SQLiteDatabase getDatabase(TableInfo table) {
        SQLiteDatabase db = getDatabase();
        if (sHelper.createdTables.add(table.getTableName())) {
            db.execSQL(table.getCreateSql());
        }
        return db;
    }

    private static final class DatabaseHelper extends SQLiteOpenHelper {

        final Set<String> createdTables = new HashSet<>();

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Tables are created on first use, see getDatabase(TableInfo).
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
