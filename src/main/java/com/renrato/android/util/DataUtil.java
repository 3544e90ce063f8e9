/*
 * Keeps process-wide static state for the account: one detail record for the account, the
 * currently selected identity card, and a list of per-identity detail records found by identity
 * id. The create methods share one get-or-create pattern: find or build the parent record and
 * register it, then find or build the requested part, attach it, and return that same live object,
 * so callers fill it in place and the cache sees the change. Drafts of speak lists are serialized
 * to JSON and kept in preferences under an integer key.
 */
package com.renrato.android.util;

import com.renrato.android.dynamic.req.SpeakBean;
import com.renrato.android.dynamic.req.SpeakChildBean;
import com.renrato.type.IdentityDetailInfo;
import com.renrato.type.IdentityInfo;
import com.renrato.type.UserBasicInfo;
import com.renrato.type.UserContactInfo;
import com.renrato.type.UserDetailInfo;
import com.renrato.type.UserInterestInfo;
import com.renrato.type.UserLearningInfo;
import com.renrato.type.UserPlaceInfo;
import com.renrato.type.UserSkillInfo;
import com.renrato.type.UserWorkInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * All members are static and unsynchronized, so every caller in the process shares this state and
 * threads that touch it must coordinate themselves.
 */
public class DataUtil {
	/**
	 * 账号的所有信息
	 */
	private static UserDetailInfo userDetailInfo;

	/**
	 * 当前名信片的基本信息
	 */
	private static IdentityInfo curIdentityInfo;
	/**
	 * 名信片的所有信息
	 */
	private static List<IdentityDetailInfo> identityDetailInfos;

	public static UserDetailInfo getUserDetailInfo() {
		return userDetailInfo;
	}

	public static void setUserDetailInfo(UserDetailInfo userDetailInfo) {
		DataUtil.userDetailInfo = userDetailInfo;
	}

	public static IdentityInfo getCurIdentityInfo() {
		return curIdentityInfo;
	}

	public static void setCurIdentityInfo(IdentityInfo curIdentityInfo) {
		DataUtil.curIdentityInfo = curIdentityInfo;
	}

	public static List<IdentityDetailInfo> getIdentityDetailInfos() {
		return identityDetailInfos;
	}

	public static void setIdentityDetailInfos(
			List<IdentityDetailInfo> identityDetailInfos) {
		DataUtil.identityDetailInfos = identityDetailInfos;
	}

	/**
	 * Creates the list on first use; it appends without checking for an existing entry with the
	 * same id, which is why the create methods look up first and add only when nothing was found.
	 */
	public static void addIdentityDetailInfos(
			IdentityDetailInfo identityDetailInfo) {
		if (identityDetailInfos == null) {
			identityDetailInfos = new ArrayList<IdentityDetailInfo>();
		}
		identityDetailInfos.add(identityDetailInfo);
	}

	/**
	 * Linear scan returning the first record whose id matches, or null when the list is empty or
	 * has no match; with duplicate ids, only the earliest added is ever returned.
	 */
	public static IdentityDetailInfo getIdentityDetailInfo(int identityId) {
		if (!Utils.isEmpty(DataUtil.identityDetailInfos)) {
			for (IdentityDetailInfo info : DataUtil.identityDetailInfos) {
				if (info.getIdentityId() == identityId) {
					return info;
				}
			}
		}

		return null;

	}

	/**
	 * 清除个人基本信息
	 * 
	 * @param identityId
	 */
	public static void clearIdentityDetityInfo(int identityId) {
		// Removes at most the first record with this id.
		if (!Utils.isEmpty(DataUtil.identityDetailInfos)) {
			for (IdentityDetailInfo info : DataUtil.identityDetailInfos) {
				if (info.getIdentityId() == identityId) {
					// Returning right after remove stops the for-each iterator from advancing over
					// the modified list, which can throw ConcurrentModificationException.
					DataUtil.identityDetailInfos.remove(info);
					return;
				}
			}
		}
	}

	/**
	 * Drops the account record and the current identity but leaves the per-identity list;
	 * clearAllIdentityDetailInfo empties that list separately.
	 */
	public static void clear() {
		userDetailInfo = null;
		curIdentityInfo = null;
	}

	public static void clearAllIdentityDetailInfo() {
		// Clearing before nulling also empties the list for any caller still holding the reference
		// from getIdentityDetailInfos.
		if (identityDetailInfos != null) {
			identityDetailInfos.clear();
			identityDetailInfos = null;
		}
	}

	/**
	 * Example: with nothing cached, the first call creates an empty UserDetailInfo, stores it,
	 * attaches a new UserBasicInfo and returns it; a second call finds both and returns that same
	 * instance. The other no-argument create methods repeat these steps for their own part.
	 */
	public static UserBasicInfo createBasicInfo() {
		UserDetailInfo userDetailInfo = getUserDetailInfo();

		if (userDetailInfo == null) {
			userDetailInfo = new UserDetailInfo();
			// Storing the new record here is what makes the part attached below reachable through
			// getUserDetailInfo; without it, the caller's edits would land on an object nothing
			// else can see.
			setUserDetailInfo(userDetailInfo);
		}

		UserBasicInfo info = userDetailInfo.getUserBasicInfo();
		if (info == null) {
			info = new UserBasicInfo();
			userDetailInfo.setUserBasicInfo(info);
		}

		return info;
	}

	public static UserContactInfo createContactInfo() {
		UserDetailInfo userDetailInfo = getUserDetailInfo();

		if (userDetailInfo == null) {
			userDetailInfo = new UserDetailInfo();
			setUserDetailInfo(userDetailInfo);
		}

		UserContactInfo Info = userDetailInfo.getUserContactInfo();
		if (Info == null) {
			Info = new UserContactInfo();
			userDetailInfo.setUserContactInfo(Info);
		}

		return Info;
	}

	public static List<UserLearningInfo> createLearningInfo() {
		UserDetailInfo userDetailInfo = getUserDetailInfo();

		if (userDetailInfo == null) {
			userDetailInfo = new UserDetailInfo();
			setUserDetailInfo(userDetailInfo);
		}

		// The returned list is the one held by the record, so adding to it adds to the cached
		// data.
		List<UserLearningInfo> Info = userDetailInfo.getUserLearningInfos();
		if (Info == null) {
			Info = new ArrayList<UserLearningInfo>();
			userDetailInfo.setUserLearningInfos(Info);
		}

		return Info;
	}

	public static List<UserWorkInfo> createWorkInfo() {
		UserDetailInfo userDetailInfo = getUserDetailInfo();

		if (userDetailInfo == null) {
			userDetailInfo = new UserDetailInfo();
			setUserDetailInfo(userDetailInfo);
		}

		List<UserWorkInfo> Info = userDetailInfo.getUserWorkInfos();
		if (Info == null) {
			Info = new ArrayList<UserWorkInfo>();
			userDetailInfo.setUserWorkInfos(Info);
		}

		return Info;
	}

	public static List<UserSkillInfo> createSkillInfo() {
		UserDetailInfo userDetailInfo = getUserDetailInfo();

		if (userDetailInfo == null) {
			userDetailInfo = new UserDetailInfo();
			setUserDetailInfo(userDetailInfo);
		}

		List<UserSkillInfo> Info = userDetailInfo.getUserSkillInfos();
		if (Info == null) {
			Info = new ArrayList<UserSkillInfo>();
			userDetailInfo.setUserSkillInfos(Info);
		}

		return Info;
	}

	public static List<UserInterestInfo> createInterestInfo() {
		UserDetailInfo userDetailInfo = getUserDetailInfo();

		if (userDetailInfo == null) {
			userDetailInfo = new UserDetailInfo();
			setUserDetailInfo(userDetailInfo);
		}

		List<UserInterestInfo> Info = userDetailInfo.getUserInterestInfos();
		if (Info == null) {
			Info = new ArrayList<UserInterestInfo>();
			userDetailInfo.setUserInterestInfos(Info);
		}

		return Info;
	}

	public static List<UserPlaceInfo> createPlaceInfo() {
		UserDetailInfo userDetailInfo = getUserDetailInfo();

		if (userDetailInfo == null) {
			userDetailInfo = new UserDetailInfo();
			setUserDetailInfo(userDetailInfo);
		}

		List<UserPlaceInfo> Info = userDetailInfo.getUserPlaceInfos();
		if (Info == null) {
			Info = new ArrayList<UserPlaceInfo>();
			userDetailInfo.setUserPlaceInfos(Info);
		}

		return Info;
	}

	/**
	 * Per-identity form of the same pattern: a missing record is created with the given id and
	 * appended, so a later getIdentityDetailInfo with that id finds it.
	 */
	public static IdentityInfo createIdentityInfo(int identityId) {
		IdentityDetailInfo identityDetailInfo = getIdentityDetailInfo(identityId);

		if (identityDetailInfo == null) {
			identityDetailInfo = new IdentityDetailInfo();
			// The id must be set before the record is added, because every lookup matches on it.
			identityDetailInfo.setIdentityId(identityId);
			addIdentityDetailInfos(identityDetailInfo);
		}

		IdentityInfo info = identityDetailInfo.getIdentityBase();
		if (info == null) {
			info = new IdentityInfo();
			identityDetailInfo.setIdentityBase(info);
		}

		return info;
	}

	/**
	 * Overloads createBasicInfo() but works on the per-identity record, not the account record, so
	 * the two basic-info objects are separate.
	 */
	public static UserBasicInfo createBasicInfo(int identityId) {
		IdentityDetailInfo identityDetailInfo = getIdentityDetailInfo(identityId);

		if (identityDetailInfo == null) {
			identityDetailInfo = new IdentityDetailInfo();
			identityDetailInfo.setIdentityId(identityId);
			addIdentityDetailInfos(identityDetailInfo);
		}

		UserBasicInfo info = identityDetailInfo.getUserBasicInfo();
		if (info == null) {
			info = new UserBasicInfo();
			identityDetailInfo.setUserBasicInfo(info);
		}

		return info;
	}

	public static UserContactInfo createContactInfo(int identityId) {
		IdentityDetailInfo identityDetailInfo = getIdentityDetailInfo(identityId);

		if (identityDetailInfo == null) {
			identityDetailInfo = new IdentityDetailInfo();
			identityDetailInfo.setIdentityId(identityId);
			addIdentityDetailInfos(identityDetailInfo);
		}

		UserContactInfo info = identityDetailInfo.getUserContactInfo();
		if (info == null) {
			info = new UserContactInfo();
			identityDetailInfo.setUserContactInfo(info);
		}

		return info;
	}

	/**
	 * This and the following per-identity methods differ only in which part they fetch or create
	 * on the record.
	 */
	public static List<UserLearningInfo> createLearningInfos(int identityId) {
		IdentityDetailInfo identityDetailInfo = getIdentityDetailInfo(identityId);

		if (identityDetailInfo == null) {
			identityDetailInfo = new IdentityDetailInfo();
			identityDetailInfo.setIdentityId(identityId);
			addIdentityDetailInfos(identityDetailInfo);
		}

		List<UserLearningInfo> info = identityDetailInfo.getUserLearningInfos();
		if (info == null) {
			info = new ArrayList<UserLearningInfo>();
			identityDetailInfo.setUserLearningInfos(info);
		}

		return info;
	}

	public static List<UserWorkInfo> createWorkInfos(int identityId) {
		IdentityDetailInfo identityDetailInfo = getIdentityDetailInfo(identityId);

		if (identityDetailInfo == null) {
			identityDetailInfo = new IdentityDetailInfo();
			identityDetailInfo.setIdentityId(identityId);
			addIdentityDetailInfos(identityDetailInfo);
		}

		List<UserWorkInfo> info = identityDetailInfo.getUserWorkInfos();
		if (info == null) {
			info = new ArrayList<UserWorkInfo>();
			identityDetailInfo.setUserWorkInfos(info);
		}

		return info;
	}

	public static List<UserPlaceInfo> createPlaceInfos(int identityId) {
		IdentityDetailInfo identityDetailInfo = getIdentityDetailInfo(identityId);

		if (identityDetailInfo == null) {
			identityDetailInfo = new IdentityDetailInfo();
			identityDetailInfo.setIdentityId(identityId);
			addIdentityDetailInfos(identityDetailInfo);
		}

		List<UserPlaceInfo> info = identityDetailInfo.getUserPlaceInfos();
		if (info == null) {
			info = new ArrayList<UserPlaceInfo>();
			identityDetailInfo.setUserPlaceInfos(info);
		}

		return info;
	}

	/**
	 * Follows the same steps as createIdentityInfo, and for a given id returns the same
	 * IdentityInfo instance.
	 */
	public static IdentityInfo createIndentityInfos(int identityId) {
		IdentityDetailInfo identityDetailInfo = getIdentityDetailInfo(identityId);

		if (identityDetailInfo == null) {
			identityDetailInfo = new IdentityDetailInfo();
			identityDetailInfo.setIdentityId(identityId);
			addIdentityDetailInfos(identityDetailInfo);
		}

		IdentityInfo info = identityDetailInfo.getIdentityBase();
		if (info == null) {
			info = new IdentityInfo();
			identityDetailInfo.setIdentityBase(info);
		}

		return info;
	}

	public static List<UserSkillInfo> createSkillInfos(int identityId) {
		IdentityDetailInfo identityDetailInfo = getIdentityDetailInfo(identityId);

		if (identityDetailInfo == null) {
			identityDetailInfo = new IdentityDetailInfo();
			identityDetailInfo.setIdentityId(identityId);
			addIdentityDetailInfos(identityDetailInfo);
		}

		List<UserSkillInfo> info = identityDetailInfo.getUserSkillInfos();
		if (info == null) {
			info = new ArrayList<UserSkillInfo>();
			identityDetailInfo.setUserSkillInfos(info);
		}

		return info;
	}

	public static List<UserInterestInfo> createInterestInfos(int identityId) {
		IdentityDetailInfo identityDetailInfo = getIdentityDetailInfo(identityId);

		if (identityDetailInfo == null) {
			identityDetailInfo = new IdentityDetailInfo();
			identityDetailInfo.setIdentityId(identityId);
			addIdentityDetailInfos(identityDetailInfo);
		}

		List<UserInterestInfo> info = identityDetailInfo.getUserInterestInfos();
		if (info == null) {
			info = new ArrayList<UserInterestInfo>();
			identityDetailInfo.setUserInterestInfos(info);
		}

		return info;
	}

	/**
	 * 说说存为草稿
	 * 
	 * @param speakChildBeans
	 */
	public static void saveSpeakListDraft(int key, List<SpeakChildBean> speakChildBeans) {

		// The list is wrapped in a SpeakBean so the stored JSON has the shape getSpeakListDraft
		// parses back with SpeakBean.class.
		SpeakBean local = new SpeakBean();
		local.setData(speakChildBeans);

		// The draft is stored under the given key, and getSpeakListDraft must be called with that
		// same key to read it back.
		PreferencesUtil.setDynamicCacheData(key, JsonUtil.personJson(local));
	}

	/**
	 * 取出草稿箱中的说说
	 * 
	 * @return
	 */
	public static List<SpeakChildBean> getSpeakListDraft(int key) {
		// Always returns a new list, which is empty when no draft is stored under the key, when
		// the stored data list is null or empty, or when reading the JSON throws; in that last
		// case the exception is printed and not rethrown.
		List<SpeakChildBean> speakChildBeans = new ArrayList<SpeakChildBean>();
		String json = PreferencesUtil.getDynamicCacheData(key);
		if (null != json) {
			try {
				SpeakBean speakBean = ParserUtil.getParserMapper().readValue(json, SpeakBean.class);

				List<SpeakChildBean> datas = speakBean.getData();
				if (datas != null && !datas.isEmpty()) {
					speakChildBeans.addAll(datas);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return speakChildBeans;
	}

}
