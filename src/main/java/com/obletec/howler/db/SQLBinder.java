/*
 * Receives named query parameters by type: each SQLQuery.bind pushes values through it, and
 * SQLLiteBinder forwards them to a statement.
 */
package com.obletec.howler.db;

public interface SQLBinder {
    public void bind(String name, String value) throws Exception;
    public void bind(String name, byte[] value) throws Exception;
    public void bind(String name, int value) throws Exception;
    public void bind(String name, long value) throws Exception;
}
