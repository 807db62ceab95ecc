/*
 * String equality that keeps the real column name in the SQL but strips dots from the placeholder
 * and bind name so that the two match.
 */
package com.obletec.howler.db.condition;

import com.obletec.howler.db.SQLBinder;

public class StringEqual extends Equal<String> {
    public StringEqual(String name, String value) {
        super(name, value);
    }

    @Override
    public void bind(SQLBinder sqlBinder) throws Exception {
        // Binds under the same dot-free name that toString uses as the placeholder.
        sqlBinder.bind(getBindName(), getValue());
    }

    protected String getBindName() {
        // Removing dots lets a qualified name such as user.id map to the placeholder :userid.
        return getName().replace(".", "");
    }

    @Override
    public String toString() {
        return String.format("%s = :%s", getName(), getBindName());
    }
}
