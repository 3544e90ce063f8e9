/*
 * A long press on a member row opens an options dialog. The option list and card type depend on
 * whether the member has its own logo and on atSite. Item 0 posts a remove-member request; on a
 * "success" msg it toasts and reports the user id to the callback. Item 1 opens sign info or
 * starts a logo pick, depending on card type, and item 2 always starts a logo pick. The pressed
 * view must carry the member bean as its tag and the ManagerCircleActivity under
 * circle_member_context_id.
 */
package com.renrato.android.group.listener;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;

import com.renrato.android.R;
import com.renrato.android.application.MingxinpianApp;
import com.renrato.android.base.task.BaseHttpExcutor;
import com.renrato.android.base.task.BaseTask;
import com.renrato.android.config.UrlConfig;
import com.renrato.android.group.activity.ManagerCircleActivity;
import com.renrato.android.group.activity.SignInfoActivity;
import com.renrato.android.group.bean.CircleUserInfoBean;
import com.renrato.android.util.TextUtil;
import com.renrato.android.util.WidgetUtil;
import com.renrato.error.BaseException;

import net.tsz.afinal.http.AjaxParams;

import org.json.JSONObject;

public class CircleMamberRemoveLongClickListener implements View.OnLongClickListener {
	/**
	 * Decides item 1: sign opens the sign-info screen and addLogo starts a logo pick.
	 */
	private enum CardType {
		sign, addLogo
	};

	private DeleteCardCallBack callBack;
	private String circleId;

	public CircleMamberRemoveLongClickListener(DeleteCardCallBack callBack,
			String circleId) {
		this.callBack = callBack;
		this.circleId = circleId;
	}

	@Override
	public boolean onLongClick(View v) {

		// Both tags must be set by whoever binds the row, or these casts fail.
		CircleUserInfoBean info = (CircleUserInfoBean) v.getTag();
		ManagerCircleActivity context = (ManagerCircleActivity) v
				.getTag(R.id.circle_member_context_id);

		String localLogo = info.getMyLogo();

		// An empty logo and a default-image path get the same handling: atSite 1 shows removal
		// options with addLogo, and other values show member options with sign.
		if (TextUtils.isEmpty(localLogo)) {

			if( info.getAtSite()==1){
				final AlertDialog dlg = new AlertDialog.Builder(v.getContext())
						.setItems(
								TextUtil.getRemoveNotLogoMemberOptions(),
								new OnRemoveCardClicked(info, callBack,
										context, CardType.addLogo)).create();
				dlg.show();
			}else{
				final AlertDialog dlg = new AlertDialog.Builder(v.getContext())
						.setItems(
								TextUtil.getMemberNotLogoMemberOptions(),
								new OnRemoveCardClicked(info, callBack,
										context, CardType.sign)).create();
				dlg.show();
			} 
		} else {
			// A logo path containing "static/images" counts as having no own logo.
			if (localLogo.contains("static/images")) {
				
				if( info.getAtSite()==1){
					final AlertDialog dlg = new AlertDialog.Builder(v.getContext())
							.setItems(
									TextUtil.getRemoveNotLogoMemberOptions(),
									new OnRemoveCardClicked(info, callBack,
											context, CardType.addLogo)).create();
					dlg.show();
				}else{
					final AlertDialog dlg = new AlertDialog.Builder(v.getContext())
							.setItems(TextUtil.getMemberNotLogoMemberOptions(),
									new OnRemoveCardClicked(info, callBack, context,CardType.sign)).create();
					dlg.show();
				} 
				
			} else {
				
				// With the member's own logo, both branches use sign, and only the option list
				// differs.
				if( info.getAtSite()==1){
					final AlertDialog dlg = new AlertDialog.Builder(v.getContext())
							.setItems(
									TextUtil.getRemoveMemberOptions(),
									new OnRemoveCardClicked(info, callBack,
											context, CardType.sign)).create();
					dlg.show();
				}else{
					final AlertDialog dlg = new AlertDialog.Builder(v.getContext())
							.setItems(
									TextUtil.getMemberMemberOptions(),
									new OnRemoveCardClicked(info, callBack,
											context, CardType.sign)).create();
					dlg.show();
				} 
				
			}

		}

		// Returning true consumes the long press.
		return true;
	}

	/**
	 * callBack fires after a successful removal; signBack is not called from this class.
	 */
	public interface DeleteCardCallBack {
		public void callBack(int userId);

		public void signBack(int userId);
	}

	private class OnRemoveCardClicked implements DialogInterface.OnClickListener {

		private CardType cardType;
		private DeleteCardCallBack callBack;
		private CircleUserInfoBean info;
		private ManagerCircleActivity context;

		public OnRemoveCardClicked(CircleUserInfoBean info,
				DeleteCardCallBack callBack, ManagerCircleActivity context,
				CardType cardType) {
			this.info = info;
			this.callBack = callBack;
			this.context = context;
			this.cardType = cardType;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {

			// which is the position in whichever list was shown, and the same mapping applies to
			// all four lists.
			switch (which) {
			case 0:// 删除名片
				AjaxParams params = new AjaxParams();

				params.put("id", circleId); // circle id
				// This sends the user id, a space, then 0; for example, user 42 sends "42 0".
				params.put("userIds", info.getUserId() + " " + 0); // 成员的id
				BaseTask task = new BaseTask() {

					@Override
					public void onFailure(String strMsg, ProgressDialog dialog) {
						super.onFailure(strMsg, dialog);
					}

					@Override
					public void onSuccess(String result, ProgressDialog dialog)
							throws BaseException {
						super.onSuccess(result, dialog);
						try {

							JSONObject jsonObject = new JSONObject(result);
							// A reply without "msg" throws here and is rethrown wrapped in
							// BaseException.
							String message = jsonObject.getString("msg");

							if ("success".equals(message)) {
								WidgetUtil.ToastMessage(context, "删除成功");

								// A null callback still gets the success toast, but no list
								// update.
								if (callBack != null)
									callBack.callBack(info.getUserId());
							} else {
								WidgetUtil.ToastMessage(context, message);
							}

						} catch (Exception e) {
							e.printStackTrace();
							throw new BaseException(e);
						}
					}
				};
				// The executor is given the localized "processing" label while the post runs.
				BaseHttpExcutor exutor = new BaseHttpExcutor(
						task,
						MingxinpianApp.getLocalization()
								.getLanguage("processing"), null, true);
				exutor.exutorForPost(context,
						UrlConfig.getUrlPath(UrlConfig.REMOVE_MEMBER), params);

				break;
			case 1:

				if(cardType==CardType.sign){
					SignInfoActivity.startNoticationActivity(context, circleId,
							info.getIdentityId());
				} else if (cardType == CardType.addLogo) {
					context.startPick(info);
				}
				break;

			// Item 2 starts a logo pick whatever the card type.
			case 2: 
				context.startPick(info);
			}// switch
		}// onClick

	}
}
