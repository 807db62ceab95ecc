package com.obletec.howler.db;

/**
 * GROUP BY clause on a single column
 */
public class GroupBy {
    private final String columnName;

    public GroupBy(String columnName) {
        this.columnName = columnName;
    }

    @Override
    public String toString() {
        // The column name goes into the SQL as is, e.g. "GROUP BY user_id"; it is not bound.
        return "GROUP BY " + columnName;
    }
}
