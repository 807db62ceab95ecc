package com.obletec.howler.db.condition;

public abstract class In<T> extends Condition<T> {
    protected In(String name, T value) {
        super(name, value);
    }

    /**
     * Returns a placeholder for a value. Takes the index of the value
     * because multiple values are bound under a single name.
     *
     * @param n The index of the value.
     * @return The sql token for the value at index n.
     */
    protected String tokenForValueN(int n) {
        // Name "id" and index 2 give ":id2"; bind drops the colon.
        return ":" + getName() + n;
    }
}
