/*
 * Stores ObletecUser objects in the obletec_user table on top of EntityDAO, with getDBColumns
 * appending ten columns whose order getEntity mirrors at indexes 3 to 12. The lookups by phone or
 * by id list map plain rows through the base get and getEntities, so contactName and newContact
 * are not read there. getUserById and getContactUsers instead join the contact table, read the
 * user columns through getEntity and then take the two contact values from the end of each row.
 * getUserEntityIdsFromUserId runs on the write queue, and getUserById accepts a queue so
 * insertOrUpdateUser can look up through the write queue.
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
import com.obletec.howler.db.Sort;
import com.obletec.howler.db.column.BooleanColumn;
import com.obletec.howler.db.column.Column;
import com.obletec.howler.db.column.IntColumn;
import com.obletec.howler.db.column.LongColumn;
import com.obletec.howler.db.column.TextColumn;
import com.obletec.howler.db.condition.Condition;

import java.util.ArrayList;
import java.util.List;

/**
 * DAO for obletec_user; the lookups that join contact also fill contactName and newContact.
 */
public class ObletecUserDAO extends EntityDAO<ObletecUser> {
	private static final String TAG = "ObletecUserDAO";
	public static String TABLE_NAME = "obletec_user";
	public static final String ID = "id";
	public static final String PHONE = "phone";
	public static final String AVATAR_URL = "avatar_url";
	public static final String STATUS = "status";
	public static final String DUMMY = "dummy";
	public static final String NAME = "name";
	public static final String LAST_ACTIVITY_TIME = "last_activity_time";
	public static final String GENDER = "gender";
	public static final String HOROSCOPE = "horoscope";
	public static final String SIGNATURE = "signature";

	public ObletecUserDAO(SQLiteQueue readQueue, SQLiteQueue writeQueue) {
		super(readQueue, writeQueue, ObletecUser.class);
	}

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

	@Override
	protected void upgrade(SQLiteConnection sqLiteConnection, int lastVersion)
			throws SQLiteException {
		// Databases from before version 4 named this table user, so it is renamed first and the
		// later ALTERs find it under the new name.
		if (lastVersion < 4) {
			sqLiteConnection.exec("ALTER TABLE user RENAME TO " + getTableName());
		}
		// Existing rows get empty text rather than NULL for horoscope and signature.
		if (lastVersion < 8) {
			sqLiteConnection.exec("ALTER TABLE "
					+ TABLE_NAME
					+ " ADD COLUMN " + HOROSCOPE
					+ " " + SQLType.TEXT.getValue()
					+ " DEFAULT ''");
			sqLiteConnection.exec("ALTER TABLE "
					+ TABLE_NAME
					+ " ADD COLUMN " + SIGNATURE
					+ " " + SQLType.TEXT.getValue()
					+ " DEFAULT ''");
		}
	}

	@Override
	protected List<Column> getDBColumns(ObletecUser obletecUser) {
		List<Column> columns = super.getDBColumns(obletecUser);
		columns.add(new TextColumn(ID, obletecUser == null ? null : obletecUser
				.getId(), true));
		// getName("") turns a null or empty name into empty text.
		columns.add(new TextColumn(NAME, obletecUser == null ? null : obletecUser
				.getName("")));
		columns.add(new TextColumn(PHONE, obletecUser == null ? null : obletecUser
				.getPhone(), true));
		columns.add(new TextColumn(AVATAR_URL, obletecUser == null ? null : obletecUser
				.getAvatarURL()));
		// Status is stored as its integer value and read back by Status.parse on the int; a null
		// user stores 0.
		columns.add(new IntColumn(STATUS, obletecUser == null ? 0 :
				obletecUser.getStatus().getValue()));
		columns.add(new BooleanColumn(DUMMY, obletecUser == null ? false : obletecUser.isDummy()));
		columns.add(new LongColumn(LAST_ACTIVITY_TIME, obletecUser == null ? 0l : obletecUser
				.getLastActivityTime()));
		// Gender is stored as its lowercase text, which Gender.parse reads back; text it cannot
		// match becomes Unknown.
		columns.add(new TextColumn(GENDER, obletecUser == null ? null : obletecUser.getGender
				().toString()));
		columns.add(new TextColumn(HOROSCOPE, obletecUser == null ? null :
				obletecUser.getHoroscope()));
		columns.add(new TextColumn(SIGNATURE, obletecUser == null ? null :
				obletecUser.getSignature()));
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
	protected ObletecUser getEntity(SQLiteStatement statement) throws Exception {
		ObletecUser obletecUser = super.getEntity(statement);
		// Indexes 3 to 12 follow the order getDBColumns appends after the base columns; reordering
		// either side shifts every field.
		obletecUser.setId(statement.columnString(3));
		obletecUser.setName(statement.columnString(4));
		obletecUser.setPhone(statement.columnString(5));
		obletecUser.setAvatarURL(statement.columnString(6));
		obletecUser.setStatus(User.Status.parse(statement.columnInt(7)));
		obletecUser.setDummy(statement.columnInt(8) > 0);
		obletecUser.setLastActivityTime(statement.columnLong(9));
		obletecUser.setGender(Gender.parse(statement.columnString(10)));
		obletecUser.setHoroscope(statement.columnString(11));
		obletecUser.setSignature(statement.columnString(12));
		return obletecUser;
	}

	public ObletecUser getUserById(String userId) {
		return getUserById(userId, getReadQueue());
	}

	public ObletecUser getUserById(String userId, SQLiteQueue queue) {
		// The LEFT OUTER join keeps a user with no contact row, whose contact values then read as
		// null and 0, giving newContact false. The join matches contact_id only, so if several
		// owners list this user the query can return several rows, and only the first is used.
		final SQLQuery query = SQLQuery.select(TABLE_NAME + ".*, contact.name as contact_name"
				+ ", contact.is_new_contact as is_new_contact").from(getTableName())
				.join(SQLSelectQuery.JOIN_TYPE.LEFT_OUTER, ContactDAO.TABLE_NAME,
						Condition
								.columnEq(TABLE_NAME + "." + ID,
										ContactDAO.TABLE_NAME + "." + ContactDAO
												.CONTACT_ID))
				.where(Condition.eq(TABLE_NAME + "." + ID, userId));
		// complete blocks until the job has run on the chosen queue and returns its result, so the
		// call is synchronous.
		return queue.execute(new SQLiteJob<ObletecUser>() {
			@Override
			protected ObletecUser job(SQLiteConnection sqLiteConnection) throws Throwable {
				SQLiteStatement st = null;
				final ObletecUser obletecUser;
				try {
					st = sqLiteConnection.prepare(query.toSQL());
					query.bind(new SQLLiteBinder(st));
					// No matching user returns null.
					if (!st.step()) {
						return null;
					}
					// getEntity reads indexes 3 to 12 of the users.* part, which precedes the two
					// aliased contact columns.
					obletecUser = getEntity(st);
					// contact columns are the last two of the joined row
					final String contactName = st.columnString(st.columnCount() - 2);
					boolean isNewContact = st.columnInt(st.columnCount() - 1) > 0;
					obletecUser.setContactName(contactName);
					obletecUser.setNewContact(isNewContact);
				} finally {
					if (st != null) {
						st.dispose();
					}
				}
				return obletecUser;
			}
		}).complete();
	}

	public List<Long> getUserEntityIdsFromUserId(final List<String> userIds) {
		// Runs on the write queue and blocks until done. Ids with no row are skipped, and results
		// come in the order SQLite returns rows, not the order of userIds. Any exception is
		// wrapped in a RuntimeException.
		return getWriteQueue().execute(new SQLiteJob<List<Long>>() {
			@Override
			protected List<Long> job(SQLiteConnection sqLiteConnection) throws Throwable {
				SQLQuery query = SQLQuery.select(ENTITY_ID).from(getTableName())
						.where(Condition.in(ID, userIds));
				SQLiteStatement st = null;
				List<Long> entityIds = new ArrayList<>();
				try {
					st = sqLiteConnection.prepare(query.toSQL());
					query.bind(new SQLLiteBinder(st));
					while (st.step()) {
						entityIds.add(st.columnLong(0));
					}
				} catch (Exception e) {
					throw new RuntimeException("Fail to get user entityIds from user id", e);
				} finally {
					if (st != null) {
						st.dispose();
					}
				}
				return entityIds;
			}
		}).complete();
	}

	public List<ObletecUser> getUsersByIds(List<String> userIds) {
		// Plain select without the contact join, so contact fields are not filled.
		SQLSelectQuery query = SQLQuery.select("*")
				.from(getTableName())
				.where(Condition.in(ID, userIds));
		return getEntities(query);
	}

	public void insertOrUpdateUser(ObletecUser obletecUser) {
		// Looking up through the write queue orders this read after writes already queued there.
		final ObletecUser localUser = getUserById(obletecUser.getId(), getWriteQueue());
		if (localUser == null) {
			insert(obletecUser);
		} else {
			// Copying the stored entity id makes update target the existing row instead of
			// creating one; neither write is awaited.
			obletecUser.setEntityId(localUser.getEntityId());
			update(obletecUser);
		}
	}

	public List<ObletecUser> getContactUsers(final String meUserId) {
		// The INNER join keeps only users that appear as contact_id in rows owned by meUserId, and
		// the notEq condition drops the owner's own entry. Results sort by status descending, then
		// case-insensitively by contact name and then by user name.
		final SQLQuery query = SQLQuery.select(TABLE_NAME + ".*, contact.name as contact_name"
				+ ",contact.is_new_contact as is_new_contact")
				.from(getTableName())
				.join(SQLSelectQuery.JOIN_TYPE.INNER, ContactDAO.TABLE_NAME,
						Condition
								.columnEq(TABLE_NAME + ".id",
										ContactDAO.TABLE_NAME + "." + ContactDAO
												.CONTACT_ID))
				.where(Condition.eq(ContactDAO.USER_ID, meUserId),
						Condition.and(
								Condition.notEq(ContactDAO.TABLE_NAME + "." + ContactDAO.CONTACT_ID,
										meUserId)))
				.sort(new Sort.SortPair(STATUS, Sort.Order.DESC),
						new Sort.SortPair("contact_name", Sort.Order.ASC,
								Sort.Collate.NO_CASE),
						new Sort.SortPair(NAME, Sort.Order.ASC, Sort.Collate.NO_CASE));
		return getReadQueue().execute(new SQLiteJob<List<ObletecUser>>() {

			@Override
			protected List<ObletecUser> job(SQLiteConnection sqLiteConnection) throws Throwable {
				SQLiteStatement st = null;
				List<ObletecUser> users = new ArrayList<>();
				try {
					st = sqLiteConnection.prepare(query.toSQL());
					query.bind(new SQLLiteBinder(st));
					// Each row is mapped as in getUserById, with the contact name and flag taken
					// from the last two columns.
					while (st.step()) {
						ObletecUser obletecUser = getEntity(st);
						String contactName = st.columnString(st.columnCount() - 2);
						obletecUser.setContactName(contactName);
						int isNewContact = st.columnInt(st.columnCount() - 1);
						obletecUser.setNewContact(isNewContact > 0);
						users.add(obletecUser);
					}
				} finally {
					if (st != null) {
						st.dispose();
					}
				}
				return users;
			}
		}).complete();
	}

	public ObletecUser getUserByPhone(String phone) {
		// No contact join here either.
		SQLSelectQuery query = SQLQuery.select("*")
				.from(getTableName())
				.where(Condition.eq(PHONE, phone));
		return get(query);
	}
}
