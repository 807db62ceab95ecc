/*
 * Checks the exact SQL text that the query builders produce and the names and order of the
 * parameters they bind. The tests run with no database. A recording binder stands in for the
 * statement and keeps each bound name and value in order, so the parameter names can be compared
 * with the placeholders in the SQL. The expected strings include the builders' doubled spaces
 * exactly.
 */
package com.obletec.howler.db;

import com.obletec.howler.db.column.ForeignKey;
import com.obletec.howler.db.column.ForeignKeyAction;
import com.obletec.howler.db.column.LongColumn;
import com.obletec.howler.db.column.PrimaryKeyColumn;
import com.obletec.howler.db.column.TextColumn;
import com.obletec.howler.db.condition.Condition;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;

public class SQLQueryTest {

    /** Records what a query binds, in order. */
    static class RecordingBinder implements SQLBinder {
        /**
         * Insertion order makes a list of the key set show the binding order; a name bound twice
         * keeps its first position but takes the last value.
         */
        final Map<String, Object> values = new LinkedHashMap<>();

        public void bind(String name, String value) { values.put(name, value); }
        public void bind(String name, byte[] value) { values.put(name, value); }
        public void bind(String name, int value) { values.put(name, value); }
        public void bind(String name, long value) { values.put(name, value); }
    }

    @Test
    public void selectPutsJoinWhereGroupSortAndLimitInOrder() throws Exception {
        // The builder calls are made out of order, yet toSQL still places the join, where, group
        // by, order by and limit clauses in a fixed order.
        SQLSelectQuery query = SQLQuery.select("user.*", "contact.name")
                .limit(20, 10)
                .sort(new Sort.SortPair("name", Sort.Order.ASC, Sort.Collate.NO_CASE),
                        new Sort.SortPair("id", Sort.Order.DESC))
                .where(Condition.eq("user.id", "u1"), Condition.and(Condition.gt("created_time", 5)))
                .groupBy("user.id")
                .join(SQLSelectQuery.JOIN_TYPE.LEFT_OUTER, "contact", Condition.columnEq("user.id", "contact.contact_id"))
                .from("user");

        // Placeholder names are column names with the dot removed, so "user.id" becomes ":userid"
        // while "created_time" stays as it is.
        assertEquals("SELECT user.*,contact.name FROM user LEFT OUTER JOIN  contact ON user.id = contact.contact_id"
                + " WHERE user.id = :userid  AND created_time > :created_time GROUP BY user.id"
                + " ORDER BY name COLLATE NOCASE ASC,id DESC LIMIT 20,10", query.toSQL());

        RecordingBinder binder = new RecordingBinder();
        query.bind(binder);
        Map<String, Object> expected = new LinkedHashMap<>();
        expected.put("userid", "u1");
        // The map comparison tells Long from Integer, so this passes only if the int 5 was bound
        // through the long overload.
        expected.put("created_time", 5L);
        assertEquals(expected, binder.values);
    }

    @Test
    public void inListsBindOneNumberedValueEach() throws Exception {
        SQLSelectQuery query = SQLQuery.select("*").from("message")
                .where(Condition.in("to", Arrays.asList("r1", "r2")), Condition.or(Condition.longIn("entity_id", Arrays.asList(3L))));
        // Each element of an IN list gets its own placeholder, numbered from 0 after the column:
        // two ids give :to0 and :to1.
        assertEquals("SELECT * FROM message WHERE to IN (:to0,:to1)  OR entity_id IN (:entity_id0)", query.toSQL());

        RecordingBinder binder = new RecordingBinder();
        query.bind(binder);
        assertEquals(Arrays.asList("to0", "to1", "entity_id0"), new ArrayList<>(binder.values.keySet()));
    }

    @Test
    public void createTableDeclaresSQLiteTypesKeysAndUniques() {
        SQLCreateTableQuery query = SQLQuery.createTable("message")
                .addColumn(new PrimaryKeyColumn("entity_id"))
                .addColumn(new TextColumn("id", true))
                .addColumn(new LongColumn("created_time"))
                .addForeignKey(new ForeignKey("to", "room", "id", ForeignKeyAction.ON_DELETE_CASCADE))
                .addUnique(new String[]{"id", "to"});
        // PrimaryKeyColumn declares an autoincrementing INTEGER key, a TextColumn made with true
        // adds UNIQUE, and a LongColumn maps to INTEGER.
        assertEquals("CREATE TABLE IF NOT EXISTS message ( entity_id INTEGER PRIMARY KEY AUTOINCREMENT , id TEXT UNIQUE ,"
                + " created_time INTEGER ,FOREIGN KEY (to) REFERENCES room(id) ON DELETE CASCADE , UNIQUE (id,to) )", query.toSQL());
    }

    @Test
    public void insertUpdateAndDeleteBindColumnsThenConditions() throws Exception {
        assertEquals("INSERT INTO t (id,n) VALUES (:id,:n);",
                SQLQuery.insertInto("t").addColumnValue(new TextColumn("id", "a")).addColumnValue(new LongColumn("n", 1)).toSQL());

        SQLUpdateQuery update = SQLQuery.update("t").setColumnValue(new TextColumn("name", "x"))
                .where(Condition.eq("entity_id", 7));
        // The values given to setColumnValue are bound first, ahead of the where conditions, as
        // the next assertion checks.
        assertEquals("UPDATE t SET name = :name WHERE entity_id = :entity_id;", update.toSQL());
        RecordingBinder binder = new RecordingBinder();
        update.bind(binder);
        assertEquals(Arrays.asList("name", "entity_id"), new ArrayList<>(binder.values.keySet()));

        List<String> noWhere = Arrays.asList(SQLQuery.deleteFrom("t").toSQL(),
                SQLQuery.deleteFrom("t").where(Condition.notEq("t.id", "a")).toSQL());
        // A delete with no where still ends in " ;", and "t.id" binds as ":tid".
        assertEquals(Arrays.asList("DELETE FROM t ;", "DELETE FROM t  WHERE t.id != :tid;"), noWhere);
    }
}
