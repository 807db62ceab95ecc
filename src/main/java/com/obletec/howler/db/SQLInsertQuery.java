/*
 * Builds an INSERT with one named placeholder per added column. Each column also binds its own
 * value, so the SQL text and the bound names come from the same list.
 */
package com.obletec.howler.db;

import com.google.common.base.Joiner;
import com.obletec.howler.db.column.Column;

import java.util.ArrayList;
import java.util.List;

public class SQLInsertQuery extends SQLQuery {
    private String tableName;
    private List<Column> columns = new ArrayList<Column>();

    public SQLInsertQuery(String tableName) {
        this.tableName = tableName;
    }

    public SQLInsertQuery addColumnValue(Column column) {
        columns.add(column);

        return this;
    }

    @Override
    public String toSQL() {
        Joiner joiner = Joiner.on(',');
        List<String> names = new ArrayList<String>(columns.size());
        List<String> valueNames = new ArrayList<String>(columns.size());

        for (Column column : columns) {
            names.add(column.getName());
            // The placeholder is ":" plus the bare column name, which matches the form
            // SQLLiteBinder builds from the name it is given.
            valueNames.add(":" + column.getName());
        }

        // Columns a and b on table t give "INSERT INTO t (a,b) VALUES (:a,:b);".
        return String.format("INSERT INTO %s (%s) VALUES (%s);", tableName,
            joiner.join(names), joiner.join(valueNames));
    }

    @Override
    public void bind(SQLBinder binder) throws Exception {
        for (Column column : columns) {
            column.bind(binder);
        }
    }

    /**
     * Debug text: Object's default string, the SQL, then each column's string form between braces.
     */
    @Override
    public String toString() {
        StringBuilder columnStringBuilder = new StringBuilder();
        columnStringBuilder.append("{ ");
        for (Column column : columns) {
            columnStringBuilder.append(column.toString()).append(", ");
        }
        columnStringBuilder.append(" }");

        return String.format("%s\n%s\nBind Values: %s",
            super.toString(), toSQL(), columnStringBuilder.toString());
    }
}
