/*
 * Builds an UPDATE that sets each added column from its own named placeholder, with an optional
 * WHERE condition. bind fills the column values first and then the condition's values, matching
 * what toSQL emits.
 */
package com.obletec.howler.db;

import com.google.common.base.Joiner;
import com.obletec.howler.db.column.Column;
import com.obletec.howler.db.condition.Condition;

import java.util.ArrayList;
import java.util.List;

public class SQLUpdateQuery extends SQLQuery {
    private String tableName;
    private List<Column> columns = new ArrayList<Column>();
    /**
     * Holds one condition; calling where again replaces it.
     */
    private Condition condition;

    public SQLUpdateQuery(String tableName) {
        this.tableName = tableName;
    }

    public SQLUpdateQuery setColumnValue(Column column) {
        columns.add(column);

        return this;
    }

    @Override
    public String toSQL() {
        Joiner joiner = Joiner.on(',');
        List<String> pairs = new ArrayList<String>(columns.size());

        for (Column column : columns) {
            String columnName = column.getName();
            // Columns a and b on table t, with condition c, render as "UPDATE t SET a = :a,b = :b
            // WHERE <c>;".
            pairs.add(columnName + " = :" + columnName);
        }

        String sql = String.format("UPDATE %s SET %s", tableName, joiner.join(pairs));
        // With no condition set, the statement updates every row of the table.
        if (condition != null) {
            sql += String.format(" WHERE %s", condition);
        }

        sql += ";";
        return sql;
    }

    public SQLUpdateQuery where(Condition condition) {
        this.condition = condition;

        return this;
    }

    @Override
    public void bind(SQLBinder binder) throws Exception {
        for (Column column : columns) {
            column.bind(binder);
        }
        if (condition != null) {
            condition.bind(binder);
        }
    }
}
