/*
 * Base of the WHERE-clause building blocks. Each condition keeps a column name and a value,
 * renders its SQL with :name placeholders through toString, and binds the matching values through
 * bind. The static factories choose the concrete subclass for each value type. The and and or
 * factories wrap an existing condition so that clauses can be concatenated.
 */
package com.obletec.howler.db.condition;

import com.obletec.howler.db.SQLBinder;

import java.util.List;

public abstract class Condition<T> {

    private String name;
    private T value;

    public static Equal columnEq(String name, String columnName) {
        return new ColumnEqual(name, columnName);
    }

    /**
     * String equality binds under the name with its dots removed, so eq("t.col", v) uses the
     * placeholder :tcol.
     */
    public static Equal eq(String name, String value) {
        return new StringEqual(name, value);
    }

    public static Equal eq(String name, long value) {
        return new LongEqual(name, value);
    }

    public static Equal eq(String name, boolean value) {
        return new BooleanEqual(name, value);
    }

    public static Equal notEq(String name, String value) {
        return new NotStringEqual(name, value);
    }

    public static And and(Condition condition) {
        return new StringAnd(condition);
    }

    public static Or or(Condition condition) {
        return new StringOr(condition);
    }

    public static In in(String name, List<String> value) {
        return new StringIn(name, value);
    }

    public static LongIn longIn(String name, List<Long> value) {
        return new LongIn(name, value);
    }

    public static LongGreaterThan gt(String name, long value) {
        return new LongGreaterThan(name, value);
    }

    protected Condition(String name, T value) {
        this.name = name;
        this.value = value;
    }

    /**
     * Must bind every placeholder that toString emits, under the same names without the colon.
     */
    public abstract void bind(SQLBinder sqlBinder) throws Exception;

    protected String getName() {
        return name;
    }

    protected T getValue() {
        return value;
    }
}
