// Stand-in for ActiveAndroid's com.activeandroid.query.From: the table and WHERE clause of a
// Select or Delete, run with the where arguments bound.
package com.activeandroid.query;

import com.activeandroid.Model;
import com.activeandroid.TableInfo;
import com.activeandroid.util.SQLiteUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class From {

    private final Class<? extends Model> type;
    private final boolean delete;
    private String where;
    private final List<Object> arguments = new ArrayList<>();

    From(Class<? extends Model> type, boolean delete) {
        this.type = type;
        this.delete = delete;
    }

    public From where(String clause, Object... args) {
        where = clause;
        arguments.clear();
        if (args != null) {
            Collections.addAll(arguments, args);
        }
        return this;
    }

    private String toSql() {
        String table = TableInfo.of(type).getTableName();
        String sql = (delete ? "DELETE FROM " : "SELECT * FROM ") + table;
        return where == null ? sql : sql + " WHERE " + where;
    }

    /**
     * The matching rows of a Select; for a Delete the rows are removed and an empty list is
     * returned.
     */
    public <T extends Model> List<T> execute() {
        if (delete) {
            SQLiteUtils.execute(type, toSql(), arguments.toArray());
            return new ArrayList<>();
        }
        return SQLiteUtils.query(type, toSql(), arguments.toArray());
    }

    /**
     * The first matching row, or null.
     */
    public <T extends Model> T executeSingle() {
        List<T> rows = SQLiteUtils.query(type, toSql() + " LIMIT 1", arguments.toArray());
        return rows.isEmpty() ? null : rows.get(0);
    }
}
