/*
 * Two independent static calls over the contacts provider: a count of contacts whose display name
 * equals the given name, and one batch that inserts a raw contact with its data rows.
 * importContact does not call isImported, so importing the same card twice makes two contacts.
 */
package com.renrato.android.util;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import com.renrato.error.BaseException;
import com.renrato.type.IdentityInfo;

import java.util.ArrayList;

/**
 * The phone's address book (ContactsContract).
 */
public class AddressBookUtil {

	/**
	 * True when the address book has a contact shown under this name.
	 */
	public static boolean isImported(Context context, String name) {
		Cursor cursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
				new String[] { ContactsContract.Contacts._ID },
				ContactsContract.Contacts.DISPLAY_NAME + "=?", new String[] { name }, null);
		// The resolver can return null when the provider is unavailable; that case counts as not
		// imported.
		if (cursor == null) {
			return false;
		}
		try {
			return cursor.getCount() > 0;
		} finally {
			cursor.close();
		}
	}

	/**
	 * Adds the card as a new contact: its name, and its mobile and email where given.
	 */
	public static void importContact(Context context, IdentityInfo info) throws BaseException {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		// Operation 0 is the raw contact, with no account, so it lives only on the device; the
		// rows below take its new id from this result.
		ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
				.withValue(RawContacts.ACCOUNT_TYPE, null)
				.withValue(RawContacts.ACCOUNT_NAME, null).build());

		// Back reference 0 reads the id made by operation 0, so the raw contact insert must stay
		// first in the list.
		ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
				.withValueBackReference(Data.RAW_CONTACT_ID, 0)
				.withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
				.withValue(StructuredName.DISPLAY_NAME, info.getDisplayName()).build());

		// A null or empty mobile or email adds no row, so a card with neither becomes a name-only
		// contact.
		if (!TextUtils.isEmpty(info.getMobile())) {
			ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
					.withValueBackReference(Data.RAW_CONTACT_ID, 0)
					.withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
					.withValue(Phone.NUMBER, info.getMobile())
					.withValue(Phone.TYPE, Phone.TYPE_MOBILE).build());
		}
		if (!TextUtils.isEmpty(info.getEmail())) {
			ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
					.withValueBackReference(Data.RAW_CONTACT_ID, 0)
					.withValue(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE)
					.withValue(Email.DATA, info.getEmail())
					.withValue(Email.TYPE, Email.TYPE_WORK).build());
		}

		// Any failure from the batch reaches callers as a BaseException.
		try {
			context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
		} catch (Exception e) {
			throw new BaseException(e);
		}
	}
}
