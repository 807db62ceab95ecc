/*
 * Wraps another condition so that its SQL is prefixed with AND, copying the wrapped condition's
 * name and value.
 */
package com.obletec.howler.db.condition;

public abstract class And<T> extends Condition<T> {

    protected Condition condition;

    protected And(Condition condition) {
        super(condition.getName(), (T) condition.getValue());
        this.condition = condition;
    }

    @Override
    public String toString() {
        // The leading space lets this text follow the previous clause directly.
        return String.format(" AND %s", condition);
    }
}
