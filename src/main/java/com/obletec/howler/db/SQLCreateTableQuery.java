/*
 * Renders a CREATE TABLE IF NOT EXISTS statement from the added columns, foreign keys and one
 * optional UNIQUE list, so running it on an existing table does not fail. The add methods return
 * this for chaining, and toSQL can be called at any point to render the current state. The text
 * has no placeholders, so bind does nothing.
 */
package com.obletec.howler.db;

import com.google.common.base.Joiner;
import com.obletec.howler.db.column.Column;
import com.obletec.howler.db.column.ForeignKey;
import com.obletec.howler.db.column.ForeignKeyAction;

import java.util.ArrayList;
import java.util.List;

public class SQLCreateTableQuery extends SQLQuery {
    private String tableName;
    private List<Column> columns = new ArrayList<Column>();
    private List<ForeignKey> foreignKeys = new ArrayList<ForeignKey>();
    /**
     * A single composite constraint; each call to addUnique replaces the previous array.
     */
    private String[] unique;

    public SQLCreateTableQuery(String tableName) {
        this.tableName = tableName;
    }

    public SQLCreateTableQuery addColumn(Column column) {
        columns.add(column);

        return this;
    }

    public SQLCreateTableQuery addForeignKey(ForeignKey foreignKey) {
        foreignKeys.add(foreignKey);

        return this;
    }

    public SQLCreateTableQuery addUnique(String[] unique) {
        this.unique = unique;

        return this;
    }

    @Override
    public String toSQL() {
        Joiner joiner = Joiner.on(',');
        StringBuilder builder = new StringBuilder();
        builder.append(String.format("CREATE TABLE IF NOT EXISTS %s (", tableName));
        List<String> columnTypePairs = new ArrayList<String>();
        for (Column column : columns) {
            String columnStr;
            // A column named id with type INTEGER and unique set renders as " id INTEGER UNIQUE ".
            // The surrounding spaces are harmless in SQL.
            if (column.getUnique()) {
                columnStr = String.format(" %s %s UNIQUE ", column.getName(), column.getType());
            } else {
                columnStr = String.format(" %s %s ", column.getName(), column.getType());
            }
            columnTypePairs.add(columnStr);
        }
        builder.append(joiner.join(columnTypePairs));

        // The separating comma is added only when foreign keys exist, which keeps the column list
        // without a trailing comma.
        if (foreignKeys.size() > 0) {
            builder.append(",");
            List<String> foreignKeySQLs = new ArrayList<String>(foreignKeys.size());
            for (ForeignKey foreignKey : foreignKeys) {
                String sql = String.format("FOREIGN KEY (%s) REFERENCES %s(%s)",
                    foreignKey.getLocalKey(), foreignKey.getForeignTableName(), foreignKey.getForeignKey());
                // NONE adds nothing; any other action is appended through its string form after
                // the REFERENCES clause.
                if (foreignKey.getForeignKeyAction() != ForeignKeyAction.NONE) {
                    sql += " " + foreignKey.getForeignKeyAction();
                }
                foreignKeySQLs.add(sql);
            }
            builder.append(joiner.join(foreignKeySQLs));
        }

        if (unique != null) {
            // For the array {"a","b"} this appends " , UNIQUE (a,b) " after the columns and
            // foreign keys.
            builder.append(String.format(" , UNIQUE (%s) ", joiner.join(unique)));
        }

        builder.append(")");
        return builder.toString();
    }

    @Override
    public void bind(SQLBinder binder) throws Exception {
        // no bind values
    }
}
