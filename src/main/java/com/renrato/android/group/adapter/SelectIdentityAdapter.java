/*
 * Supplies identity rows to a list view, reusing card views through a CardViewHolder read back
 * from each recycled view's tag. Each row shows the identity's logo and display name. In mulit
 * mode it also shows a checkbox, ticked from the shared listener's current selection. The same
 * listener receives item clicks and reads the identity and its checkbox from tags set on each
 * bind.
 */
package com.renrato.android.group.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.renrato.android.R;
import com.renrato.android.application.MingxinpianApp;
import com.renrato.android.group.activity.SelectCollectIdentity;
import com.renrato.android.group.listener.SelectIndetityListener;
import com.renrato.android.widget.CardViewHolder;
import com.renrato.type.IdentityInfo;

import java.util.List;

public class SelectIdentityAdapter extends BaseAdapter {

	private Context context;

	private List<IdentityInfo> identityInfos;

	private SelectCollectIdentity.SelectMethod selectMethod;

	private SelectIndetityListener selectOnclickListener;

	public SelectIdentityAdapter(Context context,
			List<IdentityInfo> identityInfos,
			SelectIndetityListener selectOnclickListener,
			SelectCollectIdentity.SelectMethod selectMethod) {
		this.identityInfos = identityInfos;
		this.context = context;

		this.selectMethod = selectMethod;
		this.selectOnclickListener = selectOnclickListener;

	}

	@Override
	public int getCount() {
		// A null list counts as zero rows, so getItem is never asked for a position in that case.
		return identityInfos == null ? 0 : identityInfos.size();
	}

	@Override
	public IdentityInfo getItem(int position) {
		return identityInfos.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is just the position, so ids shift when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		CardViewHolder holder = null;

		if (convertView == null) {
			holder = new CardViewHolder(this.context);
			convertView = holder.view;
		} else {
			// A recycled view must carry its CardViewHolder as its tag, or this cast fails.
			holder = (CardViewHolder) convertView.getTag();
		}

		IdentityInfo identityInfo = getItem(position);

		// The same default identity image is passed as both the loading and the failure
		// placeholder.
		MingxinpianApp.getFinalBitmap()
				.display(holder.logo,
						identityInfo.getMyLogo(),
						MingxinpianApp.identityDefluat,
						MingxinpianApp.identityDefluat);
		// Only mulit shows the checkbox; single, share and sendDynamic hide it, and any other mode
		// leaves whatever visibility the recycled view had.
		if (selectMethod == SelectCollectIdentity.SelectMethod.single) {
			holder.selectIdentity.setVisibility(View.GONE);
		} else if (selectMethod == SelectCollectIdentity.SelectMethod.share) {
			holder.selectIdentity.setVisibility(View.GONE);
		}
		else if (selectMethod == SelectCollectIdentity.SelectMethod.sendDynamic) {
			holder.selectIdentity.setVisibility(View.GONE);
		} else if (selectMethod == SelectCollectIdentity.SelectMethod.mulit) {
			holder.selectIdentity.setVisibility(View.VISIBLE);

			// The tick is recomputed on every bind, so a recycled row never keeps another
			// identity's checked state.
			if (selectOnclickListener.containsElement(identityInfo))
				holder.selectIdentity.setChecked(true);
			else
				holder.selectIdentity.setChecked(false);

		} 

		holder.userNameTextView.setText(identityInfo.getDisplayName());
		holder.cardTypeTextView.setVisibility(View.GONE);

		// The listener finds the checkbox under the select_identity_id key and the identity in the
		// plain tag, both refreshed for this position before it is attached.
		holder.identityInfoItem.setTag(R.id.select_identity_id,
				holder.selectIdentity);
		holder.identityInfoItem.setTag(identityInfo);
		holder.identityInfoItem.setOnClickListener(selectOnclickListener);

		return convertView;
	}

}
