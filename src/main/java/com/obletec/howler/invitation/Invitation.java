/*
 * A plain holder for the ids of the user who sends a connection request and the user it goes to,
 * with a getter and setter for each and no checks on either.
 */
package com.obletec.howler.invitation;

import com.obletec.howler.Entity;

/**
 * A connection request from one user to another, kept locally.
 */
public class Invitation extends Entity {
    private String fromUserId;
    private String toUserId;

    /**
     * Leaves both ids null until the setters fill them.
     */
    public Invitation() {
    }

    public Invitation(String fromUserId, String toUserId) {
        this.fromUserId = fromUserId;
        this.toUserId = toUserId;
    }

    public String getFromUserId() {
        return fromUserId;
    }

    public void setFromUserId(String fromUserId) {
        this.fromUserId = fromUserId;
    }

    public String getToUserId() {
        return toUserId;
    }

    public void setToUserId(String toUserId) {
        this.toUserId = toUserId;
    }
}
