/*
 * Long equality whose SQL comes from Equal, so the column name serves as the placeholder.
 */
package com.obletec.howler.db.condition;

import com.obletec.howler.db.SQLBinder;

public class LongEqual extends Equal<Long> {
    /**
     * The constructor is protected, so code outside the package goes through Condition.eq.
     */
    protected LongEqual(String name, Long value) {
        super(name, value);
    }

    @Override
    public void bind(SQLBinder sqlBinder) throws Exception {
        sqlBinder.bind(getName(), getValue().longValue());
    }
}
