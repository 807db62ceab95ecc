/*
 * Renders a CREATE INDEX IF NOT EXISTS statement over the columns added in order. The statement
 * has no parameters, so bind is empty.
 */
package com.obletec.howler.db;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;

public class SQLIndexQuery extends SQLQuery {
    private final String tableName;
    private final String indexName;
    private final List<String> indexedColumnList;

    /**
     * Null table or index names are rejected here rather than surfacing later as "null" in the
     * SQL.
     */
    public SQLIndexQuery(String tableName, String indexName) {
        this.indexedColumnList = new ArrayList<String>();
        Preconditions.checkNotNull(tableName);
        Preconditions.checkNotNull(indexName);
        this.tableName = tableName;
        this.indexName = indexName;
    }

    public SQLIndexQuery addColumn(String columnName) {
        Preconditions.checkNotNull(columnName);
        indexedColumnList.add(columnName);

        return this;
    }

    @Override
    public String toSQL() {
        // With index idx on table msg and columns a then b, this yields "CREATE INDEX IF NOT
        // EXISTS idx ON msg ( a,b )".
        return String.format("CREATE INDEX IF NOT EXISTS %s ON %s ( %s )", indexName, tableName,
            Joiner.on(',').join(indexedColumnList));
    }

    @Override
    public void bind(SQLBinder binder) throws Exception {
    }
}
