/*
 * Inequality on a string: it reuses the dot-free bind name from StringEqual and only swaps = for
 * !=, so t.col renders as t.col != :tcol.
 */
package com.obletec.howler.db.condition;

import com.obletec.howler.db.SQLBinder;

public class NotStringEqual extends StringEqual {
    public NotStringEqual(String name, String value) {
        super(name, value);
    }

    @Override
    public void bind(SQLBinder sqlBinder) throws Exception {
        sqlBinder.bind(getBindName(), getValue());
    }

    @Override
    public String toString() {
        return String.format("%s != :%s", getName(), getBindName());
    }
}
