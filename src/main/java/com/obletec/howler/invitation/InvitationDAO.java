/*
 * Stores invitations as rows in the invitation table and adds invitation lookups and deletes to
 * the shared EntityDAO plumbing. The base class builds rows from getDBColumns when writing and
 * rebuilds entities through getEntity when reading. getInvitation runs a select on the read side
 * through getEntities. deleteInvitationRelatedToUser runs its delete itself as a job on the write
 * queue.
 */
package com.obletec.howler.invitation;

import com.almworks.sqlite4java.SQLiteConnection;
import com.almworks.sqlite4java.SQLiteJob;
import com.almworks.sqlite4java.SQLiteQueue;
import com.almworks.sqlite4java.SQLiteStatement;
import com.obletec.howler.EntityDAO;
import com.obletec.howler.db.SQLDeleteQuery;
import com.obletec.howler.db.SQLLiteBinder;
import com.obletec.howler.db.SQLQuery;
import com.obletec.howler.db.SQLSelectQuery;
import com.obletec.howler.db.column.Column;
import com.obletec.howler.db.column.TextColumn;
import com.obletec.howler.db.condition.Condition;

import java.util.List;

public class InvitationDAO extends EntityDAO<Invitation> {
    /**
     * Column names shared by getDBColumns, the select in getInvitation and the delete below, so
     * all three must agree with the table schema.
     */
    private static final String FROM_USER_ID = "from_user_id";
    private static final String TO_USER_ID = "to_user_id";
    public static final String TABLE_NAME = "invitation";

    public InvitationDAO(SQLiteQueue readQueue, SQLiteQueue writeQueue) {
        super(readQueue, writeQueue, Invitation.class);
    }

    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }

    @Override
    protected List<Column> getDBColumns(Invitation entity) {
        // Appends the two user columns after whatever the base class supplies. A null entity still
        // yields both columns, with null values.
        List<Column> columns = super.getDBColumns(entity);
        columns.add(new TextColumn(FROM_USER_ID, entity == null ? null : entity.getFromUserId()));
        columns.add(new TextColumn(TO_USER_ID, entity == null ? null : entity.getToUserId()));
        return columns;
    }

    @Override
    protected Invitation getEntity(SQLiteStatement st) throws Exception {
        Invitation invitation = new Invitation();
        setSharedProperty(st, invitation);
        // Reads the user ids by fixed positions 3 and 4, so these indexes must line up with where
        // those columns land in the select * rows that getInvitation feeds in.
        invitation.setFromUserId(st.columnString(3));
        invitation.setToUserId(st.columnString(4));
        return invitation;
    }

    public Invitation getInvitation(String fromUserId, String toUserId) {
        SQLSelectQuery query = SQLQuery.select("*")
                .from(getTableName())
                .where(Condition.eq(FROM_USER_ID, fromUserId));
        // Narrows the first condition with the to_user_id match, so the lookup is directional: (A,
        // B) will not find an invitation stored as (B, A).
        query.where(Condition.and(Condition.eq(TO_USER_ID, toUserId)));
        List<Invitation> invitations = getEntities(query);
        // Returns the first matching row, or null when the query yields none or getEntities
        // returns null.
        return invitations != null && invitations.size() > 0 ? invitations.get(0) : null;
    }

    public Boolean deleteInvitationRelatedToUser(final String userId) {
        // complete() blocks the caller until the job has run on the write queue, then hands back
        // the job's Boolean.
        return getWriteQueue().execute(new SQLiteJob<Boolean>(){
            @Override
            protected Boolean job(SQLiteConnection connection) throws Throwable {
                Boolean isSuccess = false;
                SQLiteStatement st = null;
                try {
                    SQLDeleteQuery deleteQuery = new SQLDeleteQuery(getTableName());

                    // Targets rows where the user is on either side of the invitation: recipient,
                    // or sender through the or clause.
                    deleteQuery.where(Condition.eq(TO_USER_ID, userId),
                            Condition.or(Condition.eq(FROM_USER_ID, userId)));

                    st = connection.prepare(deleteQuery.toSQL());
                    deleteQuery.bind(new SQLLiteBinder(st));
                    st.step();
                    // Only reached once step() has returned, so true means the statement ran. Any
                    // Exception leaves the result false, and the statement is still disposed in
                    // finally.
                    isSuccess = true;
                } catch (Exception e) {
                    // failure is reported through the returned value
                } finally {
                    if (st != null) {
                        st.dispose();
                    }
                }
                return isSuccess;
            }
        }).complete();
    }
}
