/*
 * Stores and reads chat messages through sqlite4java job queues: reads go through the read queue,
 * and markAllRead goes through the write queue, both passed to the constructor. getDBColumns turns
 * a message into its row and getEntity rebuilds it by position, so the two must keep the same
 * column order. After a message is read, withRelations attaches its sender and, for stickers, its
 * sticker through further lookups on the same queue. Counts run as separate jobs in count and
 * countByRoom, which read the result columns directly by index.
 */
package com.obletec.howler.message;

import com.almworks.sqlite4java.SQLiteConnection;
import com.almworks.sqlite4java.SQLiteJob;
import com.almworks.sqlite4java.SQLiteQueue;
import com.almworks.sqlite4java.SQLiteStatement;
import com.obletec.howler.EntityDAO;
import com.obletec.howler.db.SQLIndexQuery;
import com.obletec.howler.db.SQLLiteBinder;
import com.obletec.howler.db.SQLQuery;
import com.obletec.howler.db.SQLSelectQuery;
import com.obletec.howler.db.Sort;
import com.obletec.howler.db.column.BooleanColumn;
import com.obletec.howler.db.column.Column;
import com.obletec.howler.db.column.TextColumn;
import com.obletec.howler.db.condition.Condition;
import com.obletec.howler.sticker.StickerDAO;
import com.obletec.howler.user.ObletecUserDAO;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

/**
 * Messages of every type in one table; the type column picks the class on read, and the meta is
 * kept as its JSON text. Lists come in created order. Messages read through this DAO carry their
 * sender user and, for stickers, the local sticker.
 */
public class MessageDAO extends EntityDAO<Message> {
    public static final String TABLE_NAME = "message";

    /**
     * getEntity reads these columns back by position, so the order in which getDBColumns adds them
     * is what matters, not the names alone.
     */
    private static final String ID = "id", TYPE = "type", ROOM_ID = "room_id", SENDER_USER_ID = "sender_user_id",
            REQUEST_ID = "request_id", IS_READ = "is_read", IS_SENT = "is_sent", IS_CHALLENGE = "is_challenge",
            META = "meta", ERROR = "error";

    /**
     * Used only to attach related rows after a message has been read.
     */
    private final ObletecUserDAO obletecUserDAO;
    private final StickerDAO stickerDAO;

    public MessageDAO(SQLiteQueue readQueue, SQLiteQueue writeQueue, ObletecUserDAO obletecUserDAO, StickerDAO stickerDAO) {
        super(readQueue, writeQueue, Message.class);
        this.obletecUserDAO = obletecUserDAO;
        this.stickerDAO = stickerDAO;
    }

    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }

    @Override
    protected List<Column> getDBColumns(Message message) {
        // The base class's columns come first, and getEntity skips them with getBaseColumnOffset.
        // A null message gives the same columns with null or false values.
        List<Column> columns = super.getDBColumns(message);
        columns.add(new TextColumn(ID, message == null ? null : message.getId()));
        columns.add(new TextColumn(TYPE, message == null ? null : message.getType()));
        columns.add(new TextColumn(ROOM_ID, message == null ? null : message.getTo()));
        columns.add(new TextColumn(SENDER_USER_ID, message == null ? null : message.getSenderUserId()));
        columns.add(new TextColumn(REQUEST_ID, message == null ? null : message.getRequestId()));
        columns.add(new BooleanColumn(IS_READ, message != null && message.isRead()));
        columns.add(new BooleanColumn(IS_SENT, message != null && message.isSent()));
        columns.add(new BooleanColumn(IS_CHALLENGE, message != null && message.isChallenge()));
        // The meta is stored as JSON text, built by getRawMeta on each save and parsed again in
        // getEntity.
        columns.add(new TextColumn(META, message == null ? null : message.getRawMeta().toString()));
        // Only the error's message text is stored. String.valueOf turns a null text into "null",
        // so an error with no message still comes back as an error.
        columns.add(new TextColumn(ERROR, message == null || message.getError() == null ? null
                : String.valueOf(message.getError().getMessage())));
        return columns;
    }

    @Override
    protected SQLIndexQuery[] getIndexQueries() {
        // The first index serves the per-room queries, which filter on room id and sort by created
        // time. The second serves lookups by server id. The names come out as message_room_id and
        // message_id.
        return new SQLIndexQuery[]{
                new SQLIndexQuery(getTableName(), getTableName() + "_" + ROOM_ID).addColumn(ROOM_ID).addColumn(CREATED_TIME),
                new SQLIndexQuery(getTableName(), getTableName() + "_" + ID).addColumn(ID)
        };
    }

    /**
     * The indexes follow the order of getDBColumns, after the three shared columns.
     */
    @Override
    protected Message getEntity(SQLiteStatement st) throws Exception {
        // idx is the id column, the first one after the base columns. The type sits at idx + 1 and
        // is read ahead of the rest, because the factory needs it to choose the subclass before
        // any field is set.
        int idx = getBaseColumnOffset();
        Message message = MessageFactory.newMessage(st.columnString(idx + 1));
        setSharedProperty(st, message);
        message.setId(st.columnString(idx++));
        message.setType(st.columnString(idx++));
        message.setTo(st.columnString(idx++));
        message.setSenderUserId(st.columnString(idx++));
        message.setRequestId(st.columnString(idx++));
        // Booleans are stored as integers, so only 1 reads as true.
        message.setRead(st.columnInt(idx++) == 1);
        message.setSent(st.columnInt(idx++) == 1);
        message.setIsChallenge(st.columnInt(idx++) == 1);
        message.setRawMeta(new JSONObject(st.columnString(idx++)));
        // A null error column means no error. Otherwise a new Exception carries only the stored
        // text, not the original type or stack.
        String error = st.columnString(idx);
        if (error != null) {
            message.setError(new Exception(error));
        }
        return message;
    }

    @Override
    public Message get(long entityId) {
        // Overrides the base lookup by local row id so that the result also gets its relations.
        return withRelations(super.get(entityId), getReadQueue());
    }

    /**
     * Looks a message up by the server's id rather than by the local row id.
     */
    public Message getMessage(String messageId) {
        return getMessage(messageId, getReadQueue());
    }

    /**
     * The row lookup and its relations both run on the queue the caller passes in, for example the
     * write queue.
     */
    public Message getMessage(String messageId, SQLiteQueue queue) {
        return withRelations(get(new TextColumn(ID, messageId), queue), queue);
    }

    /**
     * Every message in the room, oldest first, each with its relations attached.
     */
    public List<Message> getMessagesInRoom(String roomId) {
        return getMessages(inRoom(roomId));
    }

    /**
     * A null user id excludes nobody, and a null type takes every type.
     */
    public List<Message> getMessagesInRoomExcludeUser(String roomId, String excludeUserId, String type) {
        SQLSelectQuery query = inRoom(roomId);
        if (excludeUserId != null) {
            // Each added condition is joined with AND onto the room filter, so the sender and type
            // filters only narrow the room's messages.
            query.where(Condition.and(Condition.notEq(SENDER_USER_ID, excludeUserId)));
        }
        if (type != null) {
            query.where(Condition.and(Condition.eq(TYPE, type)));
        }
        return getMessages(query);
    }

    public List<Message> getUnreadMessagesInRoom(String roomId) {
        // Still ordered oldest first, since inRoom sets the sort.
        return getMessages(inRoom(roomId).where(Condition.and(Condition.eq(IS_READ, false))));
    }

    /**
     * The first unread message created after the given time, or null.
     */
    public Message getOldestUnreadMessageInRoom(String roomId, long afterTime) {
        // inRoom's ascending order and a one-row limit make this the oldest match. The comparison
        // is strict, so a message created exactly at afterTime is skipped.
        return getFirst(inRoom(roomId).where(Condition.and(Condition.eq(IS_READ, false)),
                Condition.and(Condition.gt(CREATED_TIME, afterTime))));
    }

    /**
     * The first message created after the given time, or null.
     */
    public Message getNextMessageInRoom(String roomId, long createdTime) {
        // Strictly greater, so a message with the same createdTime as the given one is not
        // returned even if its row id is higher.
        return getFirst(inRoom(roomId).where(Condition.and(Condition.gt(CREATED_TIME, createdTime))));
    }

    public Message getLastMessageInRoom(String roomId) {
        // Descending created time, with the row id as tie-break, puts the newest message first,
        // and getFirst keeps only that row.
        return getFirst(SQLQuery.select("*").from(getTableName()).where(Condition.eq(ROOM_ID, roomId))
                .sort(new Sort.SortPair(CREATED_TIME, Sort.Order.DESC), new Sort.SortPair(ENTITY_ID, Sort.Order.DESC)));
    }

    public int getAllMessagesCount(String roomId) {
        // COUNT(*) returns one row even for an empty room, giving 0.
        return count(SQLQuery.select("COUNT(*)").from(getTableName()).where(Condition.eq(ROOM_ID, roomId)));
    }

    public int getUnreadMessagesCount() {
        // Unread messages across every room, not just one.
        return count(SQLQuery.select("COUNT(*)").from(getTableName()).where(Condition.eq(IS_READ, false)));
    }

    public int getUnreadMessagesCount(String roomId) {
        return count(SQLQuery.select("COUNT(*)").from(getTableName()).where(Condition.eq(ROOM_ID, roomId),
                Condition.and(Condition.eq(IS_READ, false))));
    }

    public int getUnreadMessagesCount(List<String> roomIds) {
        // A single total of the unread messages across all the given rooms.
        return count(SQLQuery.select("COUNT(*)").from(getTableName()).where(Condition.in(ROOM_ID, roomIds),
                Condition.and(Condition.eq(IS_READ, false))));
    }

    public int getSentMessageCount(String senderUserId) {
        return count(SQLQuery.select("COUNT(*)").from(getTableName()).where(Condition.eq(SENDER_USER_ID, senderUserId)));
    }

    /**
     * Room id to its number of unread messages; rooms with none are left out.
     */
    public Map<String, Integer> getUnreadCountForAllRooms() {
        // Each row is one room's id and its unread count, and countByRoom turns the rows into map
        // entries.
        return countByRoom(SQLQuery.select(ROOM_ID, "COUNT(*)").from(getTableName())
                .where(Condition.eq(IS_READ, false)).groupBy(ROOM_ID));
    }

    /**
     * Room id to its number of messages; rooms with none are left out.
     */
    public Map<String, Integer> getMessageCountForAllRooms() {
        return countByRoom(SQLQuery.select(ROOM_ID, "COUNT(*)").from(getTableName()).groupBy(ROOM_ID));
    }

    public Future<Void> markAllRead(final String roomId) {
        // The query is built before the job, and the job runs later on the write queue's thread,
        // which is why the variables are final.
        final SQLQuery query = SQLQuery.update(getTableName()).setColumnValue(new BooleanColumn(IS_READ, true))
                .where(Condition.eq(ROOM_ID, roomId));
        // Returns a Future at once, and the update happens when the write queue runs the job.
        // Callers that need the change in place must wait on the Future.
        return getWriteQueue().execute(new SQLiteJob<Void>() {
            @Override
            protected Void job(SQLiteConnection connection) throws Throwable {
                // dispose in finally frees the native statement even when bind or step throws.
                SQLiteStatement st = connection.prepare(query.toSQL());
                try {
                    query.bind(new SQLLiteBinder(st));
                    // An UPDATE finishes in a single step.
                    st.step();
                } finally {
                    st.dispose();
                }
                return null;
            }
        });
    }

    private SQLSelectQuery inRoom(String roomId) {
        // Ascending created time, with the row id as tie-break, keeps messages that share a
        // created time in row id order.
        return SQLQuery.select("*").from(getTableName()).where(Condition.eq(ROOM_ID, roomId))
                .sort(new Sort.SortPair(CREATED_TIME, Sort.Order.ASC), new Sort.SortPair(ENTITY_ID, Sort.Order.ASC));
    }

    private List<Message> getMessages(SQLSelectQuery query) {
        // Relations are attached after getEntities returns, outside its read job.
        List<Message> messages = getEntities(query);
        for (Message message : messages) {
            withRelations(message, getReadQueue());
        }
        return messages;
    }

    private Message getFirst(SQLSelectQuery query) {
        // limit(0, 1) renders as "LIMIT 0,1", which skips no rows and takes one. A null result
        // passes through withRelations unchanged.
        return withRelations(get(query.limit(0, 1)), getReadQueue());
    }

    /**
     * Looked up after the message's own read job, never inside it, since the lookups queue jobs
     * of their own.
     */
    private Message withRelations(Message message, SQLiteQueue queue) {
        if (message != null) {
            if (message.getSenderUserId() != null) {
                // A message with no sender id keeps a null sender user.
                message.setSenderUser(obletecUserDAO.getUserById(message.getSenderUserId(), queue));
            }
            if (message instanceof StickerMessage) {
                StickerMessage stickerMessage = (StickerMessage) message;
                // The sticker is found by its id in the sticker table's "id" column.
                stickerMessage.setSticker(stickerDAO.get(new TextColumn(ID, stickerMessage.getStickerId()), queue));
            }
        }
        return message;
    }

    private int count(final SQLQuery query) {
        // complete() blocks the caller until the job has run, then returns its result.
        return getReadQueue().execute(new SQLiteJob<Integer>() {
            @Override
            protected Integer job(SQLiteConnection connection) throws Throwable {
                SQLiteStatement st = connection.prepare(query.toSQL());
                try {
                    query.bind(new SQLLiteBinder(st));
                    // A COUNT query returns one row, and 0 covers a query that returns none.
                    return st.step() ? st.columnInt(0) : 0;
                } finally {
                    st.dispose();
                }
            }
        }).complete();
    }

    private Map<String, Integer> countByRoom(final SQLQuery query) {
        return getReadQueue().execute(new SQLiteJob<Map<String, Integer>>() {
            @Override
            protected Map<String, Integer> job(SQLiteConnection connection) throws Throwable {
                // A fresh map on each run, filled entirely inside the job.
                Map<String, Integer> counts = new HashMap<>();
                SQLiteStatement st = connection.prepare(query.toSQL());
                try {
                    query.bind(new SQLLiteBinder(st));
                    while (st.step()) {
                        // Column 0 is the room id and column 1 its count, matching the select
                        // list. GROUP BY yields each room once, so no key is overwritten.
                        counts.put(st.columnString(0), st.columnInt(1));
                    }
                } finally {
                    st.dispose();
                }
                return counts;
            }
        }).complete();
    }
}
