package com.obletec.howler.user;

import com.obletec.howler.Entity;

/**
 * One of a user's contacts: the owner's user id, the contact's user id and the name the owner
 * gave it. A contact is new until it is marked as seen.
 */
public class Contact extends Entity {
    private String userId;
    private String contactId;
    private String name;
    private boolean newContact;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getContactId() {
        return contactId;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isNewContact() {
        return newContact;
    }

    public void setNewContact(boolean newContact) {
        this.newContact = newContact;
    }
}
