/*
 * Gives read access to a user's profile fields and contact flags, with a nested Status enum that
 * maps text or numbers to ACTIVE or DEAD.
 */
package com.obletec.howler.user;

import com.obletec.howler.util.StringUtils;

/**
 * Represents a user.
 */
public interface User {
    public String getId();

    public String getName(String defaultName);

    public String getAvatarURL();

    public String getPhone();

    public String getSignature();

    public Status getStatus();

    public String getHoroscope();

    public boolean isNewContact();
    
    public boolean isLocal();

    static enum Status {
        ACTIVE(20), DEAD(10);

        private final int value;

        private Status(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Only a case-insensitive match of "ACTIVE" gives ACTIVE, so "active" does; null, empty or
         * any other text gives DEAD.
         */
        static Status parse(String status) {
            return (StringUtils.isEmpty(status) || !ACTIVE.toString().equalsIgnoreCase(status)) ? DEAD : ACTIVE;
        }

        /**
         * 20 gives ACTIVE; 10 and any other number give DEAD.
         */
        static Status parse(int value) {
            return (ACTIVE.getValue() == value) ? ACTIVE : DEAD;
        }
    }

}
