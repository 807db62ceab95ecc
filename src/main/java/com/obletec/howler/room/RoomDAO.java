/*
 * Persists Room objects in the SQLite room table on top of EntityDAO, with reads through a read
 * queue and writes through a write queue. getDBColumns lists the columns and getEntity reads a row
 * back by position in that same order, after the columns the base class fills. upgrade brings
 * older databases up to the current schema, and the remaining methods run specific selects and
 * updates as SQLite jobs.
 */
package com.obletec.howler.room;

import com.almworks.sqlite4java.SQLiteConnection;
import com.almworks.sqlite4java.SQLiteException;
import com.almworks.sqlite4java.SQLiteJob;
import com.almworks.sqlite4java.SQLiteQueue;
import com.almworks.sqlite4java.SQLiteStatement;
import com.obletec.howler.EntityDAO;
import com.obletec.howler.EntityList;
import com.obletec.howler.db.SQLLiteBinder;
import com.obletec.howler.db.SQLQuery;
import com.obletec.howler.db.SQLSelectQuery;
import com.obletec.howler.db.SQLType;
import com.obletec.howler.db.SQLUpdateQuery;
import com.obletec.howler.db.Sort;
import com.obletec.howler.db.column.BlobColumn;
import com.obletec.howler.db.column.BooleanColumn;
import com.obletec.howler.db.column.Column;
import com.obletec.howler.db.column.IntColumn;
import com.obletec.howler.db.column.LongColumn;
import com.obletec.howler.db.column.TextColumn;
import com.obletec.howler.db.condition.Condition;
import com.obletec.howler.user.Gender;
import com.obletec.howler.util.ObjectSerializer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RoomDAO extends EntityDAO<Room> {
    // Fields
    public static final String ID = "id";
    public static final String NAME = "name";
    public static final String AVATAR_URL = "avatar_url";
    public static final String USERS = "users";
    public static final String TYPE = "type";
    public static final String LAST_MESSAGE_TIME = "last_message_time";
    public static final String DISTANCE = "distance";
    /**
     * Always written as false; Room.setKicked ignores the value read back.
     */
    public static final String KICKED = "kicked";
    public static final String MEMBER_GENDER = "member_gender";
    public static final String MEMBER_COUNT = "member_count";


    public static String TABLE_NAME = "room";

    public RoomDAO(SQLiteQueue readQueue, SQLiteQueue writeQueue) {
        super(readQueue, writeQueue, Room.class);
    }

    public String getTableName() {
        return TABLE_NAME;
    }

    /**
     * Databases older than version 9 get a member_count column defaulting to 0, which is then
     * backfilled from each room's stored member list. Example: a room whose users blob holds three
     * members is rewritten with member_count 3.
     */
    @Override
    protected void upgrade(SQLiteConnection conn, int oldVersion) throws SQLiteException {
        if(oldVersion < 9) {
            StringBuilder alterTableSQL = new StringBuilder();
            alterTableSQL.append("ALTER TABLE ").append(TABLE_NAME).append(" ADD COLUMN ")
                    .append(MEMBER_COUNT).append(" ").append(SQLType.INTEGER.getValue()).append(" ")
                    .append("DEFAULT 0");

            // The column must exist before rooms are read, because getEntity reads member_count at
            // a fixed position.
            conn.exec(alterTableSQL.toString());

            List<Room> rooms = new ArrayList<>();
            for(Room room : getRooms()) {
                room.setMemberCount(room.getMembers().size());
                rooms.add(room);
            }

            // Writes the recounted rooms back so the new column holds real counts rather than the
            // default 0.
            update(rooms);
        }
    }

    /**
     * The order of these columns must match the reading order in getEntity, since rows are read
     * back by position.
     */
    protected List<Column> getDBColumns(Room room) {
        List<Column> dbColumns = super.getDBColumns(room);
        dbColumns.add(new TextColumn(ID, room == null ? null : room.getId(), true));
        dbColumns.add(new TextColumn(NAME, room == null ? null : room.getName()));
        dbColumns.add(new TextColumn(AVATAR_URL, room == null ? null : room.getAvatarURL()));
        dbColumns.add(new TextColumn(TYPE, room == null ? null : room.getType()));
        // Members are stored as one serialized blob; the cast relies on the list being
        // Serializable, which holds for the ArrayList that Room.update builds, and RoomMember is
        // Serializable.
        dbColumns.add(new BlobColumn(USERS, (Serializable) (room == null ? null : room.getMembers())));

        dbColumns.add(new LongColumn(LAST_MESSAGE_TIME, room == null ? 0 : room.getLastMessageTime()));
        dbColumns.add(new IntColumn(DISTANCE, room == null ? 0 : room.getDistance()));
        dbColumns.add(new BooleanColumn(KICKED, false));

        // Stored as the enum's text and read back through Gender.parse.
        dbColumns.add(new TextColumn(MEMBER_GENDER, room != null ? room.getMemberGender().toString() : null));
        dbColumns.add(new IntColumn(MEMBER_COUNT, room != null ? room.getMemberCount() : 0));

        return dbColumns;
    }

    protected Room getEntity(SQLiteStatement st) throws Exception {
        Room room = super.getEntity(st);
        // Starts after the three columns the base class reads; each idx++ must advance in step
        // with getDBColumns.
        int idx = 3;
        room.setId(st.columnString(idx++));
        room.setName(st.columnString(idx++));
        room.setAvatarURL(st.columnString(idx++));
        // A null type column leaves the room's default ROOM_TYPE_UNKNOWN in place.
        if(st.columnString(idx) != null) {
            room.setType(st.columnString(idx));
        }
        // Advances past the type column whether or not it was used, keeping later reads aligned.
        idx++;
        List<RoomMember> users = (List<RoomMember>) ObjectSerializer.deserialize(st.columnBlob(idx++), List.class);
        room.setMembers(users);

        room.setLastMessageTime(st.columnLong(idx++));
        room.setDistance(st.columnInt(idx++));
        // Read only to keep the position; setKicked ignores the value.
        room.setKicked(st.columnInt(idx++) == 1);

        room.setMemberGender(Gender.parse(st.columnString(idx++)));
        room.setMemberCount(st.columnInt(idx++));
        return room;
    }

    /**
     * Looks the room up by its id column through the base get, on the default read queue.
     */
    public Room getRoomById(String id) {
        return getRoomById(id, getReadQueue());
    }

    public Room getRoomById(String id, SQLiteQueue readQueue) {
        return get(new TextColumn(ID, id), readQueue);
    }

    /**
     * Selects every row with the given sort order and wraps the query in an EntityList instead of
     * loading rows through getEntities.
     */
    public List<Room> getRooms(Sort.SortPair... sortPairs) {
        final SQLSelectQuery query = SQLQuery.select("*").from(this.getTableName())
                .sort(sortPairs);
        return new EntityList<Room>(this, query);
    }

    /**
     * Counts rows whose type is group on the read queue and blocks until the count is back.
     */
    public Boolean hasGroupTypeRoom() {
        class GroupTypeRoomJob extends SQLiteJob<Boolean> {

            @Override
            protected Boolean job(SQLiteConnection sqLiteConnection) throws Throwable {
                final SQLSelectQuery query = SQLQuery.select("COUNT(*)").from(getTableName())
                        .where(Condition.eq(TYPE, Room.ROOM_TYPE_GROUP));
                SQLiteStatement statement = sqLiteConnection.prepare(query.toSQL());
                try {
                    query.bind(new SQLLiteBinder(statement));

                    statement.step();
                    // A count of zero means no group room exists; any positive count yields true.
                    if (statement.columnInt(0) == 0) {
                        return false;
                    } else {
                        return true;
                    }
                } finally {
                    // Disposed in finally so the prepared statement is released even when binding
                    // or stepping throws.
                    statement.dispose();
                }
            }
        }

        // complete() waits for the job on the read queue's thread and returns its result.
        return getReadQueue().execute(new GroupTypeRoomJob()).complete();
    }

    /**
     * Sets only the distance column of the room with the given id; no other column changes.
     */
    public void updateRoomDistance(final String roomId, final int distance) {
        SQLiteJob<Void> updateDistanceJob = new SQLiteJob<Void>() {

            @Override
            protected Void job(SQLiteConnection sqLiteConnection) throws Throwable {
                SQLUpdateQuery query = SQLQuery.update(getTableName());
                query.where(Condition.eq(ID, roomId));
                query.setColumnValue(new IntColumn(DISTANCE, distance));
                SQLiteStatement statement = sqLiteConnection.prepare(query.toSQL());
                try {
                    query.bind(new SQLLiteBinder(statement));

                    statement.step();
                } finally {
                    statement.dispose();
                }

                return null;
            }
        };

        // Queued without waiting, so this returns before the update runs and the caller learns
        // nothing of its outcome.
        getWriteQueue().execute(updateDistanceJob);
    }

    /**
     * Unlike getRooms, this loads every room eagerly through getEntities on the caller's read
     * queue with a single sort pair.
     */
    public List<Room> getRoomsFullPopulated(Sort.SortPair sortPair, SQLiteQueue readQueue) {
        SQLSelectQuery query = SQLQuery.select("*").from(this.getTableName()).sort(sortPair);
        return this.getEntities(query, readQueue);
    }

    /**
     * Loads rooms whose stored type equals ROOM_TYPE_UNKNOWN, on the caller's read queue.
     */
    public List<Room> getFakeRooms(SQLiteQueue readQueue) {
        SQLSelectQuery query = SQLQuery.select("*").from(this.getTableName())
                .where(Condition.eq(TYPE, Room.ROOM_TYPE_UNKNOWN));
        return this.getEntities(query, readQueue);
    }
}
