/*
 * Click handler for a scene-type choice. When the device is online, it closes the dialog and opens
 * the editor for a new friend card through MyCardEditListener.ceateCard.
 */
package com.renrato.android.card.listener;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import com.renrato.android.R;
import com.renrato.android.util.WidgetUtil;
import com.renrato.http.NetStatus;
import com.renrato.type.ScenenTypeInfo;

public class MyCeateCardListener implements View.OnClickListener {
	private Dialog dialog;

	private Activity activity;

	public MyCeateCardListener(Activity activity, Dialog dialog) {
		super();
		this.dialog = dialog;

		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		if (activity != null) {
			if (!NetStatus.hasNet(activity)) {
				WidgetUtil.ToastMessage(activity,
						activity.getString(R.string.not_net_conction));
				return;
			}
			// Only ScenenTypeInfo tags act. Offline, or with any other tag, the dialog stays open.
			if (view.getTag() instanceof ScenenTypeInfo) {
				if (dialog != null) {
					dialog.dismiss();
				}

				ScenenTypeInfo typeInfo = (ScenenTypeInfo) view.getTag();
				MyCardEditListener.ceateCard(activity);
			}
		}

	}

}
