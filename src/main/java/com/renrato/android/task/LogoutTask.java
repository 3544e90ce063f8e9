/*
 * Fires an asynchronous logout POST to the configured logout URL, sending the stored auth token as
 * a cookie and ignoring the response through an empty callback.
 */
package com.renrato.android.task;

import com.renrato.android.config.UrlConfig;
import com.renrato.android.util.ParserUtil;
import com.renrato.android.util.PreferencesUtil;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

public class LogoutTask {
	public static void logout(){
		FinalHttp fh=new FinalHttp();
        fh.addHeader("Cookie",ParserUtil.getCookieValue(PreferencesUtil.getAuthToken()));
        fh.post(UrlConfig.getUrlPath(UrlConfig.LOGOUT_URL),new AjaxCallBack<String>(){});
	}
}
