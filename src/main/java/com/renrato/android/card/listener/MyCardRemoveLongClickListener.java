/*
 * Long-press handler that deletes a card identity after the user picks an entry from an options
 * list. onLongClick reads the IdentityInfo from the view tag and shows a dialog whose items come
 * from TextUtil. Choosing an item posts the identity id to the delete-card URL through
 * BaseHttpExcutor. On a success reply the identity is removed from the local identity provider and
 * the optional callback receives its id.
 */
package com.renrato.android.card.listener;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.renrato.android.application.MingxinpianApp;
import com.renrato.android.base.task.BaseHttpExcutor;
import com.renrato.android.base.task.BaseTask;
import com.renrato.android.config.UrlConfig;
import com.renrato.android.util.TextUtil;
import com.renrato.android.util.WidgetUtil;
import com.renrato.error.BaseException;
import com.renrato.type.IdentityInfo;

import net.tsz.afinal.http.AjaxParams;

import org.json.JSONObject;

public class MyCardRemoveLongClickListener implements View.OnLongClickListener {

	private DeleteCardCallBack callBack;
	
	public MyCardRemoveLongClickListener(DeleteCardCallBack callBack){
		this.callBack = callBack;
	}
	@Override
	public boolean onLongClick(View view) {
		// The tag must be an IdentityInfo. The same object supplies the dialog options and the id
		// for the later request.
		IdentityInfo identityInfo = (IdentityInfo) view.getTag();
		new  AlertDialog.Builder(view.getContext()).setItems(TextUtil.getRemoveCardOptions(identityInfo), new OnRemoveCardClicked(identityInfo, callBack, view.getContext())).create().show();
		// Returning true consumes the long click.
		return true;
	}
	
	private class OnRemoveCardClicked implements DialogInterface.OnClickListener{
		private IdentityInfo identityInfo;
		private Context context;
		private DeleteCardCallBack callBack;
		public OnRemoveCardClicked(IdentityInfo identityInfo,DeleteCardCallBack callBack,Context context){
			this.identityInfo = identityInfo;
			this.callBack = callBack;
			this.context = context;
		}
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			AjaxParams ajaxParams = new AjaxParams();
			// The id is sent as a string form field named identityId.
			ajaxParams.put("identityId", String.valueOf(identityInfo.getIdentityId()));
			BaseHttpExcutor excutor = new BaseHttpExcutor(new BaseTask() {
				@Override
				public void onFailure(String strMsg, ProgressDialog progressDialog) {
					super.onFailure(strMsg, progressDialog);
				}
				@Override
				public void onSuccess(String strMsg, ProgressDialog progressDialog) throws BaseException {
					super.onSuccess(strMsg, progressDialog);
					
					try {
						JSONObject object = new JSONObject(strMsg);
						
						// Only a msg field equal to success counts as a removal, and any other
						// value shows the failure toast. A reply that lacks msg or is not valid
						// JSON is rethrown as BaseException.
						String msg = object.getString("msg");
						if("success".equals(msg)){
							WidgetUtil.ToastMessage(context, MingxinpianApp.getLocalization().getLanguage("removed_ok"));
							// Local removal happens only after the server confirms the deletion.
							MingxinpianApp.getUserIdentityProvider().deleteIdentity(identityInfo);
							if(callBack != null){
								callBack.callBack(identityInfo.getIdentityId());
							}
						} else {
							WidgetUtil.ToastMessage(context, MingxinpianApp.getLocalization().getLanguage("removed_feild"));
						}
					} catch (Exception e) {
						e.printStackTrace();
						throw new BaseException(e);
					}
				}
			}, MingxinpianApp.getLocalization().getLanguage("processing"), null,true);
			
			excutor.exutorForPost(context, UrlConfig.getUrlPath(UrlConfig.DELETE_CARD), ajaxParams);
		}
	}
	/**
	 * Receives the id of a card that was removed on the server and locally.
	 */
	public interface DeleteCardCallBack{
		public void callBack(int identityId);
	}
}
