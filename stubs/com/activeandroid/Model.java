// Stand-in for ActiveAndroid's com.activeandroid.Model: a row of the table named by @Table, its
// @Column fields being the columns.
package com.activeandroid;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

public abstract class Model {

    /** Row id; transient so that JSON (Gson) leaves it out. */
    transient Long mId;

    public Model() {
    }

    /**
     * Updates this object's row, or inserts a new one when it has none; a unique column declared
     * with REPLACE makes the insert replace the row holding the same value.
     */
    public final Long save() {
        TableInfo table = TableInfo.of(getClass());
        SQLiteDatabase db = ActiveAndroid.getDatabase(table);
        ContentValues values = table.toValues(this);
        if (mId != null && db.update(table.getTableName(), values, TableInfo.ID_COLUMN + " = ?",
                new String[]{String.valueOf(mId)}) > 0) {
            return mId;
        }
        long id = db.insert(table.getTableName(), null, values);
        if (id >= 0) {
            mId = id;
        }
        return mId;
    }
}
