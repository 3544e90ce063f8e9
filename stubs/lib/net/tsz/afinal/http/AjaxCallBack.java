/*
 * Stand-in for the afinal library's AjaxCallBack, written for this project from its callers:
 * FinalHttp calls these on the main thread; callers subclass it anonymously and call super.
 */
package net.tsz.afinal.http;

public abstract class AjaxCallBack<T> {

	public void onStart() {
	}

	public void onLoading(long count, long current) {
	}

	public void onSuccess(T t) {
	}

	public void onFailure(Throwable t, int errorNo, String strMsg) {
	}
}
