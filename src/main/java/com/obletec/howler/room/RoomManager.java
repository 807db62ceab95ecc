/*
 * Keeps the local store of chat rooms in step with the server and tells registered listeners about
 * added, updated and deleted rooms. Room JSON from the server goes through insertOrUpdateRoom,
 * which stores the embedded users, checks whether the current user is still a member, and then
 * either saves the room through insertOrUpdate or marks it kicked. The HTTP actions (renaming,
 * leaving, kicking, matching, validating) end either in that path or in a removal from the room
 * DAO. Notifications are posted to the main-thread handler, or collected in three dirty lists
 * while suppression is on and later sent in batches by publishDirtyData. The collaborators passed
 * to the setters are dereferenced without checks, so they must be set before the methods that use
 * them run.
 */
package com.obletec.howler.room;

import android.text.TextUtils;

import com.almworks.sqlite4java.SQLiteQueue;
import com.google.common.base.Preconditions;
import com.obletec.howler.AppError;
import com.obletec.howler.BaseManager;
import com.obletec.howler.db.Sort;
import com.obletec.howler.invitation.InvitationManager;
import com.obletec.howler.message.Message;
import com.obletec.howler.message.MessageManager;
import com.obletec.howler.service.EventTracker;
import com.obletec.howler.service.ExceptionLogger;
import com.obletec.howler.service.Handler;
import com.obletec.howler.service.LocalizationService;
import com.obletec.howler.service.SystemServiceProvider;
import com.obletec.howler.service.http.HttpClient;
import com.obletec.howler.service.http.HttpException;
import com.obletec.howler.user.ContactDAO;
import com.obletec.howler.user.Gender;
import com.obletec.howler.user.ObletecUser;
import com.obletec.howler.user.ObletecUserManager;
import com.obletec.howler.user.Me;
import com.obletec.howler.user.User;
import com.obletec.howler.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the user update callback so that cached room names, avatars and genders follow
 * changes to the other member's profile.
 */
public class RoomManager extends BaseManager implements ObletecUserManager.UserUpdateListener{
	/**
	 * Keys of the JSON object built by createMemberIdPhoneJson.
	 */
	public static final String MEMBERS = "members";
	public static final String PHONES = "phones";

	/**
	 * Keys of the map returned by getCategorizedRooms.
	 */
	public static final String CHATTING_ROOMS = "chattingRooms";
	public static final String CHALLENGING_ROOMS = "challengingRooms";

	private final RoomDAO roomDAO;
	private final Handler mainThreadHandler;
	private Me me;
	private ObletecUserManager obletecUserManager;
	private HttpClient httpClient;
	private MessageManager messageManager;
	private InvitationManager invitationManager;

	/**
	 * Copy-on-write sets let a listener add or remove listeners while a notify loop is iterating.
	 * Adding the same listener twice has no effect.
	 */
	private final Set<RoomUpdateListener> roomUpdateListeners = new CopyOnWriteArraySet<RoomUpdateListener>();
	private final Set<RoomDeleteListener> roomDeleteListeners = new CopyOnWriteArraySet<RoomDeleteListener>();
	private final Set<RoomAddListener> roomAddListeners = new CopyOnWriteArraySet<RoomAddListener>();

	/**
	 * These lists hold rooms whose notifications were deferred while suppression was on.
	 * publishDirtyData drains them.
	 */
	private final List<Room> dirtyAddedRoomList = new CopyOnWriteArrayList<Room>();
	private final List<Room> dirtyUpdatedRoomList = new CopyOnWriteArrayList<Room>();
	private final List<Room> dirtyDeletedRoomList = new CopyOnWriteArrayList<Room>();

    private ContactDAO contactDAO;

    private LocalizationService localizationService;
    public void setLocalizationService(LocalizationService localizationService) {
        this.localizationService = localizationService;
    }

    /**
     * Receives a null error when the match response was stored successfully.
     */
    public static interface MatchHandler {
		void onMatched(AppError error);
	}

	/**
	 * On success the error is null and roomId is set. On a failed server call the roomId is null.
	 */
	public static interface LeaveRoomHandler
	{
		void onRoomLeft(Exception error, String roomId);
	}

	/**
	 * The room is null whenever an error is passed, and also when the room was unknown locally.
	 */
	public static interface KickMemberHandler
	{
		void onMemberKicked(Exception error, Room room);
	}

	public static interface UpdateRoomHandler
	{
		void onRoomUpdate(Exception e, Room room);
	}

	public static interface RoomUpdateListener{
		void onRoomUpdate(List<Room> rooms);
	}
	
	public static interface RoomDeleteListener
	{
		void onRoomDelete(List<Room> rooms);
	}

	public static interface RoomAddListener{
		void onRoomAdded(List<Room> rooms);
	}

	/**
	 * Called on the main thread once removeExpiredRoom has finished both its local pass and its
	 * server pass.
	 */
	public static interface RemoveExpiredRoomHandler {
		void onExpiredRoomsRemoved();
	}

	/**
	 * Only the DAOs and the main handler come in here; every other collaborator arrives through a
	 * setter.
	 */
	public RoomManager(RoomDAO roomDAO, ContactDAO contactDAO, SystemServiceProvider serviceProvider){
		this.roomDAO = roomDAO;
        this.contactDAO = contactDAO;
        this.mainThreadHandler = serviceProvider.getMainHandler();
	}
	
	public void setMessageManager(MessageManager messageManager){
		this.messageManager = messageManager;
	}

    public void setHttpClient(HttpClient httpClient) {
        this.httpClient = httpClient;
    }
	
	/**
	 * Registering here means onUserUpdate starts receiving user changes as soon as the user
	 * manager is set.
	 */
	public void setObletecUserManager(ObletecUserManager obletecUserManager){
		this.obletecUserManager = obletecUserManager;
		this.obletecUserManager.addUserUpdateListener(this);
	}
	
	public void setMe(Me me){
		this.me = me;
	}
	
	public void setInvitationManager(InvitationManager invitationManager){
		this.invitationManager = invitationManager;
	}
	
	public void addRoomUpdateListener(RoomUpdateListener listener){
		roomUpdateListeners.add(listener);
	}
	
	public void removeRoomUpdateListener(RoomUpdateListener listener){
		roomUpdateListeners.remove(listener);
	}
	
	public void addRoomDeleteListener(RoomDeleteListener listener){
		roomDeleteListeners.add(listener);
	}
	
	public void removeRoomDeleteListener(RoomDeleteListener listener){
		roomDeleteListeners.remove(listener);
	}

	public void addRoomAddListener(RoomAddListener listener){
		roomAddListeners.add(listener);
	}
	
	public void removeRoomAddListener(RoomAddListener listener){
		roomAddListeners.remove(listener);
	}

	private JSONObject createPhoneObject(User user) {
		// A user without a name falls back to the localized "user_default_name" string, with
		// "Guest" as its default.
		return createPhoneObject(user.getName(localizationService.getString("user_default_name", "Guest")), user.getPhone());
	}

	private JSONObject createPhoneObject(String name, String phone) {
		// put only throws JSONException for invalid keys or numbers, so the exception is rethrown
		// unchecked rather than declared.
		try {
			JSONObject phoneObject = new JSONObject();
			phoneObject.put("contact_name", name);
			phoneObject.put("phone", phone);
			return phoneObject;
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Produces {"members": memberArray, "phones": phoneArray}.
	 */
	private JSONObject createMemberIdPhoneJson(JSONArray memberArray, JSONArray phoneArray){
		
		JSONObject params = new JSONObject();
		
		try {
			params.put(MEMBERS, memberArray);
			params.put(PHONES, phoneArray);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
		
		return params;
	}
	
	/**
	 * Synchronized so that two server responses for the same room cannot interleave the read of
	 * the stored row with the write back. Throws a JSONException if "members" or "id" is missing.
	 * Returns null when the current user is not a member and the room was never stored locally.
	 */
	public synchronized Room insertOrUpdateRoom(JSONObject roomJsonObject, boolean notify) throws Exception{
		
		// Embedded users are stored first, so the member lookups and display-name derivation that
		// follow can find them locally.
		if (roomJsonObject.has("users") && !roomJsonObject.isNull("users")){
			JSONArray userArray = roomJsonObject.getJSONArray("users");
			for (int index = 0; index < userArray.length(); index++){
				JSONObject userJSON = userArray.getJSONObject(index);
				obletecUserManager.insertOrUpdateUser(userJSON);
			}
		}
			
		boolean currentUserInRoom = false;
		
		JSONArray members = roomJsonObject.getJSONArray("members");
		
		// Stops at the first member entry whose "id" equals the current user's id.
		for (int i = 0, len = members.length(); i < len; i++){
			JSONObject jsonObject = (JSONObject)members.get(i);
			if (jsonObject.get("id").equals(me.getUserId())){
				currentUserInRoom = true;
				break;
			}
		}
		
		Room room = null;
		String id = roomJsonObject.getString("id");
		
		// The read goes through the write queue; sqlite4java runs a queue's jobs one after
		// another, so this read sees any writes queued before it.
		room = roomDAO.getRoomById(id, roomDAO.getWriteQueue());
				
		// No longer a member: an existing local copy is refreshed and flagged as kicked, but no
		// new room is created.
		if (!currentUserInRoom){
            if (room != null) {
                room.update(roomJsonObject);
                roomDAO.update(room);
                handleKicked(id);
            }
		}
		else {
			// A fresh Room gets all of its fields from the JSON in the update call below.
			if (room == null){
                room = new Room();
			}

			room.update(roomJsonObject);

            // in larger rooms only the owner is fetched
            final int roomMemberCount = room.getMembers().size();
            for (RoomMember roomMember : room.getMembers()) {
                // Example: with 2 members both users are requested; with 3 or more, only the owner
                // is requested.
                if (roomMemberCount >= 3 && !roomMember.getRole().equals(RoomMember.MemberRole.OWNER)) {
                    continue;
                }
                obletecUserManager.getUser(roomMember.getUserId(), true);
            }
			// The notify flag is passed through, so the caller decides whether listeners hear
			// about this write.
			insertOrUpdate(room, notify);
		}
		
		return room;
	}
	
	public boolean hasGroupTypeRoom(){
		return roomDAO.hasGroupTypeRoom();
	}
	
	public List<Room> getRooms(){
		return roomDAO.getRooms(new Sort.SortPair(RoomDAO.LAST_MESSAGE_TIME, Sort.Order.DESC));
	}

    public List<Room> getRoomsFullPopulated(SQLiteQueue queue) {
        return roomDAO.getRoomsFullPopulated(new Sort.SortPair(RoomDAO.LAST_MESSAGE_TIME, Sort.Order.DESC), queue);
    }

    public List<Room> getFakeRooms(SQLiteQueue queue) {
        return roomDAO.getFakeRooms(queue);
    }

	/**
	 * Makes one query, newest last message first. Each room goes into exactly one list, in that
	 * order. isRoomChallenge also stores the flag on each room.
	 */
	public Map<String, List<Room>> getCategorizedRooms() {
		final List<Room> rooms = roomDAO.getRooms(new Sort.SortPair(RoomDAO.LAST_MESSAGE_TIME, Sort.Order.DESC));
		final List<Room> chattingRooms = new ArrayList<Room>();
		final List<Room> challengingRooms = new ArrayList<Room>();
		for (Room room : rooms) {
			final boolean roomChallenge = isRoomChallenge(room);
			if (roomChallenge) {
				challengingRooms.add(room);
			} else{
                chattingRooms.add(room);
            }
		}

		final Map<String, List<Room>> roomsMap = new HashMap<>();
		roomsMap.put(CHALLENGING_ROOMS, challengingRooms);
		roomsMap.put(CHATTING_ROOMS, chattingRooms);
		return roomsMap;
	}

	/**
	 * Uses a different test from getCategorizedRooms: a room is counted only if it has more than
	 * one message, instead of simply not being challenging.
	 */
	public List<Room> getChattingRooms() {
		final List<Room> rooms = roomDAO.getRooms(new Sort.SortPair(RoomDAO.LAST_MESSAGE_TIME, Sort.Order.DESC));
		final List<Room> chattingRooms = new ArrayList<Room>();
		for (Room room : rooms) {
			final boolean userInteracted = isRoomChatting(room.getId());
			if (userInteracted) {
				chattingRooms.add(room);
			}
		}
		return chattingRooms;
	}

	public boolean isRoomChatting(String roomId) {
		List<Message> messages = messageManager.getMessages(roomId);
		// Example: a room with 0 or 1 messages is not chatting; a room with 2 messages is.
		return messages.size() > 1;
	}

	public List<Room> getChallengingRooms() {
		final List<Room> rooms = roomDAO.getRooms(new Sort.SortPair(RoomDAO.LAST_MESSAGE_TIME, Sort.Order.DESC));
		final List<Room> challengingRooms = new ArrayList<Room>();
		for (Room room : rooms) {
			final boolean roomChallenge = isRoomChallenge(room);
			if (roomChallenge) {
				challengingRooms.add(room);
			}
		}

		return challengingRooms;
	}
	
	public Room getRoom(String id, boolean createWhenNonExist){
		return getRoom(id, createWhenNonExist, roomDAO.getReadQueue());
	}
	
	/**
	 * When the room is missing and creation is requested, a row holding only the id is inserted
	 * without notifying anyone, and the full data is fetched in the background. The caller gets
	 * that bare placeholder. Listeners hear about the room only when the server response is stored
	 * through insertOrUpdateRoom.
	 */
	public Room getRoom(String id, boolean createWhenNonExist, SQLiteQueue sqliteQueue){
		Room room = roomDAO.getRoomById(id, sqliteQueue);
		if (room == null && createWhenNonExist){
            room = new Room();
            room.setId(id);
			roomDAO.insert(room);
			updateRoomFromServer(id);
		}
		
		return room;
	}
	
	private void updateRoomFromServer(String roomId){
		
		// HTTP errors are dropped silently; only failures while storing the response are logged.
		httpClient.get("/rooms/"+roomId, null, new HttpClient.HttpResponseHandler(){

			@Override
			public void onResponse(HttpException e, JSONObject response) {
				if (e == null){
					try {
						insertOrUpdateRoom(response, true);
					} catch (Exception ex) {
					    ExceptionLogger.getInstance().log(ex);
						Log.severe(this, "insert or update room failed", ex);
					}
				}
			}
		});
	}
	
	/**
	 * The handler always gets the HTTP error, which may be null. It also gets the room as re-read
	 * after storing, which is null when the request failed or storing threw.
	 */
	public void updateRoom(final String roomId, String name, File avatar, final UpdateRoomHandler handler){
		Preconditions.checkNotNull(roomId);
		Preconditions.checkNotNull(handler);
		
		// The request body carries a single "name" field; the avatar file is passed separately to
		// the put call.
		Map<String, String> jsonMap = new HashMap<String, String>(1);
		jsonMap.put("name", name);
		JSONObject params = new JSONObject(jsonMap);
		httpClient.put(String.format("/rooms/%s", roomId), null, params, avatar, new HttpClient.HttpResponseHandler() {
			
			@Override
			public void onResponse(HttpException e, JSONObject response) {
				Room room = null;
				if (e == null) {
					try {
						insertOrUpdateRoom(response, true);
						room = roomDAO.getRoomById(roomId, roomDAO.getWriteQueue());
					} catch (Exception ex) {
					    ExceptionLogger.getInstance().log(ex);
						Log.severe(this, "insert or update room failed", ex);
					}
				}
				
				handler.onRoomUpdate(e, room);
			}
		});
	}

	/**
	 * Returns the room's own name if it has one. Otherwise it derives the name from the other
	 * member's user record. A name that differs from the default is saved back on the room along
	 * with gender and avatar, so later calls take the first branch. A default name is returned but
	 * not saved. Returns an empty string when there is no other member or that user is unknown
	 * locally.
	 */
	public String getDisplayName(Room room) {
		String roomName;
		if (!TextUtils.isEmpty(room.getName())) {
			roomName = room.getName();
		} else {
			String otherMemberId = room.getOtherMemberId(me);
			if (otherMemberId != null) {
				ObletecUser obletecUser = obletecUserManager
						.getUserById(otherMemberId);
				if (obletecUser != null) {
					final String defaultName = localizationService.getString("user_default_name", "Guest");
					roomName = obletecUser.getName(defaultName);
					if (!roomName.equals(defaultName)) {
						room.setName(roomName);
						room.setMemberGender(obletecUser.getGender());
						room.setAvatarURL(obletecUser.getAvatarURL());
						room.setModifiedTime(System.currentTimeMillis());
						roomDAO.update(room);
						roomName = room.getName();
					}
				} else {
					roomName = "";
				}
			} else {
				roomName = "";
			}
		}

		return roomName;
	}

	public boolean isRoomMatched(Room room){
		// Matched means the message lookup for this room and its creator returns at least one
		// message.
		List<Message> messages = messageManager.getMessages(room.getId(), room.getCreatorId(), null);
		return messages.size() > 0;
	}
	
	public void update(Room room){
		insertOrUpdate(room);
	}
	
	public void insertOrUpdate(Room room){
		insertOrUpdate(room, true);
	}
	
	/**
	 * The modified time is stamped on every call. With notify set, the call blocks on the DAO
	 * future until the write completes, so listeners never hear of a room before it is stored.
	 * Without notify it returns at once. Write failures are only logged, and no notification is
	 * sent for them.
	 */
	public void insertOrUpdate(Room room, boolean notify){

		room.setModifiedTime(System.currentTimeMillis());
		
		if (room.isInserted()){
			Future<Boolean> update = roomDAO.update(room);
			if (notify){
				try {
					update.get();
					notifyRoomUpdate(room);
				} catch (InterruptedException | ExecutionException e) {
					Log.severe(this, "Fail to update room with e: " + e.getLocalizedMessage());
					e.printStackTrace();
				}
			}
		}
		else{
			Future<Long> insert = roomDAO.insert(room);
			if (notify){
				try {
					insert.get();
					notifyRoomAdd(room);
				} catch (ExecutionException | InterruptedException e) {
					Log.severe(this, "Fail to insert room with e: " + e.getLocalizedMessage());
					e.printStackTrace();
				}
			}
		}
	}

    /**
     * Direct rooms are removed locally with no server call. Other room types first delete the
     * current user's membership on the server.
     */
    public void leaveRoom(final String roomId, final LeaveRoomHandler handler)
    {
        Room room = roomDAO.getRoomById(roomId, roomDAO.getWriteQueue());
        if (room == null)
        {
            Log.severe(this, "Try to leave a unknown room id "+roomId);
            handler.onRoomLeft(null, roomId);
        }
        else{

            // The leave event is tracked before the removal, while the room object is still
            // complete.
            EventTracker.getInstance().leaveRoom(room);

            if (room.getType().contentEquals(Room.ROOM_TYPE_DIRECT)) {
                roomDAO.remove(room);
                handler.onRoomLeft(null, roomId);
                notifyRoomDelete(room);
            } else {
                httpClient.delete(getRemoveRoomMemberPath(roomId, me.getUserId()), null, new HttpClient.HttpResponseHandler() {
                    @Override
                    public void onResponse(HttpException error, JSONObject response) {
                        if (error != null) {
                            // the membership is already gone on the server
                            if (error.getStatusCode() == 404) {
                                roomDAO.remove(room);
                                notifyRoomDelete(room);
                                handler.onRoomLeft(null, roomId);
                            } else {
                                // On a server failure the room stays stored and no delete
                                // notification is sent.
                                handler.onRoomLeft(error, null);
                            }
                        } else {
                            roomDAO.remove(room);
                            handler.onRoomLeft(null, roomId);
                            notifyRoomDelete(room);
                        }
                    }
                });
            }
        }

    }

    /**
     * Removes the room only from local storage and notifies the delete listeners; the server is
     * not contacted.
     */
    public void deleteLocalRoom(final String roomId){
        Room room = roomDAO.getRoomById(roomId, roomDAO.getWriteQueue());
        if (room == null)
        {
            Log.severe(this, "Try to leave a unknown room id "+roomId);
        }
        else{
            roomDAO.remove(room);
            notifyRoomDelete(room);
        }
    }
	
	/**
	 * On success the server answers with the updated room JSON. That JSON is stored through
	 * insertOrUpdateRoom with notification, so update listeners see the smaller member list before
	 * the handler runs.
	 */
	public void kickMemberInRoom(String roomId, String userId, final KickMemberHandler handler){
		
		final Room room = roomDAO.getRoomById(roomId, roomDAO.getWriteQueue());
		if (room == null) {
			Log.severe(this, "Try to leave a unknown room id " + roomId);
			handler.onMemberKicked(null, room);
		} else {

            EventTracker.getInstance().kickMember();

			httpClient.delete(getRemoveRoomMemberPath(roomId, userId), null,

					new HttpClient.HttpResponseHandler() {
						@Override
						public void onResponse(HttpException error, JSONObject response) {
							if (error != null) {
                                handler.onMemberKicked(error, null);
							} else {
								try {
									Room returnedRoom = insertOrUpdateRoom(
											response, true);
                                    handler.onMemberKicked(null, returnedRoom);
								} catch (Exception e) {
                                    handler.onMemberKicked(e, null);
								}
							}
						}
					});
		}
	}
	
	private String getRemoveRoomMemberPath(String roomId, String userId){
		// Example: room "r1" and user "u2" give "/rooms/r1/members/u2".
		return "/rooms/"+roomId+"/members/"+userId;
	}

	/**
	 * Each listener gets its own runnable and its own one-element list.
	 */
	private void notifyRoomAdd(final Room room){

		if (isSuppressingNotification()){
			dirtyAddedRoomList.add(room);
		}
		else{
			for (final RoomAddListener listener : roomAddListeners){
				mainThreadHandler.post(new Runnable()
				{

					@Override
					public void run()
					{
						List<Room> rooms = new ArrayList<Room>();
						rooms.add(room);
						listener.onRoomAdded(rooms);
					}
				});
			}
		}
	}
	
	private void notifyRoomUpdate(final Room room){
		List<Room> rooms = new ArrayList<Room>();
		rooms.add(room);
		notifyRoomUpdate(rooms);
	}
	
	/**
	 * All listeners receive the same list instance.
	 */
	private void notifyRoomUpdate(final List<Room> rooms){
		if (isSuppressingNotification()){
			dirtyUpdatedRoomList.addAll(rooms);
		}
		else{
			for (final RoomUpdateListener listener : roomUpdateListeners){
				mainThreadHandler.post(new Runnable(){

					@Override
					public void run()
					{
						listener.onRoomUpdate(rooms);
					}
				});
			}
		}
	}

	private void notifyRoomDelete(final List<Room> rooms){
		if (isSuppressingNotification()){
			dirtyDeletedRoomList.addAll(rooms);
		}
		else{
			for (final RoomDeleteListener listener : roomDeleteListeners){
				// A zero delay queues the runnable just as post would.
				mainThreadHandler.postDelayed(new Runnable(){

					@Override
					public void run()
					{
						listener.onRoomDelete(rooms);
					}
				}, 0);
			}
		}
	}
	
	private void notifyRoomDelete(final Room room){
		List<Room> rooms = new ArrayList<Room>();
		rooms.add(room);
		notifyRoomDelete(rooms);
	}
	
	/**
	 * Sends the match filters and an audio message's duration, with the recording attached under
	 * the "file" part. On success, the room is stored without notification and then the message
	 * JSON is handed to the message manager. An AppError is passed on unchanged; any other
	 * exception is wrapped. Upload progress is ignored. A JSONException while building the
	 * parameters is rethrown unchecked before any request is sent.
	 */
	public void match(String filePath, long duration, Gender gender, int ageMin, int ageMax, String language, String country, final MatchHandler matchHandler){
		
		try {
			
			JSONObject params = new JSONObject();
			params.put("gender", gender.toString());
			params.put("age_min", ageMin);
			params.put("age_max", ageMax);
			params.put("language", language);
			params.put("country", country);

            // The tracker receives only the filter fields, because the message object is added to
            // params afterwards.
            EventTracker.getInstance().sendMatchRequest(params);

			JSONObject messageJson = new JSONObject();
			messageJson.put("type", "audio");
			JSONObject metadata = new JSONObject();
			metadata.put("duration", duration);
			messageJson.put("metadata", metadata);
			params.put("message", messageJson);

			
			Map<String, File> fileMap = new HashMap<String, File>();
			fileMap.put("file", new File(filePath));
			
			
			httpClient.post("/matchings", params, fileMap, new HttpClient.HttpResponseHandler() {
				
				@Override
				public void onResponse(HttpException httpException, JSONObject response) {
					
					if (httpException != null){
						matchHandler.onMatched(new AppError(httpException));
					}
					else{
						try {
							JSONObject roomJson = response.getJSONObject("room");
							insertOrUpdateRoom(roomJson, false);
							
							JSONObject messageJson = response.getJSONObject("message");
							
							messageManager.messageArrived(messageJson);
							
							matchHandler.onMatched(null);
						} catch (AppError e){
							matchHandler.onMatched(e);
						} catch (Exception e) {
							matchHandler.onMatched(new AppError(e));
						}
					}
				}
			}, new HttpClient.HttpProgressHandler() {
				
				@Override
				public void onProgress(int bytesUploaded, int totalSize) {
				}
			});
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
		
	}

	/**
	 * A room counts as connected when a contact record exists between the current user and the
	 * other member. Rooms with no other member are never connected.
	 */
	public boolean isRoomConnected(Room room) {
		String otherMemberId = room.getOtherMemberId(me);
		if (otherMemberId == null) {
			return false;
		}

		return contactDAO.getContact(me.getUserId(), otherMemberId) != null;
	}
	
	/**
	 * Each dirty list is copied and only the copied rooms are removed from it, so the posted
	 * runnable delivers its own snapshot as a single batch per listener.
	 */
	@Override
	protected void publishDirtyData() {
		if (!dirtyAddedRoomList.isEmpty()){
			final List<Room> postList = new ArrayList<Room>(dirtyAddedRoomList);
			mainThreadHandler.post(new Runnable()
			{
				
				@Override
				public void run()
				{
					for (final RoomAddListener listener : roomAddListeners){
						listener.onRoomAdded(postList);
					}
				}
			});
			// Removing only the snapshot keeps any room added by another thread after the copy was
			// taken, so it goes out in the next publish.
			dirtyAddedRoomList.removeAll(postList);
		}
		
		if (dirtyUpdatedRoomList.size() > 0){
			final List<Room> postList = new ArrayList<Room>(dirtyUpdatedRoomList);
			mainThreadHandler.post(new Runnable()
			{
				
				@Override
				public void run()
				{
					for (final RoomUpdateListener listener : roomUpdateListeners){
						listener.onRoomUpdate(postList);
					}
				}
			});
			dirtyUpdatedRoomList.removeAll(postList);
		}
		
		if (dirtyDeletedRoomList.size() > 0){
			final List<Room> postList = new ArrayList<Room>(dirtyDeletedRoomList);
			mainThreadHandler.post(new Runnable()
			{
				
				@Override
				public void run()
				{
					for (final RoomDeleteListener listener : roomDeleteListeners){
						listener.onRoomDelete(postList);
					}
				}
			});
			dirtyDeletedRoomList.removeAll(postList);
		}
	}

	@Override
	public void onUserUpdate(final List<ObletecUser> users) {
		final List<Room> rooms = new ArrayList<>(users.size());
		for (final ObletecUser user : users) {
			final Room room = getRoomByUser(user.getId());
			if (room != null) {
				room.setName(user.getName(localizationService.getString("user_default_name", "Guest")));
				room.setAvatarURL(user.getAvatarURL());
				room.setMemberGender(user.getGender());
				room.setModifiedTime(System.currentTimeMillis());
				roomDAO.update(room);
				rooms.add(room);
			}
		}

		notifyRoomUpdate(rooms);
	}
	
	/**
	 * Scans every stored room, newest first, and returns the first room whose other member
	 * matches. A null userId returns null without querying.
	 */
	public Room getRoomByUser(String userId){
		if (userId != null){
			List<Room> rooms = getRooms();
			for (Room room : rooms){
				String otherMemberId = room.getOtherMemberId(me);
				if (userId.equals(otherMemberId)){
					return room;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Counts rooms that have exactly one message, at least one member, and a last message sent by
	 * the current user. Example: message counts {a:1, b:3, c:1}, where a's message is mine and c's
	 * is from the other member, give 1.
	 */
	public int getMatchingRoomCount(){
		Map<String, Integer> map = messageManager.getMessageDAO().getMessageCountForAllRooms();
		int count = 0;
		for (Map.Entry<String, Integer> entry : map.entrySet()){
			if (entry.getValue() == 1 && getRoom(entry.getKey(), false).getMembers().size() > 0){
				Message message = messageManager.getLastMessageInRoom(entry.getKey());
				if (message != null && message.isMyMessage(me)){
					count++;
				}
			}
		}
		
		return count;
	}

	/**
	 * Decides whether a room is a challenge and stores the result on it. No messages gives true.
	 * Exactly one message gives true only if someone other than the current user sent it. Example:
	 * one message from the other member is true; one message of mine is false; two messages are
	 * false. A null room gives false.
	 */
	public boolean isRoomChallenge(Room room) {
		boolean challenge = false;

		if (room != null) {

			final int totalMessageCount = messageManager.getTotalMessageCountInRoom(room.getId());

			if (totalMessageCount == 0) {
				challenge = true;
			} else {
				final Message lastMessage = messageManager.getLastMessageInRoom(room.getId());
				final boolean lastMessageFromOther = lastMessage != null && !lastMessage.getSenderUserId().equals(me.getUserId());

				challenge = totalMessageCount == 1 && lastMessageFromOther;
			}
			room.setChallenge(challenge);
		}

		return challenge;
	}

	public void handleKicked(String roomId) {
		Log.fine(this, "Room kicked " + roomId);
		final Room room = roomDAO.getRoomById(roomId, roomDAO.getWriteQueue());
		if (room != null) {
            room.setKicked(true);
            // The synchronous update makes sure the kicked flag is stored before the update
            // listeners are told.
            roomDAO.updateSync(room);
			notifyRoomUpdate(room);
		}
	}

	public boolean hasInvitation(Room room) {
		// The other member id may be null; it is passed to both invitation checks as it is.
		String userId = room.getOtherMemberId(me);
		return invitationManager.hasInvitationFromUser(userId) || invitationManager.hasInvitationToUser(userId);
	}

	/**
	 * Drops only the current user's member entry from the local copy; nothing is sent to the
	 * server. The room is saved, with an update notification, only if an entry was removed.
	 */
	public void kickMeInLocalRoom(final String roomId) {
		final Room room = getRoom(roomId, false);
		if (room != null) {
			final String myId = me.getUserId();
			final List<RoomMember> members = room.getMembers();

			boolean changed = false;
			for (Iterator<RoomMember> iterator = members.iterator(); iterator.hasNext(); ) {
				final RoomMember member = iterator.next();
				if (member.getUserId().equals(myId)) {
					iterator.remove();
					changed = true;
					break;
				}
			}

			if (changed) {
				update(room);
			}
		}
	}

	public RoomDAO getRoomDAO() {
		return roomDAO;
	}

    /**
     * Runs on a new background thread, since it makes synchronous removals. First it removes
     * stored rooms in which the current user is kicked, and every fake room. Only rooms whose
     * removeSync succeeded are reported to listeners. Then it hands over to removeInvalidRooms,
     * which is responsible for calling the handler.
     */
    public void removeExpiredRoom(final RemoveExpiredRoomHandler handler) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final List<Room> rooms = RoomManager.this.getRoomsFullPopulated(RoomManager.this.getRoomDAO().getWriteQueue());
				final List<Room> fakeRooms = RoomManager.this.getFakeRooms(RoomManager.this.getRoomDAO().getWriteQueue());
				final List<Room> removedRooms = new ArrayList<Room>();

				if (rooms != null && !rooms.isEmpty()) {

                    for (final Room room : rooms) {
                        if (room.isKicked(me) && roomDAO.removeSync(room)) {
                            removedRooms.add(room);
                        }
                    }
                }

                if (fakeRooms != null && !fakeRooms.isEmpty()) {
                    for (final Room room : fakeRooms) {
                        if (roomDAO.removeSync(room)) {
                            removedRooms.add(room);
                        }
                    }
                }

                if (removedRooms.size() > 0) {
                    notifyRoomDelete(removedRooms);
                }

                removeInvalidRooms(handler);
            }
        }).start();
    }

    private void removeInvalidRooms(final RemoveExpiredRoomHandler handler) {
        // gets all challenging rooms, asks the server which of them are still valid and removes the rest
        final List<Room> rooms = getChallengingRooms();
        // Example: challenging rooms a, b and c give "a,b,c,". The trailing comma is cut below,
        // and each id is mapped to its room.
        final StringBuilder roomIdBuilder = new StringBuilder();
        final Map<String /* roomId*/, Room> roomMap = new HashMap<String, Room>();
        for (Room room : rooms) {
            roomIdBuilder.append(room.getId()).append(",");
            roomMap.put(room.getId(), room);
        }

        String roomIds = roomIdBuilder.toString();
        // When there are no challenging rooms, no request is made and the handler is called
        // straight away.
        if (TextUtils.isEmpty(roomIds)) {
            removeExpiredRoomHandlerFinishedOnMainThread(handler);
        } else {
            roomIds = roomIds.substring(0, roomIds.length() - 1); // remove the last comma

            final Map<String, String> queryString = new HashMap<String, String>();
            queryString.put("room_id", roomIds);
            queryString.put("role", "member");

            httpClient.get("/rooms/valid_roles", queryString, new HttpClient.HttpResponseHandler() {
                @Override
                public void onResponse(HttpException error, JSONObject response) {
                    // Every challenging room that the server leaves out of "room_ids" is removed.
                    // Example: sending "a,b,c" and getting back ["a"] removes b and c. A response
                    // without "room_ids" removes nothing.
                    if (error == null) {
                        try {
                            final List<Room> removedRooms = new ArrayList<Room>();
                            final JSONArray roomIdsArray = response.optJSONArray("room_ids");
                            if (roomIdsArray != null) {
                                final int size = roomIdsArray.length();
                                for (int i = 0; i < size; i++) {
                                    String roomId = roomIdsArray.getString(i);
                                    roomMap.remove(roomId);
                                }

                                for (Map.Entry<String, Room> roomEntry : roomMap.entrySet()) {
                                    roomDAO.removeSync(roomEntry.getValue());
                                    removedRooms.add(roomEntry.getValue());
                                }

                                if (removedRooms.size() > 0) {
                                    notifyRoomDelete(removedRooms);
                                }
                            }
                        } catch (JSONException e) {
                            ExceptionLogger.getInstance().log(e);
                            Log.severe(this, "parse valid rooms fail", e);
                        }
                    }

                    // Called after a success, an HTTP error or a parse failure, so the handler is
                    // always notified.
                    removeExpiredRoomHandlerFinishedOnMainThread(handler);
                }
            });
        }
    }

    /**
     * Posting puts the handler call on the main thread, whichever thread finished the work.
     */
    private void removeExpiredRoomHandlerFinishedOnMainThread(final RemoveExpiredRoomHandler handler) {
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                handler.onExpiredRoomsRemoved();
            }
        });
    }

}
