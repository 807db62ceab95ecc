package com.obletec.howler.db.condition;

import com.obletec.howler.db.SQLBinder;

/**
 * Compares two columns, as in a join's ON clause, e.g. "user.id = contact.contact_id". Nothing is
 * bound.
 */
public class ColumnEqual extends Equal<String> {

    public ColumnEqual(String name, String columnName) {
        super(name, columnName);
    }

    @Override
    public void bind(SQLBinder sqlBinder) throws Exception {
    }

    @Override
    public String toString() {
        return String.format("%s = %s", getName(), getValue());
    }
}
