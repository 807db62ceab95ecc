/*
 * Maps Contact objects to rows of the contact table and back on top of EntityDAO, which
 * contributes the leading columns through super.getDBColumns and super.getEntity. getDBColumns
 * appends user_id, contact_id, name and is_new_contact in that order, and getEntity reads them
 * back at indexes 3 to 6, so the two must change together. upgrade adds is_new_contact to schemas
 * older than version 7. Lookups go through the base get, and markContactAsOld queues an UPDATE on
 * the write queue.
 */
package com.obletec.howler.user;

import com.almworks.sqlite4java.SQLiteConnection;
import com.almworks.sqlite4java.SQLiteException;
import com.almworks.sqlite4java.SQLiteJob;
import com.almworks.sqlite4java.SQLiteQueue;
import com.almworks.sqlite4java.SQLiteStatement;
import com.obletec.howler.EntityDAO;
import com.obletec.howler.db.SQLIndexQuery;
import com.obletec.howler.db.SQLLiteBinder;
import com.obletec.howler.db.SQLQuery;
import com.obletec.howler.db.SQLSelectQuery;
import com.obletec.howler.db.SQLType;
import com.obletec.howler.db.SQLUpdateQuery;
import com.obletec.howler.db.column.BooleanColumn;
import com.obletec.howler.db.column.Column;
import com.obletec.howler.db.column.ForeignKey;
import com.obletec.howler.db.column.ForeignKeyAction;
import com.obletec.howler.db.column.TextColumn;
import com.obletec.howler.db.condition.Condition;

import java.util.List;

/**
 * DAO for the contact table, whose rows link an owner (user_id) to another user (contact_id); both
 * columns reference the obletec_user id.
 */
public class ContactDAO extends EntityDAO<Contact> {
	public static final String TABLE_NAME = "contact";
	public static final String USER_ID = "user_id";
	public static final String CONTACT_ID = "contact_id";
	public static final String NAME = "name";
	public static final String IS_NEW_CONTACT = "is_new_contact";

	public ContactDAO(SQLiteQueue readQueue, SQLiteQueue writeQueue) {
		super(readQueue, writeQueue, Contact.class);
	}

	@Override
	protected String getTableName() {
		return TABLE_NAME;
	}

	@Override
	protected void upgrade(SQLiteConnection sqLiteConnection, int lastVersion)
			throws SQLiteException {
		// Base migrations run before this table's own.
		super.upgrade(sqLiteConnection, lastVersion);
		// A database last at version 6 gets the column, and its existing rows take DEFAULT 1, so
		// they read back as new contacts.
		if (lastVersion < 7) {
			sqLiteConnection.exec("ALTER TABLE "
					+ TABLE_NAME
					+ " ADD COLUMN " + IS_NEW_CONTACT
					+ " " + SQLType.BOOLEAN.getValue()
					+ " DEFAULT 1");
		}
	}

	@Override
	protected List<Column> getDBColumns(Contact contact) {
		List<Column> columns = super.getDBColumns(contact);
		// A null contact still yields all four columns, with null text and false for the flag, so
		// the column layout is available without an entity.
		columns.add(new TextColumn(USER_ID, contact == null ? null : contact
				.getUserId()));
		columns.add(new TextColumn(CONTACT_ID, contact == null ? null : contact
				.getContactId()));
		columns.add(new TextColumn(NAME, contact == null ? null : contact
				.getName()));
		columns.add(new BooleanColumn(IS_NEW_CONTACT,
				contact == null ? false : contact.isNewContact()));
		return columns;
	}

	@Override
	protected SQLIndexQuery[] getIndexQueries() {
		return new SQLIndexQuery[]{
				new SQLIndexQuery(getTableName(), getTableName() + "_" + NAME)
						.addColumn(NAME)
		};
	}

	@Override
	protected ForeignKey[] getForeignKey() {
		return new ForeignKey[]{
				new ForeignKey(USER_ID, ObletecUserDAO.TABLE_NAME,
						ObletecUserDAO.ID, ForeignKeyAction.NONE),
				new ForeignKey(CONTACT_ID, ObletecUserDAO.TABLE_NAME,
						ObletecUserDAO.ID, ForeignKeyAction.NONE)
		};
	}

	@Override
	protected Contact getEntity(SQLiteStatement statement)
			throws Exception {
		Contact contact = super.getEntity(statement);
		contact.setUserId(statement.columnString(3));
		contact.setContactId(statement.columnString(4));
		contact.setName(statement.columnString(5));
		// Any positive stored value counts as new; 0, and NULL, which columnInt reads as 0, count
		// as old.
		contact.setNewContact(statement.columnInt(6) > 0);
		return contact;
	}

	public Contact getContact(String userId, String contactId) {
		SQLSelectQuery query = SQLQuery.select("*")
				.from(getTableName())
				.where(Condition.eq(USER_ID, userId),
						Condition.and(
								Condition.eq(CONTACT_ID, contactId)
						));
		return get(query);
	}

	/**
	 * Matches on contact_id alone, so the flag is cleared on every row naming this contact,
	 * whatever its user_id. The job is only queued: the method returns without waiting for the
	 * update.
	 */
	public void markContactAsOld(final String contactId) {
		getWriteQueue().execute(new SQLiteJob<Void>() {
			@Override
			protected Void job(SQLiteConnection sqLiteConnection)
					throws Throwable {
				SQLUpdateQuery query = SQLQuery
						.update(getTableName())
						.setColumnValue(new BooleanColumn(IS_NEW_CONTACT, false))
						.where(Condition
								.eq(CONTACT_ID, contactId));
				SQLiteStatement statement = sqLiteConnection.prepare(query
						.toSQL());
				try {
					query.bind(new SQLLiteBinder(statement));
					statement.step();
				} finally {
					// Disposing in finally frees the statement even when bind or step throws.
					statement.dispose();
				}
				return null;
			}
		});
	}
}
