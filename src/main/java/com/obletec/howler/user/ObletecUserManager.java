/*
 * Coordinates user records between the server and ObletecUserDAO and tells registered listeners
 * when a user changes. JSON from the server is applied to a stored or new ObletecUser, written
 * through the DAO, and announced by notifyUserUpdate, which posts to the main-thread handler.
 * While BaseManager reports notifications suppressed, changed users accumulate in
 * dirtyUpdatedUserList until publishDirtyData sends them in one batch. getUser with autoCreate
 * stores a dummy user at once and fills it later from the /users endpoint.
 */
package com.obletec.howler.user;

import com.almworks.sqlite4java.SQLiteQueue;
import com.obletec.howler.BaseManager;
import com.obletec.howler.room.RoomManager;
import com.obletec.howler.service.ExceptionLogger;
import com.obletec.howler.service.Handler;
import com.obletec.howler.service.SystemServiceProvider;
import com.obletec.howler.service.http.HttpClient;
import com.obletec.howler.service.http.HttpException;
import com.obletec.howler.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Future;

import org.json.JSONException;
import org.json.JSONObject;

public class ObletecUserManager extends BaseManager {
	private static final String TAG = "UserManager";
	private ObletecUserDAO obletecUserDAO;
	private final Handler mainThreadHandler;
	private final HttpClient httpClient;
	/**
	 * Copy-on-write, so the main-thread loops iterate a snapshot and a listener may add or remove
	 * listeners during a callback.
	 */
	private final Set<UserUpdateListener> onUserUpdateListeners = new
			CopyOnWriteArraySet<UserUpdateListener>();
	/**
	 * Users changed while notifications are suppressed; publishDirtyData drains it.
	 */
	private List<ObletecUser> dirtyUpdatedUserList = new CopyOnWriteArrayList<>();
	private RoomManager roomManager;

	public ObletecUserManager(ObletecUserDAO obletecUserDAO, SystemServiceProvider systemServiceProvider) {
		this.obletecUserDAO = obletecUserDAO;
		this.httpClient = systemServiceProvider.getHttpClient();
		this.mainThreadHandler = systemServiceProvider.getMainHandler();
	}

	public void setRoomManager(RoomManager roomManager) {
		this.roomManager = roomManager;
	}

	public ObletecUserDAO getObletecUserDAO() {
		return obletecUserDAO;
	}

	public Future<Long> addUser(ObletecUser user) {
		return obletecUserDAO.insert(user);
	}

	/**
	 * update throws JSONException for a missing id, status or gender before anything is inserted.
	 */
	public Future<Long> addUser(JSONObject responseJson) throws JSONException {
		ObletecUser obletecUser = new ObletecUser();
		obletecUser.update(responseJson);
		return obletecUserDAO.insert(obletecUser);
	}

	public void insertOrUpdateUser(JSONObject userJson) throws JSONException {
		String id = userJson.getString("id");
		// The write queue orders this lookup after writes already queued there.
		ObletecUser user = getUserById(id, obletecUserDAO.getWriteQueue());
		if (user != null) {
			Log.fine(this, "User " + id + " found, updating it");
			updateUser(user, userJson);
		} else {
			Log.fine(this, "User " + id + " not found, adding as new user");
			user = new ObletecUser();
			user.update(userJson);
			obletecUserDAO.insert(user);
		}
		// Both branches notify, without waiting on the insert or update future.
		notifyUserUpdate(user);
	}

	public Future<Boolean> updateUser(ObletecUser obletecUser) {
		return obletecUserDAO.update(obletecUser);
	}

	public void addUserUpdateListener(UserUpdateListener listener) {
		onUserUpdateListeners.add(listener);
	}

	public void removeUserUpdateListener(UserUpdateListener listener) {
		onUserUpdateListeners.remove(listener);
	}

	public void syncUpdateUser(ObletecUser obletecUser) {
		try {
			Future<Boolean> updateResult = obletecUserDAO.update(obletecUser);
			// get blocks until the write finishes; any failure, including interruption, surfaces
			// as a RuntimeException.
			updateResult.get();
		} catch (Exception e) {
			throw new RuntimeException("Fail to update user sync. " + e.getMessage(), e);
		}
	}

	public void updateUser(JSONObject userJson) throws JSONException {
		// Unknown ids are ignored and, unlike insertOrUpdateUser, no listener is notified.
		ObletecUser user = getUserById(userJson.getString("id"));
		if (user != null) {
			updateUser(user, userJson);
		}
	}

	public void updateUser(ObletecUser user, JSONObject userJson) throws JSONException {
		user.update(userJson);
		obletecUserDAO.update(user);
	}

	public ObletecUser getUserByEntityId(long entityId) {
		return obletecUserDAO.get(entityId);
	}

	public ObletecUser getUserById(String id) {
		return obletecUserDAO.getUserById(id, obletecUserDAO.getReadQueue());
	}

	public ObletecUser getUserById(String id, SQLiteQueue queue) {
		return obletecUserDAO.getUserById(id, queue);
	}

	public List<ObletecUser> getContactUser(String id) {
		return obletecUserDAO.getContactUsers(id);
	}

	/**
	 * Returns the local user; when autoCreate is set and none exists, stores a dummy
	 * user and fetches the real data from the server.
	 */
	public ObletecUser getUser(String id, boolean autoCreate) throws Exception {
		// With autoCreate the lookup reads through the write queue, so it is ordered with the
		// insert that may follow.
		ObletecUser user = getUserById(id, autoCreate ? obletecUserDAO.getWriteQueue() :
				obletecUserDAO.getReadQueue());
		if (user == null && autoCreate) {
			user = new ObletecUser();
			user.setId(id);
			user.setStatus(User.Status.ACTIVE);
			user.setDummy(true);
			// Waiting on the insert makes the dummy row exist before the asynchronous fetch looks
			// it up; the dummy is what this call returns.
			addUser(user).get();
			updateUserFromRemote(id);
		}
		return user;
	}

	public void updateUserFromRemote(String userId) {
		// Asynchronous: the callback later reloads the user on the write queue, applies the
		// response, clears the dummy flag, stores the user and notifies listeners.
		httpClient.get("/users/" + userId, null, new HttpClient.HttpResponseHandler() {
			@Override
			public void onResponse(HttpException error, JSONObject response) {
				if (error != null) {
					Log.severe(this, "Fail to update user from remote with response " + response +
							" and error" + error);
				} else {
					try {
						ObletecUser user = getUserById(response.getString("id"),
								obletecUserDAO.getWriteQueue());
						user.update(response);
						user.setDummy(false);
						obletecUserDAO.insertOrUpdateUser(user);
						notifyUserUpdate(user);
					} catch (JSONException e) {
						ExceptionLogger.getInstance().log(e);
						Log.severe(this, "Fail to update user from remote with " +
								"invalid json response " + response, e);
					}
				}
			}
		});
	}

	private void notifyUserUpdate(final ObletecUser user) {
		if (isSuppressingNotification()) {
			this.dirtyUpdatedUserList.add(user);
		} else {
			// Direct notifications deliver a one-user list per change, posted with zero delay so
			// listeners run on the main thread.
			mainThreadHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					List<ObletecUser> list = new ArrayList<>();
					list.add(user);
					for (UserUpdateListener onUserUpdateListener : onUserUpdateListeners) {
						onUserUpdateListener.onUserUpdate(list);
					}
				}
			}, 0l);
		}
	}

	public ObletecUser getUserByPhone(String phone) {
		return obletecUserDAO.getUserByPhone(phone);
	}

	@Override
	protected void publishDirtyData() {
		// The list is copied and only the copied users are removed, so listeners see a stable
		// snapshot and a user added meanwhile waits for the next publish.
		if (dirtyUpdatedUserList.size() > 0) {
			final List<ObletecUser> postList = new ArrayList<>(dirtyUpdatedUserList);
			mainThreadHandler.post(new Runnable() {
				@Override
				public void run() {
					for (final UserUpdateListener listener : onUserUpdateListeners) {
						listener.onUserUpdate(postList);
					}
				}
			});
			dirtyUpdatedUserList.removeAll(postList);
		}
	}

	/**
	 * Receives a single user from direct notifications, or every pending user from
	 * publishDirtyData.
	 */
	public interface UserUpdateListener {
		void onUserUpdate(List<ObletecUser> users);
	}
}
