/*
 * Long column whose constructors can set a value and a unique flag, both handed to Column; bind
 * unboxes the value and binds it as a long under the column name.
 */
package com.obletec.howler.db.column;

import com.obletec.howler.db.SQLBinder;
import com.obletec.howler.db.SQLType;

public class LongColumn extends Column<Long> {
    public LongColumn(String name) {
        super(name, SQLType.LONG);
    }

    public LongColumn(String name, long value) {
        this(name);
        setValue(value);
    }

    public LongColumn(String name, boolean unique) {
        super(name, SQLType.LONG, unique);
    }

    public LongColumn(String name, long value, boolean unique) {
        this(name, unique);
        setValue(value);
    }

    @Override
    public void bind(SQLBinder sqlBinder) throws Exception {
        // Unboxing throws NullPointerException if the value is null.
        sqlBinder.bind(getName(), getValue().longValue());
    }
}
