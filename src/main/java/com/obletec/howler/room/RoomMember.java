/*
 * Pairs a user id with a role in a room; it is Serializable so RoomDAO can store a room's member
 * list as one blob. Roles come from server text via MemberRole.parse.
 */
package com.obletec.howler.room;

import java.io.Serializable;

public class RoomMember implements Serializable {
    private String userId;
    private MemberRole role;

    public RoomMember(String userId, MemberRole role) {
        this.userId = userId;
        this.role = role;
    }

    public MemberRole getRole() {
        return this.role;
    }

    public String getUserId() {
        return this.userId;
    }

    public boolean isOwner() {
        return MemberRole.OWNER.equals(role);
    }

    /**
     * Each constant keeps the exact text the server uses for it.
     */
    public enum MemberRole {
        OWNER("owner"),
        MEMBER("member");

        private final String value;

        MemberRole(String value) {
            this.value = value;
        }

        public static MemberRole parse(String roleString) {
            for(MemberRole role : MemberRole.values()) {
                // The match is exact and case-sensitive, so Owner matches nothing; a null string
                // makes contentEquals throw NullPointerException.
                if(role.value.contentEquals(roleString)) {
                    return role;
                }
            }

            // Any text other than owner or member ends here, so callers such as Room.update fail
            // on unexpected roles.
            throw new IllegalArgumentException("No constant with text " + roleString + " found");
        }
    }
}
