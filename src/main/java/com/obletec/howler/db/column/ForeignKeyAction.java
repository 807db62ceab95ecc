/*
 * Foreign key actions, each carrying the SQL text that toString returns.
 */
package com.obletec.howler.db.column;

public enum ForeignKeyAction {

    NONE("none"),
    ON_DELETE_CASCADE("ON DELETE CASCADE");

    private final String sql;

    ForeignKeyAction(String sql) {
        this.sql = sql;
    }

    @Override
    public String toString() {
        return sql;
    }
}
