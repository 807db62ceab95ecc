/*
 * Holds one user's profile, filled from server JSON by update and from stored rows by
 * ObletecUserDAO, which also sets contactName and newContact from the contact table. New instances
 * start ACTIVE, not dummy, with last activity 0 and gender Unknown. isDummy marks a placeholder
 * user that is stored before the server data arrives.
 */
package com.obletec.howler.user;

import android.text.TextUtils;

import com.obletec.howler.Entity;
import com.obletec.howler.util.JsonUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ObletecUser extends Entity implements User, Serializable {
	private String id;
	private String name;
	private String phone;
	private String avatarURL;
	private Status status = Status.ACTIVE;
	private boolean isDummy = false;
	/**
	 * Boxed Long defaulting to 0, so a user never given an activity time stores 0.
	 */
	private Long lastActivityTime = 0l;
	private String contactName;
	private boolean newContact;
	private String signature;
	private String horoscope;
	private Gender gender = Gender.Unknown;

	@Override
	public void update(JSONObject jsonObject) throws JSONException {
		// update never touches phone, dummy, lastActivityTime or newContact, so those keep their
		// current values.
		super.update(jsonObject);
		// id, status and gender use getString, which throws JSONException when the key is absent.
		// The setters run in order, so a missing status leaves id, name, contactName and avatarURL
		// already replaced.
		setId(jsonObject.getString("id"));
		setName(JsonUtils.optString(jsonObject, "name"));
		setContactName(JsonUtils.optString(jsonObject, "contact_name"));
		setAvatarURL(JsonUtils.optString(jsonObject, "avatar_url"));
		setStatus(User.Status.parse(jsonObject.getString("status")));
		setGender(Gender.parse(jsonObject.getString("gender")));
		setHoroscope(JsonUtils.optString(jsonObject, "horoscope"));
		setSignature(JsonUtils.optString(jsonObject, "signature"));
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public void setAvatarURL(String avatarURL) {
		this.avatarURL = avatarURL;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public boolean isDummy() {
		return isDummy;
	}

	public void setDummy(boolean isDummy) {
		this.isDummy = isDummy;
	}

	public Long getLastActivityTime() {
		return lastActivityTime;
	}

	public void setLastActivityTime(Long lastActivityTime) {
		this.lastActivityTime = lastActivityTime;
	}

	public void setContactName(String contactName) {
		this.contactName = contactName;
	}

	public String getContactName() {
		return contactName;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getName(String defaultName) {
		// A null or empty name yields defaultName; the DAO passes an empty string, so a missing
		// name is stored as empty text rather than NULL.
		return TextUtils.isEmpty(name) ? defaultName : name;
	}

	@Override
	public String getAvatarURL() {
		return avatarURL;
	}

	@Override
	public String getPhone() {
		return phone;
	}

	@Override
	public Status getStatus() {
		return status;
	}

	@Override
	public boolean isLocal() {
		return false;
	}

	public void setNewContact(boolean newContact) {
		this.newContact = newContact;
	}

	@Override
	public boolean isNewContact() {
		return newContact;
	}

	@Override
	public String getSignature() {
		return signature;
	}

	@Override
	public String getHoroscope() {
		return horoscope;
	}

	public Gender getGender() {
		return gender;
	}

	public void setGender(Gender gender) {
		this.gender = gender;
	}

	public void setHoroscope(String horoscope) {
		this.horoscope = horoscope;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}
}
