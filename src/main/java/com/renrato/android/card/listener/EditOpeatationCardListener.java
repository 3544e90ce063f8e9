/*
 * Menu-item click handler that acts on the current identity from DataUtil. It picks the action
 * from the Integer tag of the clicked view, then closes the dialog that hosts the menu.
 */
package com.renrato.android.card.listener;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import com.renrato.android.CardViewActivity;
import com.renrato.android.application.MingxinpianApp;
import com.renrato.android.card.QuickMarkActivity;
import com.renrato.android.util.DataUtil;
import com.renrato.type.IdentityInfo;

/**
 * Description: quick mark;share;card view
 * 
 */
public class EditOpeatationCardListener implements View.OnClickListener {

	private Dialog dialog;

	private Activity activity;

	public EditOpeatationCardListener(Activity activity,
			Dialog dialog) {
		super();
		this.dialog = dialog;

		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		// With no activity nothing happens, and the dialog is not dismissed either.
		if (activity != null) {
			// The tag must be an Integer. 0 opens the quick mark screen, 1 shares the own card,
			// and 2 opens the card view. Any other value only dismisses the dialog.
			int pos = ((Integer) view.getTag()).intValue();
			IdentityInfo indentityInfo = DataUtil.getCurIdentityInfo();
			
			if (pos == 0) {
				QuickMarkActivity.startActivity(view.getContext(), indentityInfo);
			} else if (pos == 1) {
				ShareListener listener = new ShareListener(MingxinpianApp.getLocalization(), ShareListener.ShareType.own, null);
				listener.share(view.getContext(), indentityInfo);
			} else if (pos == 2) {
				CardViewActivity.startCardViewActivity(activity,indentityInfo);
			}
			if (dialog != null)
				dialog.dismiss();
		}

	}

}
