/*
 * Long-valued column declared with SQLType.PRIMARY_KEY; bind unboxes the value and binds it as a
 * long under the column name.
 */
package com.obletec.howler.db.column;

import com.obletec.howler.db.SQLBinder;
import com.obletec.howler.db.SQLType;

public class PrimaryKeyColumn extends Column<Long> {
    public PrimaryKeyColumn(String name) {
        super(name, SQLType.PRIMARY_KEY);
    }

    public PrimaryKeyColumn(String name, long value) {
        this(name);
        setValue(value);
    }

    @Override
    public void bind(SQLBinder sqlBinder) throws Exception {
        // Unboxing throws NullPointerException if the value is null.
        sqlBinder.bind(getName(), getValue().longValue());
    }
}
