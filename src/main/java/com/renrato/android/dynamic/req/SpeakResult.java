/*
 * Holds one feed entry as it arrives from JSON: counts, ids, names, text, media and creation time.
 * Jackson fills most fields through plain setters. The "annotations" JSON string is parsed by
 * setAnnotations, which sets a numeric type, an id string and, for person or circle entries, a
 * forwarded id, or appends image URLs or VideoInfo items. createTime arrives as a string and is
 * parsed, with the current time used as a default. An entry can nest another SpeakResult in
 * forwardSpeak.
 */
package com.renrato.android.dynamic.req;

import android.text.TextUtils;

import com.renrato.android.dynamic.bean.VideoInfo;
import com.renrato.android.util.DateUtil;
import com.lidroid.xutils.db.annotation.Id;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpeakResult implements Serializable {

	/**
	 * Marks id as the primary key for the xUtils database layer.
	 */
	@Id
	private int id;

	private String contentType;
	
	private int forwardPersonId;
	private int forwardCircleId;
	
	/**
	 * Same type nested, so a forwarded entry can itself carry a forwarded entry.
	 */
	private SpeakResult forwardSpeak;

	/**
	 * setAnnotations sets this from the annotations key: 1 notification, 2 vote, 3 lottery, 4
	 * demand, 5 person, 6 circle. It stays 0 when none match, or for images and videos, unless
	 * setType is called.
	 */
	private int type;
	
	private int fromIdentityId;
	private String fromIdentityName;
	
	private int currentUserId;

	private int forwardId;

	private int speakType;
	/**
	 * Holds the "id" string from whichever annotation object matched, or null if none did.
	 */
	private String dynamicTypeId;
	private String identityName;
	private String circleName;
	private int iHaveLike;

	private int identityId;
	private int userId;
	private int circleId;
	private int commentCount;
	private int likeCount;
	private int forwardCount;
	private int speakId;

	private String content;
	private String realPicUrl;
	
	private String identityLogo;
	/**
	 * setAnnotations appends into this list and imageUrls, so both must be non-null when it runs.
	 * The initializers ensure that unless a setter replaces them.
	 */
	private	List<VideoInfo> videoUrls = new ArrayList<VideoInfo>();
	private List<String> imageUrls = new ArrayList<String>();
	private Date createTime;
	
	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public int getForwardPersonId() {
		return forwardPersonId;
	}

	public void setForwardPersonId(int forwardPersonId) {
		this.forwardPersonId = forwardPersonId;
	}

	public int getForwardCircleId() {
		return forwardCircleId;
	}

	public void setForwardCircleId(int forwardCircleId) {
		this.forwardCircleId = forwardCircleId;
	}

	public SpeakResult getForwardSpeak() {
		return forwardSpeak;
	}

	public void setForwardSpeak(SpeakResult forwardSpeak) {
		this.forwardSpeak = forwardSpeak;
	}

	public int getFromIdentityId() {
		return fromIdentityId;
	}

	public void setFromIdentityId(int fromIdentityId) {
		this.fromIdentityId = fromIdentityId;
	}

	public int getForwardId() {
		return forwardId;
	}

	public void setForwardId(int forwardId) {
		this.forwardId = forwardId;
	}

	public String getFromIdentityName() {
		return fromIdentityName;
	}

	public void setFromIdentityName(String fromIdentityName) {
		this.fromIdentityName = fromIdentityName;
	}

	public List<VideoInfo> getVideoUrls() {
		return videoUrls;
	}

	public void setVideoUrls(List<VideoInfo> videoUrls) {
		this.videoUrls = videoUrls;
	}

	public String getIdentityLogo() {
		return identityLogo;
	}

	public void setIdentityLogo(String identityLogo) {
		this.identityLogo = identityLogo;
	}

	public List<String> getImageUrls() {
		return imageUrls;
	}

	public void setImageUrls(List<String> imageUrls) {
		this.imageUrls = imageUrls;
	}

	public String getIdentityName() {
		return identityName;
	}

	public void setIdentityName(String identityName) {
		this.identityName = identityName;
	}

	public String getCircleName() {
		return circleName;
	}

	public void setCircleName(String circleName) {
		this.circleName = circleName;
	}

	public String getDynamicTypeId() {
		return dynamicTypeId;
	}

	public void setDynamicTypeId(String dynamicTypeId) {
		this.dynamicTypeId = dynamicTypeId;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getCurrentUserId() {
		return currentUserId;
	}

	public void setCurrentUserId(int currentUserId) {
		this.currentUserId = currentUserId;
	}

	public int getSpeakType() {
		return speakType;
	}

	public void setSpeakType(int speakType) {
		this.speakType = speakType;
	}

	/**
	 * Jackson sends the JSON "annotations" field here as a string, and the method parses that
	 * string itself.
	 */
	@JsonProperty("annotations")
	public void setAnnotations(String annotations) {
		// Only a non-empty string that is not an array literal is parsed. For example "[]" or ""
		// leaves every field untouched.
		if (!TextUtils.isEmpty(annotations) && !annotations.startsWith("[")) {
			try {
				JSONObject json = new JSONObject(annotations);

				// Keys are tested in a fixed order and only the first match is handled. For
				// example {"vote":{"id":"7"},"images":[...]} gives type 2 and dynamicTypeId "7",
				// and the images are ignored.
				if (json.has("notification")) {
					type = 1;
					// The cast throws ClassCastException if the value is not an object, and the
					// JSONException handler below does not catch that.
					JSONObject jsons = (JSONObject) json.get("notification");

					if (jsons.has("id")) {
						// getString turns a numeric id into its text. For example 12 becomes "12".
						dynamicTypeId = jsons.getString("id");
					}

				} else if (json.has("vote")) {
					type = 2;
					JSONObject jsons = (JSONObject) json.get("vote");
					if (jsons.has("id")) {
						dynamicTypeId = jsons.getString("id");
					}

				} else if (json.has("lottery")) {
					type = 3;
					JSONObject jsons = (JSONObject) json.get("lottery");
					if (jsons.has("id")) {
						dynamicTypeId = jsons.getString("id");
					}
				} else if (json.has("demand")) {
					type = 4;
					JSONObject jsons = (JSONObject) json.get("demand");
					if (jsons.has("id")) {
						dynamicTypeId = jsons.getString("id");
					}
				} else if(json.has("person")){
					type = 5;
					JSONObject jsons = (JSONObject) json.get("person");
					if (jsons.has("id")) {
						dynamicTypeId = jsons.getString("id");
						// The id must be a decimal integer string. For example "42" gives 42,
						// while a non-numeric id throws NumberFormatException, which is not caught
						// here.
						forwardPersonId = Integer.parseInt(dynamicTypeId);
					}
				}else if(json.has("circle")){
					type = 6;
					JSONObject jsons = (JSONObject) json.get("circle");
					if (jsons.has("id")) {
						dynamicTypeId = jsons.getString("id");
						forwardCircleId = Integer.parseInt(dynamicTypeId);
					}
				}else if (json.has("images")) {
					JSONArray jsons = (JSONArray) json.get("images");
					if (jsons.length() > 0) {
						for (int i = 0; i < jsons.length(); i++) {
							JSONObject jsons0 = (JSONObject) jsons.get(i);
							// Entries without a "url" key are skipped. Repeated calls append
							// again, so URLs can be duplicated.
							if (jsons0.has("url")) {
								imageUrls.add(jsons0.getString("url"));
							}
						}
					}
				}else if(json.has("videos")){
					JSONArray jsons = (JSONArray)json.get("videos");
					if (jsons.length() > 0) {
						for (int i = 0; i < jsons.length(); i++) {
							// A VideoInfo is added for every array element, even one with none of
							// the four keys. The list therefore grows by the array length.
							VideoInfo info = new VideoInfo();
							JSONObject jsons0 = (JSONObject) jsons.get(i);
							if(jsons0.has("duringTime")){
								info.setDuringTime(jsons0.getString("duringTime"));
							}
							if(jsons0.has("url")){
								info.setUrl(jsons0.getString("url"));
							}
							if(jsons0.has("format")){
								info.setFormat(jsons0.getString("format"));
							}
							if(jsons0.has("imgUrl")){
								info.setImgUrl(jsons0.getString("imgUrl"));
							}
							videoUrls.add(info);
						}
					}
				}
			} catch (JSONException e) {
				// The parse error is only printed. Fields assigned before the failing call keep
				// their values, for example type set before a failing getString.
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Jackson routes the JSON "createTime" string to this overload. A null or empty string stores
	 * the current time instead of parsing.
	 */
	@JsonProperty("createTime")
	public void setCreateTime(String time){
		if(!TextUtils.isEmpty(time)){
			this.createTime = DateUtil.getDateFromString(time);
		}else{
			this.createTime = new Date();
		}
		
	}

	public Date getCreateTime() {
		return createTime;
	}

	/**
	 * Stores the Date as given, with no parsing or default; null stays null.
	 */
	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public int getForwardCount() {
		return forwardCount;
	}

	public int getLikeCount() {
		return likeCount;
	}

	public int getIdentityId() {
		return identityId;
	}

	public int getUserId() {
		return userId;
	}

	public int getCircleId() {
		return circleId;
	}

	public int getCommentCount() {
		return commentCount;
	}

	public int getSpeakId() {
		return speakId;
	}

	public int getiHaveLike() {
		return iHaveLike;
	}

	public void setiHaveLike(int iHaveLike) {
		this.iHaveLike = iHaveLike;
	}

	public void setForwardCount(int forwardCount) {
		this.forwardCount = forwardCount;
	}

	public void setLikeCount(int likeCount) {
		this.likeCount = likeCount;
	}

	public void setIdentityId(int identityId) {
		this.identityId = identityId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public void setCircleId(int circleId) {
		this.circleId = circleId;
	}

	public void setCommentCount(int commentCount) {
		this.commentCount = commentCount;
	}

	public void setSpeakId(int speakId) {
		this.speakId = speakId;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getRealPicUrl() {
		return realPicUrl;
	}

	public void setRealPicUrl(String realPicUrl) {
		this.realPicUrl = realPicUrl;
	}

}
