/*
 * Applies window settings to an existing Dialog: setDialogAttr centres it at its content size on
 * an empty background, and setDialogAttrs centres it at screen width minus 100 pixels and lets
 * back or an outside touch dismiss it.
 */
package com.renrato.android.util;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Display;
import android.view.Gravity;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

public class DialogUitls {
	public static void setDialogAttr(Context context,Dialog dialog){
		  LayoutParams lp = dialog.getWindow().getAttributes();
		  lp.width = LayoutParams.WRAP_CONTENT;
		  lp.height = LayoutParams.WRAP_CONTENT;
		  dialog.getWindow().setGravity(Gravity.CENTER);
		  dialog.getWindow().setAttributes(lp);
		  // An empty BitmapDrawable replaces the default window background, so only the dialog's
		  // own layout is drawn.
		  dialog.getWindow().setBackgroundDrawable(new BitmapDrawable());
	 }
	
	
	public static void setDialogAttrs(Context context,Dialog dialog){
		  LayoutParams lp = dialog.getWindow().getAttributes();
		  WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		  Display display = wm.getDefaultDisplay();
		  // Only the width changes; height keeps the window's existing value.
		  lp.width = display.getWidth()-100;
		  dialog.setCancelable(true);
		  dialog.setCanceledOnTouchOutside(true);
		  dialog.getWindow().setGravity(Gravity.CENTER);
		  dialog.getWindow().setAttributes(lp);
	 }
}
