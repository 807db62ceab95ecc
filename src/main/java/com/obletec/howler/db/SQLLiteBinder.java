/*
 * Adapts SQLBinder to an sqlite4java SQLiteStatement by binding each value to its named parameter.
 */
package com.obletec.howler.db;

import com.almworks.sqlite4java.SQLiteStatement;

public class SQLLiteBinder implements SQLBinder {
    private SQLiteStatement st;

    public SQLLiteBinder(SQLiteStatement st) {
        this.st = st;
    }

    @Override
    public void bind(String name, String value) throws Exception {
        this.st.bind(getParameterName(name), value);
    }

    @Override
    public void bind(String name, byte[] value) throws Exception {
        this.st.bind(getParameterName(name), value);
    }

    @Override
    public void bind(String name, int value) throws Exception {
        this.st.bind(getParameterName(name), value);
    }

    @Override
    public void bind(String name, long value) throws Exception {
        this.st.bind(getParameterName(name), value);
    }

    /**
     * Turns a bare name into the ":name" form that the generated insert and update SQL uses for
     * its placeholders.
     */
    private String getParameterName(String name) {
        return ":" + name;
    }
}
