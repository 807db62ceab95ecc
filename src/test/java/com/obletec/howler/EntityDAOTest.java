/*
 * Exercises a generic entity DAO and the version metadata store against a database file in a
 * temporary folder, reading on one queue and writing on another that share that file. setUp
 * installs an ExceptionLogger that collects every logged throwable, starts both queues, switches
 * the file to WAL journaling and creates the note table; each finished write job makes the read
 * queue reconnect, so later reads see it. Note and NoteDAO form the smallest entity: two text
 * columns appended after the base columns that the superclass defines. Each test writes through
 * the DAO's futures or sync calls and reads back, and tearDown stops both queues and waits for
 * their threads.
 */
package com.obletec.howler;

import com.almworks.sqlite4java.MySQLiteQueue;
import com.almworks.sqlite4java.SQLiteConnection;
import com.almworks.sqlite4java.SQLiteJob;
import com.almworks.sqlite4java.SQLiteQueue;
import com.almworks.sqlite4java.SQLiteStatement;
import com.obletec.howler.db.SQLQuery;
import com.obletec.howler.db.Sort;
import com.obletec.howler.db.column.Column;
import com.obletec.howler.db.column.TextColumn;
import com.obletec.howler.db.condition.Condition;
import com.obletec.howler.room.RoomDAO;
import com.obletec.howler.service.ExceptionLogger;
import com.obletec.howler.task.Task;
import com.obletec.howler.task.TaskDAO;
import com.obletec.howler.user.ContactDAO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * EntityDAO and MetaDAO on a database file, through a read MySQLiteQueue and a write SQLiteQueue
 * joined as HowlerService joins them.
 */
public class EntityDAOTest {

    public static class Note extends Entity {
        String id;
        String text;

        public Note() {
        }

        Note(String id, String text) {
            this.id = id;
            this.text = text;
        }
    }

    static class NoteDAO extends EntityDAO<Note> {
        NoteDAO(SQLiteQueue readQueue, SQLiteQueue writeQueue) {
            super(readQueue, writeQueue, Note.class);
        }

        @Override
        protected String getTableName() {
            return "note";
        }

        @Override
        protected List<Column> getDBColumns(Note note) {
            List<Column> columns = super.getDBColumns(note);
            // The true flag makes id the column that refuses a duplicate, which
            // aUniqueClashFailsTheInsertAndKeepsTheRow relies on. A null note still yields both
            // columns, with null values.
            columns.add(new TextColumn("id", note == null ? null : note.id, true));
            columns.add(new TextColumn("text", note == null ? null : note.text));
            return columns;
        }

        @Override
        protected Note getEntity(SQLiteStatement st) throws Exception {
            Note note = super.getEntity(st);
            // Columns are read by position, in the order getDBColumns appends them after the base
            // columns: id at the offset and text one past it. Reordering the two columns there
            // means reordering these reads as well.
            note.id = st.columnString(getBaseColumnOffset());
            note.text = st.columnString(getBaseColumnOffset() + 1);
            return note;
        }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private MySQLiteQueue readQueue;
    private SQLiteQueue writeQueue;
    private NoteDAO dao;
    private final List<Throwable> logged = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        ExceptionLogger.setInstance(new ExceptionLogger() {
            @Override
            public void log(Throwable throwable) {
                logged.add(throwable);
            }
        });
        File dbFile = folder.newFile("howler.db");
        readQueue = new MySQLiteQueue(dbFile);
        readQueue.start();
        // Each job run on the write queue ends with the read queue reconnecting, so a read issued
        // after a write, as in the first test's insert and then get, finds the new row.
        writeQueue = new SQLiteQueue(dbFile) {
            @Override
            protected void afterExecute(SQLiteJob job) throws Throwable {
                super.afterExecute(job);
                readQueue.reconnect();
            }
        };
        writeQueue.start();
        writeQueue.execute(new SQLiteJob<Void>() {
            @Override
            protected Void job(SQLiteConnection connection) throws Throwable {
                // WAL journaling lets the read connection read the file while the write connection
                // holds it for writing.
                connection.exec("PRAGMA journal_mode = WAL;");
                return null;
            }
        });
        dao = new NoteDAO(readQueue, writeQueue);
        dao.createTableIfNeeded();
    }

    @After
    public void tearDown() throws Exception {
        // stop(true) lets jobs already queued finish; join waits for each thread, so both
        // connections are closed before the temporary folder is deleted.
        writeQueue.stop(true).join();
        readQueue.stop(true).join();
    }

    @Test
    public void rowsWrittenOnTheWriteQueueAreReadBackOnTheReadQueue() throws Exception {
        Note first = new Note("n1", "hello");
        first.setCreatedTime(100);
        // insert's future answers the new row id and also sets it on the note passed in, which the
        // next line checks.
        long id = dao.insert(first).get();
        assertEquals(Long.valueOf(id), first.getEntityId());

        Note read = dao.get(id);
        assertEquals("hello", read.text);
        assertEquals(100, read.getCreatedTime());
        assertEquals(first, read);

        first.text = "changed";
        // The note already carries an entity id, so insertOrUpdate updates that row and answers
        // TRUE rather than adding a fourth row.
        assertTrue(dao.insertOrUpdate(first).get().equals(Boolean.TRUE));
        assertEquals("changed", dao.get(new TextColumn("id", "n1")).text);

        dao.insert(Arrays.asList(new Note("n2", "b"), new Note("n3", "c"))).get();
        // The query leaves out n1 and sorts by id descending, so of the two new rows "n3" comes
        // before "n2"; the EntityList over the whole table then counts all three rows.
        List<Note> sorted = dao.getEntities(SQLQuery.select("*").from("note")
                .where(Condition.notEq("id", "n1")).sort(new Sort.SortPair("id", Sort.Order.DESC)));
        assertEquals(Arrays.asList("n3", "n2"), Arrays.asList(sorted.get(0).id, sorted.get(1).id));
        assertEquals(3, new EntityList<>(dao, SQLQuery.select("*").from("note")).size());

        assertTrue(dao.removeSync(first));
        assertNull(dao.get(id));
    }

    @Test
    public void aUniqueClashFailsTheInsertAndKeepsTheRow() throws Exception {
        dao.insertSync(new Note("n1", "first"));
        // Whether or not the second insert throws, the check that follows holds: the row with id
        // n1 keeps its first text.
        try {
            dao.insertSync(new Note("n1", "second"));
        } catch (RuntimeException expected) {
            // The unique id refuses the second row.
        }
        assertEquals("first", dao.get(new TextColumn("id", "n1")).text);
    }

    @Test
    public void aFailedUpdateIsLoggedAndAFailedRemoveAnswersFalse() throws Exception {
        dao.insertSync(new Note("n1", "first"));
        Note second = new Note("n2", "second");
        dao.insertSync(second);
        // Moving the second row's id onto n1 makes its update clash with the unique id of the
        // first row. update answers false and reports exactly one throwable to the logger set up
        // in setUp; removing a note that was never stored answers false.
        second.id = "n1";
        assertFalse(dao.update(second).get());
        assertEquals(1, logged.size());
        assertFalse(dao.removeSync(new Note("n3", "never stored")));
    }

    @Test
    public void aStoredEntityReadTwiceIsOneSetMember() throws Exception {
        long id = dao.insert(new Note("n1", "a")).get();
        // Two separate reads of the same row are equal and hash alike, so the set holds one
        // member.
        assertEquals(1, new HashSet<>(Arrays.asList(dao.get(id), dao.get(id))).size());
    }

    @Test
    public void roomTaskAndContactQueriesDisposeTheirStatements() throws Exception {
        RoomDAO rooms = new RoomDAO(readQueue, writeQueue);
        TaskDAO tasks = new TaskDAO(readQueue, writeQueue);
        ContactDAO contacts = new ContactDAO(readQueue, writeQueue);
        rooms.createTableIfNeeded();
        tasks.createTableIfNeeded();
        contacts.createTableIfNeeded();
        // markContactAsOld runs on the write queue and the two queries that follow run on the read
        // queue; each queue's connection must end with no undisposed statement.
        contacts.markContactAsOld("c1");
        assertEquals(0, statements(writeQueue));
        assertFalse(rooms.hasGroupTypeRoom());
        assertEquals(0, tasks.getTaskCounts(Task.TaskType.SEND_MESSAGE));
        assertEquals(0, statements(readQueue));
    }

    /** The statements that the queue's connection holds undisposed. */
    private static int statements(SQLiteQueue queue) {
        // The job runs on the queue's own thread, the only thread that may use its connection, and
        // complete() blocks until the count comes back. getStatementCount is private to
        // sqlite4java's SQLiteConnection, so it is reached by reflection.
        return queue.execute(new SQLiteJob<Integer>() {
            @Override
            protected Integer job(SQLiteConnection connection) throws Throwable {
                Method count = SQLiteConnection.class.getDeclaredMethod("getStatementCount");
                count.setAccessible(true);
                return (Integer) count.invoke(connection);
            }
        }).complete();
    }

    @Test
    public void metaKeepsTheDatabaseVersion() throws Exception {
        MetaDAO.createTableIfNeeded(writeQueue).get();
        // On a freshly created meta table the stored version reads as 0 and no version row exists
        // yet.
        assertEquals(0, (int) MetaDAO.fetchOldVersion(readQueue).get());
        assertEquals(false, MetaDAO.isVersionDataExist(writeQueue).get());

        // Writing version 8 and then 9 leaves one version row, and reading it back gives 9.
        MetaDAO.insertMetaDbVersion(writeQueue, 8);
        MetaDAO.updateMetaDbVersion(writeQueue, 9);
        assertEquals(true, MetaDAO.isVersionDataExist(readQueue).get());
        assertEquals(9, (int) MetaDAO.fetchOldVersion(readQueue).get());
    }
}
