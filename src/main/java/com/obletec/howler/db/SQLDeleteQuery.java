/*
 * Builds a DELETE statement whose WHERE conditions also supply the bound values, so toSQL and bind
 * must see the same condition list. With no conditions the statement deletes every row, for
 * example "DELETE FROM t ;".
 */
package com.obletec.howler.db;

import com.obletec.howler.db.condition.Condition;

import java.util.ArrayList;
import java.util.Arrays;

public class SQLDeleteQuery extends SQLQuery {
    private final String tableName;
    /**
     * Stays null until where is first called; later where calls add to the list rather than
     * replace it.
     */
    private ArrayList<Condition> conditions;

    public SQLDeleteQuery(String tableName) {
        this.tableName = tableName;
    }

    @Override
    public String toSQL() {
        String sql = String.format("DELETE FROM %s ", tableName);
        if (conditions != null) {
            int size = conditions.size();
            for (int i = 0; i < size; ++i) {
                // Only the first condition gets WHERE. Later ones are joined by a single space
                // with no AND added, so any connective must come from the condition's own string
                // form.
                if (i == 0) {
                    sql += String.format(" WHERE %s", conditions.get(i));
                } else {
                    sql += String.format(" %s", conditions.get(i));
                }
            }
        }
        sql += ";";
        return sql;
    }

    public SQLDeleteQuery where(Condition... conditions) {
        if (this.conditions == null) {
            this.conditions = new ArrayList<Condition>();
        }
        this.conditions.addAll(Arrays.asList(conditions));

        return this;
    }

    @Override
    public void bind(SQLBinder binder) throws Exception {
        if (conditions != null) {
            for (Condition condition : conditions) {
                condition.bind(binder);
            }
        }
    }
}
