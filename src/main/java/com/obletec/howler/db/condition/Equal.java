/*
 * Renders name = :name, using the column name unchanged as the placeholder; subclasses supply the
 * binding.
 */
package com.obletec.howler.db.condition;

public abstract class Equal<T>  extends Condition<T> {

    protected Equal(String name, T value) {
        super(name, value);
    }

    @Override
    public String toString() {
        return String.format("%s = :%s", getName(), getName());
    }
}
