/*
 * Shows the user's identities as a list of cards and returns the tapped one's id, as a string
 * under "identity_id", to the caller that started it for a result. onCreate fetches the identities
 * from the app's identity provider and hands them to CardAdapter. Each card carries its identity
 * id as a view tag, which the shared click listener reads back.
 */
package com.renrato.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.renrato.android.application.MingxinpianApp;
import com.renrato.android.main.BaseActivity;
import com.renrato.android.widget.CardViewHolder;
import com.renrato.error.BaseException;
import com.renrato.type.IdentityInfo;

import java.util.List;

public class SelectIdentityActivity extends BaseActivity {

	private ListView mListView;

	/**
	 * Starts this screen with request code 18, so the caller's onActivityResult must check for 18
	 * to receive the chosen identity.
	 */
	public static void startActivity(Activity context) {
		Intent intent = new Intent(context,
				SelectIdentityActivity.class);
		context.startActivityForResult(intent, 18);
	}

	private View.OnClickListener onBackClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			SelectIdentityActivity.this.finish();
		}
	};

	private View.OnClickListener identityOnclickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// The tag is the Integer set on the card's identityInfoItem in getView; it is sent
			// back as a string.
			Integer identityId = (Integer) v.getTag();

			Intent intent = new Intent();
			intent.putExtra("identity_id", String.valueOf(identityId));

			setResult(RESULT_OK, intent);
			finish();

		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		List<IdentityInfo> identityInfos = MingxinpianApp.getUserIdentityProvider().getIdentities();

		CardAdapter cardAdapter = new CardAdapter();
		cardAdapter.setIdentityInfos(identityInfos);

		// mListView is assigned only in ensureUi, so this line relies on ensureUi having run
		// during super.onCreate.
		mListView.setAdapter(cardAdapter);
	}

	@Override
	protected void ensureUi() throws BaseException {
		super.ensureUi();

		setLeftAction(R.drawable.title_back_action, onBackClickListener);
		setRightActionVisible(false);
		mListView = (ListView) findViewById(R.id.list_view);

	}

	@Override
	protected int getLayout() {
		return R.layout.activity_all_my_card;
	}

	@Override
	protected String getActivityTitle() {
		return localization.getLanguage("all_my_card");
	}

	private class CardAdapter extends BaseAdapter {

		private List<IdentityInfo> identityInfos;

		private void setIdentityInfos(List<IdentityInfo> identityInfos) {
			this.identityInfos = identityInfos;
			this.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			// A null list, as before setIdentityInfos is called, counts as zero rows.
			return identityInfos == null ? 0 : identityInfos.size();
		}

		@Override
		public Object getItem(int position) {
			return identityInfos.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CardViewHolder holder;
			// A recycled row is expected to carry its CardViewHolder as its tag.
			if (convertView == null) {
				holder = new CardViewHolder(SelectIdentityActivity.this);
				convertView = holder.view;
			} else {
				holder = (CardViewHolder) convertView.getTag();
			}
			IdentityInfo identityInfo = identityInfos.get(position);
			MingxinpianApp.getFinalBitmap().display(holder.logo, identityInfo.getMyLogo(),
					MingxinpianApp.identityDefluat, MingxinpianApp.identityDefluat);

			holder.userNameTextView.setText(identityInfo.getDisplayName());
			holder.cardTypeTextView.setVisibility(View.VISIBLE);
			holder.cardTypeTextView.setText(identityInfo.getIdentityTitle());

			// The id tag and the click listener go on the same identityInfoItem view, which is the
			// view identityOnclickListener reads the tag from.
			holder.identityInfoItem.setTag(Integer.valueOf(identityInfo.getIdentityId()));
			holder.identityInfoItem.setOnClickListener(identityOnclickListener);

			return convertView;
		}

	}
}
