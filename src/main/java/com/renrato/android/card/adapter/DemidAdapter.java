/*
 * Fills a dialog list with scene types: each row shows a formatted title for one ScenenTypeInfo,
 * with a background drawable chosen by the row's place in the list. Clicks on every row go to one
 * MyCeateCardListener, built in the constructor around the activity and dialog, and the row's item
 * is stored in the view tag. notifyDataSetChanged also resizes the list, so the height only
 * applies once callers invoke it after setting the data.
 */
package com.renrato.android.card.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renrato.android.R;
import com.renrato.android.card.listener.MyCeateCardListener;
import com.renrato.android.util.DensityUtil;
import com.renrato.android.util.ResourceUtil;
import com.renrato.type.ScenenTypeInfo;

import java.util.List;

public class DemidAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<ScenenTypeInfo> scenenTypes;
	private MyCeateCardListener myCardEditListener;
	private ListView ceateCardListView;// 菜单列表
	private Activity context;

	public DemidAdapter(Activity context, Dialog m_detailPopupWindow,
			ListView ceateCardListView, List<ScenenTypeInfo> scenenTypes) {
		inflater = LayoutInflater.from(context);
		this.context = context;
		this.scenenTypes = scenenTypes;

		myCardEditListener = new MyCeateCardListener(context,
				m_detailPopupWindow);
		this.ceateCardListView = ceateCardListView;
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();

		// Four or more rows get a fixed 240dp height, converted to pixels, so the list scrolls
		// inside the dialog; fewer rows wrap their content. The height is set only here, not in
		// the constructor.
		if (getCount() >= 4) {
			ceateCardListView.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(context, 240)));

		} else {
			ceateCardListView.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}

	}

	@Override
	public int getCount() {

		// A null list counts as empty, so getView and getItem are never reached for it.
		return scenenTypes != null ? scenenTypes.size() : 0;
	}

	@Override
	public ScenenTypeInfo getItem(int position) {
		return scenenTypes.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View contextView = convertView;
		if (contextView == null) {
			contextView = inflater.inflate(R.layout.ceate_card_dialog_item,
					null);
		}
		RelativeLayout domindItem = (RelativeLayout) contextView
				.findViewById(R.id.ceate_card_layout);
		TextView userName = (TextView) contextView
				.findViewById(R.id.ceate_card_content);
		ScenenTypeInfo info = getItem(position);
		// A single row gets the round background. Otherwise the first and last rows get their own
		// drawables and the rest are plain white; for example, with three rows, positions 0, 1 and
		// 2 get first, white and last.
		if ((getCount() - 1) == 0) {
			domindItem
					.setBackgroundResource(R.drawable.create_card_item_round_backgroup);
		} else if (position == 0) {
			domindItem
					.setBackgroundResource(R.drawable.create_card_item_frist_backgroup);
		} else if (position == (getCount() - 1)) {
			domindItem
					.setBackgroundResource(R.drawable.create_card_item_last_backgroup);
		} else {
			domindItem.setBackgroundResource(R.color.white);
		}
		// The row text is the ceate_card_title format string with the scene type's name filled in.
		userName.setText(String.format(
				ResourceUtil.getString(R.string.ceate_card_title),
				info.getName()));
		// The tag is set on every bind because a recycled view would otherwise keep the item of
		// the row it showed before.
		domindItem.setTag(info);
		domindItem.setOnClickListener(myCardEditListener);
		return contextView;

	}

}
