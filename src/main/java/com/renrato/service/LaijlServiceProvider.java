/*
 * Implements the ServiceProvider calls as HTTP requests against a JSON API. Each method packs its
 * arguments into name/value pairs, or into a multipart body for the log upload. It builds the URL
 * from a ServiceProvider path and the current domain through UrlUtil.getApiUrl, then passes the
 * request to ServiceUtil.httpGet or httpPost with a Jackson TypeReference that fixes the type the
 * reply is read into. The request methods read only the shared httpManager and the mutable domain,
 * so setDomain redirects every later call. Work, learning, place, interest and skill records
 * follow one pattern: update sends the add fields plus the record id, and delete sends only the
 * id.
 */
package com.renrato.service;

import android.text.TextUtils;

import com.renrato.android.util.UrlUtil;
import com.renrato.error.BaseException;
import com.renrato.http.InputStreamKnownSizeBody;
import com.renrato.http.JacksonPlainHttpManager;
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

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;
import org.codehaus.jackson.type.TypeReference;

/**
 * Instances keep no per-request state between calls, so one provider can serve many requests one
 * after another.
 */
public class LaijlServiceProvider implements ServiceProvider {
    private String webHost;
    private JacksonPlainHttpManager httpManager;
    /**
     * Base combined with each endpoint path by UrlUtil.getApiUrl; it is not final, and every
     * method reads it at call time.
     */
    private String domain;

    /**
     * Neither argument is checked here.
     */
    public LaijlServiceProvider(JacksonPlainHttpManager httpManager, String domain) {
        this.httpManager = httpManager;
        this.domain = domain;
    }

    public String getWebHost() {
        return webHost;
    }

    public void setWebHost(String webHost) {
        this.webHost = webHost;
    }

    public String getDomain() {
        return domain;
    }

    /**
     * Takes effect for every request started after this call, because each method builds its URL
     * from domain when it runs.
     */
    public void setDomain(String domain) {
        this.domain = domain;
    }

    /**
     * Uploads the log file's bytes as multipart form data to collectlog/log and returns the
     * server's parsed ResponseInfo. The bytes are sent as read and labelled application/x-gzip;
     * nothing here compresses them.
     */
    public ResponseInfo collectLog(File log, String extra) throws BaseException {
        // A null or missing file fails at once with an unchecked IllegalArgumentException, before
        // any network work, rather than with BaseException.
        if (log == null || !log.exists()) {
            throw new IllegalArgumentException("log file to be upload must exists!");
        }

        MultipartEntity entity = new MultipartEntity();

        FileInputStream fis = null;
        try {
            fis = new FileInputStream(log);
        } catch (FileNotFoundException e) {
        }
        // The part gets an explicit size from File.length(), the gzip content type and the file's
        // own name; a 2048-byte app.log.gz, for example, becomes a 2048-byte part named
        // app.log.gz.
        InputStreamKnownSizeBody logBody = new InputStreamKnownSizeBody(fis, log.length(), "application/x-gzip", log.getName());

        // The form field names sent are file, compress and extra, in that order.
        entity.addPart("file", logBody);

        try {
            // Marks the upload with the literal text gzip; StringBody's constructor declares
            // UnsupportedEncodingException, which is why it sits in a try.
            StringBody compress = new StringBody("gzip");
            entity.addPart("compress", compress);
        } catch (UnsupportedEncodingException e) {
        }

        // extra is optional: TextUtils.isEmpty treats null and the empty string alike, so either
        // one skips the extra part entirely.
        if (!TextUtils.isEmpty(extra)) {
            try {
                StringBody extraBody = new StringBody(extra);
                entity.addPart("extra", extraBody);
            } catch (UnsupportedEncodingException e) {
            }
        }

        // The anonymous TypeReference subclass keeps the generic target type at runtime, so
        // Jackson knows to build a ResponseInfo.
        return ServiceUtil.httpPost(httpManager, UrlUtil.getApiUrl(domain, "collectlog/log"), entity, new TypeReference<ResponseInfo>() {
        });
    }

    //用户职业信息
    @Override
    public List<IdentityInfo> getMyIdentity() throws BaseException {
        // No query parameters are needed, but an empty list is still passed as the params
        // argument.
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        // The raw (List) cast drops the BasicNameValuePair element type so the list fits
        // ServiceUtil's params argument. TypeReference<List<IdentityInfo>> makes Jackson build
        // IdentityInfo elements instead of generic maps.
        List<IdentityInfo> identities = ServiceUtil.httpGet(httpManager, UrlUtil.getApiUrl(domain, IDENTITY_MY), (List) params, new TypeReference<List<IdentityInfo>>() {
        });
        return identities;
    }

    //获取用户工作信息
    @Override
    public List<UserWorkInfo> getUserWorkInfos(int userId) throws BaseException {
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        // userId is the only parameter and goes as a decimal string; 42, for example, is sent as
        // userId=42.
        params.add(new BasicNameValuePair(PARAM_USER_ID, String.valueOf(userId)));
        return ServiceUtil.httpGet(httpManager, UrlUtil.getApiUrl(domain, USER_WORK_ALL), (List) params, new TypeReference<List<UserWorkInfo>>() {
        });
    }

    //获取用户信息
    @Override
    public UserDetailInfo getUserDetailInfo(String fields) throws BaseException {
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        // fields is passed unchanged, with no check for null or empty.
        params.add(new BasicNameValuePair(PARAM_USER_DETAIL_FILEDS, fields));
        return ServiceUtil.httpPost(httpManager, UrlUtil.getApiUrl(domain, USER_DETAIL), (List) params, new TypeReference<UserDetailInfo>() {
        });
    }

    /**
     * Sends the basic profile fields read from userBasicInfo and returns the UserBasicInfo parsed
     * from the reply. Only sex and birthday can be left out; every other field is sent on each
     * call.
     */
    @Override
    public UserBasicInfo updateUserBasicInfo(UserBasicInfo userBasicInfo) throws BaseException {
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair(PARAM_REALNAME, userBasicInfo.getRealname()));
        params.add(new BasicNameValuePair(PARAM_NICKNAME, userBasicInfo.getNickname()));
        params.add(new BasicNameValuePair(PARAM_ENGLISHNAME, userBasicInfo.getEnglishname()));
        // -1 marks sex as unset, so the key is dropped rather than sent as -1; any other value,
        // such as 0 or 1, is sent as its decimal text.
        if (userBasicInfo.getSex() != -1) {
            params.add(new BasicNameValuePair(PARAM_SEX, String.valueOf(userBasicInfo.getSex())));
        }
        params.add(new BasicNameValuePair(PARAM_LUNAR, userBasicInfo.getLunar()));
        // Age and the four region codes always go through String.valueOf, so whatever they hold is
        // sent; an age of 0, for example, goes as age=0 rather than being left out.
        params.add(new BasicNameValuePair(PARAM_AGE, String.valueOf(userBasicInfo.getAge())));
        params.add(new BasicNameValuePair(PARAM_STAR, userBasicInfo.getStar()));
        // Read through the getter spelled getRelathionship and sent under the relationship key.
        params.add(new BasicNameValuePair(PARAM_RELATIONSHIP, userBasicInfo.getRelathionship()));
        params.add(new BasicNameValuePair(PARAM_BLOOD_TYPE, userBasicInfo.getBloodType()));
        params.add(new BasicNameValuePair(PARAM_PROVINCE_CODE, String.valueOf(userBasicInfo.getProvinceCode())));
        params.add(new BasicNameValuePair(PARAM_CITY_CODE, String.valueOf(userBasicInfo.getCityCode())));
        params.add(new BasicNameValuePair(PARAM_HOMETOWN_PROVINCE_CODE, String.valueOf(userBasicInfo.getHometownProvinceCode())));
        params.add(new BasicNameValuePair(PARAM_HOMETOWN_CITY_CODE, String.valueOf(userBasicInfo.getHometownCityCode())));
        params.add(new BasicNameValuePair(PARAM_ADDRESS, userBasicInfo.getAddress()));
        // A null or empty birthday is left out, so a blank birthday is never sent.
        if (!TextUtils.isEmpty(userBasicInfo.getBirthday())) {
            params.add(new BasicNameValuePair(PARAM_BIRTHDAY, userBasicInfo.getBirthday()));
        }
        // The reply is read into a new UserBasicInfo; this call does not write anything back into
        // the argument object.
        return ServiceUtil.httpPost(httpManager, UrlUtil.getApiUrl(domain, BASEINFO_UPDATE), (List) params, new TypeReference<UserBasicInfo>() {
        });
    }

    /**
     * All thirteen contact fields are sent on every call with no blank filtering, so whatever each
     * getter returns, null included, goes into the request.
     */
    @Override
    public UserContactInfo updateUserContactInfo(UserContactInfo userContactInfo) throws BaseException {
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair(PARAM_QQ, userContactInfo.getQQ()));
        params.add(new BasicNameValuePair(PARAM_QQ2, userContactInfo.getQQ2()));
        params.add(new BasicNameValuePair(PARAM_MSN, userContactInfo.getMsn()));
        params.add(new BasicNameValuePair(PARAM_EMAIL, userContactInfo.getEmail()));
        params.add(new BasicNameValuePair(PARAM_EMAIL_WORK, userContactInfo.getEmailWork()));
        params.add(new BasicNameValuePair(PARAM_MOBILE, userContactInfo.getMobile()));
        params.add(new BasicNameValuePair(PARAM_MOBILE_WORK, userContactInfo.getMobileWork()));
        params.add(new BasicNameValuePair(PARAM_TELEPHONE, userContactInfo.getTelephone()));
        params.add(new BasicNameValuePair(PARAM_FAX, userContactInfo.getFax()));
        params.add(new BasicNameValuePair(PARAM_WEIBO, userContactInfo.getWeibo()));
        params.add(new BasicNameValuePair(PARAM_WEIXIN, userContactInfo.getWeixin()));
        params.add(new BasicNameValuePair(PARAM_HOME_ADDRESS, userContactInfo.getHomeAddress()));
        params.add(new BasicNameValuePair(PARAM_WORK_ADDRESS, userContactInfo.getWorkAddress()));

        return ServiceUtil.httpPost(httpManager, UrlUtil.getApiUrl(domain, CONTACT_UPDATE), (List) params, new TypeReference<UserContactInfo>() {
        });
    }

    /**
     * Creates a work record from the same nine fields that updateUserWorkInfo sends, but without
     * an id.
     */
    @Override
    public UserWorkInfo addUserWorkInfo(UserWorkInfo userWorkInfo) throws BaseException {
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair(PARAM_COMPANY_NAME, userWorkInfo.getCompanyName()));
        params.add(new BasicNameValuePair(PARAM_START_DATE, userWorkInfo.getStartDate()));
        params.add(new BasicNameValuePair(PARAM_END_DATE, userWorkInfo.getEndDate()));
        params.add(new BasicNameValuePair(PARAM_INDUSTRY_NAME, userWorkInfo.getIndustryName()));
        params.add(new BasicNameValuePair(PARAM_POSITION_NAME, userWorkInfo.getPositionName()));
        // currented and parttime are sent as their String.valueOf text, while the other work
        // fields come straight from String getters.
        params.add(new BasicNameValuePair(PARAM_CURRENTED, String.valueOf(userWorkInfo.getCurrented())));
        params.add(new BasicNameValuePair(PARAM_REMARKS, userWorkInfo.getRemarks()));
        params.add(new BasicNameValuePair(PARAM_DEPARTMENT, userWorkInfo.getDepartment()));
        params.add(new BasicNameValuePair(PARAM_PARTTIME, String.valueOf(userWorkInfo.getParttime())));

        return ServiceUtil.httpPost(httpManager, UrlUtil.getApiUrl(domain, WORK_NEW), (List) params, new TypeReference<UserWorkInfo>() {
        });
    }

    @Override
    public UserWorkInfo updateUserWorkInfo(UserWorkInfo userWorkInfo) throws BaseException {
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        // The id comes first and names the record being changed; the remaining nine pairs mirror
        // addUserWorkInfo.
        params.add(new BasicNameValuePair(PARAM_ID, String.valueOf(userWorkInfo.getId())));
        params.add(new BasicNameValuePair(PARAM_COMPANY_NAME, userWorkInfo.getCompanyName()));
        params.add(new BasicNameValuePair(PARAM_START_DATE, userWorkInfo.getStartDate()));
        params.add(new BasicNameValuePair(PARAM_END_DATE, userWorkInfo.getEndDate()));
        params.add(new BasicNameValuePair(PARAM_INDUSTRY_NAME, userWorkInfo.getIndustryName()));
        params.add(new BasicNameValuePair(PARAM_POSITION_NAME, userWorkInfo.getPositionName()));
        params.add(new BasicNameValuePair(PARAM_CURRENTED, String.valueOf(userWorkInfo.getCurrented())));
        params.add(new BasicNameValuePair(PARAM_REMARKS, userWorkInfo.getRemarks()));
        params.add(new BasicNameValuePair(PARAM_DEPARTMENT, userWorkInfo.getDepartment()));
        params.add(new BasicNameValuePair(PARAM_PARTTIME, String.valueOf(userWorkInfo.getParttime())));

        return ServiceUtil.httpPost(httpManager, UrlUtil.getApiUrl(domain, WORK_UPDATE), (List) params, new TypeReference<UserWorkInfo>() {
        });
    }

    @Override
    public ResponseInfo deleteUserWorkInfo(int id) throws BaseException {
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        // Only the record id is sent, and the reply is read as a generic ResponseInfo, not as the
        // deleted record.
        params.add(new BasicNameValuePair(PARAM_ID, String.valueOf(id)));
        return ServiceUtil.httpPost(httpManager, UrlUtil.getApiUrl(domain, WORK_DELETE), (List) params, new TypeReference<ResponseInfo>() {
        });
    }

    /**
     * Education entries reuse the remarks and department keys of work entries; schoolInYear and
     * schoolType are passed as the strings the getters return.
     */
    @Override
    public UserLearningInfo addUserLearningInfo(UserLearningInfo userLearningInfo) throws BaseException {
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair(PARAM_SCHOOL_NAME, userLearningInfo.getSchoolName()));
        params.add(new BasicNameValuePair(PARAM_SCHOOL_IN_YEAR, userLearningInfo.getSchoolInYear()));
        params.add(new BasicNameValuePair(PARAM_SCHOOL_TYPE, userLearningInfo.getSchoolType()));
        params.add(new BasicNameValuePair(PARAM_REMARKS, userLearningInfo.getRemarks()));
        params.add(new BasicNameValuePair(PARAM_DEPARTMENT, userLearningInfo.getDepartment()));

        return ServiceUtil.httpPost(httpManager, UrlUtil.getApiUrl(domain, LEARN_NEW), (List) params, new TypeReference<UserLearningInfo>() {
        });
    }

    @Override
    public UserLearningInfo updateUserLearningInfo(UserLearningInfo userLearningInfo) throws BaseException {
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        // The id names the record; the next five pairs repeat addUserLearningInfo's fields in the
        // same order.
        params.add(new BasicNameValuePair(PARAM_ID, String.valueOf(userLearningInfo.getId())));
        params.add(new BasicNameValuePair(PARAM_SCHOOL_NAME, userLearningInfo.getSchoolName()));
        params.add(new BasicNameValuePair(PARAM_SCHOOL_IN_YEAR, userLearningInfo.getSchoolInYear()));
        params.add(new BasicNameValuePair(PARAM_SCHOOL_TYPE, userLearningInfo.getSchoolType()));
        params.add(new BasicNameValuePair(PARAM_REMARKS, userLearningInfo.getRemarks()));
        params.add(new BasicNameValuePair(PARAM_DEPARTMENT, userLearningInfo.getDepartment()));

        return ServiceUtil.httpPost(httpManager, UrlUtil.getApiUrl(domain, LEARN_UPDATE), (List) params, new TypeReference<UserLearningInfo>() {
        });
    }

    @Override
    public ResponseInfo deleteUserLearningInfo(int id) throws BaseException {
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        // Same shape as deleteUserWorkInfo: one id pair, with the endpoint as the only difference.
        params.add(new BasicNameValuePair(PARAM_ID, String.valueOf(id)));
        return ServiceUtil.httpPost(httpManager, UrlUtil.getApiUrl(domain, LEARN_DELETE), (List) params, new TypeReference<ResponseInfo>() {
        });
    }

    /**
     * Place, interest and skill entries all have one shape, a name plus remarks sent under the
     * shared name and remarks keys. They differ only in endpoint and result type.
     */
    @Override
    public UserPlaceInfo addUserPlaceInfo(UserPlaceInfo userPlaceInfo) throws BaseException {
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair(PARAM_NAME, userPlaceInfo.getName()));
        params.add(new BasicNameValuePair(PARAM_REMARKS, userPlaceInfo.getRemarks()));

        return ServiceUtil.httpPost(httpManager, UrlUtil.getApiUrl(domain, PLACE_NEW), (List) params, new TypeReference<UserPlaceInfo>() {
        });
    }

    @Override
    public UserPlaceInfo updateUserPlaceInfo(UserPlaceInfo userPlaceInfo) throws BaseException {
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        // The id names the place record; name and remarks follow as in addUserPlaceInfo.
        params.add(new BasicNameValuePair(PARAM_ID, String.valueOf(userPlaceInfo.getId())));
        params.add(new BasicNameValuePair(PARAM_NAME, userPlaceInfo.getName()));
        params.add(new BasicNameValuePair(PARAM_REMARKS, userPlaceInfo.getRemarks()));

        return ServiceUtil.httpPost(httpManager, UrlUtil.getApiUrl(domain, PLACE_UPDATE), (List) params, new TypeReference<UserPlaceInfo>() {
        });
    }

    @Override
    public ResponseInfo deleteUserPlaceInfo(int id) throws BaseException {
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        // The place id is the only parameter sent.
        params.add(new BasicNameValuePair(PARAM_ID, String.valueOf(id)));
        return ServiceUtil.httpPost(httpManager, UrlUtil.getApiUrl(domain, PLACE_DELETE), (List) params, new TypeReference<ResponseInfo>() {
        });
    }

    @Override
    public UserInterestInfo addUserInterestInfo(UserInterestInfo userInterestInfo) throws BaseException {
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair(PARAM_NAME, userInterestInfo.getName()));
        params.add(new BasicNameValuePair(PARAM_REMARKS, userInterestInfo.getRemarks()));

        return ServiceUtil.httpPost(httpManager, UrlUtil.getApiUrl(domain, INTEREST_NEW), (List) params, new TypeReference<UserInterestInfo>() {
        });
    }

    @Override
    public UserInterestInfo updateUserInterestInfo(UserInterestInfo userInterestInfo) throws BaseException {
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        // The id names the interest record; name and remarks follow as in addUserInterestInfo.
        params.add(new BasicNameValuePair(PARAM_ID, String.valueOf(userInterestInfo.getId())));
        params.add(new BasicNameValuePair(PARAM_NAME, userInterestInfo.getName()));
        params.add(new BasicNameValuePair(PARAM_REMARKS, userInterestInfo.getRemarks()));

        return ServiceUtil.httpPost(httpManager, UrlUtil.getApiUrl(domain, INTEREST_UPDATE), (List) params, new TypeReference<UserInterestInfo>() {
        });
    }

    @Override
    public ResponseInfo deleteUserInterestInfo(int id) throws BaseException {
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        // The interest id is the only parameter sent.
        params.add(new BasicNameValuePair(PARAM_ID, String.valueOf(id)));
        return ServiceUtil.httpPost(httpManager, UrlUtil.getApiUrl(domain, INTEREST_DELETE), (List) params, new TypeReference<ResponseInfo>() {
        });
    }

    @Override
    public UserSkillInfo addUserSkillInfo(UserSkillInfo userSkillInfo) throws BaseException {
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair(PARAM_NAME, userSkillInfo.getName()));
        params.add(new BasicNameValuePair(PARAM_REMARKS, userSkillInfo.getRemarks()));

        return ServiceUtil.httpPost(httpManager, UrlUtil.getApiUrl(domain, SKILL_NEW), (List) params, new TypeReference<UserSkillInfo>() {
        });
    }

    @Override
    public UserSkillInfo updateUserSkillInfo(UserSkillInfo userSkillInfo) throws BaseException {
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        // The id names the skill record; name and remarks follow as in addUserSkillInfo.
        params.add(new BasicNameValuePair(PARAM_ID, String.valueOf(userSkillInfo.getId())));
        params.add(new BasicNameValuePair(PARAM_NAME, userSkillInfo.getName()));
        params.add(new BasicNameValuePair(PARAM_REMARKS, userSkillInfo.getRemarks()));

        return ServiceUtil.httpPost(httpManager, UrlUtil.getApiUrl(domain, SKILL_UPDATE), (List) params, new TypeReference<UserSkillInfo>() {
        });
    }

    @Override
    public ResponseInfo deleteUserSkillInfo(int id) throws BaseException {
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        // The skill id is the only parameter sent; like every delete here, it returns
        // ResponseInfo.
        params.add(new BasicNameValuePair(PARAM_ID, String.valueOf(id)));
        return ServiceUtil.httpPost(httpManager, UrlUtil.getApiUrl(domain, SKILL_DELETE), (List) params, new TypeReference<ResponseInfo>() {
        });
    }
}
