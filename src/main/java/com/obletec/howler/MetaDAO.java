/*
 * Keeps the database schema version in a key/value table named meta and exposes each operation as
 * a job on the caller's SQLiteQueue. Creation, reads and the existence check return Futures the
 * caller must get(), while insert and update call complete() and so block until the job has run.
 * HowlerService calls createTableIfNeeded first, then fetchOldVersion, then isVersionDataExist to
 * choose between insert and update. Every job that prepares a statement disposes it in a finally
 * block, even when stepping throws.
 */
package com.obletec.howler;

import com.almworks.sqlite4java.SQLiteConnection;
import com.almworks.sqlite4java.SQLiteJob;
import com.almworks.sqlite4java.SQLiteQueue;
import com.almworks.sqlite4java.SQLiteStatement;
import com.obletec.howler.db.SQLCreateTableQuery;
import com.obletec.howler.db.SQLLiteBinder;
import com.obletec.howler.db.SQLQuery;
import com.obletec.howler.db.column.IntColumn;
import com.obletec.howler.db.column.LongColumn;
import com.obletec.howler.db.column.PrimaryKeyColumn;
import com.obletec.howler.db.column.TextColumn;
import com.obletec.howler.db.condition.Condition;

import java.util.concurrent.Future;

public class MetaDAO {

    public static final String DB_VERSION = "db_version";
    public static final String KEY = "property";
    public static final String VALUE = "value";

    public static final String TABLE_NAME = "meta";

    /**
     * Runs the CREATE TABLE SQL from getCreateMetaTableQuery as a queued job; callers block on the
     * returned Future.
     */
    public static Future<Void> createTableIfNeeded(SQLiteQueue dbQueue) {
        return dbQueue.execute(new SQLiteJob<Void>() {
            @Override
            protected Void job(SQLiteConnection connection) throws Throwable {
                connection.exec(getCreateMetaTableQuery().toSQL());
                return null;
            }
        });
    }

    /**
     * One step() is enough: hasRow is true when at least one row has the db_version key.
     */
    public static Future<Boolean> isVersionDataExist(SQLiteQueue dbQueue) throws Exception {
        return dbQueue.execute(new SQLiteJob<Boolean>() {
            @Override
            protected Boolean job(SQLiteConnection connection) throws Throwable {

                SQLiteStatement st = null;

                try {
                    SQLQuery query = SQLQuery.select("*").from(TABLE_NAME).where(Condition.eq(KEY, DB_VERSION));

                    st = connection.prepare(query.toSQL());

                    // The condition's value is bound through SQLLiteBinder after prepare, not
                    // written into the SQL text.
                    query.bind(new SQLLiteBinder(st));

                    st.step();

                    return st.hasRow();
                } finally {
                    if (st != null) st.dispose();
                }

            }
        });
    }

    /**
     * Uses the shared entity id, created and modified columns plus a text key and an integer
     * value.
     */
    private static SQLCreateTableQuery getCreateMetaTableQuery() {
        return SQLQuery.createTable(TABLE_NAME)
                .addColumn(new PrimaryKeyColumn(EntityDAO.ENTITY_ID))
                .addColumn(new LongColumn(EntityDAO.CREATED_TIME))
                .addColumn(new LongColumn(EntityDAO.MODIFIED_TIME))
                .addColumn(new TextColumn(KEY, true))
                .addColumn(new IntColumn(VALUE));
    }


    /**
     * Writes only the key and value columns; complete() waits for the job, so the row exists when
     * this returns.
     */
    public static void insertMetaDbVersion(SQLiteQueue dbQueue, final int dbVersion) {
        dbQueue.execute(new SQLiteJob<Void>() {
            @Override
            protected Void job(SQLiteConnection connection) throws Throwable {

                SQLiteStatement st = null;

                try {
                    SQLQuery query = SQLQuery.insertInto(TABLE_NAME)
                            .addColumnValue(new TextColumn(KEY, DB_VERSION))
                            .addColumnValue(new IntColumn(VALUE, dbVersion));

                    st = connection.prepare(query.toSQL());

                    query.bind(new SQLLiteBinder(st));

                    st.step();
                } finally {
                    if (st != null) st.dispose();
                }

                return null;
            }
        }).complete();
    }

    /**
     * Rewrites the value of every row with the db_version key and blocks until the job has run.
     */
    public static void updateMetaDbVersion(SQLiteQueue dbQueue, final int dbVersion) {
        dbQueue.execute(new SQLiteJob<Void>() {
            @Override
            protected Void job(SQLiteConnection connection) throws Throwable {

                SQLiteStatement st = null;
                try {
                    SQLQuery query = SQLQuery.updateFrom(TABLE_NAME)
                            .setColumnValue(new IntColumn(VALUE, dbVersion))
                            .where(Condition.eq(KEY, DB_VERSION));

                    st = connection.prepare(query.toSQL());

                    query.bind(new SQLLiteBinder(st));

                    st.step();
                } finally {
                    if (st != null) st.dispose();
                }
                return null;
            }
        }).complete();
    }


    /**
     * Returns the value of the first matching row, or 0 when none exists; a fresh meta table
     * therefore reports 0.
     */
    public static Future<Integer> fetchOldVersion(SQLiteQueue dbQueue) {
        return dbQueue.execute(new SQLiteJob<Integer>() {
            @Override
            protected Integer job(SQLiteConnection connection) throws Throwable {
                SQLiteStatement st = null;
                try {
                    SQLQuery query = SQLQuery.select(VALUE).from(TABLE_NAME).where(Condition.eq(KEY, DB_VERSION));
                    st = connection.prepare(query.toSQL());
                    query.bind(new SQLLiteBinder(st));
                    st.step();
                    if (st.hasRow()) {
                        return st.columnInt(0);
                    }
                } finally {
                    if (st != null) st.dispose();
                }
                return 0;
            }
        });
    }

}
