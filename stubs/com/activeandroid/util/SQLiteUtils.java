// Stand-in for ActiveAndroid's com.activeandroid.util.SQLiteUtils: runs SQL with bound arguments
// against a Model's table and turns the rows into objects.
package com.activeandroid.util;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteProgram;
import android.database.sqlite.SQLiteQuery;
import android.database.sqlite.SQLiteStatement;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.TableInfo;

import java.util.List;

/**
 * Runs SELECTs through a cursor factory that binds each argument as text (null as NULL) and turns
 * the rows into objects with TableInfo.load; other statements go through compileStatement, and
 * each call first creates the model's table if needed.
 */
public final class SQLiteUtils {

    private SQLiteUtils() {
    }

    public static <T extends Model> List<T> rawQuery(Class<? extends Model> type, String sql, String[] selectionArgs) {
        return query(type, sql, selectionArgs);
    }

    /**
     * Runs a SELECT; each argument is bound as text, a null one as NULL.
     */
    public static <T extends Model> List<T> query(Class<? extends Model> type, String sql, final Object[] args) {
        TableInfo table = TableInfo.of(type);
        SQLiteDatabase db = ActiveAndroid.getDatabase(table);
        Cursor cursor = db.rawQueryWithFactory(new SQLiteDatabase.CursorFactory() {
            @Override
            public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver driver, String editTable, SQLiteQuery query) {
                bind(query, args);
                return new SQLiteCursor(driver, editTable, query);
            }
        }, sql, null, table.getTableName());
        try {
            return table.load(cursor);
        } finally {
            cursor.close();
        }
    }

    /**
     * Runs an INSERT/UPDATE/DELETE with bound arguments and returns the number of rows changed.
     */
    public static int execute(Class<? extends Model> type, String sql, Object[] args) {
        SQLiteStatement statement = ActiveAndroid.getDatabase(TableInfo.of(type)).compileStatement(sql);
        try {
            bind(statement, args);
            return statement.executeUpdateDelete();
        } finally {
            statement.close();
        }
    }

    private static void bind(SQLiteProgram program, Object[] args) {
        if (args == null) {
            return;
        }
        for (int i = 0; i < args.length; i++) {
            Object arg = args[i];
            if (arg == null) {
                program.bindNull(i + 1);
            } else {
                program.bindString(i + 1, arg.toString());
            }
        }
    }
}
