/*
 * Equality test on a boolean stored as 0 or 1, so true matches rows holding 1.
 */
package com.obletec.howler.db.condition;

import com.obletec.howler.db.SQLBinder;

public class BooleanEqual extends Equal<Integer> {
    public BooleanEqual(String name, boolean value) {
        // For example, eq("active", true) stores 1 and binds it under active.
        super(name, value ? 1 : 0);
    }

    @Override
    public void bind(SQLBinder sqlBinder) throws Exception {
        sqlBinder.bind(getName(), getValue().intValue());
    }
}
