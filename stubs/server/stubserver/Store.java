/*
 * Part of the stand-in backend for the tests and the start (not part of the app): the store.
 *
 * One in-memory store behind the HTTP side (StubServer) and the XMPP side (XmppServer). It is
 * seeded only with what the app's code names: user 1, the service account that chats with
 * everyone (with one identity), and the feedback circles 85 and 708, owned by user 1. Everything
 * else is what the app sends. Every access holds the store's monitor (synchronized methods, or
 * synchronized (store) in the handlers).
 *
 * The methods checkLogin, roster, follow, unfollow and chat have the meaning and the signatures of
 * XmppServer.Backend, so the XMPP side can be joined to this store directly.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class Store implements XmppServer.Backend {

	/**
	 * The notices the app must get, sent by whoever joins the XMPP side (XmppServer's
	 * sendSpeakNotice, sendCommentNotice and sendCircleNotice take the same arguments). The
	 * store calls them after the change is made, outside its monitor. The relation notice
	 * ("addFollowing") is not here: follows come only over XMPP, and XmppServer sends it itself
	 * after Backend.follow.
	 */
	public interface Notifier {

		/** A speak by identity senderIdentityId, in circle inCircle ("" when not in a circle). */
		void speak(int toUserId, String senderIdentityId, String inCircle);

		/** type "1" your speak was commented, "2" it was liked, "3" a speak you commented got a comment. */
		void comment(int toUserId, String senderIdentityId, String type, String speakId);

		/** type "destroy", "addmember" or "removemember" (memberUserId joined or left / was removed). */
		void circle(int toUserId, String type, String circleId, int memberUserId);
	}

	private static final Notifier NO_NOTICES = new Notifier() {
		public void speak(int toUserId, String senderIdentityId, String inCircle) {
		}

		public void comment(int toUserId, String senderIdentityId, String type, String speakId) {
		}

		public void circle(int toUserId, String type, String circleId, int memberUserId) {
		}
	};

	/** The service account of the app's feedback chat. */
	public static final int SERVICE_USER_ID = 1;
	public static final int[] FEEDBACK_CIRCLE_IDS = { 85, 708 };

	static final String[] BASIC_STRINGS = { "realname", "nickname", "englishname", "lunar", "star", "relationship",
			"bloodType", "address", "birthday" };
	static final String[] BASIC_INTS = { "sex", "age", "provinceCode", "cityCode", "hometownProvinceCode",
			"hometownCityCode" };
	static final String[] NAME_FIELDS = { "realname", "nickname", "englishname" };
	static final String[] CONTACT_FIELDS = { "qq", "qq2", "msn", "email", "email_work", "mobile", "mobile_work",
			"telephone", "fax", "weibo", "weixin", "home_address", "work_address" };
	/** The profile item kinds with their fields; the "Ids" parameters of identity/update name them capitalised. */
	static final Map<String, String[]> ITEM_FIELDS = new LinkedHashMap<String, String[]>();
	static {
		ITEM_FIELDS.put("work", new String[] { "companyName", "positionName", "industryName", "startDate", "endDate",
				"currented", "parttime", "department", "remarks" });
		ITEM_FIELDS.put("learning", new String[] { "schoolName", "schoolInYear", "schoolType", "department", "remarks" });
		ITEM_FIELDS.put("place", new String[] { "name", "remarks" });
		ITEM_FIELDS.put("interest", new String[] { "name", "remarks" });
		ITEM_FIELDS.put("skill", new String[] { "name", "remarks" });
	}

	/** The role strings of circle members; the app compares the manager's with its manager_circle_user_str. */
	static final String ROLE_MANAGER = "管理员";
	static final String ROLE_MEMBER = "成员";

	/** The one good of the print-card shop: a box of printed cards of one identity. */
	static final String PRINT_GOODS_NAME = "名片印刷";
	static final String PRINT_GOODS_ATTR = "100张";
	static final float PRINT_GOODS_PRICE = 50f;
	static final float PRINT_SHIPPING_FEE = 10f;

	static class User {
		int id;
		String mobile;
		String password;
		final Set<String> tokens = new LinkedHashSet<String>();
		final Map<String, String> basic = new HashMap<String, String>();
		final Map<String, String> contact = new HashMap<String, String>();
		long created = System.currentTimeMillis();
		/** The account's balance, which orders draw on before anything is paid (Order.accountMoney). */
		float balance;
	}

	static class Item {
		int id;
		int userId;
		String kind;
		int companyId;
		final Map<String, String> fields = new HashMap<String, String>();
	}

	static class Identity {
		int id;
		int userId;
		String title = "";
		String domain = "friend";
		String nameField;
		String aboutMe = "";
		String myLogo;
		int autoFollowing;
		int autoFollowed = 1;
		int viewCount;
		long created = System.currentTimeMillis();
		long updated = created;
		final Set<String> baseFields = new LinkedHashSet<String>();
		final Set<String> contactFields = new LinkedHashSet<String>();
		/** kind -> ids of the user's items shown on this card. */
		final Map<String, Set<Integer>> items = new HashMap<String, Set<Integer>>();
	}

	/** Identity from collected identity to (the app's "collect"; XMPP subscribe). */
	static class Relation {
		int from;
		int to;
		long time = System.currentTimeMillis();
	}

	static class Member {
		int userId;
		int identityId;
		long joined = System.currentTimeMillis();
		int atSite;
	}

	static class Circle {
		int id;
		String name;
		String logo;
		String memberInfoTag;
		String description;
		int creatorUserId;
		int creatorIdentityId;
		int cityCode;
		int type;
		String address;
		String beaconMac;
		long startTime;
		long endTime;
		long created = System.currentTimeMillis();
		final Map<Integer, Member> members = new LinkedHashMap<Integer, Member>();
	}

	static class Speak {
		int id;
		int identityId;
		int userId;
		int circleId;
		int forwardId;
		String content;
		String annotations;
		long time = System.currentTimeMillis();
		final Set<Integer> hiddenBy = new LinkedHashSet<Integer>();
		final Set<Integer> reportedBy = new LinkedHashSet<Integer>();
	}

	static class Comment {
		int id;
		int speakId;
		int identityId;
		int userId;
		int liked;
		String content;
		long time = System.currentTimeMillis();
	}

	static class Message {
		int id;
		int from;
		int to;
		String serial;
		String body;
		long time = System.currentTimeMillis();
	}

	static class Order {
		int id;
		int userId;
		int identityId;
		String sn;
		float goodsAmount;
		float shippingFee = PRINT_SHIPPING_FEE;
		float accountMoney;
		int status;
		int payStatus;
		int payMethodId;
		int quantity = 1;
		String consignee;
		String mobile;
		String zipcode;
		String address;
		long time = System.currentTimeMillis();

		/** What is left to pay after the balance drawn. */
		float orderAmount() {
			return goodsAmount + shippingFee - accountMoney;
		}
	}

	static class Demand {
		int id;
		int userId;
		String title;
		String content;
		long time = System.currentTimeMillis();
	}

	static class StoredFile {
		String name;
		String type;
		byte[] data;
	}

	static class Share {
		int userId;
		String kind;
		String sharedId;
		String receiverIds;
		int circleId;
		String content;
		long time = System.currentTimeMillis();
	}

	static class SmsCode {
		String mobile;
		String code;
		int type;
	}

	final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
	final Map<Integer, Identity> identities = new LinkedHashMap<Integer, Identity>();
	final Map<Integer, Item> items = new LinkedHashMap<Integer, Item>();
	final List<Relation> relations = new ArrayList<Relation>();
	final Map<Integer, Circle> circles = new LinkedHashMap<Integer, Circle>();
	final Map<Integer, Set<Integer>> looks = new HashMap<Integer, Set<Integer>>();
	final Map<Integer, Speak> speaks = new LinkedHashMap<Integer, Speak>();
	final Map<Integer, Comment> comments = new LinkedHashMap<Integer, Comment>();
	final List<Message> messages = new ArrayList<Message>();
	final Map<Integer, Order> orders = new LinkedHashMap<Integer, Order>();
	final Map<Integer, Demand> demands = new LinkedHashMap<Integer, Demand>();
	final Map<String, StoredFile> files = new HashMap<String, StoredFile>();
	final List<Share> shares = new ArrayList<Share>();
	final Map<String, SmsCode> smsCodes = new HashMap<String, SmsCode>();
	final Map<String, Integer> companies = new TreeMap<String, Integer>();

	private int nextUser = 2;
	private int nextIdentity = 2;
	private int nextItem = 1;
	private int nextCircle = 709;
	private int nextSpeak = 1;
	private int nextComment = 1;
	private int nextMessage = 1;
	private int nextOrder = 1;
	private int nextDemand = 1;
	private int nextFile = 1;

	private final SecureRandom random = new SecureRandom();
	private volatile Notifier notifier = NO_NOTICES;

	/** The latest client release version/latest announces: none newer than the app's by default. */
	int latestPatchLevel;
	String latestDesc = "";
	boolean latestForceUpdate;

	public Store() {
		User service = new User();
		service.id = SERVICE_USER_ID;
		service.basic.put("realname", "客服");
		users.put(service.id, service);
		Identity identity = new Identity();
		identity.id = 1;
		identity.userId = SERVICE_USER_ID;
		identity.title = "客服";
		identity.nameField = "realname";
		identities.put(identity.id, identity);
		for (int circleId : FEEDBACK_CIRCLE_IDS) {
			Circle circle = new Circle();
			circle.id = circleId;
			circle.name = "意见反馈";
			circle.description = "意见反馈";
			circle.memberInfoTag = "BasicInfo";
			circle.creatorUserId = SERVICE_USER_ID;
			circle.creatorIdentityId = identity.id;
			addMember(circle, SERVICE_USER_ID, identity.id);
			circles.put(circle.id, circle);
		}
	}

	/** Sets who sends the notices; null sends none. */
	public void setNotifier(Notifier notifier) {
		this.notifier = notifier != null ? notifier : NO_NOTICES;
	}

	Notifier notifier() {
		return notifier;
	}

	/** The last sms code "sent" to the mobile, or null. */
	public synchronized String smsCode(String mobile) {
		SmsCode code = smsCodes.get(mobile);
		return code != null ? code.code : null;
	}

	/** Publishes a client release, as the vendor would (the app checks it at login and start). */
	public synchronized void setLatestVersion(int patchLevel, String desc, boolean forceUpdate) {
		latestPatchLevel = patchLevel;
		latestDesc = desc;
		latestForceUpdate = forceUpdate;
	}

	/** Sets a user's account balance, as the vendor's back office would; nothing in the app does it. */
	public synchronized void setBalance(int userId, float balance) {
		User user = users.get(userId);
		if (user != null) {
			user.balance = balance;
		}
	}

	/** Binds an iBeacon (by its MAC) to a circle's sign-in; nothing in the app does it. */
	public synchronized void setCircleBeacon(int circleId, String mac) {
		Circle circle = circles.get(circleId);
		if (circle != null) {
			circle.beaconMac = mac;
		}
	}

	/**
	 * Publishes an activity (a circle with a type 1..5, a city code, an address and its dates), as
	 * the web host's publishing would; nothing in the app does it. Answers the circle's id.
	 */
	public synchronized int publishActivity(int creatorUserId, String name, int type, int cityCode, String address,
			long startTime, long endTime) {
		Identity creator = defaultIdentity(creatorUserId);
		Circle circle = newCircle();
		circle.name = name;
		circle.memberInfoTag = "Work";
		circle.type = type;
		circle.cityCode = cityCode;
		circle.address = address;
		circle.startTime = startTime;
		circle.endTime = endTime;
		circle.creatorUserId = creatorUserId;
		circle.creatorIdentityId = creator.id;
		addMember(circle, creatorUserId, creator.id);
		return circle.id;
	}

	// ---- XmppServer.Backend ----

	public synchronized boolean checkLogin(int userId, String secret) {
		User user = users.get(userId);
		return user != null && secret != null && secret.length() > 0
				&& (secret.equals(user.password) || user.tokens.contains(secret));
	}

	public synchronized Map<Integer, String> roster(int userId) {
		Map<Integer, Integer> bits = new LinkedHashMap<Integer, Integer>();
		for (Relation relation : relations) {
			int from = ownerOf(relation.from);
			int to = ownerOf(relation.to);
			if (from == to) {
				continue;
			}
			if (from == userId) {
				bits.put(to, or(bits.get(to), 1));
			} else if (to == userId) {
				bits.put(from, or(bits.get(from), 2));
			}
		}
		Map<Integer, String> roster = new LinkedHashMap<Integer, String>();
		for (Map.Entry<Integer, Integer> entry : bits.entrySet()) {
			roster.put(entry.getKey(), entry.getValue() == 3 ? "both" : entry.getValue() == 1 ? "to" : "from");
		}
		return roster;
	}

	public synchronized String follow(int userId, String identityId, int toUserId, String toIdentityId) {
		Identity from = ownIdentity(userId, parseInt(identityId, 0));
		if (from == null) {
			from = defaultIdentity(userId);
		}
		Identity to = ownIdentity(toUserId, parseInt(toIdentityId, 0));
		if (to == null) {
			to = defaultIdentity(toUserId);
		}
		if (from == null || to == null || from.userId == to.userId) {
			return null;
		}
		if (relation(from.id, to.id) == null) {
			Relation relation = new Relation();
			relation.from = from.id;
			relation.to = to.id;
			relations.add(relation);
		}
		return String.valueOf(from.id);
	}

	public synchronized void unfollow(int userId, int otherUserId) {
		for (int i = relations.size() - 1; i >= 0; i--) {
			Relation relation = relations.get(i);
			if (ownerOf(relation.from) == userId && ownerOf(relation.to) == otherUserId) {
				relations.remove(i);
			}
		}
	}

	public synchronized void chat(int fromUserId, int toUserId, String messageId, String body) {
		Message message = new Message();
		message.id = nextMessage++;
		message.from = fromUserId;
		message.to = toUserId;
		message.serial = messageId;
		message.body = body;
		messages.add(message);
	}

	// ---- accounts ----

	String newToken() {
		byte[] bytes = new byte[16];
		random.nextBytes(bytes);
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

	String newSmsCode(String mobile, int type) {
		SmsCode code = new SmsCode();
		code.mobile = mobile;
		code.type = type;
		code.code = String.format("%06d", random.nextInt(1000000));
		smsCodes.put(mobile, code);
		return code.code;
	}

	User userByMobile(String mobile) {
		if (mobile == null) {
			return null;
		}
		for (User user : users.values()) {
			if (mobile.equals(user.mobile)) {
				return user;
			}
		}
		return null;
	}

	User userByToken(String token) {
		if (token == null || token.length() == 0) {
			return null;
		}
		for (User user : users.values()) {
			if (user.tokens.contains(token)) {
				return user;
			}
		}
		return null;
	}

	User newUser() {
		User user = new User();
		user.id = nextUser++;
		users.put(user.id, user);
		return user;
	}

	Identity newIdentity(int userId) {
		Identity identity = new Identity();
		identity.id = nextIdentity++;
		identity.userId = userId;
		identities.put(identity.id, identity);
		return identity;
	}

	Item newItem(int userId, String kind) {
		Item item = new Item();
		item.id = nextItem++;
		item.userId = userId;
		item.kind = kind;
		items.put(item.id, item);
		return item;
	}

	/** Sets the item's fields from the parameters present; a work entry gets the id of its company. */
	void setItemFields(Item item, Map<String, String> params) {
		for (String field : ITEM_FIELDS.get(item.kind)) {
			if (params.containsKey(field)) {
				item.fields.put(field, params.get(field));
			}
		}
		String company = item.fields.get("companyName");
		if ("work".equals(item.kind) && company != null && company.length() > 0) {
			Integer id = companies.get(company);
			if (id == null) {
				id = companies.size() + 1;
				companies.put(company, id);
			}
			item.companyId = id;
		}
	}

	Circle newCircle() {
		Circle circle = new Circle();
		circle.id = nextCircle++;
		circles.put(circle.id, circle);
		return circle;
	}

	Speak newSpeak() {
		Speak speak = new Speak();
		speak.id = nextSpeak++;
		speaks.put(speak.id, speak);
		return speak;
	}

	Comment newComment() {
		Comment comment = new Comment();
		comment.id = nextComment++;
		comments.put(comment.id, comment);
		return comment;
	}

	Order newOrder(int userId, Identity identity) {
		Order order = new Order();
		order.id = nextOrder++;
		order.userId = userId;
		order.identityId = identity.id;
		order.sn = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + order.id;
		order.goodsAmount = PRINT_GOODS_PRICE * order.quantity;
		order.accountMoney = Math.min(users.get(userId).balance, order.goodsAmount + order.shippingFee);
		orders.put(order.id, order);
		return order;
	}

	Demand newDemand(int userId) {
		Demand demand = new Demand();
		demand.id = nextDemand++;
		demand.userId = userId;
		demands.put(demand.id, demand);
		return demand;
	}

	String storeFile(byte[] data, String type, String suffix) {
		StoredFile file = new StoredFile();
		file.name = (nextFile++) + "-" + newToken().substring(0, 8) + suffix;
		file.type = type;
		file.data = data;
		files.put(file.name, file);
		return file.name;
	}

	// ---- look-ups ----

	int ownerOf(int identityId) {
		Identity identity = identities.get(identityId);
		return identity != null ? identity.userId : 0;
	}

	List<Identity> identitiesOf(int userId) {
		List<Identity> list = new ArrayList<Identity>();
		for (Identity identity : identities.values()) {
			if (identity.userId == userId) {
				list.add(identity);
			}
		}
		return list;
	}

	Identity defaultIdentity(int userId) {
		List<Identity> list = identitiesOf(userId);
		return list.isEmpty() ? null : list.get(0);
	}

	/** The identity when it is the user's, else null. */
	Identity ownIdentity(int userId, int identityId) {
		Identity identity = identities.get(identityId);
		return identity != null && identity.userId == userId ? identity : null;
	}

	Relation relation(int from, int to) {
		for (Relation relation : relations) {
			if (relation.from == from && relation.to == to) {
				return relation;
			}
		}
		return null;
	}

	Member member(Circle circle, int userId) {
		return circle != null ? circle.members.get(userId) : null;
	}

	Member addMember(Circle circle, int userId, int identityId) {
		Member member = circle.members.get(userId);
		if (member == null) {
			member = new Member();
			member.userId = userId;
			circle.members.put(userId, member);
		}
		member.identityId = identityId;
		return member;
	}

	void look(int userId, int circleId) {
		Set<Integer> set = looks.get(userId);
		if (set == null) {
			set = new LinkedHashSet<Integer>();
			looks.put(userId, set);
		}
		set.remove(circleId);
		set.add(circleId);
	}

	Comment likeOf(int speakId, int userId) {
		for (Comment comment : comments.values()) {
			if (comment.speakId == speakId && comment.userId == userId && comment.liked == 1) {
				return comment;
			}
		}
		return null;
	}

	String displayName(Identity identity) {
		User user = users.get(identity.userId);
		if (user == null) {
			return "";
		}
		String name = identity.nameField != null ? user.basic.get(identity.nameField) : null;
		if (name == null || name.length() == 0) {
			for (String field : NAME_FIELDS) {
				name = user.basic.get(field);
				if (name != null && name.length() > 0) {
					break;
				}
			}
		}
		return name != null ? name : "";
	}

	String circleName(int circleId) {
		Circle circle = circles.get(circleId);
		return circle != null ? circle.name : "";
	}

	// ---- JSON of the stored data, in the keys the app's parsers bind ----

	static String date(long time) {
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(new Date(time));
	}

	static JsonObject obj(Object... keysAndValues) {
		JsonObject o = new JsonObject();
		for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
			put(o, (String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return o;
	}

	static void put(JsonObject o, String key, Object value) {
		if (value == null) {
			return;
		}
		if (value instanceof JsonElement) {
			o.add(key, (JsonElement) value);
		} else if (value instanceof Number) {
			o.addProperty(key, (Number) value);
		} else if (value instanceof Boolean) {
			o.addProperty(key, (Boolean) value);
		} else {
			o.addProperty(key, value.toString());
		}
	}

	static int parseInt(String text, int otherwise) {
		if (text == null) {
			return otherwise;
		}
		try {
			return Integer.parseInt(text.trim());
		} catch (NumberFormatException e) {
			return otherwise;
		}
	}

	static boolean isName(String field) {
		for (String name : NAME_FIELDS) {
			if (name.equals(field)) {
				return true;
			}
		}
		return false;
	}

	/** The ids of a list such as "5,9," or "42 0"; empty items and 0 are dropped. */
	static List<Integer> ids(String list) {
		List<Integer> ids = new ArrayList<Integer>();
		if (list != null) {
			for (String part : list.split("[,\\s]+")) {
				int id = parseInt(part, 0);
				if (id > 0 && !ids.contains(id)) {
					ids.add(id);
				}
			}
		}
		return ids;
	}

	JsonObject basicJson(User user, Identity shownOn) {
		JsonObject o = new JsonObject();
		for (String field : BASIC_STRINGS) {
			String value = user.basic.get(field);
			o.addProperty(field, shownOn == null || isName(field) || shownOn.baseFields.contains(field) ? (value != null ? value : "") : "");
		}
		for (String field : BASIC_INTS) {
			boolean shown = shownOn == null || shownOn.baseFields.contains(field)
					|| (field.equals("provinceCode") && shownOn.baseFields.contains("cityCode"));
			int unset = field.equals("sex") ? -1 : 0;
			o.addProperty(field, shown ? parseInt(user.basic.get(field), unset) : unset);
		}
		o.addProperty("id", user.id);
		o.addProperty("userId", user.id);
		return o;
	}

	JsonObject contactJson(User user, Identity shownOn) {
		JsonObject o = new JsonObject();
		for (String field : CONTACT_FIELDS) {
			String value = user.contact.get(field);
			o.addProperty(field, (shownOn == null || shownOn.contactFields.contains(field)) && value != null ? value : "");
		}
		return o;
	}

	JsonObject itemJson(Item item) {
		JsonObject o = obj("id", item.id, "userId", item.userId);
		for (String field : ITEM_FIELDS.get(item.kind)) {
			String value = item.fields.get(field);
			if (field.equals("currented") || field.equals("parttime")) {
				o.addProperty(field, parseInt(value, 0));
			} else {
				o.addProperty(field, value != null ? value : "");
			}
		}
		if ("work".equals(item.kind)) {
			o.addProperty("company_id", item.companyId);
		}
		return o;
	}

	/** The user's items of a kind, or only those shown on the identity. */
	JsonArray itemsJson(int userId, String kind, Identity shownOn) {
		JsonArray array = new JsonArray();
		Set<Integer> shown = shownOn != null ? shownOn.items.get(kind) : null;
		for (Item item : items.values()) {
			if (item.userId == userId && item.kind.equals(kind) && (shownOn == null || (shown != null && shown.contains(item.id)))) {
				array.add(itemJson(item));
			}
		}
		return array;
	}

	/** user/info/detail: Gson reads basicInfo, contact, work ...; Jackson (stack A) the setter names. */
	JsonObject userDetailJson(User user, boolean setterNames) {
		JsonObject o = new JsonObject();
		o.add(setterNames ? "userBasicInfo" : "basicInfo", basicJson(user, null));
		o.add(setterNames ? "userContactInfo" : "contact", contactJson(user, null));
		for (String kind : ITEM_FIELDS.keySet()) {
			String key = setterNames ? "user" + Character.toUpperCase(kind.charAt(0)) + kind.substring(1) + "Infos" : kind;
			o.add(key, itemsJson(user.id, kind, null));
		}
		o.add("verify", new JsonArray());
		return o;
	}

	JsonObject identityJson(Identity identity, boolean withContact) {
		User user = users.get(identity.userId);
		int following = 0;
		int followed = 0;
		for (Relation relation : relations) {
			if (relation.from == identity.id) {
				following++;
			}
			if (relation.to == identity.id) {
				followed++;
			}
		}
		int speakCount = 0;
		for (Speak speak : speaks.values()) {
			if (speak.identityId == identity.id) {
				speakCount++;
			}
		}
		JsonObject o = obj("identityId", identity.id, "userId", identity.userId, "displayName", displayName(identity),
				"identityTitle", identity.title, "aboutMe", identity.aboutMe, "myLogo", identity.myLogo,
				"isDefault", defaultIdentity(identity.userId) == identity, "domain", identity.domain,
				"createTime", date(identity.created), "updateTime", date(identity.updated), "followingNum", following,
				"followedNum", followed, "speakCount", speakCount, "viewCount", identity.viewCount, "verified", 0);
		if (user != null) {
			if (identity.contactFields.contains("mobile")) {
				put(o, "mobile", user.contact.get("mobile"));
			}
			if (identity.contactFields.contains("email")) {
				put(o, "email", user.contact.get("email"));
			}
			if (withContact) {
				o.add("userInfo", obj("contact", contactJson(user, identity)));
			}
		}
		return o;
	}

	JsonObject identityDetailJson(Identity identity) {
		User user = users.get(identity.userId);
		JsonObject o = obj("identityId", identity.id, "identityBase", identityJson(identity, false), "basicInfo",
				basicJson(user, identity), "contact", contactJson(user, identity));
		for (String kind : ITEM_FIELDS.keySet()) {
			o.add(kind, itemsJson(user.id, kind, identity));
		}
		return o;
	}

	JsonObject circleJson(Circle circle, int viewerUserId) {
		Member viewer = member(circle, viewerUserId);
		int speakCount = 0;
		int commentCount = 0;
		for (Speak speak : speaks.values()) {
			if (speak.circleId == circle.id) {
				speakCount++;
				for (Comment comment : comments.values()) {
					if (comment.speakId == speak.id) {
						commentCount++;
					}
				}
			}
		}
		return obj("id", circle.id, "natural_name", circle.name, "logo", circle.logo, "now_users", circle.members.size(),
				"involved", viewer != null ? 1 : 0, "comment_count", commentCount, "now_speaks", speakCount,
				"creatorIdentityId", String.valueOf(circle.creatorIdentityId),
				"identity_id", viewer != null ? String.valueOf(viewer.identityId) : null, "memberInfoTag",
				circle.memberInfoTag, "role", viewer == null ? null : viewerUserId == circle.creatorUserId ? ROLE_MANAGER : ROLE_MEMBER,
				"description", circle.description, "shareLogo", circle.logo, "shareDesc",
				circle.description != null ? circle.description : circle.name, "publicStatus", 1, "recommend", 0);
	}

	/** CircleParticipatedInfo of the found / my-look lists. */
	JsonObject participatedJson(Circle circle, int viewerUserId) {
		return obj("id", circle.id, "naturalName", circle.name, "logo", circle.logo, "cityCode", circle.cityCode,
				"address", circle.address != null ? circle.address : "", "startTime", circle.startTime != 0 ? date(circle.startTime) : "",
				"endTime", circle.endTime != 0 ? date(circle.endTime) : "",
				"creatorUserId", circle.creatorUserId, "creatorIdentityId", String.valueOf(circle.creatorIdentityId),
				"involved", member(circle, viewerUserId) != null ? 1 : 0);
	}

	JsonObject memberJson(Circle circle, Member member) {
		Identity identity = identities.get(member.identityId);
		User user = users.get(member.userId);
		int followers = 0;
		for (Relation relation : relations) {
			if (relation.to == member.identityId) {
				followers++;
			}
		}
		JsonObject o = obj("atSite", member.atSite, "userId", member.userId, "identityId", String.valueOf(member.identityId),
				"join_time", date(member.joined), "role", member.userId == circle.creatorUserId ? ROLE_MANAGER : ROLE_MEMBER,
				"followers_count", followers, "friend_count", 0, "common_followers_count", 0);
		if (identity != null && user != null) {
			put(o, "displayName", displayName(identity));
			put(o, "myLogo", identity.myLogo);
			put(o, "aboutMe", identity.aboutMe);
			o.add("userInfo", obj("basicInfo", basicJson(user, identity), "identityBase", identityJson(identity, false),
					"work", itemsJson(user.id, "work", identity), "skill", itemsJson(user.id, "skill", identity),
					"interest", itemsJson(user.id, "interest", identity)));
		}
		return o;
	}

	JsonObject speakJson(Speak speak, int viewerUserId) {
		int likes = 0;
		int all = 0;
		int forwards = 0;
		for (Comment comment : comments.values()) {
			if (comment.speakId == speak.id) {
				all++;
				if (comment.liked == 1) {
					likes++;
				}
			}
		}
		for (Speak other : speaks.values()) {
			if (other.forwardId == speak.id) {
				forwards++;
			}
		}
		Comment mine = likeOf(speak.id, viewerUserId);
		Identity identity = identities.get(speak.identityId);
		return obj("id", speak.id, "speakId", speak.id, "identityId", speak.identityId, "userId", speak.userId,
				"circleId", speak.circleId, "content", speak.content, "createTime", date(speak.time),
				"commentCount", all, "likeCount", likes, "forwardCount", forwards, "iHaveLike", mine != null ? mine.id : 0,
				"forwardId", speak.forwardId, "annotations", speak.annotations,
				"identityName", identity != null ? displayName(identity) : null,
				"identityLogo", identity != null ? identity.myLogo : null,
				"circleName", speak.circleId != 0 ? circleName(speak.circleId) : null);
	}

	JsonObject commentJson(Comment comment) {
		Identity identity = identities.get(comment.identityId);
		return obj("commentId", comment.id, "speakId", comment.speakId, "identityId", comment.identityId, "content",
				comment.content != null ? comment.content : "", "liked", comment.liked, "name",
				identity != null ? displayName(identity) : null, "createTime", date(comment.time));
	}

	JsonObject messageJson(Message message, int viewerUserId) {
		int other = message.from == viewerUserId ? message.to : message.from;
		return obj("message_id", message.id, "time", String.valueOf(message.time), "direction",
				message.from == viewerUserId ? "to" : "from", "body", message.body, "serial_id", message.serial,
				"conversation_id", other, "type", "chat", "subject", "");
	}

	JsonObject orderEntityJson(Order order, String goodsImage) {
		Identity identity = identities.get(order.identityId);
		JsonObject o = new JsonObject();
		o.add("order", obj("orderId", order.id, "orderSn", order.sn, "goodsAmount", order.goodsAmount, "shippingFee",
				order.shippingFee, "accountMoney", order.accountMoney, "orderAmount", order.orderAmount(), "orderStatus",
				order.status, "payStatus", order.payStatus, "consignee", order.consignee, "mobile", order.mobile,
				"zipcode", order.zipcode, "address", order.address));
		User user = users.get(order.userId);
		o.add("orderAppendInfo", obj("shippingFee", order.shippingFee, "accountMoney", order.accountMoney, "consignee",
				identity != null ? displayName(identity) : "", "mobile", user != null ? user.contact.get("mobile") : null,
				"zipcode", "", "address", user != null ? user.contact.get("work_address") : null));
		JsonArray goods = new JsonArray();
		goods.add(obj("goodsName", PRINT_GOODS_NAME + (identity != null ? " " + displayName(identity) : ""),
				"goodsAttr", PRINT_GOODS_ATTR, "goodsImage", goodsImage, "goodsPrice", PRINT_GOODS_PRICE));
		o.add("orderGoods", goods);
		return o;
	}

	private static int or(Integer a, int b) {
		return (a != null ? a : 0) | b;
	}
}
