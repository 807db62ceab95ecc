/*
 * Maps Entity subclasses to one SQLite table each through sqlite4java job queues: reads default to
 * the read queue, while every insert, update, delete, schema and clear job goes to the write
 * queue. Subclasses give the table name and extra columns through getDBColumns, which feeds
 * create, insert and update alike, and read rows back by column position through getEntity and
 * setSharedProperty. Rows start with entity_id, created_time and modified_time, so subclass
 * columns begin at getBaseColumnOffset. Async methods return the queue's future; the Sync and get
 * methods block until the job finishes.
 */
package com.obletec.howler;

import com.almworks.sqlite4java.SQLiteConnection;
import com.almworks.sqlite4java.SQLiteException;
import com.almworks.sqlite4java.SQLiteJob;
import com.almworks.sqlite4java.SQLiteQueue;
import com.almworks.sqlite4java.SQLiteStatement;
import com.obletec.howler.db.SQLCreateTableQuery;
import com.obletec.howler.db.SQLDeleteQuery;
import com.obletec.howler.db.SQLIndexQuery;
import com.obletec.howler.db.SQLInsertQuery;
import com.obletec.howler.db.SQLLiteBinder;
import com.obletec.howler.db.SQLQuery;
import com.obletec.howler.db.SQLSelectQuery;
import com.obletec.howler.db.SQLUpdateQuery;
import com.obletec.howler.db.column.Column;
import com.obletec.howler.db.column.ForeignKey;
import com.obletec.howler.db.column.LongColumn;
import com.obletec.howler.db.column.PrimaryKeyColumn;
import com.obletec.howler.db.condition.Condition;
import com.obletec.howler.service.ExceptionLogger;
import com.obletec.howler.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public abstract class EntityDAO<T extends Entity> {

    public static final String ENTITY_ID = "entity_id";
    public static final String CREATED_TIME = "created_time";
    public static final String MODIFIED_TIME = "modified_time";

    private static final String TAG = "EntityDAO";

    /**
     * Reads can be routed to either queue through the overloads taking a queue; close stops only
     * the write queue.
     */
    private final SQLiteQueue readQueue;
    private final SQLiteQueue writeQueue;

    /**
     * Instantiated reflectively in getEntity for each row read.
     */
    private Class<T> entityClass;

    public EntityDAO(SQLiteQueue readQueue, SQLiteQueue writeQueue, Class<T> clazz) {
        this.readQueue = readQueue;
        this.writeQueue = writeQueue;
        this.entityClass = clazz;
    }

    public SQLiteQueue getWriteQueue() {
        return writeQueue;
    }

    public SQLiteQueue getReadQueue() {
        return readQueue;
    }

    protected abstract String getTableName();

    public void createTableIfNeeded() {
        // Foreign keys are added to the create query before it is rendered, and index queries run
        // only after the table exists, all in one write job.
        class CreateTableJob extends SQLiteJob<Void> {
            @Override
            protected Void job(SQLiteConnection sqLiteConnection) throws Throwable {
                SQLCreateTableQuery createTableQuery = getCreateTableQuery();
                for (ForeignKey key : getForeignKey()) {
                    createTableQuery.addForeignKey(key);
                }
                sqLiteConnection.exec(createTableQuery.toSQL());

                SQLIndexQuery[] indexQueries = getIndexQueries();
                for(SQLIndexQuery query: indexQueries) {
                    sqLiteConnection.exec(query.toSQL());
                }
                return null;
            }
        }
        // complete() blocks the caller until the schema job has run on the write queue.
        getWriteQueue().execute(new CreateTableJob()).complete();
    }

    protected SQLIndexQuery[] getIndexQueries() {
        return new SQLIndexQuery[0];
    }

    protected ForeignKey[] getForeignKey() {
        return new ForeignKey[0];
    }

    public Future<Void> upgradeTable(final int oldVersion) {
        return getWriteQueue().execute(new SQLiteJob<Void>() {
            @Override
            protected Void job(SQLiteConnection sqLiteConnection) throws Throwable {
                upgrade(sqLiteConnection, oldVersion);
                return null;
            }
        });
    }

    /**
     * Does nothing by default; subclasses change the schema here, on the write queue's connection.
     */
    protected void upgrade(SQLiteConnection sqLiteConnection, int oldVersion) throws SQLiteException {
    }

    public Future insertOrUpdate(final T entity) {
        // An entity with an id is updated and one without is inserted, so the future holds a
        // Boolean or a Long respectively.
        return entity.isInserted() ? update(entity) : insert(entity);
    }

    public Future<Long> insert(final T entity) {
        return getWriteQueue().execute(new SQLiteJob<Long>() {
            @Override
            protected Long job(SQLiteConnection sqLiteConnection) throws Throwable {
                SQLiteStatement st = null;
                try {
                    st = executeQuery(sqLiteConnection, getInsertQuery(entity));
                } finally {
                    if (st != null)
                        st.dispose();
                }
                // Read on the same connection inside the same job, so no other write can come in
                // between and the id belongs to this row; it is also stored on the entity.
                final long entityId = sqLiteConnection.getLastInsertId();
                entity.setEntityId(entityId);
                return entityId;
            }
        });
    }
    
    /**
     * Runs all inserts in one transaction, but unlike the single insert it leaves the entities'
     * ids unset.
     */
    public Future<Void> insert(final List<T> entities) {
        return getWriteQueue().execute(new SQLiteJob<Void>() {
            @Override
            protected Void job(SQLiteConnection sqLiteConnection) throws Throwable {
            	sqLiteConnection.exec("BEGIN TRANSACTION");
            	for(T entity: entities) {
            		SQLiteStatement st = null;
                    try {
                        st = executeQuery(sqLiteConnection, getInsertQuery(entity));
                    } finally {
                        if (st != null)
                            st.dispose();
                    }
                }
            	sqLiteConnection.exec("COMMIT TRANSACTION");
                return null;
            }
        });
    }

    /**
     * Blocks for the insert and turns any failure or interruption into an unchecked exception.
     */
    public void insertSync(T entity) {
        try {
            insert(entity).get();
        } catch (Exception e) {
            throw new RuntimeException("Fail to insert entity with error", e);
        }

    }

    /**
     * Returns null when no row has this id.
     */
    public T get(long entityId) {
        final SQLSelectQuery query = getSelectQuery(entityId);
        return get(query);
    }

    public List<T> get(List<Long> entityIds) {
        final SQLSelectQuery query = getSelectQuery(entityIds);
        return getEntities(query);
    }

    public T get(Column column) {
        // The column's value is cast to String, so columns holding other types fail here with
        // ClassCastException.
        final SQLSelectQuery query = SQLQuery.select("*").from(getTableName()).where(Condition.eq(column.getName(), (String) column.getValue()));
        return get(query);
    }

    public T get(Column column, SQLiteQueue queue) {
        final SQLSelectQuery query = SQLQuery.select("*").from(getTableName()).where(Condition.eq(column.getName(), (String) column.getValue()));
        return get(query, queue);
    }

    public T get(SQLSelectQuery query) {
        return get(query, getReadQueue());
    }

    /**
     * Only the first matching row becomes an entity; any error is rethrown wrapped, and complete()
     * blocks until the chosen queue has run the job.
     */
    public T get(final SQLSelectQuery query, SQLiteQueue queue) {
        SQLiteJob<T> selectJob = new SQLiteJob<T>() {
            @Override
            protected T job(SQLiteConnection sqLiteConnection) throws Throwable {
                SQLiteStatement st = null;
                try {
                    st = sqLiteConnection.prepare(query.toSQL());
                    query.bind(new SQLLiteBinder(st));
                    if (st.step()) {
                        return getEntity(st);
                    }
                    return null;
                } catch (Exception e) {
                    throw new RuntimeException("Fail to get entity", e);
                } finally {
                    if (st != null) {
                        st.dispose();
                    }
                }
            }
        };
        return queue.execute(selectJob).complete();
    }

    public void loadRelation(T entity) {
    }

    public List<T> getEntities(SQLSelectQuery query) {
        return getEntities(query, readQueue);
    }

    /**
     * Returns an empty list when nothing matches; the SQL is logged before the job is queued.
     */
    public List<T> getEntities(final SQLSelectQuery query, SQLiteQueue queue) {
        Log.finest(this, query.toSQL());
        SQLiteJob<List<T>> selectJob = new SQLiteJob<List<T>>() {
            @Override
            protected List<T> job(SQLiteConnection sqLiteConnection) throws Throwable {
                SQLiteStatement st = null;
                List<T> entities = new ArrayList<T>();
                try {
                    st = sqLiteConnection.prepare(query.toSQL());
                    query.bind(new SQLLiteBinder(st));
                    while (st.step()) {
                        T e = getEntity(st);
                        entities.add(e);
                    }
                    return entities;
                } catch (Exception e) {
                    throw new RuntimeException("Fail to get entity", e);
                } finally {
                    if (st != null) {
                        st.dispose();
                    }
                }
            }
        };
        return queue.execute(selectJob).complete();
    }

    /**
     * Steps once, which is enough for insert, update and delete, and hands back the undisposed
     * statement, which the caller must dispose.
     */
    private SQLiteStatement executeQuery(SQLiteConnection connection, SQLQuery query) throws Exception {
        Log.finest(this, query.toString());
        SQLiteStatement st = connection.prepare(query.toSQL());
        query.bind(new SQLLiteBinder(st));
        st.step();
        return st;
    }

    /**
     * One statement is prepared from the first entity's SQL, then reset and rebound for each later
     * entity, so every update query must render the same SQL, which holds while getDBColumns
     * returns the same columns in the same order.
     */
    public Future<Void> update(final List<T> entities) {
        return getWriteQueue().execute(new SQLiteJob<Void>() {
            @Override
            protected Void job(SQLiteConnection sqLiteConnection) throws Throwable {
                SQLiteStatement st = null;
                try {
                    for(T entity: entities) {
                        SQLQuery query = getUpdateQuery(entity);
                        if(st == null) {
                            st = sqLiteConnection.prepare(query.toSQL());
                        } else {
                            st.reset();
                        }
                        query.bind(new SQLLiteBinder(st));
                        st.step();
                    }
                } finally {
                    if (st != null)
                        st.dispose();
                }
                return null;
            }
        });
    }
    
    /**
     * The future holds false when the update throws, rather than failing; the error is logged.
     */
    public Future<Boolean> update(final T entity) {
        return getWriteQueue().execute(new SQLiteJob<Boolean>() {
            @Override
            protected Boolean job(SQLiteConnection sqLiteConnection) throws Throwable {
                boolean success = false;
                SQLiteStatement st = null;
                try {
                    // An entity without an id makes getUpdateQuery throw inside this try, so the
                    // future holds false rather than failing.
                    st = executeQuery(sqLiteConnection, getUpdateQuery(entity));
                    
                    success = true;
                } catch (Exception e) {
                    Log.severe(EntityDAO.this, "Fail to update entity", e);
                    ExceptionLogger.getInstance().log(e);
                    success = false;
                } finally {
                    if (st != null)
                        st.dispose();
                }
                return success;
            }
        });
    }

    public void updateSync(T entity) {
        try {
            // Blocks for the update; the Boolean result is discarded and any wait failure is
            // logged, not thrown.
            update(entity).get();
        } catch (Exception e) {
            Log.severe(this, "Update sync failed", e);
            ExceptionLogger.getInstance().log(e);
        }
    }

    /**
     * Any exception, including a missing id in getDeleteQuery, yields false without logging.
     */
    public Future<Boolean> remove(final T entity) {
        return getWriteQueue().execute(new SQLiteJob<Boolean>() {
            @Override
            protected Boolean job(SQLiteConnection sqLiteConnection) throws Throwable {
                boolean success = false;
                SQLiteStatement st = null;
                try {
                    st = executeQuery(sqLiteConnection, getDeleteQuery(entity));
                    success = true;
                } catch (Exception e) {
                    success = false;
                } finally {
                    if (st != null)
                        st.dispose();
                }
                return success;
            }
        });
    }

    /**
     * This method is automatically called during getUpdateQuery and
     * getInsertQuery.
     */
    protected List<Column> getDBColumns(T entity) {
        // With a null entity, as getCreateTableQuery passes, the values are zero and only the
        // columns themselves matter; overrides must accept null and keep their column order in
        // step with how getEntity reads rows.
        List<Column> columnList = new ArrayList<Column>();
        columnList.add(new LongColumn(CREATED_TIME, entity == null ? 0 : entity.getCreatedTime()));
        columnList.add(new LongColumn(MODIFIED_TIME, entity == null ? 0 : entity.getModifiedTime()));
        return columnList;
    }

    private SQLCreateTableQuery getCreateTableQuery() {
        SQLCreateTableQuery query = SQLQuery.createTable(getTableName());
        // The primary key is added first so entity_id is column 0 in rows read by
        // setSharedProperty.
        query.addColumn(new PrimaryKeyColumn(ENTITY_ID));
        for (Column c : getDBColumns(null)) {
            query.addColumn(c);
        }
        return query;
    }

    private SQLInsertQuery getInsertQuery(T entity) {
        SQLInsertQuery query = SQLQuery.insertInto(getTableName());
        for (Column c : getDBColumns(entity)) {
            query.addColumnValue(c);
        }
        return query;
    }

    protected SQLSelectQuery getSelectQuery(long entityId) {
        return SQLQuery.select("*").from(getTableName()).where(Condition.eq(ENTITY_ID, entityId));
    }

    protected SQLSelectQuery getSelectQuery(List<Long> entityIds) {
        return SQLQuery.select("*").from(getTableName()).where(Condition.longIn(ENTITY_ID, entityIds));
    }

    private SQLUpdateQuery getUpdateQuery(T entity) {
        SQLUpdateQuery query = SQLQuery.updateFrom(getTableName());
        for (Column c : getDBColumns(entity)) {
            query.setColumnValue(c);
        }
        // Matches the row by entity_id, so the entity must already be saved.
        query.where(Condition.eq(ENTITY_ID, entity.getEntityId().longValue()));
        return query;
    }

    private SQLDeleteQuery getDeleteQuery(T entity) {
        return SQLQuery.deleteFrom(getTableName()).where(Condition.eq(ENTITY_ID, entity.getEntityId().longValue()));
    }

    protected int getBaseColumnOffset() {
        // Counts entity_id, created_time and modified_time, the first three columns of every
        // table, so subclass columns are read from index 3 onward.
        return 3;
    }

    protected T getEntity(SQLiteStatement st) throws Exception {
        // The entity class must provide a public no-arg constructor.
        T e = entityClass.getConstructor().newInstance();
        setSharedProperty(st, e);
        return e;
    }

    public SQLiteJob<Void> clearData() {
        // Deletes every row but keeps the table; the job is returned without waiting for it to
        // run.
        return getWriteQueue().execute(new SQLiteJob<Void>() {
            @Override
            protected Void job(SQLiteConnection sqLiteConnection) throws Throwable {
                sqLiteConnection.exec("DELETE FROM " + getTableName());
                return null;
            }
        });
    }

    protected void setSharedProperty(SQLiteStatement st, T entity) throws SQLiteException {
        // Reads by position, relying on select * returning columns in creation order: entity_id,
        // created_time, modified_time.
        entity.setEntityId(st.columnLong(0));
        entity.setCreatedTime(st.columnLong(1));
        entity.setModifiedTime(st.columnLong(2));
    }

    public void close() {
        try {
            // stop(true) lets queued write jobs finish before the queue thread ends, and join
            // waits for that; the read queue is not stopped.
            getWriteQueue().stop(true).join();
        } catch (InterruptedException e) {
            Log.severe(TAG, "Stopping write queue failed", e);
            ExceptionLogger.getInstance().log(e);
        }
    }

    public boolean removeSync(T entity) {
        boolean success = false;
        try {
            // Interruption or a failed job gives false, as does any error already caught inside
            // remove.
            success = remove(entity).get();
        } catch (ExecutionException | InterruptedException e) {
            Log.severe(this, "Fail to remove entity: " + e.getLocalizedMessage());
            e.printStackTrace();
            success = false;
        }
        return success;
    }
}
