/*
 * Base record with a database id and created and modified times; the id stays null until set, and
 * equality and hashing follow it.
 */
package com.obletec.howler;

import org.json.JSONException;
import org.json.JSONObject;

public class Entity {

	private Long entityId;
	private long createdTime;
	private long modifiedTime;

	public Entity() {
		super();
	}

	public Entity(JSONObject json) throws JSONException {
		update(json);
	}

	/**
	 * Reads only the two timestamps; a missing key throws JSONException and the id is untouched.
	 */
	public void update(JSONObject json) throws JSONException {
		setCreatedTime(json.getLong("created_time"));
		setModifiedTime(json.getLong("modified_time"));
	}

	public boolean isInserted() {
		return entityId != null;
	}	


	public Long getEntityId() {
		return entityId;
	}

	public void setEntityId(long entityId) {
		this.entityId = entityId;
	}	

	public long getCreatedTime() {
		return createdTime;
	}

	public void setCreatedTime(long createdTime) {
		this.createdTime = createdTime;
	}

	public long getModifiedTime() {
		return modifiedTime;
	}

	public void setModifiedTime(long modifiedTime) {
		this.modifiedTime = modifiedTime;
	}

	@Override
	public boolean equals(Object obj) {
		// Distinct objects are equal only when both have the same class and the same non-null id;
		// an unsaved entity equals only itself.
		return (this == obj) ? true :
			(obj != null && obj.getClass().equals(getClass())) && entityId != null ? entityId.equals(((Entity) obj).getEntityId()) : false;
	}

	@Override
	public int hashCode() {
		// Follows equals: saved entities hash by id, unsaved ones by identity.
		return entityId != null ? entityId.hashCode() : System.identityHashCode(this);
	}
}
