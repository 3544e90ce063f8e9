/*
 * Builds a fixed three-row action menu for a dialog: view QR code, share card and preview card. It
 * holds no data list; each row's position is its only identity. The position is stored as the view
 * tag for the single EditOpeatationCardListener built from the activity and dialog.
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
import com.renrato.android.card.listener.EditOpeatationCardListener;
import com.renrato.android.util.DensityUtil;

public class EditInfoAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private EditOpeatationCardListener myCardEditListener;
	private ListView ceateCardListView;// 菜单列表
	private Activity context;

	public EditInfoAdapter(Activity context, Dialog m_detailPopupWindow,
			ListView ceateCardListView) {
		inflater = LayoutInflater.from(context);
		this.context = context;
		myCardEditListener = new EditOpeatationCardListener(context,
				m_detailPopupWindow);
		this.ceateCardListView = ceateCardListView;
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		// Always 180dp converted to pixels, whatever the content, since the row count never
		// changes.
		ceateCardListView.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(context, 180)));
	}

	@Override
	public int getCount() {
		// Matches the three branches in getView; a position without a branch would keep the
		// recycled view's text and background.
		return 3;
	}

	@Override
	public Object getItem(int position) {
		// There are no item objects; rows are told apart by the position tag instead.
		return null;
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

		if (position == 0) {
			domindItem
					.setBackgroundResource(R.drawable.create_card_item_frist_backgroup);
			userName.setText("查看二维码");
		} else if (position == 1) {
			domindItem.setBackgroundResource(R.color.white);
			userName.setText("分享名片");
		} else if (position == 2) {
			domindItem
					.setBackgroundResource(R.drawable.create_card_item_last_backgroup);
			userName.setText("预览名片");
		}
		// The position is boxed into an Integer tag of 0, 1 or 2, so the shared click listener can
		// tell which action was picked.
		domindItem.setTag(position);
		domindItem.setOnClickListener(myCardEditListener);
		return contextView;

	}

}
