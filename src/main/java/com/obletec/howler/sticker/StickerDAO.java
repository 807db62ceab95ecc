/*
 * Stores stickers in the sqlite table "sticker" on top of EntityDAO. getDBColumns lists the values
 * to write and getEntity reads them back by position, so both must keep the same column order.
 * upgrade migrates databases older than version 2, and the two queries read either all stickers,
 * most recently used first, or one sticker by its id.
 */
package com.obletec.howler.sticker;

import com.almworks.sqlite4java.SQLiteConnection;
import com.almworks.sqlite4java.SQLiteException;
import com.almworks.sqlite4java.SQLiteQueue;
import com.almworks.sqlite4java.SQLiteStatement;
import com.obletec.howler.EntityDAO;
import com.obletec.howler.db.SQLQuery;
import com.obletec.howler.db.SQLSelectQuery;
import com.obletec.howler.db.SQLType;
import com.obletec.howler.db.Sort;
import com.obletec.howler.db.column.Column;
import com.obletec.howler.db.column.LongColumn;
import com.obletec.howler.db.column.TextColumn;

import java.util.List;

public class StickerDAO extends EntityDAO<Sticker> {
    public final static String TABLE_NAME = "sticker";

    /* table columns */
    private static final String ID = "id", NAME = "name", ICON_FILE_PATH = "icon_file_path", AUDIO_FILE_PATH = "audio_file_path", LAST_USED_TIME = "last_used_time", TYPE = "type", EMOJI = "emoji";

    public StickerDAO(SQLiteQueue readQueue, SQLiteQueue writeQueue) {
        super(readQueue, writeQueue, Sticker.class);
    }

    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }

    @Override
    protected void upgrade(SQLiteConnection connection, int oldVersion) throws SQLiteException {
        // Version 1 data lives in the table effect; it is renamed, gains the type and emoji
        // columns and is then emptied, so stickers must be loaded again afterwards.
        if (oldVersion < 2) {
            // rename table effect to sticker
            connection.exec("ALTER TABLE effect RENAME TO " + getTableName());
            // 1. add type TEXT Local/System
            connection.exec("ALTER TABLE sticker ADD COLUMN " + TYPE + " " + SQLType.TEXT.getValue() + " " + Sticker.Type.SYSTEM);
            // 2. add emoji TEXT
            connection.exec("ALTER TABLE sticker ADD COLUMN " + EMOJI + " " + SQLType.TEXT.getValue());
            // 3. delete existing sticker data
            connection.exec("DELETE FROM sticker");
        }
    }

    @Override
    protected List<Column> getDBColumns(Sticker sticker) {
        // The base columns come first; a null sticker yields the same columns with null text
        // values and 0 for last_used_time.
        List<Column> columns = super.getDBColumns(sticker);
        columns.add(new TextColumn(ID, sticker == null ? null : sticker.getId()));
        columns.add(new TextColumn(NAME, sticker == null ? null : sticker.getName()));
        columns.add(new TextColumn(ICON_FILE_PATH, sticker == null ? null : sticker.getIconFilePath()));
        columns.add(new TextColumn(AUDIO_FILE_PATH, sticker == null ? null : sticker.getAudioFilePath()));
        columns.add(new LongColumn(LAST_USED_TIME, sticker == null ? 0 : sticker.getLastUsedTime()));
        columns.add(new TextColumn(TYPE, sticker == null ? null : sticker.getType()));
        columns.add(new TextColumn(EMOJI, sticker == null ? null : sticker.getEmoji()));
        return columns;
    }

    @Override
    protected Sticker getEntity(SQLiteStatement statement) throws Exception {
        Sticker sticker = super.getEntity(statement);
        // Reading starts at position 3, after the base columns, and follows the order in which
        // getDBColumns adds them.
        sticker.setId(statement.columnString(3));
        sticker.setName(statement.columnString(4));
        sticker.setIconFilePath(statement.columnString(5));
        sticker.setAudioFilePath(statement.columnString(6));
        sticker.setLastUsedTime(statement.columnLong(7));
        sticker.setType(statement.columnString(8));
        sticker.setEmoji(statement.columnString(9));
        return sticker;
    }

    public List<Sticker> getAllStickers() {
        // Sorted by last_used_time descending, so the most recently used sticker comes first.
        SQLSelectQuery query = SQLQuery.select("*").
                from(getTableName()).
                sort(new Sort.SortPair(LAST_USED_TIME, Sort.Order.DESC));
        return getEntities(query);
    }

    public Sticker getStickerById(String stickerId) {
        // Looks a sticker up by its own id column, not by the entity id.
        return get(new TextColumn(ID, stickerId));
    }
}
