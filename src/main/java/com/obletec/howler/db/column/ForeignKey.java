/*
 * Immutable description of a foreign key constraint: the local column, the referenced table and
 * column, and the action to apply. It holds only the four values given to the constructor and
 * returns them unchanged through its getters.
 */
package com.obletec.howler.db.column;

public class ForeignKey {
    private final String localKey;
    private final String foreignTableName;
    private final String foreignKey;
    /**
     * Its toString gives the SQL text; for example, ON_DELETE_CASCADE yields ON DELETE CASCADE.
     */
    private final ForeignKeyAction foreignKeyAction;

    public ForeignKey(String localKey, String foreignTableName, String foreignKey, ForeignKeyAction foreignKeyAction) {
        this.localKey = localKey;
        this.foreignTableName = foreignTableName;
        this.foreignKey = foreignKey;
        this.foreignKeyAction = foreignKeyAction;
    }

    public String getLocalKey() {
        return localKey;
    }

    public String getForeignTableName() {
        return foreignTableName;
    }

    public String getForeignKey() {
        return foreignKey;
    }

    public ForeignKeyAction getForeignKeyAction() {
        return foreignKeyAction;
    }
}
