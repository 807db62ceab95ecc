/*
 * Column that stores any object as a BLOB: on bind the value is serialized through
 * ObjectSerializer and the bytes are bound under the column name.
 */
package com.obletec.howler.db.column;

import com.obletec.howler.db.SQLBinder;
import com.obletec.howler.db.SQLType;
import com.obletec.howler.util.ObjectSerializer;

import java.io.Serializable;

public class BlobColumn extends Column<Object>  {
    public BlobColumn(String name) {
        super(name, SQLType.BLOB);
    }

    public BlobColumn(String name, Object value) {
        this(name);
        setValue(value);
    }

    @Override
    public void bind(SQLBinder sqlBinder) throws Exception {
        // A null value binds nothing for this name; a non-null value that is not Serializable
        // makes the cast throw ClassCastException.
        if (getValue() != null) {
            sqlBinder.bind(getName(), ObjectSerializer.serialize((Serializable) getValue()));
        }
    }
}
