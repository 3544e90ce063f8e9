/*
 * Runs a keyword search for entities of one type over HTTP GET and passes the parsed results to a
 * caller-supplied callback. start() fires synchronously before the request is sent. end() runs
 * only when the response parses as a JSON array of EntityThrinkBean, and is not called when the
 * request fails or parsing throws.
 */
package com.renrato.android.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

import com.renrato.android.base.task.BaseHttpExcutor;
import com.renrato.android.base.task.BaseTask;
import com.renrato.android.config.UrlConfig;
import com.renrato.android.model.EntityThrinkBean;
import com.renrato.error.BaseException;

import java.util.Arrays;
import java.util.List;

import net.tsz.afinal.http.AjaxParams;

public class EntityThrinkUtils {
	/**
	 * These values go in as entityTypeId and are sent as the entity_type_id parameter.
	 */
	public static final int companyName = 300;
	public static final int positionName = 301;
	public static final int schoolName = 400;
	public static final int funningName = 501; 
	public static final int placeWallName = 6;
	public static final int skillName = 7;

	
	public interface ThrinkCallBack {
		public void start();
		public void end(List<EntityThrinkBean> list);
	}
	
	public static void thrinkSearch(final Context context, String name, int entityTypeId, final ThrinkCallBack thrinkCallBack) {
		
		if (thrinkCallBack != null) {
			thrinkCallBack.start();
		}
		AjaxParams params = new AjaxParams();
		params.put("keyword", name);
		params.put("entity_type_id", String.valueOf(entityTypeId));
		new BaseHttpExcutor(new BaseTask() {
			@Override
			public void onSuccess(String result, ProgressDialog progress)
					throws BaseException {
				super.onSuccess(result, progress);
				try {
					Log.e("result", result);
					EntityThrinkBean[] userListBean = ParserUtil
							.getParserMapper().readValue(result, EntityThrinkBean[].class);
					if (thrinkCallBack != null) {
						// Arrays.asList gives a fixed-size list backed by the parsed array, so
						// callers cannot add or remove entries.
						List<EntityThrinkBean> list = Arrays
								.asList(userListBean);
						thrinkCallBack.end(list);
					}
				} catch (Exception e) {
					e.printStackTrace();
					// Parse errors propagate as BaseException to the task framework, and end() is
					// skipped.
					throw new BaseException(e);
				}
			}

			@Override
			public void onFailure(String strMsg, ProgressDialog progress) {
				super.onFailure(strMsg, progress);
			}

		}).exutorForGet(context,
				UrlConfig.getUrlPath(UrlConfig.ENTITY_SEARCH), params);
	}
}
