/*
 * Declares the contract for reading and editing a user's profile, along with the endpoint paths
 * and form keys that implementations turn into HTTP requests. The PARAM_ values are the literal
 * keys sent to the server, so renaming a constant is harmless but changing its string changes what
 * is sent. Several keys are shared between record kinds: id by every update and delete, name by
 * places, interests and skills, and remarks and department by work and education. Every method
 * reports failure through BaseException.
 */
package com.renrato.service;

import com.renrato.error.BaseException;
import com.renrato.type.IdentityInfo;
import com.renrato.type.ResponseInfo;
import com.renrato.type.UserBasicInfo;
import com.renrato.type.UserContactInfo;
import com.renrato.type.UserDetailInfo;
import com.renrato.type.UserInterestInfo;
import com.renrato.type.UserLearningInfo;
import com.renrato.type.UserPlaceInfo;
import com.renrato.type.UserSkillInfo;
import com.renrato.type.UserWorkInfo;

import java.util.List;

/**
 * Fields in an interface are implicitly public static final, so implementers such as
 * LaijlServiceProvider use them without qualification.
 */
public interface ServiceProvider {
    //基本参数, get
    public static final String PARAM_USER_ID = "userId";


    /**
     * Key that carries the fields argument of getUserDetailInfo.
     */
    public static final String PARAM_USER_DETAIL_FILEDS = "fields";
    //用户职业信息, get
    public static final String IDENTITY_MY = "identity/my";
    //获取用户工作信息, get
    public static final String USER_WORK_ALL = "user/work/all";

    /**
     * Endpoint used by getUserDetailInfo.
     */
    public static final String USER_DETAIL = "user/info/detail";
    // 修改基本信息
    public static final String BASEINFO_UPDATE = "/user/baseinfo/update";
    /**
     * Keys for updateUserBasicInfo; the implementation sends sex and birthday only when they are
     * set, and the rest on every call.
     */
    public static final String PARAM_SEX = "sex";
    public static final String PARAM_LUNAR = "lunar";
    public static final String PARAM_AGE = "age";
    public static final String PARAM_STAR = "star";
    public static final String PARAM_RELATIONSHIP = "relationship";
    public static final String PARAM_BLOOD_TYPE = "bloodType";
    public static final String PARAM_PROVINCE_CODE = "provinceCode";
    public static final String PARAM_CITY_CODE = "cityCode";
    public static final String PARAM_HOMETOWN_PROVINCE_CODE = "hometownProvinceCode";
    public static final String PARAM_HOMETOWN_CITY_CODE = "hometownCityCode";
    public static final String PARAM_ADDRESS = "address";
    public static final String PARAM_BIRTHDAY = "birthday";
    public static final String PARAM_REALNAME = "realname";
    public static final String PARAM_NICKNAME = "nickname";
    public static final String PARAM_ENGLISHNAME = "englishname";

    //联系方式
    public static final String CONTACT_UPDATE = "/user/contact/update";
    /**
     * Keys for updateUserContactInfo, all sent on every update. Some use snake case, such as
     * email_work, unlike the camel-case keys elsewhere, so each string has to match the server's
     * spelling exactly.
     */
    public static final String PARAM_QQ = "qq";
    public static final String PARAM_QQ2 = "qq2";
    public static final String PARAM_MSN = "msn";
    public static final String PARAM_EMAIL = "email";
    public static final String PARAM_EMAIL_WORK = "email_work";
    public static final String PARAM_MOBILE = "mobile";
    public static final String PARAM_MOBILE_WORK = "mobile_work";
    public static final String PARAM_TELEPHONE = "telephone";
    public static final String PARAM_FAX = "fax";
    public static final String PARAM_WEIBO = "weibo";
    public static final String PARAM_WEIXIN = "weixin";
    public static final String PARAM_HOME_ADDRESS = "home_address";
    public static final String PARAM_WORK_ADDRESS = "work_address";

    //工作信息
    public static final String WORK_NEW = "/user/work/new";
    public static final String WORK_UPDATE = "/user/work/update";
    public static final String WORK_DELETE = "/user/work/delete";
    /**
     * id is used by the update and delete calls of all five record kinds, not only by work
     * records.
     */
    public static final String PARAM_ID = "id";
    public static final String PARAM_COMPANY_NAME = "companyName";
    public static final String PARAM_START_DATE = "startDate";
    public static final String PARAM_END_DATE = "endDate";
    public static final String PARAM_INDUSTRY_NAME = "industryName";
    public static final String PARAM_POSITION_NAME = "positionName";
    public static final String PARAM_CURRENTED = "currented";
    /**
     * remarks and department are also sent for education entries, and remarks for places,
     * interests and skills.
     */
    public static final String PARAM_REMARKS = "remarks";
    public static final String PARAM_DEPARTMENT = "department";
    public static final String PARAM_PARTTIME = "parttime";

    //教育经历
    public static final String LEARN_NEW = "/user/learning/new";
    /**
     * Education endpoints follow the same new, update and delete layout as the work ones.
     */
    public static final String LEARN_UPDATE = "/user/learning/update";
    public static final String LEARN_DELETE = "/user/learning/delete";
    public static final String PARAM_SCHOOL_NAME = "schoolName";
    public static final String PARAM_SCHOOL_IN_YEAR = "schoolInYear";
    public static final String PARAM_SCHOOL_TYPE = "schoolType";

    // 公共字段
    public static final String PARAM_NAME = "name";

    // 地区
    public static final String PLACE_NEW = "/user/place/new";
    /**
     * Place endpoints; their requests carry only id, name and remarks.
     */
    public static final String PLACE_UPDATE = "/user/place/update";
    public static final String PLACE_DELETE = "/user/place/delete";

    // 兴趣
    public static final String INTEREST_NEW = "/user/interest/new";
    /**
     * Interest endpoints, shaped like the place ones.
     */
    public static final String INTEREST_UPDATE = "/user/interest/update";
    public static final String INTEREST_DELETE = "/user/interest/delete";
    // 技能
    public static final String SKILL_NEW = "/user/skill/new";
    /**
     * Skill endpoints, shaped like the place ones.
     */
    public static final String SKILL_UPDATE = "/user/skill/update";
    public static final String SKILL_DELETE = "/user/skill/delete";

    // 登录
    public static final String SECURITY_LOGIN = "security_login";
    public static final String PARAM_USERNAME = "username";
    public static final String PARAM_PASSWORD = "password";

    //用户职业信息
    public List<IdentityInfo> getMyIdentity() throws BaseException;

    //获取用户工作信息
    public List<UserWorkInfo> getUserWorkInfos(int userId) throws BaseException;

    /**
     * Returns the user's details for the given fields value.
     */
    public UserDetailInfo getUserDetailInfo(String fields) throws BaseException;

    /**
     * Each update returns the record as parsed from the server's reply.
     */
    public UserBasicInfo updateUserBasicInfo(UserBasicInfo userBasicInfo) throws BaseException;

    public UserContactInfo updateUserContactInfo(UserContactInfo userContactInfo) throws BaseException;

    /**
     * Each add sends a record without an id and returns the record parsed from the reply.
     */
    public UserWorkInfo addUserWorkInfo(UserWorkInfo userWorkInfo) throws BaseException;

    public UserWorkInfo updateUserWorkInfo(UserWorkInfo userWorkInfo) throws BaseException;

    /**
     * Each delete takes only the numeric id and returns a generic ResponseInfo.
     */
    public ResponseInfo deleteUserWorkInfo(int id) throws BaseException;

    public UserLearningInfo addUserLearningInfo(UserLearningInfo userLearningInfo) throws BaseException;

    public UserLearningInfo updateUserLearningInfo(UserLearningInfo userLearningInfo) throws BaseException;

    public ResponseInfo deleteUserLearningInfo(int id) throws BaseException;

    public UserPlaceInfo addUserPlaceInfo(UserPlaceInfo userPlaceInfo) throws BaseException;

    public UserPlaceInfo updateUserPlaceInfo(UserPlaceInfo userPlaceInfo) throws BaseException;

    public ResponseInfo deleteUserPlaceInfo(int id) throws BaseException;

    public UserInterestInfo addUserInterestInfo(UserInterestInfo userInterestInfo) throws BaseException;

    public UserInterestInfo updateUserInterestInfo(UserInterestInfo userInterestInfo) throws BaseException;

    public ResponseInfo deleteUserInterestInfo(int id) throws BaseException;

    public UserSkillInfo addUserSkillInfo(UserSkillInfo userSkillInfo) throws BaseException;

    public UserSkillInfo updateUserSkillInfo(UserSkillInfo userSkillInfo) throws BaseException;

    public ResponseInfo deleteUserSkillInfo(int id) throws BaseException;
}
