package com.renrato.android.setting.model;

public enum PayMethod {
	
	/**
	 * Default of CheckListener, and what it returns to when the chosen button is unchecked.
	 */
	notPay,//没有选择支付方式
	
	mobliePay,//移动客户端支付
	
	webPay//网页支付
	
}
