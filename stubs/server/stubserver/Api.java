/*
 * Part of the stand-in backend for the tests and the start (not part of the app): the API host.
 *
 * The endpoints the app calls, answering in the shapes its parsers read (no envelope: the entity,
 * a bare array, {"data":[...]} or {"msg":"success"}). Errors go as the app reads them: for the
 * executor and FinalHttp callers {"error_code":N,"msg":"..."} with HTTP 200 (10000 no or unknown
 * token, 10002 wrong account or password, 10003 wrong sms code, 10004 not found, 10005 mobile
 * already registered, 10007 wrong old password, 10008 not allowed, 10009 missing parameter); for
 * the Jackson provider (stack A, the status-code header) HTTP 400 with the message as text/plain.
 * A successful answer never holds error_code. Uploads are kept and served back under /files/.
 * Every endpoint runs holding the store's monitor; notices are sent after it is released.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import stubserver.Store.Circle;
import stubserver.Store.Comment;
import stubserver.Store.Identity;
import stubserver.Store.Item;
import stubserver.Store.Member;
import stubserver.Store.Message;
import stubserver.Store.Order;
import stubserver.Store.Relation;
import stubserver.Store.Share;
import stubserver.Store.SmsCode;
import stubserver.Store.Speak;
import stubserver.Store.StoredFile;
import stubserver.Store.User;
import stubserver.StubServer.Part;
import stubserver.StubServer.Request;

class Api {

	static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

	/** An answer that is an error the app shows. */
	static class Fail extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int code;

		Fail(int code, String msg) {
			super(msg);
			this.code = code;
		}
	}

	private final StubServer server;
	private final Store store;

	Api(StubServer server) {
		this.server = server;
		this.store = server.getStore();
	}

	void handle(Request r) throws IOException {
		String path = r.path.startsWith("/") ? r.path.substring(1) : r.path;
		if (path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
		}
		if (path.startsWith("files/")) {
			StoredFile file;
			synchronized (store) {
				file = store.files.get(path.substring(6));
			}
			if (file == null) {
				StubServer.send(r.exchange, 404, "text/plain; charset=UTF-8", "not found");
			} else {
				StubServer.send(r.exchange, 200, file.type, file.data);
			}
			return;
		}
		if (path.equals("domain/friend.png")) {
			StubServer.send(r.exchange, 200, "image/png", cardBackground());
			return;
		}
		JsonElement answer;
		try {
			synchronized (store) {
				answer = endpoint(path, r);
			}
		} catch (Fail fail) {
			if (r.stackA) {
				StubServer.send(r.exchange, 400, "text/plain; charset=UTF-8", fail.getMessage());
			} else {
				json(r, Store.obj("error_code", fail.code, "msg", fail.getMessage()));
			}
			return;
		}
		if (answer == null) {
			StubServer.send(r.exchange, 404, "text/plain; charset=UTF-8", "no such endpoint: " + path);
			return;
		}
		r.sendNotices();
		json(r, answer);
	}

	private static void json(Request r, JsonElement element) throws IOException {
		StubServer.send(r.exchange, 200, "application/json; charset=UTF-8", GSON.toJson(element));
	}

	private static JsonObject success() {
		return Store.obj("msg", "success");
	}

	private User me(Request r) {
		User user = store.userByToken(r.token());
		if (user == null) {
			throw new Fail(10000, "请先登录");
		}
		return user;
	}

	private static String need(Request r, String name) {
		String value = r.p(name);
		if (value == null || value.trim().length() == 0) {
			throw new Fail(10009, "缺少参数 " + name);
		}
		return value.trim();
	}

	private Identity myIdentity(User me, int identityId) {
		Identity identity = store.ownIdentity(me.id, identityId);
		if (identity == null) {
			throw new Fail(10008, "不是您的名片");
		}
		return identity;
	}

	private Identity identity(int id) {
		Identity identity = store.identities.get(id);
		if (identity == null) {
			throw new Fail(10004, "名片不存在");
		}
		return identity;
	}

	private Circle circle(int id) {
		Circle circle = store.circles.get(id);
		if (circle == null) {
			throw new Fail(10004, "圈子不存在");
		}
		return circle;
	}

	private Speak speak(int id) {
		Speak speak = store.speaks.get(id);
		if (speak == null) {
			throw new Fail(10004, "动态不存在");
		}
		return speak;
	}

	private String fileLink(String name) {
		return server.apiBase() + "/files/" + name;
	}

	JsonElement endpoint(String path, Request r) {
		// ---- account ----
		if (path.equals("security_login")) {
			User user = store.userByMobile(r.p("username"));
			if (user == null || user.password == null || !user.password.equals(r.p("password"))) {
				throw new Fail(10002, "帐号或密码错误");
			}
			String token = store.newToken();
			user.tokens.add(token);
			return Store.obj("auth_token", token, "id", user.id);
		}
		if (path.equals("logout")) {
			User user = store.userByToken(r.token());
			if (user != null) {
				user.tokens.remove(r.token());
			}
			return success();
		}
		if (path.equals("account/exist")) {
			return Store.obj("isExist", store.userByMobile(need(r, "username")) != null);
		}
		if (path.equals("sms/sendcode")) {
			String mobile = need(r, "mobile");
			int type = r.i("type", 0);
			boolean exists = store.userByMobile(mobile) != null;
			if (type == 2 && exists) {
				throw new Fail(10005, "该手机号已注册");
			}
			if (type == 4 && !exists) {
				throw new Fail(10004, "该手机号未注册");
			}
			store.newSmsCode(mobile, type);
			return success();
		}
		if (path.equals("register")) {
			String mobile = need(r, "mobile");
			String password = need(r, "password");
			SmsCode code = store.smsCodes.get(mobile);
			if (code == null || code.type != 2 || !code.code.equals(r.p("verifyCode"))) {
				throw new Fail(10003, "验证码错误");
			}
			if (store.userByMobile(mobile) != null) {
				throw new Fail(10005, "该手机号已注册");
			}
			store.smsCodes.remove(mobile);
			User user = store.newUser();
			user.mobile = mobile;
			user.password = password;
			user.contact.put("mobile", mobile);
			String fullName = r.p("full_name");
			if (fullName != null && fullName.length() > 0) {
				user.basic.put("realname", fullName);
			}
			Identity identity = store.newIdentity(user.id);
			identity.title = "朋友";
			identity.nameField = "realname";
			identity.contactFields.add("mobile");
			String token = store.newToken();
			user.tokens.add(token);
			return Store.obj("auth_token", token, "userId", user.id);
		}
		if (path.equals("account/reset_password")) {
			String password = need(r, "password");
			String verifyCode = need(r, "verify_code");
			SmsCode found = null;
			for (SmsCode code : store.smsCodes.values()) {
				if (code.type == 4 && code.code.equals(verifyCode)) {
					found = code;
				}
			}
			User user = found != null ? store.userByMobile(found.mobile) : null;
			if (user == null) {
				throw new Fail(10003, "验证码错误");
			}
			store.smsCodes.remove(found.mobile);
			user.password = password;
			user.tokens.clear();
			return success();
		}
		if (path.equals("account/change_password")) {
			User me = me(r);
			String password = need(r, "password");
			if (me.password == null || !me.password.equals(r.p("old_password"))) {
				throw new Fail(10007, "原密码错误");
			}
			me.password = password;
			return success();
		}
		if (path.equals("version/latest")) {
			return Store.obj("patch_level", store.latestPatchLevel, "link", server.base(StubServer.SITE_HOST),
					"desc", store.latestDesc, "force_update", store.latestForceUpdate);
		}
		User me = me(r);

		// ---- identities ----
		if (path.equals("identity/my")) {
			JsonArray array = new JsonArray();
			for (Identity identity : store.identitiesOf(me.id)) {
				array.add(store.identityJson(identity, false));
			}
			return array;
		}
		if (path.equals("identity/show")) {
			JsonArray array = new JsonArray();
			boolean withContact = "Contact".equalsIgnoreCase(r.p("infoTag"));
			if (r.has("id")) {
				for (Identity identity : store.identitiesOf(r.i("id", 0))) {
					array.add(store.identityJson(identity, withContact));
				}
			} else {
				for (int id : Store.ids(r.p("identityIds"))) {
					Identity identity = store.identities.get(id);
					if (identity != null) {
						array.add(store.identityJson(identity, withContact));
					}
				}
			}
			return array;
		}
		if (path.equals("identity/detail")) {
			return store.identityDetailJson(identity(r.i("identityId", 0)));
		}
		if (path.equals("identity/new")) {
			Identity identity = store.newIdentity(me.id);
			String title = r.p("identityBase.identityTitle");
			identity.title = title != null ? title : "";
			String domain = r.p("identityBase.domain");
			identity.domain = domain != null && domain.length() > 0 ? domain : "friend";
			identity.autoFollowing = r.i("identityBase.autoFollowing", 0);
			identity.autoFollowed = r.i("identityBase.autoFollowed", 1);
			String nameField = r.p("nameField");
			identity.nameField = Store.isName(nameField) ? nameField : null;
			return Store.obj("id", identity.id);
		}
		if (path.equals("identity/update")) {
			Identity identity = myIdentity(me, r.i("identityBase.identityId", 0));
			if (Store.isName(r.p("nameField"))) {
				identity.nameField = r.p("nameField");
			}
			if (r.has("identityBase.aboutme")) {
				identity.aboutMe = r.p("identityBase.aboutme");
			}
			Set<String> basic = new LinkedHashSet<String>();
			Collections.addAll(basic, Store.BASIC_STRINGS);
			Collections.addAll(basic, Store.BASIC_INTS);
			select(identity.baseFields, basic, r.p("newBaseInfoFields"), r.p("delBaseInfoFields"));
			Set<String> contact = new LinkedHashSet<String>();
			Collections.addAll(contact, Store.CONTACT_FIELDS);
			select(identity.contactFields, contact, r.p("newUserContactFields"), r.p("delUserContactFields"));
			for (String kind : Store.ITEM_FIELDS.keySet()) {
				String name = "User" + Character.toUpperCase(kind.charAt(0)) + kind.substring(1) + "Ids";
				Set<Integer> shown = identity.items.get(kind);
				if (shown == null) {
					shown = new LinkedHashSet<Integer>();
					identity.items.put(kind, shown);
				}
				for (int id : Store.ids(r.p("new" + name))) {
					Item item = store.items.get(id);
					if (item != null && item.userId == me.id && item.kind.equals(kind)) {
						shown.add(id);
					}
				}
				shown.removeAll(Store.ids(r.p("del" + name)));
			}
			identity.updated = System.currentTimeMillis();
			return success();
		}
		if (path.equals("identity/delete")) {
			Identity identity = myIdentity(me, r.i("identityId", 0));
			store.identities.remove(identity.id);
			for (Iterator<Relation> it = store.relations.iterator(); it.hasNext();) {
				Relation relation = it.next();
				if (relation.from == identity.id || relation.to == identity.id) {
					it.remove();
				}
			}
			Identity other = store.defaultIdentity(me.id);
			for (Circle circle : store.circles.values()) {
				Member member = circle.members.get(me.id);
				if (member != null && member.identityId == identity.id && other != null) {
					member.identityId = other.id;
				}
				if (circle.creatorIdentityId == identity.id && other != null) {
					circle.creatorIdentityId = other.id;
				}
			}
			return success();
		}
		if (path.equals("identity/choose")) {
			Member member = store.member(store.circles.get(r.i("circleId", 0)), me.id);
			Identity identity = member != null ? store.identities.get(member.identityId) : null;
			if (identity == null) {
				identity = store.defaultIdentity(me.id);
			}
			if (identity == null) {
				throw new Fail(10004, "请先创建名片");
			}
			return store.identityJson(identity, false);
		}
		if (path.equals("identity/domain/list")) {
			JsonArray array = new JsonArray();
			array.add(Store.obj("name", "朋友", "image", server.apiBase() + "/domain/friend.png", "template", "friend"));
			return array;
		}

		// ---- profile sections ----
		if (path.equals("user/info/detail")) {
			return store.userDetailJson(me, r.stackA);
		}
		if (path.equals("user/baseinfo/update")) {
			for (String field : Store.BASIC_STRINGS) {
				if (r.has(field)) {
					me.basic.put(field, r.p(field));
				}
			}
			for (String field : Store.BASIC_INTS) {
				if (r.has(field)) {
					me.basic.put(field, String.valueOf(r.i(field, field.equals("sex") ? -1 : 0)));
				}
			}
			return store.basicJson(me, null);
		}
		if (path.equals("user/contact/update")) {
			for (String field : Store.CONTACT_FIELDS) {
				if (r.has(field)) {
					me.contact.put(field, r.p(field));
				}
			}
			return store.contactJson(me, null);
		}
		if (path.startsWith("user/")) {
			String[] parts = path.split("/");
			if (parts.length == 3 && Store.ITEM_FIELDS.containsKey(parts[1])) {
				String kind = parts[1];
				if (parts[2].equals("all") && kind.equals("work")) {
					int userId = r.i("userId", me.id);
					if (userId == me.id) {
						return store.itemsJson(me.id, kind, null);
					}
					Set<Integer> shown = new LinkedHashSet<Integer>();
					for (Identity identity : store.identitiesOf(userId)) {
						if (identity.items.get(kind) != null) {
							shown.addAll(identity.items.get(kind));
						}
					}
					JsonArray array = new JsonArray();
					for (int id : shown) {
						if (store.items.get(id) != null) {
							array.add(store.itemJson(store.items.get(id)));
						}
					}
					return array;
				}
				if (parts[2].equals("new")) {
					Item item = store.newItem(me.id, kind);
					store.setItemFields(item, r.params);
					return store.itemJson(item);
				}
				Item item = store.items.get(r.i("id", 0));
				if (item == null || item.userId != me.id || !item.kind.equals(kind)) {
					if (parts[2].equals("update") || parts[2].equals("delete")) {
						throw new Fail(10004, "条目不存在");
					}
				} else if (parts[2].equals("update")) {
					store.setItemFields(item, r.params);
					return store.itemJson(item);
				} else if (parts[2].equals("delete")) {
					store.items.remove(item.id);
					for (Identity identity : store.identitiesOf(me.id)) {
						if (identity.items.get(kind) != null) {
							identity.items.get(kind).remove(item.id);
						}
					}
					return success();
				}
			}
			return null;
		}
		if (path.equals("search/complete")) {
			return complete(r.p("keyword"), r.i("entity_type_id", 0));
		}

		// ---- relations ----
		if (path.equals("friends/index")) {
			Map<String, JsonObject> rows = new LinkedHashMap<String, JsonObject>();
			for (Relation relation : store.relations) {
				int mine;
				int theirs;
				int bit;
				if (store.ownerOf(relation.from) == me.id) {
					mine = relation.from;
					theirs = relation.to;
					bit = 1;
				} else if (store.ownerOf(relation.to) == me.id) {
					mine = relation.to;
					theirs = relation.from;
					bit = 2;
				} else {
					continue;
				}
				String key = mine + ":" + theirs;
				JsonObject row = rows.get(key);
				if (row == null) {
					row = Store.obj("identity_id", mine, "friendIdentity_id", theirs, "sub", 0, "group_id", 0, "fox_id", 0,
							"connect_time", Store.date(relation.time));
					rows.put(key, row);
				}
				row.addProperty("sub", row.get("sub").getAsInt() | bit);
			}
			JsonArray array = new JsonArray();
			for (JsonObject row : rows.values()) {
				array.add(row);
			}
			return array;
		}
		if (path.equals("importuser")) {
			User user = store.newUser();
			Identity identity = store.newIdentity(user.id);
			identity.nameField = "realname";
			user.basic.put("realname", r.p("full_name") != null ? r.p("full_name") : "");
			String mobile = r.p("mobile");
			if (mobile != null && mobile.startsWith("+86")) {
				mobile = mobile.substring(3);
			}
			String[][] contacts = { { "mobile", mobile }, { "email", r.p("email") }, { "telephone", r.p("telephone") },
					{ "work_address", r.p("companyAddress") } };
			for (String[] contact : contacts) {
				if (contact[1] != null && contact[1].length() > 0) {
					user.contact.put(contact[0], contact[1]);
					identity.contactFields.add(contact[0]);
				}
			}
			String company = r.p("companyName");
			String position = r.p("positionName");
			identity.title = position != null && position.length() > 0 ? position : "朋友";
			if ((company != null && company.length() > 0) || (position != null && position.length() > 0)) {
				Map<String, String> fields = new LinkedHashMap<String, String>();
				fields.put("companyName", company != null ? company : "");
				fields.put("positionName", position != null ? position : "");
				fields.put("currented", "1");
				fields.put("remarks", r.p("companyWeb") != null ? r.p("companyWeb") : "");
				Item work = store.newItem(user.id, "work");
				store.setItemFields(work, fields);
				Set<Integer> shown = new LinkedHashSet<Integer>();
				shown.add(work.id);
				identity.items.put("work", shown);
			}
			// Read with Gson into an IdentityInfo: no dates and no userInfo here.
			return Store.obj("userId", user.id, "identityId", identity.id, "displayName", store.displayName(identity),
					"identityTitle", identity.title, "domain", identity.domain, "mobile", user.contact.get("mobile"),
					"email", user.contact.get("email"));
		}

		// ---- uploads ----
		if (path.equals("upload/avatar") || path.equals("upload/image") || path.equals("upload/file")
				|| path.equals("collectlog/log")) {
			String partName = path.equals("upload/avatar") ? "avatar" : path.equals("upload/image") ? "image" : "file";
			Part part = r.files.get(partName);
			if (part == null) {
				throw new Fail(10009, "缺少文件 " + partName);
			}
			Identity identity = null;
			if (path.equals("upload/avatar") && r.i("identityId", 0) != 0) {
				identity = identity(r.i("identityId", 0));
				if (identity.userId != me.id && !managesMemberIdentity(me.id, identity.id)) {
					throw new Fail(10008, "不能修改此名片的头像");
				}
			}
			String suffix = suffix(part.filename, path.equals("upload/file") ? ".bin" : ".jpg");
			String name = store.storeFile(part.data, contentType(suffix), suffix);
			if (path.equals("collectlog/log")) {
				return success();
			}
			if (identity != null) {
				identity.myLogo = fileLink(name);
				identity.updated = System.currentTimeMillis();
			}
			return Store.obj("link", fileLink(name));
		}

		// ---- circles ----
		if (path.equals("circle/participated")) {
			JsonArray array = new JsonArray();
			for (Circle circle : store.circles.values()) {
				if (circle.members.containsKey(me.id)) {
					array.add(store.circleJson(circle, me.id));
				}
			}
			return Store.obj("data", array);
		}
		if (path.equals("circle/info")) {
			Circle circle = circle(r.i("id", 0));
			store.look(me.id, circle.id);
			return store.circleJson(circle, me.id);
		}
		if (path.equals("circle/show")) {
			JsonArray array = new JsonArray();
			for (int id : Store.ids(r.p("ids"))) {
				Circle circle = store.circles.get(id);
				if (circle != null) {
					array.add(store.circleJson(circle, me.id));
				}
			}
			return array;
		}
		if (path.equals("circle/create")) {
			Identity creator = store.defaultIdentity(me.id);
			if (creator == null) {
				throw new Fail(10004, "请先创建名片");
			}
			Circle circle = store.newCircle();
			circle.name = need(r, "naturalName");
			circle.logo = r.p("logo");
			circle.memberInfoTag = r.p("memberInfoTag");
			circle.creatorUserId = me.id;
			circle.creatorIdentityId = creator.id;
			store.addMember(circle, me.id, creator.id);
			store.look(me.id, circle.id);
			return store.circleJson(circle, me.id);
		}
		if (path.equals("circle/update")) {
			Circle circle = managed(me, r.i("id", 0));
			if (r.has("naturalName") && r.p("naturalName").trim().length() > 0) {
				circle.name = r.p("naturalName").trim();
			}
			if (r.has("logo")) {
				circle.logo = r.p("logo");
			}
			if (r.has("memberInfoTag")) {
				circle.memberInfoTag = r.p("memberInfoTag");
			}
			return store.circleJson(circle, me.id);
		}
		if (path.equals("circle/checkin")) {
			Circle circle = circle(r.i("id", 0));
			Identity identity = r.has("identity_id") ? myIdentity(me, r.i("identity_id", 0)) : store.defaultIdentity(me.id);
			if (identity == null) {
				throw new Fail(10004, "请先创建名片");
			}
			boolean joined = !circle.members.containsKey(me.id);
			store.addMember(circle, me.id, identity.id);
			store.look(me.id, circle.id);
			if (joined) {
				circleNotice(r, circle, "addmember", me.id, me.id);
			}
			return success();
		}
		if (path.equals("circle/checkout")) {
			Circle circle = memberCircle(me, r.i("id", 0));
			if (circle.creatorUserId == me.id) {
				circleNotice(r, circle, "destroy", me.id, me.id);
				store.circles.remove(circle.id);
				for (Set<Integer> looked : store.looks.values()) {
					looked.remove(circle.id);
				}
			} else {
				circle.members.remove(me.id);
				circleNotice(r, circle, "removemember", me.id, me.id);
			}
			return success();
		}
		if (path.equals("circle/searchmember")) {
			Circle circle = memberCircle(me, r.i("id", 0));
			String filter = r.p("member_name");
			List<Member> found = new ArrayList<Member>();
			for (Member member : circle.members.values()) {
				Identity identity = store.identities.get(member.identityId);
				if (filter == null || filter.length() == 0 || (identity != null && store.displayName(identity).contains(filter))) {
					found.add(member);
				}
			}
			JsonArray array = new JsonArray();
			for (Member member : page(found, r.i("page_index", 0), r.i("page_count", 20))) {
				array.add(store.memberJson(circle, member));
			}
			return Store.obj("data", array);
		}
		if (path.equals("circle/importmember")) {
			Circle circle = managed(me, r.i("circleId", 0));
			for (int id : Store.ids(need(r, "identityIds"))) {
				Identity identity = identity(id);
				if (!circle.members.containsKey(identity.userId)) {
					store.addMember(circle, identity.userId, identity.id);
					circleNotice(r, circle, "addmember", identity.userId, me.id);
				}
			}
			return success();
		}
		if (path.equals("circle/removemember")) {
			Circle circle = managed(me, r.i("id", 0));
			for (int userId : Store.ids(need(r, "userIds"))) {
				if (userId != circle.creatorUserId && circle.members.containsKey(userId)) {
					circleNotice(r, circle, "removemember", userId, me.id);
					circle.members.remove(userId);
				}
			}
			return success();
		}
		if (path.equals("circle/atsite")) {
			Circle circle = managed(me, r.i("circleId", 0));
			Identity identity = store.identities.get(r.i("identityId", 0));
			Member member = identity != null ? circle.members.get(identity.userId) : null;
			if (member == null) {
				throw new Fail(10008, "该名片不是圈子成员");
			}
			member.atSite = 1;
			return success();
		}
		if (path.equals("circle/my-look")) {
			List<Circle> looked = new ArrayList<Circle>();
			Set<Integer> ids = store.looks.get(me.id);
			if (ids != null) {
				for (int id : ids) {
					if (store.circles.get(id) != null) {
						looked.add(0, store.circles.get(id));
					}
				}
			}
			return circlePage(looked, r, me.id);
		}
		if (path.equals("circle/removelook")) {
			Set<Integer> ids = store.looks.get(me.id);
			if (ids != null) {
				ids.remove(r.i("circleId", 0));
			}
			return success();
		}
		if (path.equals("circle/search")) {
			String keyword = r.p("keyword");
			int city = r.i("city", 0);
			int type = r.i("type", 0);
			List<Circle> found = new ArrayList<Circle>();
			for (Circle circle : store.circles.values()) {
				if ((keyword == null || keyword.length() == 0 || circle.name.contains(keyword))
						&& (city == 0 || circle.cityCode == city) && (type == 0 || circle.type == type)) {
					found.add(circle);
				}
			}
			return circlePage(found, r, me.id);
		}

		// ---- speaks and comments ----
		if (path.equals("speak/list")) {
			int circleId = r.i("circleId", 0);
			List<Speak> found = new ArrayList<Speak>();
			Set<Integer> mine = new LinkedHashSet<Integer>();
			for (Identity identity : store.identitiesOf(me.id)) {
				mine.add(identity.id);
			}
			Set<Integer> followed = new LinkedHashSet<Integer>();
			for (Relation relation : store.relations) {
				if (mine.contains(relation.from)) {
					followed.add(relation.to);
				}
			}
			for (Speak speak : store.speaks.values()) {
				boolean shown;
				if (circleId != 0) {
					shown = speak.circleId == circleId;
				} else {
					Circle circle = store.circles.get(speak.circleId);
					shown = mine.contains(speak.identityId) || (speak.circleId == 0 && followed.contains(speak.identityId))
							|| (circle != null && circle.members.containsKey(me.id));
				}
				if (shown && !speak.hiddenBy.contains(me.id)) {
					found.add(0, speak);
				}
			}
			JsonArray array = new JsonArray();
			for (Speak speak : page(found, r.i("pageIndex", 0), r.i("pageCount", 20))) {
				array.add(Store.obj("speak", store.speakJson(speak, me.id)));
			}
			return Store.obj("data", array);
		}
		if (path.equals("speak/new")) {
			Identity identity = myIdentity(me, r.i("identityId", 0));
			int circleId = r.i("circleId", 0);
			Circle circle = null;
			if (circleId != 0) {
				circle = memberCircle(me, circleId);
			}
			int forwardId = r.i("forwardId", 0);
			if (forwardId != 0) {
				speak(forwardId);
			}
			Speak speak = store.newSpeak();
			speak.identityId = identity.id;
			speak.userId = me.id;
			speak.circleId = circleId;
			speak.forwardId = forwardId;
			speak.content = r.p("content") != null ? r.p("content") : "";
			speak.annotations = r.p("annotations");
			final String sender = String.valueOf(identity.id);
			final String inCircle = circle != null ? String.valueOf(circle.id) : "";
			Set<Integer> receivers = new LinkedHashSet<Integer>();
			if (circle != null) {
				receivers.addAll(circle.members.keySet());
			} else {
				for (Relation relation : store.relations) {
					if (relation.to == identity.id) {
						receivers.add(store.ownerOf(relation.from));
					}
				}
			}
			receivers.remove(me.id);
			for (final int userId : receivers) {
				r.after.add(new Runnable() {
					public void run() {
						store.notifier().speak(userId, sender, inCircle);
					}
				});
			}
			return store.speakJson(speak, me.id);
		}
		if (path.equals("speak/2/show")) {
			JsonArray array = new JsonArray();
			for (int id : Store.ids(r.p("ids"))) {
				Speak speak = store.speaks.get(id);
				if (speak != null) {
					array.add(Store.obj("speak", store.speakJson(speak, me.id)));
				}
			}
			return array;
		}
		if (path.equals("speak/delete")) {
			Speak speak = speak(r.i("speakId", 0));
			if (speak.userId != me.id) {
				throw new Fail(10008, "不能删除别人的动态");
			}
			store.speaks.remove(speak.id);
			for (Iterator<Comment> it = store.comments.values().iterator(); it.hasNext();) {
				if (it.next().speakId == speak.id) {
					it.remove();
				}
			}
			return success();
		}
		if (path.equals("speak/remove")) {
			Speak speak = speak(r.i("speakId", 0));
			speak.hiddenBy.add(me.id);
			if (r.method.equals("POST")) {
				speak.reportedBy.add(me.id);
			}
			return success();
		}
		if (path.equals("comment/list")) {
			int speakId = r.i("speakId", 0);
			List<Comment> found = new ArrayList<Comment>();
			for (Comment comment : store.comments.values()) {
				if (comment.speakId == speakId) {
					found.add(comment);
				}
			}
			if ("desc".equalsIgnoreCase(r.p("order"))) {
				Collections.reverse(found);
			}
			JsonArray array = new JsonArray();
			for (Comment comment : page(found, r.i("pageIndex", 0), r.i("pageCount", 20))) {
				array.add(Store.obj("comment", store.commentJson(comment)));
			}
			return Store.obj("data", array);
		}
		if (path.equals("comment/new")) {
			Identity identity = myIdentity(me, r.i("identityId", 0));
			Speak speak = speak(r.i("speakId", 0));
			boolean like = r.i("liked", 0) == 1;
			Comment comment = like ? store.likeOf(speak.id, me.id) : null;
			if (comment != null) {
				return store.commentJson(comment);
			}
			if (!like && (r.p("content") == null || r.p("content").trim().length() == 0)) {
				throw new Fail(10009, "评论内容不能为空");
			}
			Set<Integer> earlier = new LinkedHashSet<Integer>();
			for (Comment other : store.comments.values()) {
				if (other.speakId == speak.id && other.liked == 0) {
					earlier.add(other.userId);
				}
			}
			comment = store.newComment();
			comment.speakId = speak.id;
			comment.identityId = identity.id;
			comment.userId = me.id;
			comment.liked = like ? 1 : 0;
			comment.content = like ? "" : r.p("content");
			final String sender = String.valueOf(identity.id);
			final String speakId = String.valueOf(speak.id);
			if (speak.userId != me.id) {
				final int owner = speak.userId;
				final String type = like ? "2" : "1";
				r.after.add(new Runnable() {
					public void run() {
						store.notifier().comment(owner, sender, type, speakId);
					}
				});
			}
			if (!like) {
				earlier.remove(me.id);
				earlier.remove(speak.userId);
				for (final int userId : earlier) {
					r.after.add(new Runnable() {
						public void run() {
							store.notifier().comment(userId, sender, "3", speakId);
						}
					});
				}
			}
			return store.commentJson(comment);
		}
		if (path.equals("comment/delete")) {
			Comment comment = store.comments.get(r.i("commentId", 0));
			if (comment == null) {
				throw new Fail(10004, "评论不存在");
			}
			if (comment.userId != me.id) {
				throw new Fail(10008, "不能删除别人的评论");
			}
			store.comments.remove(comment.id);
			return success();
		}

		// ---- messages and shares ----
		if (path.equals("message/history")) {
			int other = r.i("userId", Store.SERVICE_USER_ID);
			List<Message> found = new ArrayList<Message>();
			for (Message message : store.messages) {
				if ((message.from == me.id && message.to == other) || (message.from == other && message.to == me.id)) {
					found.add(message);
				}
			}
			int count = r.i("count", 100);
			if (found.size() > count) {
				found = found.subList(found.size() - count, found.size());
			}
			if ("true".equalsIgnoreCase(r.p("desc"))) {
				found = new ArrayList<Message>(found);
				Collections.reverse(found);
			}
			JsonArray array = new JsonArray();
			for (Message message : found) {
				array.add(store.messageJson(message, me.id));
			}
			return array;
		}
		if (path.equals("message/shareperson_send") || path.equals("message/sharecircle_send")) {
			boolean person = path.equals("message/shareperson_send");
			String shared = need(r, person ? "identityId" : "shareCircleId");
			if (person) {
				identity(Store.parseInt(shared, 0));
			} else {
				circle(Store.parseInt(shared, 0));
			}
			int circleId = r.i("circleId", 0);
			if (circleId != 0) {
				memberCircle(me, circleId);
			}
			if (circleId == 0 && Store.ids(r.p("receiverIds")).isEmpty()) {
				throw new Fail(10009, "缺少参数 receiverIds");
			}
			Share share = new Share();
			share.userId = me.id;
			share.kind = person ? "person" : "circle";
			share.sharedId = shared;
			share.receiverIds = r.p("receiverIds");
			share.circleId = circleId;
			share.content = r.p("content");
			store.shares.add(share);
			return success();
		}

		// ---- orders ----
		if (path.equals("order/my")) {
			JsonArray array = new JsonArray();
			for (Order order : store.orders.values()) {
				if (order.userId == me.id) {
					array.add(store.orderEntityJson(order, goodsImage(order)));
				}
			}
			return array;
		}
		if (path.equals("order/detail")) {
			Order order = myOrder(me, r.i("orderId", 0));
			return store.orderEntityJson(order, goodsImage(order));
		}
		if (path.equals("order/confirm")) {
			Order order = myOrder(me, r.i("Order.orderId", 0));
			if (order.status != 1) {
				order.consignee = need(r, "Order.consignee");
				order.mobile = need(r, "Order.mobile");
				order.address = need(r, "Order.address");
				order.zipcode = r.p("Order.zipcode");
				order.accountMoney = Math.min(me.balance, order.goodsAmount + order.shippingFee);
				me.balance -= order.accountMoney;
				order.status = 1;
				if (order.orderAmount() <= 0) {
					order.payStatus = 1;
				}
			}
			order.payMethodId = r.i("Order.payMethodId", 1);
			return success();
		}
		if (path.equals("order/delete")) {
			Order order = myOrder(me, r.i("orderId", 0));
			if (order.status == 1) {
				throw new Fail(10008, "已确认的订单不能删除");
			}
			store.orders.remove(order.id);
			return success();
		}
		return null;
	}

	/** Adds the known names of list add to the selection and drops those of list del. */
	private static void select(Set<String> selection, Set<String> known, String add, String del) {
		if (add != null) {
			for (String name : add.split(",")) {
				if (known.contains(name.trim())) {
					selection.add(name.trim());
				}
			}
		}
		if (del != null) {
			for (String name : del.split(",")) {
				selection.remove(name.trim());
			}
		}
	}

	/** The circle when the user is one of its members. */
	private Circle memberCircle(User me, int circleId) {
		Circle circle = circle(circleId);
		if (!circle.members.containsKey(me.id)) {
			throw new Fail(10008, "您不是该圈子的成员");
		}
		return circle;
	}

	private Circle managed(User me, int circleId) {
		Circle circle = circle(circleId);
		if (circle.creatorUserId != me.id) {
			throw new Fail(10008, "只有圈主可以管理圈子");
		}
		return circle;
	}

	private boolean managesMemberIdentity(int userId, int identityId) {
		for (Circle circle : store.circles.values()) {
			if (circle.creatorUserId == userId) {
				for (Member member : circle.members.values()) {
					if (member.identityId == identityId) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/** Tells the circle's members (but the one who did it) of an event about memberUserId. */
	private void circleNotice(Request r, Circle circle, final String type, final int memberUserId, int actorUserId) {
		final String circleId = String.valueOf(circle.id);
		for (final int userId : new ArrayList<Integer>(circle.members.keySet())) {
			if (userId != actorUserId) {
				r.after.add(new Runnable() {
					public void run() {
						store.notifier().circle(userId, type, circleId, memberUserId);
					}
				});
			}
		}
	}

	private JsonObject circlePage(List<Circle> found, Request r, int viewerUserId) {
		int count = Math.max(1, r.i("page_count", 10));
		JsonArray array = new JsonArray();
		for (Circle circle : page(found, r.i("page_index", 0), count)) {
			array.add(store.participatedJson(circle, viewerUserId));
		}
		return Store.obj("pageCount", (found.size() + count - 1) / count, "allPageCount", found.size(),
				"circleParticipatedInfos", array);
	}

	private Order myOrder(User me, int orderId) {
		Order order = store.orders.get(orderId);
		if (order == null || order.userId != me.id) {
			throw new Fail(10004, "订单不存在");
		}
		return order;
	}

	/** The picture of the printed good: the QR code of the card being printed. */
	private String goodsImage(Order order) {
		return server.qrBase() + "/api.php?w=300&text="
				+ WebPages.encode(server.webBase() + "/custom/card/identity?id=" + order.identityId);
	}

	private JsonArray complete(String keyword, int type) {
		Set<String> names = new LinkedHashSet<String>();
		String kind;
		String field;
		switch (type) {
		case 300:
			kind = "work";
			field = "companyName";
			break;
		case 301:
			kind = "work";
			field = "positionName";
			break;
		case 400:
			kind = "learning";
			field = "schoolName";
			break;
		case 501:
			kind = "interest";
			field = "name";
			break;
		case 6:
			kind = "place";
			field = "name";
			break;
		case 7:
			kind = "skill";
			field = "name";
			break;
		default:
			return new JsonArray();
		}
		for (Item item : store.items.values()) {
			String name = item.fields.get(field);
			if (item.kind.equals(kind) && name != null && name.length() > 0
					&& (keyword == null || name.toLowerCase(Locale.ROOT).contains(keyword.toLowerCase(Locale.ROOT)))) {
				names.add(name);
			}
		}
		JsonArray array = new JsonArray();
		int id = 0;
		for (String name : names) {
			id++;
			Integer companyId = type == 300 ? store.companies.get(name) : null;
			array.add(Store.obj("id", companyId != null ? companyId : id, "name", name));
			if (array.size() == 10) {
				break;
			}
		}
		return array;
	}

	static <T> List<T> page(List<T> all, int index, int count) {
		if (count <= 0) {
			count = 20;
		}
		int from = Math.max(0, index) * count;
		if (from >= all.size()) {
			return new ArrayList<T>();
		}
		return new ArrayList<T>(all.subList(from, Math.min(all.size(), from + count)));
	}

	private static String suffix(String filename, String otherwise) {
		if (filename != null) {
			int dot = filename.lastIndexOf('.');
			if (dot >= 0 && filename.length() - dot <= 5) {
				return filename.substring(dot).toLowerCase(Locale.ROOT);
			}
		}
		return otherwise;
	}

	static String contentType(String suffix) {
		if (suffix.equals(".jpg") || suffix.equals(".jpeg")) {
			return "image/jpeg";
		}
		if (suffix.equals(".png")) {
			return "image/png";
		}
		if (suffix.equals(".mp4")) {
			return "video/mp4";
		}
		if (suffix.equals(".amr")) {
			return "audio/amr";
		}
		if (suffix.equals(".gz")) {
			return "application/x-gzip";
		}
		return "application/octet-stream";
	}

	/** The background of the one card scene ("friend"): a plain gradient. */
	private static byte[] cardBackground() throws IOException {
		BufferedImage image = new BufferedImage(600, 360, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setPaint(new GradientPaint(0, 0, new Color(0x2f6fb0), 600, 360, new Color(0x8fc1e8)));
		g.fillRect(0, 0, 600, 360);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}
}
