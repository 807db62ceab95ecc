package com.obletec.howler.db;

/**
 * Column types as SQLite declares them. Longs and booleans are stored as INTEGER, and the primary
 * key is the row id that SQLite assigns on insert.
 */
public enum SQLType {
    TEXT("TEXT"),
    INTEGER("INTEGER"),
    LONG("INTEGER"),
    BOOLEAN("INTEGER"),
    BLOB("BLOB"),
    PRIMARY_KEY("INTEGER PRIMARY KEY AUTOINCREMENT");

    private final String value;

    SQLType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Returns the SQL text, so constants format straight into statements.
     */
    @Override
    public String toString() {
        return value;
    }
}
