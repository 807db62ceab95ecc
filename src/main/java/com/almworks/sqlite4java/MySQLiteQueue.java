package com.almworks.sqlite4java;

import java.io.File;

/**
 * The app's own read queue, placed in sqlite4java's package to run jobs itself. reconnect() has
 * the next job run on a newly opened connection, so reads see what the write queue committed.
 */
public class MySQLiteQueue extends SQLiteQueue {
    private SQLiteConnection connection;
    private volatile boolean reconnectRequested;

    public MySQLiteQueue(File databaseFile) {
        super(databaseFile);
    }

    /**
     * May be called from any thread; the queue reopens its connection before its next job.
     */
    public void reconnect() {
        reconnectRequested = true;
    }

    @Override
    protected SQLiteConnection openConnection() throws SQLiteException {
        connection = super.openConnection();
        return connection;
    }

    /**
     * The queue hands in the connection it opened first; the one in use may be a newer one.
     */
    @Override
    protected void disposeConnection(SQLiteConnection ignored) {
        super.disposeConnection(connection);
        connection = null;
    }

    @Override
    protected void executeJob(SQLiteJob job) throws Throwable {
        if (job == null) {
            return;
        }
        if (reconnectRequested) {
            reconnectRequested = false;
            super.disposeConnection(connection);
            initConnection(openConnection());
        }
        try {
            job.execute(connection, this);
            afterExecute(job);
        } catch (Throwable e) {
            handleJobException(job, e);
        }
    }
}
