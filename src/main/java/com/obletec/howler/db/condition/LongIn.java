/*
 * IN-list condition over longs. Each list element gets its own numbered placeholder from
 * tokenForValueN, and bind walks the list in the same index order so that names and values line
 * up.
 */
package com.obletec.howler.db.condition;

import com.obletec.howler.db.SQLBinder;

import java.util.List;

public class LongIn extends In<List<Long>> {
    public LongIn(String name, List<Long> values) {
        super(name, values);
    }

    @Override
    public void bind(SQLBinder sqlBinder) throws Exception {
        List<Long> values = getValue();
        int len = values.size();
        for (int i = 0; i < len; i ++) {
            // substring(1) drops the leading colon, because placeholders carry it but bind names
            // do not; for example, name ids with i 2 binds under ids2.
            sqlBinder.bind(tokenForValueN(i).substring(1), values.get(i).longValue());
        }
    }

    @Override
    public String toString() {
        List<Long> values = getValue();
        StringBuilder builder = new StringBuilder(getName() + " IN (");
        int len = values.size();
        for (int i = 0; i < len; i ++) {
            builder.append(tokenForValueN(i));

            // Commas go only between entries, so [5,7] under ids gives ids IN (:ids0,:ids1), and
            // an empty list gives ids IN ().
            if (i < (len - 1)) {
                builder.append(",");
            }
        }
        builder.append(")");

        return builder.toString();
    }
}
