/*
 * Integer column whose constructors can set a value and a unique flag, both handed to Column; bind
 * unboxes the value and binds it as an int under the column name.
 */
package com.obletec.howler.db.column;

import com.obletec.howler.db.SQLBinder;
import com.obletec.howler.db.SQLType;

public class IntColumn extends Column<Integer> {
    public IntColumn(String name) {
        super(name, SQLType.INTEGER);
    }

    public IntColumn(String name, int value) {
        this(name);
        setValue(value);
    }

    public IntColumn(String name, boolean unique) {
        super(name, SQLType.INTEGER, unique);
    }

    public IntColumn(String name, int value, boolean unique) {
        this(name, unique);
        setValue(value);
    }

    @Override
    public void bind(SQLBinder sqlBinder) throws Exception {
        // Unboxing throws NullPointerException if the value is null.
        sqlBinder.bind(getName(), getValue().intValue());
    }
}
