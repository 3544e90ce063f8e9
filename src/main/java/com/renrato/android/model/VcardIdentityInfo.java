package com.renrato.android.model;

import com.renrato.type.IdentityInfo;

/**
 * The identity the server made for an imported card (importuser, read with Gson). It is an
 * IdentityInfo; the import reads its userId and identityId.
 */
public class VcardIdentityInfo extends IdentityInfo {

	private static final long serialVersionUID = 1L;

}
