/*
 * String column whose constructors can set a value and a unique flag, both handed to Column; bind
 * passes the string to the binder under the column name.
 */
package com.obletec.howler.db.column;

import com.obletec.howler.db.SQLBinder;
import com.obletec.howler.db.SQLType;

public class TextColumn extends Column<String> {
    public TextColumn(String name) {
        super(name, SQLType.TEXT);
    }

    public TextColumn(String name, String value) {
        this(name);
        setValue(value);
    }

    public TextColumn(String name, boolean unique) {
        super(name, SQLType.TEXT, unique);
    }

    public TextColumn(String name, String value, boolean unique) {
        this(name, unique);
        setValue(value);
    }

    @Override
    public void bind(SQLBinder sqlBinder) throws Exception {
        // There is no unboxing here, so a null value reaches the binder instead of failing in this
        // method.
        sqlBinder.bind(getName(), getValue());
    }
}
