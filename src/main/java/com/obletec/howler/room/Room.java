/*
 * Models a chat room: id, name, avatar, type, members with roles, last message time, distance,
 * member count, member gender and a challenge flag. update(JSONObject) fills it from server JSON,
 * update(Room) copies most fields from another instance, and RoomDAO persists it column by column.
 * Membership questions (hasMember, isKicked, getOtherMemberId, getCreatorId) are answered by
 * linear scans of the members list, comparing user ids. Rooms compare equal when their ids match,
 * and hashCode follows the id as well.
 */
package com.obletec.howler.room;

import android.text.TextUtils;

import com.obletec.howler.Entity;
import com.obletec.howler.user.Gender;
import com.obletec.howler.user.ObletecUser;
import com.obletec.howler.user.Me;
import com.obletec.howler.util.JsonUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Room extends Entity implements Serializable {

    /**
     * Values for the type field; a room keeps ROOM_TYPE_UNKNOWN until JSON or the database
     * supplies a type, and RoomDAO.getFakeRooms selects rooms stored with it.
     */
    public static final String ROOM_TYPE_DIRECT = "direct";
    public static final String ROOM_TYPE_GROUP = "group";
    public static final String ROOM_TYPE_UNKNOWN = "unknown";

    private String id;
    private String name;
    private String avatarURL;
    /**
     * Replaced with a new list on every JSON update rather than changed in place, so a list
     * obtained earlier keeps the old members.
     */
    private List<RoomMember> members = new ArrayList<>();
    private String type = ROOM_TYPE_UNKNOWN;
    private long lastMessageTime;
    /**
     * Never read from JSON; it comes from setDistance, update(Room) or the database, where
     * RoomDAO.updateRoomDistance writes it.
     */
    private int distance;
    /**
     * Taken from the server's member_count, not from members.size(); the two can differ.
     */
    private int memberCount;

    /**
     * Not copied by update(Room) and not among RoomDAO's columns, so it is lost when a room is
     * reloaded from the database.
     */
    private boolean challenge;

    /**
     * Never set by JSON updates; it comes from setMemberGender, update(Room) or the database.
     */
    public Gender memberGender = Gender.Unknown;


    /**
     * The id, the members array and each member's id and role are required, so a missing one
     * throws JSONException and leaves the room partly updated. Name and avatar_url only replace
     * the current values when non-empty, type whenever it is non-null, while last_message_time and
     * member_count reset to 0 when absent. Example:
     * {"id":"r1","name":"","members":[{"id":"u1","role":"owner"}]} keeps the old name, zeroes both
     * counters and leaves one owner member.
     */
    @Override
    public void update(JSONObject jsonObject) throws JSONException {
        super.update(jsonObject);

        this.id = jsonObject.getString("id");
        String name = JsonUtils.optString(jsonObject,"name");
        if(!TextUtils.isEmpty(name)) {
            this.name = name;
        }

        String type = JsonUtils.optString(jsonObject, "type");
        if(type != null) {
            this.type = type;
        }

        String avatarURL = JsonUtils.optString(jsonObject, "avatar_url");
        if(!TextUtils.isEmpty(avatarURL)) {
            this.avatarURL = avatarURL;
        }

        this.lastMessageTime = jsonObject.optLong("last_message_time", 0);
        this.memberCount = jsonObject.optInt("member_count", 0);
        this.members = new ArrayList<>();

        JSONArray userArray = jsonObject.getJSONArray("members");
        for(int i = 0; i < userArray.length(); i++) {
            JSONObject memberJson = userArray.getJSONObject(i);
            String id = memberJson.getString("id");
            String strRole = memberJson.getString("role");
            // An unknown role string throws IllegalArgumentException, which is not a JSONException
            // and so escapes callers that only catch that.
            RoomMember.MemberRole role = RoomMember.MemberRole.parse(strRole);
            this.members.add(new RoomMember(id, role));
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAvatarURL() {
        return avatarURL;
    }

    public void setAvatarURL(String avatarURL) {
        this.avatarURL = avatarURL;
    }

    public List<RoomMember> getMembers() {
        return members;
    }

    public void setMembers(List<RoomMember> users) {
        this.members = users;
    }

    public String getType() {
        return this.type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Gender getMemberGender() {
        return memberGender;
    }

    public void setMemberGender(Gender gender) {
        this.memberGender = gender;
    }

    public void setLastMessageTime(long time) {
        this.lastMessageTime = time;
    }

    public long getLastMessageTime() {
        return this.lastMessageTime;
    }

    /**
     * True when any member's user id equals the given user's id exactly.
     */
    public boolean hasMember(ObletecUser user) {
        for(RoomMember member : members) {
            if(member.getUserId().equals(user.getId())) {
                return true;
            }
        }
        return false;
    }

    public boolean hasMember(String userId) {
        for(RoomMember member : members) {
            if(member.getUserId().equals(userId)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Falls back to comparing ids whenever the base class comparison fails, so two separately
     * loaded copies of one room are equal.
     */
    @Override
    public boolean equals(Object object) {
        boolean isEqual = super.equals(object);
        if (isEqual) {
            return true;
        } else if(object instanceof Room) {
            return this.getId().equals(((Room) object).getId());
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Follows equals, which also matches rooms by their id.
        return getId() == null ? super.hashCode() : getId().hashCode();
    }

    @Override
    public String toString() {
        return super.toString() + " " + this.getId() +  " " + this.getName();
    }

    /**
     * For a direct chat this finds the counterpart: the first owner who is not me wins, otherwise
     * the first non-me member in list order. Example: members [me as owner, u2, u3] gives u2.
     * Returns null when the list is empty or holds only me.
     */
    public String getOtherMemberId(Me me) {
        // Try get owner id
        for(RoomMember member : this.members) {
            if(member.isOwner()) {
                if(!member.getUserId().contentEquals(me.getUserId())) {
                    return member.getUserId();
                }
            }
        }

        // If there isn't an owner, get any member that is not yourself
        for(RoomMember member : this.members) {
            if(!member.getUserId().contentEquals(me.getUserId())) {
                return member.getUserId();
            }
        }

        return null;
    }

    /**
     * Returns the first OWNER in list order, or null when no member has that role.
     */
    public String getCreatorId() {
        for(RoomMember member : this.members) {
            if(member.getRole().equals(RoomMember.MemberRole.OWNER)) {
                return member.getUserId();
            }
        }

        return null;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public int getDistance() {
        return distance;
    }

    /**
     * Kicked status is derived, not stored: true whenever my user id is absent from members,
     * including when the list is empty.
     */
    public boolean isKicked(Me me) {
        // Check if me is in the members.
        for(RoomMember member : this.members) {
            if(member.getUserId().equals(me.getUserId())) {
                return false;
            }
        }

        return true;
    }

    /**
     * Deliberately empty; the kicked state comes only from isKicked, so the value RoomDAO reads
     * from its kicked column is discarded.
     */
    public void setKicked(boolean kicked) {}

    public void setChallenge(boolean isChallenge) {
        this.challenge = isChallenge;
    }

    public boolean isChallenge() {
        return this.challenge;
    }

    /**
     * Copies name, avatar, members, last message time, distance and gender, but not id, type,
     * member count or the challenge flag.
     */
    public void update(Room room) {
        this.name = room.name;
        this.avatarURL = room.avatarURL;
        // Shares the other room's list instance, so later changes to that list show up in both
        // rooms.
        this.members = room.members;
        this.lastMessageTime = room.lastMessageTime;
        this.distance = room.distance;
        this.memberGender = room.memberGender;
    }

    public int getMemberCount() {
        return memberCount;
    }

    public void setMemberCount(int memberCount) {
        this.memberCount = memberCount;
    }
}
