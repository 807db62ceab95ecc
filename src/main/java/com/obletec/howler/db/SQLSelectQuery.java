/*
 * Builds a SELECT statement through chained calls, then renders it in fixed clause order: columns
 * and table, one optional join, the WHERE conditions, GROUP BY, ORDER BY and limit. The setters
 * for join, group, sort and limit replace earlier values, while where keeps adding conditions.
 * Only the where conditions take part in bind; the join condition enters the SQL only through its
 * string form.
 */
package com.obletec.howler.db;

import com.google.common.base.Joiner;
import com.obletec.howler.db.condition.Condition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SQLSelectQuery extends SQLQuery {
    private String[] selectedColumns;
    private String from;
    private List<Condition> conditions;
    private Sort sort;
    private GroupBy groupBy;
    private Limit limit;
    private JOIN_TYPE joinType;
    private String joinTable;
    private Condition joinCondition;

    /**
     * Each value carries its own surrounding spaces, so toSQL appends it with no extra separator.
     */
    public static enum JOIN_TYPE {
        INNER(" INNER JOIN "), LEFT_OUTER(" LEFT OUTER JOIN "), RIGHT_OUTER(" RIGHT OUTER JOIN ");

        private String value;

        private JOIN_TYPE(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    private static Joiner commaJoiner = Joiner.on(",");

    public SQLSelectQuery(String... columns) {
        selectedColumns = columns;
    }

    public SQLSelectQuery from(String tableName) {
        from = tableName;
        return this;
    }

    public SQLSelectQuery setSelect(String... columns) {
        selectedColumns = columns;
        return this;
    }

    public SQLSelectQuery join(JOIN_TYPE joinType, String table, Condition condition) {
        this.joinType = joinType;
        joinTable = table;
        joinCondition = condition;
        return this;
    }

    /**
     * Adds to earlier conditions rather than replacing them.
     */
    public SQLSelectQuery where(Condition... conditions) {
        if (this.conditions == null) {
            this.conditions = new ArrayList<Condition>();
        }
        this.conditions.addAll(Arrays.asList(conditions));

        return this;
    }

    public SQLSelectQuery groupBy(String columnName) {
        groupBy = new GroupBy(columnName);

        return this;
    }

    /**
     * With no pairs, any sort set earlier is kept, and Sort is never built empty, which would
     * render a bare "ORDER BY ".
     */
    public SQLSelectQuery sort(Sort.SortPair... sortPairs) {
        if (sortPairs.length != 0) {
            sort = new Sort(sortPairs);
        }

        return this;
    }

    public SQLSelectQuery limit(int start, int count) {
        limit = new Limit(start, count);

        return this;
    }

    @Override
    public String toSQL() {
        // Selecting a and b from t, with one condition c and a sort on a ascending, gives "SELECT
        // a,b FROM t WHERE <c> ORDER BY a ASC".
        String sql = String.format("SELECT %s FROM %s", commaJoiner.join(selectedColumns), from);
        if (joinType != null) {
            sql += joinType.toString();
            sql += String.format(" %s", joinTable);
            sql += String.format(" ON %s", joinCondition);
        }

        if (conditions != null) {
            int size = conditions.size();
            // As in the delete query, only the first condition is prefixed with WHERE; later ones
            // are joined by a space alone.
            for (int i = 0; i < size; ++i) {
                if (i == 0) {
                    sql += String.format(" WHERE %s", conditions.get(i));
                } else {
                    sql += String.format(" %s", conditions.get(i));
                }
            }
        }

        if (groupBy != null) {
            sql += " " + groupBy;
        }

        if (sort != null) {
            sql += " " + sort;
        }

        if (limit != null) {
            sql += " " + limit;
        }

        return sql;
    }

    /**
     * Binds the where conditions in the order they were added.
     */
    @Override
    public void bind(SQLBinder binder) throws Exception {
        if (conditions != null) {
            for (Condition condition : conditions) {
                condition.bind(binder);
            }
        }
    }
}
