/*
 * Renders name > :name and binds the long under that same name, so the condition matches rows
 * whose column exceeds the value.
 */
package com.obletec.howler.db.condition;

import com.obletec.howler.db.SQLBinder;

public class LongGreaterThan extends Condition<Long> {
    public LongGreaterThan(String name, long value) {
        super(name, value);
    }

    @Override
    public void bind(SQLBinder sqlBinder) throws Exception {
        sqlBinder.bind(getName(), getValue().longValue());
    }

    @Override
    public String toString() {
        return String.format("%s > :%s", getName(), getName());
    }
}
