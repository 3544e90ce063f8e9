/*
 * Handles taps on identity rows and circle rows in a selection screen. The action depends on a
 * mode and a share type that getInstance stores in static fields, so each getInstance call also
 * changes the behaviour of every instance already created. The tapped view's tag sets the target.
 * An IdentityInfo can be returned to the calling activity, shared to that identity's user, passed
 * to a dynamic-post callback, or toggled in this instance's list of selected ids. A CircleEntity
 * can be shared to the circle or passed to the callback. Shares post form parameters through
 * BaseHttpExcutor, and each BaseTask shows a toast with the outcome and calls the end callback's
 * success only when the reply's msg is "success".
 */
package com.renrato.android.group.listener;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;

import com.renrato.android.R;
import com.renrato.android.application.MingxinpianApp;
import com.renrato.android.base.task.BaseHttpExcutor;
import com.renrato.android.base.task.BaseTask;
import com.renrato.android.card.listener.CollectFriendsOnClickListener;
import com.renrato.android.card.listener.ShareListener;
import com.renrato.android.config.UrlConfig;
import com.renrato.android.group.activity.SelectCollectIdentity;
import com.renrato.android.group.bean.CircleEntity;
import com.renrato.android.util.WidgetUtil;
import com.renrato.error.BaseException;
import com.renrato.type.IdentityInfo;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

public class SelectIndetityListener implements View.OnClickListener {
    private static Activity context;
    private static SelectCollectIdentity.SelectMethod selectMethod;
    /**
     * Sent as shareCircleId when shareType is activity and as identityId otherwise. In sendDynamic
     * mode it goes through Integer.parseInt, so it must then hold a decimal integer or onClick
     * throws NumberFormatException.
     */
    private static String userId;
    private static ShareListener.ShareType shareType;
    private static CollectFriendsOnClickListener.ShareEndCallBack selectEndCallBack;
    private static String ShareContent;

    /**
     * Identity ids picked in mulit mode, stored as the decimal strings of getIdentityId. The list
     * belongs to this instance, unlike the static settings. addElement does not block duplicates,
     * and removeElement drops only the first matching entry.
     */
    private List<String> selectIndetitys = new ArrayList<String>();

    /**
     * Private so that instances come only from getInstance, which sets the shared static
     * configuration first.
     */
    private SelectIndetityListener() {

    }

    /**
     * Writes all six arguments into static fields before creating the instance, so a listener
     * built earlier follows the latest call. Each new instance starts with an empty selection
     * list.
     */
    public static SelectIndetityListener getInstance(Activity activity,
                                                     SelectCollectIdentity.SelectMethod method, ShareListener.ShareType shareType, String userId,
                                                     String ShareContent, CollectFriendsOnClickListener.ShareEndCallBack endCallBack) {
        context = activity;
        selectMethod = method;
        SelectIndetityListener.userId = userId;
        SelectIndetityListener.ShareContent = ShareContent;
        SelectIndetityListener.shareType = shareType;
        selectEndCallBack = endCallBack;
        return new SelectIndetityListener();
    }

    public void addElement(String element) {
        selectIndetitys.add(element);
    }

    public void removeElement(String element) {
        selectIndetitys.remove(element);
    }

    /**
     * A null identity gives false. Otherwise the id is turned into the same string form that
     * onClick stores, so an identity with id 42 matches the stored "42".
     */
    public boolean containsElement(IdentityInfo identity) {
        if (identity != null) {
            return selectIndetitys.contains(String.valueOf(identity
                    .getIdentityId()));
        }
        return false;
    }

    /**
     * Returns the live list rather than a copy, so a caller's changes affect later containsElement
     * results.
     */
    public List<String> getSelectIndetitys() {
        return selectIndetitys;
    }

    /**
     * Synchronized, so only one click runs at a time on the same instance. The tag's class selects
     * the target kind. A tag that is neither IdentityInfo nor CircleEntity, or a mode with no
     * branch for that kind, does nothing.
     */
    @Override
    public synchronized void onClick(View v) {

        if (v.getTag() instanceof IdentityInfo) {
            IdentityInfo identitityInfo = (IdentityInfo) v.getTag();
            if (selectMethod == SelectCollectIdentity.SelectMethod.single) {
                // With no stored activity the tap is ignored, and no result is set.
                if (context != null) {

                    Intent intent = new Intent();
                    intent.putExtra("select_identity_data", identitityInfo);
                    // Result code 20 carries the identity under the key select_identity_data. The
                    // caller's onActivityResult must check for 20 to read it, and finish closes
                    // this screen straight after.
                    context.setResult(20, intent);
                    context.finish();
                }
            } else if (selectMethod == SelectCollectIdentity.SelectMethod.share) {
                // Both identity share paths send empty content. Only shareType decides which id
                // key and which endpoint are used.
                AjaxParams params = new AjaxParams();
                if (shareType == ShareListener.ShareType.activity) {
                    // In activity mode userId carries the id of the circle being shared. The
                    // receiver is the tapped identity's user id, not its identity id.
                    params.put("shareCircleId", userId);
                    params.put("content", "");
                    params.put("receiverIds",
                            String.valueOf(identitityInfo.getUserId()));

                    BaseHttpExcutor shareExcutor = new BaseHttpExcutor(
                            new BaseTask() {
                                @Override
                                public void onFailure(String errMsg,
                                                      ProgressDialog pd) {
                                    super.onFailure(errMsg, pd);
                                    // On failure the base handling runs first, then a fixed
                                    // failure toast appears. The end callback is not called.
                                    WidgetUtil.ToastMessage(context, "分享失败");
                                }

                                @Override
                                public void onSuccess(String result,
                                                      ProgressDialog pd) throws BaseException {
                                    // The base handling runs first. After that, only a msg of
                                    // exactly "success" shows the success toast and calls success;
                                    // any other msg ends silently.
                                    super.onSuccess(result, pd);
                                    try {
                                        JSONObject objJson = new JSONObject(result);
                                        String msg = objJson.getString("msg");
                                        if ("success".equals(msg)) {

                                            WidgetUtil.ToastMessage(context,
                                                    "分享成功");
                                            if (selectEndCallBack != null) {
                                                selectEndCallBack.success();
                                            }
                                        }
                                    } catch (Exception e) {
                                        // A body that is not JSON, or has no msg field, surfaces
                                        // as a BaseException wrapping the cause. This branch
                                        // catches any Exception, while the other three catch only
                                        // JSONException.
                                        e.printStackTrace();
                                        throw new BaseException(e);
                                    }
                                }
                            },
                            MingxinpianApp.getLocalization().getLanguage(
                                    "share_content_ing"), null, true);
                    shareExcutor.exutorForPost(context,
                            UrlConfig.getUrlPath(UrlConfig.CIRCLE_SHARE_URL),
                            params);
                } else {
                    // For every other share type, userId is sent as identityId and the request
                    // goes to the card share endpoint instead of the circle one.
                    params.put("identityId", userId);
                    params.put("content", "");
                    params.put("receiverIds",
                            String.valueOf(identitityInfo.getUserId()));

                    BaseHttpExcutor shareExcutor = new BaseHttpExcutor(
                            new BaseTask() {
                                @Override
                                public void onFailure(String errMsg,
                                                      ProgressDialog pd) {
                                    super.onFailure(errMsg, pd);
                                    WidgetUtil.ToastMessage(context, "分享失败");
                                }

                                @Override
                                public void onSuccess(String result,
                                                      ProgressDialog pd) throws BaseException {
                                    super.onSuccess(result, pd);
                                    try {
                                        JSONObject objJson = new JSONObject(result);
                                        String msg = objJson.getString("msg");
                                        if ("success".equals(msg)) {

                                            WidgetUtil.ToastMessage(context,
                                                    "分享成功");
                                            if (selectEndCallBack != null) {
                                                selectEndCallBack.success();
                                            }
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        throw new BaseException(e);
                                    }
                                }
                            },
                            MingxinpianApp.getLocalization().getLanguage(
                                    "share_content_ing"), null, true);
                    shareExcutor.exutorForPost(context,
                            UrlConfig.getUrlPath(UrlConfig.CARD_SHARE_URL),
                            params);
                }

            } else if (selectMethod == SelectCollectIdentity.SelectMethod.sendDynamic) {
                // Passes the tapped identity to the callback together with userId parsed as an
                // int. Without a callback the tap has no effect.
                if (selectEndCallBack != null) {
                    selectEndCallBack.shareDynamic(
                            Integer.parseInt(SelectIndetityListener.userId),
                            identitityInfo);
                }
            } else if (selectMethod == SelectCollectIdentity.SelectMethod.mulit) {
                // The row's CheckBox must be stored on the view under R.id.select_identity_id; if
                // it is missing, the cast gives null and isChecked throws NullPointerException.
                CheckBox checkBox = (CheckBox) v
                        .getTag(R.id.select_identity_id);
                // The box's checked state at the moment of the tap sets the direction. If checked,
                // the id is removed and the box made unclickable; if unchecked, the id is added
                // and the box made clickable.
                if (checkBox.isChecked()) {
                    this.removeElement(String.valueOf(identitityInfo
                            .getIdentityId()));
                    checkBox.setClickable(false);
                } else {
                    this.addElement(String.valueOf(identitityInfo
                            .getIdentityId()));
                    checkBox.setClickable(true);
                }
            }
        } else if (v.getTag() instanceof CircleEntity) {
            CircleEntity circleEntity = (CircleEntity) v.getTag();
            if (selectMethod == SelectCollectIdentity.SelectMethod.share) {
                // A circle share sends the circle's id as circleId with empty receiverIds, so no
                // individual user is named as recipient.
                AjaxParams params = new AjaxParams();
                if (shareType == ShareListener.ShareType.activity) {
                    params.put("shareCircleId", userId);
                    params.put("content", "");
                    params.put("circleId", String.valueOf(circleEntity.getId()));
                    params.put("receiverIds", "");
                    BaseHttpExcutor shareExcutor = new BaseHttpExcutor(
                            new BaseTask() {
                                @Override
                                public void onFailure(String errMsg,
                                                      ProgressDialog pd) {
                                    super.onFailure(errMsg, pd);
                                    WidgetUtil.ToastMessage(context, "分享失败");
                                }

                                @Override
                                public void onSuccess(String result,
                                                      ProgressDialog pd) throws BaseException {
                                    super.onSuccess(result, pd);
                                    try {
                                        JSONObject objJson = new JSONObject(result);
                                        String msg = objJson.getString("msg");
                                        if ("success".equals(msg)) {
                                            WidgetUtil.ToastMessage(context,
                                                    "分享成功");
                                            if (selectEndCallBack != null) {
                                                selectEndCallBack.success();
                                            }
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        throw new BaseException(e);
                                    }
                                }
                            },
                            MingxinpianApp.getLocalization().getLanguage(
                                    "share_content_ing"), null, true);
                    shareExcutor.exutorForPost(context,
                            UrlConfig.getUrlPath(UrlConfig.CIRCLE_SHARE_URL),
                            params);
                } else {
                    // Same request as the activity case, but userId goes out as identityId and the
                    // card share endpoint is used.
                    params.put("identityId", userId);
                    params.put("content", "");
                    params.put("circleId", String.valueOf(circleEntity.getId()));
                    params.put("receiverIds", "");

                    BaseHttpExcutor shareExcutor = new BaseHttpExcutor(
                            new BaseTask() {
                                @Override
                                public void onFailure(String errMsg,
                                                      ProgressDialog pd) {
                                    super.onFailure(errMsg, pd);
                                    WidgetUtil.ToastMessage(context, "分享失败");
                                }

                                @Override
                                public void onSuccess(String result,
                                                      ProgressDialog pd) throws BaseException {
                                    super.onSuccess(result, pd);
                                    try {
                                        JSONObject objJson = new JSONObject(result);
                                        String msg = objJson.getString("msg");
                                        if ("success".equals(msg)) {
                                            WidgetUtil.ToastMessage(context,
                                                    "分享成功");
                                            if (selectEndCallBack != null) {
                                                selectEndCallBack.success();
                                            }
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        throw new BaseException(e);
                                    }
                                }
                            },
                            MingxinpianApp.getLocalization().getLanguage(
                                    "share_content_ing"), null, true);
                    shareExcutor.exutorForPost(context,
                            UrlConfig.getUrlPath(UrlConfig.CARD_SHARE_URL),
                            params);
                }
            } else if (selectMethod == SelectCollectIdentity.SelectMethod.sendDynamic) {
                // Same as the identity case, except that the CircleEntity itself is passed to the
                // callback.
                if (selectEndCallBack != null) {
                    selectEndCallBack.shareDynamic(
                            Integer.parseInt(SelectIndetityListener.userId),
                            circleEntity);
                }
            }
        }
    }
}
