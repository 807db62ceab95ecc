package com.obletec.howler.db.column;

import com.obletec.howler.db.SQLBinder;
import com.obletec.howler.db.SQLType;

/**
 * A named, typed column and, for inserts and updates, the value it binds under its own name.
 */
public abstract class Column<T> {
    private final String name;
    private final SQLType type;
    private final boolean unique;
    private T value;

    public Column(String name, SQLType type) {
        this(name, type, false);
    }

    public Column(String name, SQLType type, boolean unique) {
        this.name = name;
        this.type = type;
        this.unique = unique;
    }

    public String getName() {
        return name;
    }

    public SQLType getType() {
        return type;
    }

    public boolean getUnique() {
        return unique;
    }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }

    public abstract void bind(SQLBinder sqlBinder) throws Exception;

    /**
     * For debug output, e.g. "name=alice".
     */
    @Override
    public String toString() {
        return name + "=" + value;
    }
}
