package com.obletec.howler.db;

/**
 * LIMIT clause: count rows after skipping start rows.
 */
public class Limit {
    private final int start;
    private final int count;

    public Limit(int start, int count) {
        this.start = start;
        this.count = count;
    }

    @Override
    public String toString() {
        // Start 20 and count 10 give "LIMIT 20,10".
        return "LIMIT " + start + "," + count;
    }
}
