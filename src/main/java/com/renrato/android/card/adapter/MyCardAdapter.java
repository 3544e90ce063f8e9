/*
 * Lists the user's own identity cards with logo, name, title and about text. The list passed in is
 * kept by reference, so a long-press delete removes the matching entry from the caller's own list,
 * then refreshes the activity through initView and redraws. Taps go to ViewCardListener and long
 * presses to the delete listener, both attached to the row layout that carries the IdentityInfo as
 * its tag.
 */
package com.renrato.android.card.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renrato.android.R;
import com.renrato.android.application.MingxinpianApp;
import com.renrato.android.card.MyNewsCardActivity;
import com.renrato.android.card.listener.MyCardEditListener;
import com.renrato.android.card.listener.MyCardRemoveLongClickListener;
import com.renrato.android.card.listener.ShareListener;
import com.renrato.android.card.listener.ToDemissCodeListener;
import com.renrato.android.card.listener.ViewCardListener;
import com.renrato.android.location.Localization;
import com.renrato.type.IdentityInfo;

import java.util.Iterator;
import java.util.List;

/**
 * 我的名片适配器
 */
public class MyCardAdapter extends BaseAdapter {
	private Resources resources;
	private MyNewsCardActivity myNewsCardActivity;
	/**
	 * The same list object the caller passed in; removals in the delete callback change it for the
	 * activity too.
	 */
	private List<IdentityInfo> identityInfos;
	private LayoutInflater inflater;
	private Localization localization;
	private ShareListener shareListener;
	private MyCardEditListener myCardEditListener;
	private ViewCardListener viewListener;
	private ToDemissCodeListener toDemissCodeListener;
	private Bitmap defaultBitmap;

	public MyCardAdapter(Context context, Localization localization,
			List<IdentityInfo> identityInfos, ListView myCardListView,
			MyNewsCardActivity myNewsCardActivity) {
		resources = context.getResources();
		this.myNewsCardActivity = myNewsCardActivity;
		inflater = LayoutInflater.from(context);
		this.identityInfos = identityInfos;
		this.localization = localization;
		this.shareListener = new ShareListener(localization,
				ShareListener.ShareType.own, myCardListView);
		this.myCardEditListener = new MyCardEditListener(myNewsCardActivity);
		this.toDemissCodeListener = ToDemissCodeListener.getInstance();
		this.viewListener = new ViewCardListener(myNewsCardActivity);
		defaultBitmap = BitmapFactory.decodeResource(resources,
				R.drawable.mycard_item_sensroon_default);
	}

	/**
	 * This initializer runs before the constructor body assigns identityInfos, which works because
	 * the callback reads that field only when a delete completes.
	 */
	private MyCardRemoveLongClickListener longClickListener = new MyCardRemoveLongClickListener(
			new MyCardRemoveLongClickListener.DeleteCardCallBack() {

				@Override
				public void callBack(int identityId) {
					// Removes only the first entry whose id matches and skips null entries; if
					// nothing matches, the list is unchanged but the activity and view still
					// refresh.
					for (Iterator<IdentityInfo> iterator = identityInfos
							.iterator(); iterator.hasNext();) {
						IdentityInfo identityInfo = iterator.next();
						if (identityInfo != null
								&& (identityId == identityInfo.getIdentityId())) {
							iterator.remove();
							break;
						}
					}
					// The activity is re-initialized first, and then the adapter redraws from the
					// shortened list.
					myNewsCardActivity.initView();
					notifyDataSetChanged();
				}
			});

	@Override
	public int getCount() {
		// A null list shows as empty.
		return identityInfos != null ? identityInfos.size() : 0;

	}

	@Override
	public IdentityInfo getItem(int position) {
		return identityInfos.get(position);

	}

	@Override
	public long getItemId(int position) {
		return position;

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View mycardView = convertView;
		if (mycardView == null) {
			mycardView = inflater.inflate(R.layout.my_card_listview_item, null);
		}

		IdentityInfo identityInfo = getItem(position);
		ImageView myCardIcon = (ImageView) mycardView
				.findViewById(R.id.setting_photo_imageview);
		RelativeLayout itemLayout = (RelativeLayout) mycardView
				.findViewById(R.id.setting_activity_info_layout);
		TextView myCardName = (TextView) mycardView
				.findViewById(R.id.setting_name_textview);
		TextView cardStateName = (TextView) mycardView
				.findViewById(R.id.identity_state_name_textview);
		TextView myCardSingle = (TextView) mycardView
				.findViewById(R.id.setting_activity_face_number);
		View lineId = (View) mycardView.findViewById(R.id.commont_line_id);

		// Only the last row hides its divider. Visibility is set both ways on every bind because a
		// recycled view may come from any position.
		if ((position == (getCount() - 1))) {
			lineId.setVisibility(View.GONE);

		} else {
			lineId.setVisibility(View.VISIBLE);

		}
		// Loads the logo URL through the app-wide bitmap loader from MingxinpianApp, passing
		// identityDefluat for both of the fallback image arguments.
		MingxinpianApp.getFinalBitmap().display(myCardIcon,
				identityInfo.getMyLogo(),
				MingxinpianApp.identityDefluat,
				MingxinpianApp.identityDefluat);
		myCardName.setText(identityInfo.getDisplayName());
		cardStateName.setText(identityInfo.getIdentityTitle());
		myCardSingle.setText(identityInfo.getAboutMe());
		// Both listeners are shared across all rows, so the tag is what ties a row to its
		// IdentityInfo; it is reset on every bind for recycled views.
		itemLayout.setTag(identityInfo);
		itemLayout.setOnClickListener(viewListener);
		itemLayout.setOnLongClickListener(longClickListener);

		return mycardView;
	}
}
