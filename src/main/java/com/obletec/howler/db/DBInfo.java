package com.obletec.howler.db;

/**
 * Schema version for the local database.
 */
public class DBInfo {
    // Must increase version after database model changed
    public static int DATABASE_VERSION = 9;
}
