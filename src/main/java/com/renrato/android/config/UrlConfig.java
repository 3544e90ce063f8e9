/*
 * Collects relative server paths for the API and for web pages, and joins them onto the current
 * API domain or web host at call time. Both hosts come from the app's service provider, which
 * ResourceConfigManager.switchMode updates, so the same path gives a different URL after a mode
 * switch. Each path is a public static non-final field, so any code can reassign it at run time.
 */
package com.renrato.android.config;

import com.renrato.android.application.MingxinpianApp;
import com.renrato.android.util.UrlUtil;

public class UrlConfig {

    /**
     * For example, getUrlPath(LOGIN_PATH) joins the service provider's current domain with
     * "security_login" through UrlUtil.getApiUrl.
     */
    public static String getUrlPath(String path) {
        return UrlUtil.getApiUrl(MingxinpianApp.getServiceProvider().getDomain(), path);
    }

    /**
     * Uses the same joiner as getUrlPath, but with the web host instead of the API domain.
     */
    public static String getWebPath(String path) {
        return UrlUtil.getApiUrl(MingxinpianApp.getServiceProvider().getWebHost(), path);
    }

    /**
     * Paths are given without a leading slash.
     */
    public static String LOGIN_PATH = "security_login";

    /**
     * 头像上传
     */
    public static String UPLOAD_AVATAR = "upload/avatar";

    /**
     * 修改密码
     */
    public static String CHANGE_PASSWORD = "account/change_password";
    /**
     * 重置密码
     */
    public static String RESET_PASSWORD = "account/reset_password";

    /**
     * 上传图片
     */
    public static String UPLOAD_IMAGE = "upload/image";

    public static String ORDER_MY = "order/my";

    public static String ORDER_ALIPAY_NOTIFY = "order/alipay_notify";

    public static String ORDER_DETAIL = "order/detail";

    public static String ORDER_CONFRIM = "order/confirm";

    public static String ORDER_DELETE = "order/delete";

    /**
     * 请求最新版本地址
     */
    public static String VERSION_LATEST = "version/latest";

    /**
     * 用户信息显示
     */
    public static String USER_DETAIL = "user/info/detail";

    /**
     * 创建群组
     */
    public static String CREATE_CIRCLE = "circle/create";

    /**
     * 用户群组列表
     */
    public static String MY_CIRCLE_INFOS = "circle/participated";

    /**
     * 群组基本信息
     */
    public static String CIRCLE_INFO = "circle/info";

    public static String CHECKOUT_CIRCLE = "circle/checkout";

    /**
     * 邀请加入群组
     */
    public static String CHECKIN_CIRCLE = "circle/checkin";

    public static String UPDATE_CIRCLE = "circle/update";

    /**
     * 群组成员列表
     */
    public static String CIRCLE_MEMBER = "circle/searchmember";

    /**
     * 移出群组成员
     */
    public static String REMOVE_MEMBER = "circle/removemember";

    /**
     * 导入群成员
     */
    public static String IMPORT_MEMBER = "circle/importmember";

    public static String DELETE_CARD = "identity/delete";

    public static String FRIENDS_INDEX = "friends/index";

    /**
     * Holds the same path as USER_DETAIL. The two fields are separate, so editing one leaves the
     * other as it was.
     */
    public static String USER_INFO_DETAIL = "user/info/detail";

    public static String CARD_INFO_DETAIL = "identity/detail";

    public static String IDENTITY_INFO = "identity/show";

    public static String CIRCLE_SHOW = "circle/show";

    public static String MY_IDENTITY_INFOS = "identity/my";

    public static String NEW_IDENTITY_INFO = "identity/new";

    public static String REGISTER = "register";

    public static String ACCOUNT_EXIST = "account/exist";

    public static String SENDCODE_SMS = "sms/sendcode";

    public static String DOMAIN_LIST = "identity/domain/list";

    public static String SIGN_IN = "circle/atsite";

    public static String CARD_SHARE_URL = "message/shareperson_send";
    public static String CIRCLE_SHARE_URL = "message/sharecircle_send";
    public static String IMPORT_USER = "importuser";
    public static String COMPANY_IN_RUMOR = "speak/list";
    public static String ACCOUNT_INFO = "me";
    public static String SPEAK_NEW = "speak/new";
    public static String COMMENT_LIST = "comment/list";
    public static String COMMENT_NEW = "comment/new";
    public static String COMMENT_DELETE = "comment/delete";
    public static String SPEAK_DELETE = "speak/delete";
    public static String ACCOUNT_SET_EAMIL = "account/set_email";
    public static String WORK_NEW = "user/work/new";
    public static String WORK_UPDATE = "user/work/update";
    /**
     * Holds the same path as CHECKOUT_CIRCLE, and is a separate field.
     */
    public static String CIRCLE_CHECKOUT = "circle/checkout";
    public static String COMPLATIN_CREATE = "complaint/create";
    public static String HIDE_SPEAK = "speak/remove";
    public static String LOGOUT_URL = "logout";
    public static String MESSAGE_HISTORY = "message/history";
    public static String DELETE_WORK = "user/work/delete";
    public static String RUMOR_SPEAK_INFO = "speak/show";
    public static String SPEAK_LIST_SHOW2 = "speak/2/show";
    public static String SELECT_CIRLCE_IDENTITY = "identity/choose";
    /**
     * Holds the same path as UPLOAD_IMAGE, and is a separate field.
     */
    public static String UPDATE_IMAGE = "upload/image";

    public static String BASEINFO_UPDATE = "user/baseinfo/update";

    public static String IDENTITY_UPDATE = "identity/update";

    /**
     * Holds the same path as DELETE_WORK, and is a separate field.
     */
    public static String IDENTITY_WORK_DELETE = "user/work/delete";

    public static String IDENTITY_SKILL_DELETE = "user/skill/delete";

    public static String COMPANY_SHOW = "company/show";

    public static String ENTITY_SEARCH = "search/complete";
    /**
     * 获取圈子名片网页版
     */
    public static String CIRCLE_WEB_INFO = "custom/card/circle";
    /**
     * 获取身份名片网页版
     */
    public static String IDENTITY_WEB_INFO = "custom/card/identity";
    /**
     * 获取他人身份名片网页版
     */
    public static String SHARE_IDENTITY_WEB_INFO = "custom/card/identity/shareidentity";
    /**
     * Ends with a slash, unlike the other paths, so anything appended goes directly after it.
     */
    public static String PRINTCARD_URL = "custom/printcard/";
    /**
     * Already carries a query string, so further parameters must be appended with & rather than ?.
     * The same holds for the next two paths and for VOTE_INFO_URL.
     */
    public static String NOTICATION_INFO_URL = "custom/notice/?a=watch_notice";
    public static String CIRCLE_DYNAMIC_INFO_URL = "custom/state/?a=circle_state";
    public static String ONE_DYNAMIC_INFO_URL = "custom/state/?a=one_state";
    public static String MY_DAMEND_URL = "custom/demand/invite/mylist";
    public static String CREATE_DAMEND_URL = "custom/demand/invite/post";
    public static String VOTE_INFO_URL = "custom/vote/?a=watch_vote";
    public static String LOTTERY_INFO_URL = "custom/card/guawap/index";
    public static String DEMAND_INFO_URL = "custom/demand/ddwap";
    public static String SET_SIGN_URL = "custom/card/circle/mysign";

    public static String CIRCLE_MY_LOOK = "circle/my-look";

    public static String CIRCLE_REMOVELOOK = "circle/removelook";

    public static String CIRCLE_SEARCH = "circle/search";

    /**
     * 意见反馈群ID
     */
    public static int getFeedbackCircleId() {
        // Gives 708 only when a current config exists and its debug flag is off, which among the
        // hard-coded entries is true of release alone. Alpha, debug, custom and the case with no
        // mode selected all give 85.
        ResourceConfig debugConfig = ResourceConfigManager.getInstance().getCurrentResourceConfig();
        if ((debugConfig != null) && !debugConfig.isDebuggable()) {
            return 708;
        } else {
            return 85;
        }
    }

    /**
     * 获得蓝牙签到码
     */
    public static String BLUETOOTH_SIGN_URL = "custom/card/circle/ibeacon_findresource";

    /**
     * 签到页面
     */
    public static String BLUETOOTH_SIGN_PAGE_URL = "custom/card/circle/ibeacon_sign";

    /**
     * 获得身份状态
     */
    public static String IDENTITY_STATE_URL = "custom/state/";

}
