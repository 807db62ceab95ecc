/*
 * Stores tasks in the "task" table, with type name, JSON metadata and retry flag after the base
 * entity columns, and rebuilds them by switching on the stored type. Reads run as jobs on the read
 * queue, and each public method blocks until its job finishes.
 */
package com.obletec.howler.task;

import com.almworks.sqlite4java.SQLiteConnection;
import com.almworks.sqlite4java.SQLiteJob;
import com.almworks.sqlite4java.SQLiteQueue;
import com.almworks.sqlite4java.SQLiteStatement;
import com.obletec.howler.EntityDAO;
import com.obletec.howler.db.SQLLiteBinder;
import com.obletec.howler.db.SQLQuery;
import com.obletec.howler.db.SQLSelectQuery;
import com.obletec.howler.db.column.BooleanColumn;
import com.obletec.howler.db.column.Column;
import com.obletec.howler.db.column.TextColumn;
import com.obletec.howler.db.condition.Condition;

import java.util.ArrayList;
import java.util.List;

public class TaskDAO extends EntityDAO<Task> {

    public static final String TABLE_NAME = "task";
    public static final String TYPE = "type";
    public static final String TASK_META = "task_meta";
    public static final String IS_RETRY = "retry";

    public TaskDAO(SQLiteQueue readQueue, SQLiteQueue writeQueue) {
        super(readQueue, writeQueue, Task.class);
    }

    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }

    @Override
    protected List<Column> getDBColumns(Task entity) {
        List<Column> columns = super.getDBColumns(entity);
        // With a null entity the columns carry null values and retry false.
        columns.add(new TextColumn(TYPE, entity == null ? null : entity.getTaskType().toString()));
        columns.add(new TextColumn(TASK_META, entity == null ? null : entity.getTaskMeta().toString()));
        columns.add(new BooleanColumn(IS_RETRY, entity != null && entity.isRetry()));
        return columns;
    }

    @Override
    protected Task getEntity(SQLiteStatement statement) throws Exception {
        // The three task columns are read at fixed offsets after the base columns, in the order
        // getDBColumns adds them: type, then metadata, then retry.
        final int baseOffset = getBaseColumnOffset();
        // valueOf throws IllegalArgumentException if the stored name matches no TaskType.
        Task.TaskType taskType = Task.TaskType.valueOf(statement.columnString(baseOffset));
        String taskMeta = statement.columnString(baseOffset + 1);
        // The boolean is stored as an integer, and only 1 reads as true.
        boolean isRetry = statement.columnInt(baseOffset + 2) == 1;
        Task task = null;
        switch (taskType) {
            case SEND_MESSAGE:
                task = new SendMessageTask(taskMeta);
                break;
        }
        if (isRetry) {
            task.setRetry();
        }
        setSharedProperty(statement, task);
        return task;
    }

    public List<Task> getTasks() {
        class GetTasksJob extends SQLiteJob<List<Task>> {
            @Override
            protected List<Task> job(SQLiteConnection connection) throws Throwable {
                // Loads every row in no defined order; callers wanting priority order must sort
                // them.
                SQLSelectQuery selectQuery = SQLQuery.select("*").from(getTableName());
                SQLiteStatement statement = connection.prepare(selectQuery.toSQL());
                List<Task> tasks = new ArrayList<>();
                try {
                    while (statement.step()) {
                        Task task = getEntity(statement);
                        tasks.add(task);
                    }
                } finally {
                    // Disposed in finally so the statement is released even when rebuilding a row
                    // throws.
                    statement.dispose();
                }

                return tasks;
            }
        }
        // complete() blocks the calling thread until the job has run on the read queue.
        return getReadQueue().execute(new GetTasksJob()).complete();
    }

    public int getTaskCounts(final Task.TaskType taskType) {
        return getReadQueue().execute(new SQLiteJob<Integer>() {
            @Override
            protected Integer job(SQLiteConnection connection) throws Throwable {
                // Counts rows whose type column equals the enum name. COUNT always yields one row,
                // so a single step is enough before reading column 0.
                SQLSelectQuery selectQuery = SQLQuery.select("COUNT(*)").from(getTableName())
                        .where(Condition.eq(TYPE, taskType.toString()));
                SQLiteStatement statement = connection.prepare(selectQuery.toSQL());
                try {
                    selectQuery.bind(new SQLLiteBinder(statement));
                    statement.step();
                    return statement.columnInt(0);
                } finally {
                    statement.dispose();
                }
            }
        }).complete();
    }

}
