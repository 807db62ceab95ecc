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
import com.obletec.howler.service.ExceptionLogger;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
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
            columns.add(new TextColumn("id", note == null ? null : note.id, true));
            columns.add(new TextColumn("text", note == null ? null : note.text));
            return columns;
        }

        @Override
        protected Note getEntity(SQLiteStatement st) throws Exception {
            Note note = super.getEntity(st);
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

    @Before
    public void setUp() throws Exception {
        ExceptionLogger.setInstance(new ExceptionLogger() {
            @Override
            public void log(Throwable throwable) {
            }
        });
        File dbFile = folder.newFile("howler.db");
        readQueue = new MySQLiteQueue(dbFile);
        readQueue.start();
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
                connection.exec("PRAGMA journal_mode = WAL;");
                return null;
            }
        });
        dao = new NoteDAO(readQueue, writeQueue);
        dao.createTableIfNeeded();
    }

    @After
    public void tearDown() throws Exception {
        writeQueue.stop(true).join();
        readQueue.stop(true).join();
    }

    @Test
    public void rowsWrittenOnTheWriteQueueAreReadBackOnTheReadQueue() throws Exception {
        Note first = new Note("n1", "hello");
        first.setCreatedTime(100);
        long id = dao.insert(first).get();
        assertEquals(Long.valueOf(id), first.getEntityId());

        Note read = dao.get(id);
        assertEquals("hello", read.text);
        assertEquals(100, read.getCreatedTime());
        assertEquals(first, read);

        first.text = "changed";
        assertTrue(dao.insertOrUpdate(first).get().equals(Boolean.TRUE));
        assertEquals("changed", dao.get(new TextColumn("id", "n1")).text);

        dao.insert(Arrays.asList(new Note("n2", "b"), new Note("n3", "c"))).get();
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
        try {
            dao.insertSync(new Note("n1", "second"));
        } catch (RuntimeException expected) {
            // The unique id refuses the second row.
        }
        assertEquals("first", dao.get(new TextColumn("id", "n1")).text);
    }

    @Test
    public void metaKeepsTheDatabaseVersion() throws Exception {
        MetaDAO.createTableIfNeeded(writeQueue).get();
        assertEquals(0, (int) MetaDAO.fetchOldVersion(readQueue).get());
        assertEquals(false, MetaDAO.isVersionDataExist(writeQueue).get());

        MetaDAO.insertMetaDbVersion(writeQueue, 8);
        MetaDAO.updateMetaDbVersion(writeQueue, 9);
        assertEquals(true, MetaDAO.isVersionDataExist(readQueue).get());
        assertEquals(9, (int) MetaDAO.fetchOldVersion(readQueue).get());
    }
}
