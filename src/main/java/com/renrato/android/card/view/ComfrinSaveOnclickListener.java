/*
 * Builds a two-button save prompt whose buttons report to a SaveComfrin callback: cancel calls
 * cancel() and save calls save(). The title, message and button labels come from the app
 * localization by key. A single eager instance is shared, and it holds no per-call state.
 */
package com.renrato.android.card.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.renrato.android.application.MingxinpianApp;

public  class ComfrinSaveOnclickListener {
    public static final int DIALOG_SAVE_CONFIRM = 1100;
   /**
    * Created when the class loads. Because no call stores anything, every caller can share this
    * one instance.
    */
   private static ComfrinSaveOnclickListener onclickListener =new ComfrinSaveOnclickListener();
   
   private ComfrinSaveOnclickListener(){
   }
   
   public static ComfrinSaveOnclickListener getInstance(){
       return onclickListener;
   }
   /**
    * 待保存提示 dailog
    * @return
    */
   public Dialog saveTipDailog(Context context,final SaveComfrin saveComfrin) {  
       // The dialog is only built here, not shown, so the caller must call show() on the returned
       // Dialog.
       AlertDialog.Builder builder = new AlertDialog.Builder(context);    
       builder.setTitle(MingxinpianApp.getLocalization().getLanguage("memo"));
       builder.setMessage(MingxinpianApp.getLocalization().getLanguage("save_tip_message"));
       builder.setNegativeButton(MingxinpianApp.getLocalization().getLanguage("delete_order_cancle"), new DialogInterface.OnClickListener() {
        
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // With a null callback, either button only closes the dialog, as AlertDialog does on
            // any button press.
            if(saveComfrin != null){
                saveComfrin.cancel();
            }
        }
    });
       builder.setPositiveButton(MingxinpianApp.getLocalization().getLanguage("save"), new DialogInterface.OnClickListener() {
        
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if(saveComfrin != null){
                saveComfrin.save();
            }
        }
    });
      
       return builder.create();  
   }
   
   /**
    * 保存提示按钮接口
    *
    */
   public interface SaveComfrin{
       public void cancel();
       public void save();
   }
}
