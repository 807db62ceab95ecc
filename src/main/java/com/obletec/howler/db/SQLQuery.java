/*
 * Entry point and contract for the query builders. The static factories start each kind of
 * statement. Each subclass renders its SQL with toSQL and fills that SQL's named placeholders
 * through bind, so both must describe the same parameters.
 */
package com.obletec.howler.db;

public abstract class SQLQuery {

    public static SQLCreateTableQuery createTable(String tableName) {
        return new SQLCreateTableQuery(tableName);
    }

    public static SQLInsertQuery insertInto(String tableName) {
        return new SQLInsertQuery(tableName);
    }

    /**
     * updateFrom and update both return a fresh SQLUpdateQuery for the table.
     */
    public static SQLUpdateQuery updateFrom(String tableName) {
        return new SQLUpdateQuery(tableName);
    }

    public static SQLDeleteQuery deleteFrom(String tableName) {
        return new SQLDeleteQuery(tableName);
    }

    public static SQLSelectQuery select(String... columns) {
        return new SQLSelectQuery(columns);
    }

    public static SQLUpdateQuery update(String tableName) {
        return new SQLUpdateQuery(tableName);
    }

    public static SQLIndexQuery index(String tableName, String indexName) {
        return new SQLIndexQuery(tableName, indexName);
    }

    /**
     * Must render only names that bind will fill.
     */
    public abstract String toSQL();
    public abstract void bind(SQLBinder binder) throws Exception;
}
