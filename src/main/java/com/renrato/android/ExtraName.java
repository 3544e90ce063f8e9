/*
 * Shared constant names kept in one place with no state or logic: most members are String keys
 * whose value is the name spelled in lowercase, and two are int codes. Because all are
 * compile-time constants, Java inlines their values into the code that uses them when it is
 * compiled.
 */
package com.renrato.android;

public class ExtraName {
	
	
	/**
	 * Key for a user id; like most keys here, its value is the constant name in lowercase.
	 */
	public static final String USER_ID = "user_id";
	/**
	 * Key for a password value, spelled the same way as the name.
	 */
	public static final String PASSWORD = "password";
	
	
	/****缓存个性化设置的数据**/
	public static final String DYNAMIC_CACHE_DATA = "dynamic_cache_data_";
	
	/****圈子和名片个性化界面参数问题**/
	public static final String DELETE_CIRCLE_ID = "delete_circle_id";
	/****是否是编辑**/
	public static final String IS_EDIT = "is_edit";

	//创建名片返回的名片标题
	public static final String IDENTITY_TITLE = "identity_title";
	
	//消息id
	public static final String MESSAGE_ID = "message_id";
	
	//是否是动态消息
	public static final String MESSAGE_IS_DYNAMIC = "message_is_dynamic";

	
	//身份类型
	public static final String CARD_NAME = "card_name";
	
	//创建新名片标识id
	public static final String CARD_VIEW_IDENTITY_ADD_CIRCLEID = "card_view_identity_add_circleId";
	
	/***创建新名片，判断该名片是不是认证好友添加的欢迎名片**/
	public static final String CARD_VIEW_IDENTITY_ADD_FRIENDS_MSG = "card_view_identity_add_friends_msg";
	
	/**在动态中点击URL之后分享的名片是不是有URL**/
	public static final String CARD_VIEW_IDENTITY_IS_WEB = "card_view_identity_is_web";
	
	/**
	 * Key for a web address; it pairs with WEB_TITLE below, which carries that page's title.
	 */
	public static final String WEB_URL = "web_url";
	
	public static final String WEB_TITLE = "web_title";
	
	/**
	 * Key for an authentication token value.
	 */
	public static final String AUTH_TOKEN = "auth_token";
	
	/**
	 * Key for the address of an image.
	 */
	public static final String IMAGE_URL = "image_url";
	
	/**
	 * Key for the result read from a QR code.
	 */
	public static final String QR_CODE_RESULT = "qr_code_result";
	
	/**
	 * Key for a view count value.
	 */
	public static final String VIEW_COUNT = "view_count";
	
	/**
	 * Unlike the String keys, this and the next constant are int codes, and their values differ by
	 * one.
	 */
	public static final int QQ_LISTVIEW_RESULT = 0x07dc;
	
	/**
	 * Int code paired with the String key QQ_LISTVIEW_REQUEST below.
	 */
	public static final int QQ_LISTVIEW_REQUEST_CODE = 0x07dd;
	
	/**
	 * String key that shares its prefix with the two int codes above.
	 */
	public static final String QQ_LISTVIEW_REQUEST = "qq_listview_request";
	
	//名片链接请求结果
	public static final String ACCOUNTINFO = "accountInfo";
	
	/**
	 * Key whose value keeps the shortened "noti" spelling of the name.
	 */
	public static final String SHOW_COLLECTED_BY_NOTI = "show_collected_by_noti";
	
	//没有创建名片标识
	public static final String IS_FRIST_CREATE_IDENTITY = "is_frist_create_identity";
	
	/**
	 * 创建圈子
	 */
	public static final String CREATE_CIRCLE_INFO = "create_circle_info";
	
	/**跳转到圈子存储传递的值*/
	public static final String JONI_CIRCLE_INFO="joni_circle_info";
	/**添加名片身份查看身份名片详情时传递identityId*/
	public static final String IDENTITY_INFO="identity_info";
	/**创建新名片**/
	public static final String IDENTITY_ID="identity_id";
	/**选择的名片**/
	public static final String SELECT_IDENTITY_DATA="select_identity_data";
	/**当前圈子成员的数目*/
	public static final String CIRCLE_MEMBER_NUMBER="circle_member_number";
	/**请求服务器地址*/
	public static final String SERVER_PATH_DEBUG = "server_path_debug";
	/**
	 * Key for a body value.
	 */
	public static final String BODY = "body";
	/** 蓝牙状态打开或者关闭*/
	public static final String BLUETOOTH_ON_OFF = "bluetooth_on_off";
	/** 声音状态打开或者关闭*/
	public static final String VOICE_ON_OFF = "voice_on_off";

}
