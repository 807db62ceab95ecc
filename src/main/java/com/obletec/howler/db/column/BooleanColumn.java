/*
 * Column that stores a boolean as an integer, binding 1 for true and 0 for false under the column
 * name.
 */
package com.obletec.howler.db.column;

import com.obletec.howler.db.SQLBinder;
import com.obletec.howler.db.SQLType;

public class BooleanColumn extends Column<Boolean> {
    public BooleanColumn(String name) {
        super(name, SQLType.BOOLEAN);
    }

    public BooleanColumn(String name, boolean value) {
        this(name);
        setValue(value);
    }

    @Override
    public void bind(SQLBinder sqlBinder) throws Exception {
        // Unboxing throws NullPointerException if the value is null, so a value must be set before
        // binding.
        sqlBinder.bind(getName(), getValue().booleanValue() ? 1 : 0);
    }
}
