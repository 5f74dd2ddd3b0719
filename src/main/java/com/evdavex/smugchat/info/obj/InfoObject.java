package com.evdavex.smugchat.info.obj;

import android.os.Parcelable;

/*
 * InfoObject is the base class for Parcelable data objects identified by a key.
 * Two InfoObjects are equal when their keys are equal.
 */
public abstract class InfoObject<Key> implements Parcelable {
	public static final String ID_FIELD = "_id";
	abstract public Key getId();
	
	public boolean LOADING_INFO = false;
	
	/**
	 * Equality goes by key only. An object whose id is null equals nothing, not even itself.
	 */
	@Override
	public boolean equals(Object obj) {
		return obj instanceof InfoObject && ((InfoObject<?>)obj).getId() != null && 
				((InfoObject<?>)obj).getId().equals(this.getId());
	}
	
	@Override
	public int hashCode() {
		Key id = getId();
		return id == null ? 0 : id.hashCode();
	}
}
