/*
 * Lets an object hand out the Context it works with through getContext.
 */
package com.renrato.android.util;

import android.content.Context;

public interface ContextProvider {

	Context getContext();
}
