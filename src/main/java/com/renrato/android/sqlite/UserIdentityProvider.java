/*
 * Thin facade that passes each call straight to one UserIdentityDatabase, which its constructor
 * creates; that creation also opens the writable database. getCurrentIdentity returns an empty
 * object when no identity is flagged default, while getIdentityById returns null for an unknown
 * id. getIdentities lists stored identities oldest first.
 */
package com.renrato.android.sqlite;

import android.content.Context;

import com.renrato.type.IdentityInfo;

import java.util.List;

public class UserIdentityProvider {

	private UserIdentityDatabase database;

	public UserIdentityProvider(Context context) {
		this.database = new UserIdentityDatabase(context);
	}

	public void addIdentity(IdentityInfo identityInfo) {
		database.insertItem(identityInfo);
	}

	public void addIdentities(List<IdentityInfo> identities) {
		database.insertItems(identities);
	}

	public void addIdentities(IdentityInfo[] identityInfos) {
		database.insertItems(identityInfos);
	}
	
	public void deleteIdentity(IdentityInfo identityInfo) {
		database.deleteItem(identityInfo);
	}
	
	public void updateIdentity(IdentityInfo identityInfo) {
		database.updateItem(identityInfo);
	}
	
	/**
	 * Each identity is updated by its id in one transaction; ids with no stored row are skipped.
	 */
	public void updateIdentitys(IdentityInfo[] identityInfos) {
		database.updateItems(identityInfos);
	}
	
	public IdentityInfo getCurrentIdentity() {
		IdentityInfo  identityInfo = database.getCurrentIdentity();
		return identityInfo;
		
	}
	
	public IdentityInfo getIdentityById(int identityId) {
		IdentityInfo  identityInfo = database.getIdentityById(identityId);
		return identityInfo;
		
	}

	public List<IdentityInfo> getIdentities() {
		List<IdentityInfo> identities = database.fetchMyIdentities();
		return identities;
	}

	/**
	 * Removes every stored identity but keeps the table.
	 */
	public void clearMyIdentity() {
		database.clear();
	}


}
