/*
 * OR wrapper whose binding goes entirely to the wrapped condition's own bind.
 */
package com.obletec.howler.db.condition;

import com.obletec.howler.db.SQLBinder;

public class StringOr extends Or<String> {
    public StringOr(Condition condition) {
        super(condition);
    }

    @Override
    public void bind(SQLBinder sqlBinder) throws Exception {
        condition.bind(sqlBinder);
    }
}
