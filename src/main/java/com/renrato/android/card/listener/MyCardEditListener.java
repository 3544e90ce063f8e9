/*
 * Opens the card editor, either from onClick for an IdentityInfo tag after a network check, or
 * from ceateCard for a new friend-domain identity. Both paths start CardEditActivity for result
 * with request code 11 and put the identity under the key identity_info. The calling activity's
 * onActivityResult therefore receives both cases the same way.
 */
package com.renrato.android.card.listener;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.renrato.android.CardEditActivity;
import com.renrato.android.R;
import com.renrato.android.util.WidgetUtil;
import com.renrato.http.NetStatus;
import com.renrato.type.IdentityInfo;
import com.renrato.type.ScenenTypeInfo;

public class MyCardEditListener implements View.OnClickListener {

	private Activity activity;

	public MyCardEditListener(Activity activity) {
		super();

		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		if (activity != null) {
			// Without a network only a toast is shown and the editor does not open.
			if (!NetStatus.hasNet(activity)) {
				WidgetUtil.ToastMessage(activity,
						activity.getString(R.string.not_net_conction));
				return;
			}
			// Only an IdentityInfo tag opens the editor.
			if (view.getTag() instanceof IdentityInfo) {
				IdentityInfo indentityInfo = (IdentityInfo) view.getTag();
				Intent intent = new Intent(activity, CardEditActivity.class);
				intent.putExtra("identity_info", indentityInfo);
				activity.startActivityForResult(intent, 11);
			} else if (view.getTag() instanceof ScenenTypeInfo) {
				ScenenTypeInfo info = (ScenenTypeInfo) view.getTag();
			}
		}

	}

	/**
	 * Builds a fresh non-clickable identity in the friend domain and opens the editor with it. No
	 * network check is made on this path.
	 */
	public static void ceateCard(Activity act) {
		IdentityInfo indentityInfo = new IdentityInfo();
		indentityInfo.setCanClick(false);
		indentityInfo.setIdentityTitle("\u670b\u53cb");
		indentityInfo.setDomain("friend");
		Intent intent = new Intent(act, CardEditActivity.class);
		intent.putExtra("identity_info", indentityInfo);
		act.startActivityForResult(intent, 11);
	}

}
