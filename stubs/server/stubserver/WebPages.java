/*
 * Part of the stand-in backend for the tests and the start (not part of the app): the web host.
 *
 * The custom/... pages the app opens in its WebViews, as plain HTML of the stored data, with the
 * links its WebView code acts on: card links custom/card/identity?...&id=N (id last, opened
 * natively), tel: and mailto: links, and on the print-card shop a buy link that makes an order and
 * answers with a redirect to custom/shop/createorder?orderId=N, the link the app turns into its
 * payment screen, and on a circle's page, for a signed-in user not in it, a join link
 * custom/card/circle/join?id=N, the link the app turns into its card choice and circle/checkin.
 * The user is the one whose token the page gets (token parameter or the remember-me cookie).
 * Links and forms that act for the user carry the token on, since the WebView sends only what the
 * link holds. A post's page has a comment form for the signed-in user, whose comment the API's
 * comment/new stores. Also custom/card/circle/ibeacon_findresource, asked by the app with a
 * beacon's MAC, answering JSON.
 */
package stubserver;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import stubserver.Store.Circle;
import stubserver.Store.Comment;
import stubserver.Store.Demand;
import stubserver.Store.Identity;
import stubserver.Store.Item;
import stubserver.Store.Member;
import stubserver.Store.Order;
import stubserver.Store.Speak;
import stubserver.Store.User;
import stubserver.StubServer.Request;

class WebPages {

	private final StubServer server;
	private final Store store;

	WebPages(StubServer server) {
		this.server = server;
		this.store = server.getStore();
	}

	/** What a page answers: HTML, a redirect or JSON. */
	private static class Answer {
		int status = 200;
		String type = "text/html; charset=UTF-8";
		String body = "";
		String location;
	}

	void handle(Request r) throws IOException {
		String path = r.path.startsWith("/") ? r.path.substring(1) : r.path;
		while (path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
		}
		Answer answer;
		synchronized (store) {
			answer = page(path, r);
		}
		r.sendNotices();
		if (answer.location != null) {
			StubServer.redirect(r.exchange, answer.location);
		} else {
			StubServer.send(r.exchange, answer.status, answer.type, answer.body);
		}
	}

	private Answer page(String path, Request r) {
		User me = store.userByToken(r.token());
		String token = me != null ? r.token() : null;
		Answer a = new Answer();
		if (path.equals("custom/card/identity") || path.equals("custom/card/identity/shareidentity")) {
			Identity identity = store.identities.get(r.i("id", 0));
			if (identity == null) {
				return missing(a, "名片不存在");
			}
			if (me == null || me.id != identity.userId) {
				identity.viewCount++;
			}
			a.body = page(store.displayName(identity), card(identity));
		} else if (path.equals("custom/card/circle")) {
			Circle circle = store.circles.get(r.i("id", 0));
			if (circle == null) {
				return missing(a, "圈子不存在");
			}
			if (me != null) {
				store.look(me.id, circle.id);
			}
			a.body = page(circle.name, circle(circle, me, token));
		} else if (path.equals("custom/card/circle/mysign")) {
			Circle circle = store.circles.get(r.i("id", 0));
			Identity identity = store.identities.get(r.i("identityId", 0));
			Member member = circle != null && identity != null ? circle.members.get(identity.userId) : null;
			if (member == null) {
				return missing(a, "没有此签到记录");
			}
			boolean may = me != null && (me.id == identity.userId || me.id == circle.creatorUserId);
			if (may && "1".equals(r.p("sign"))) {
				member.atSite = 1;
			}
			StringBuilder body = new StringBuilder();
			body.append("<h1>").append(esc(circle.name)).append("</h1><p>").append(esc(store.displayName(identity)))
					.append(member.atSite == 1 ? " 已签到" : " 未签到").append("</p>");
			if (may && member.atSite != 1) {
				body.append("<p><a href=\"").append(server.webBase()).append("/custom/card/circle/mysign?id=").append(circle.id)
						.append("&identityId=").append(identity.id).append("&sign=1&token=").append(token)
						.append("\">签到</a></p>");
			}
			a.body = page("签到", body.toString());
		} else if (path.equals("custom/card/circle/ibeacon_sign") || path.equals("custom/card/circle/qrsign")) {
			Circle circle = path.endsWith("qrsign") ? store.circles.get(r.i("id", 0)) : circleByBeacon(r.p("ibeacon_mac"));
			if (circle == null) {
				return missing(a, "没有找到签到的活动");
			}
			String text;
			if (me == null) {
				text = "请先登录";
			} else if (!circle.members.containsKey(me.id)) {
				text = "您还不是此活动的成员";
			} else {
				circle.members.get(me.id).atSite = 1;
				text = "签到成功";
			}
			a.body = page("签到", "<h1>" + esc(circle.name) + "</h1><p>" + text + "</p><p>" + circleLink(circle, token) + "</p>");
		} else if (path.equals("custom/card/circle/ibeacon_findresource")) {
			a.type = "application/json; charset=UTF-8";
			Circle circle = circleByBeacon(r.p("ibeacon_mac"));
			if (me == null) {
				a.body = Api.GSON.toJson(Store.obj("error_code", 10000, "msg", "请先登录"));
			} else if (circle == null || !circle.members.containsKey(me.id)) {
				a.body = Api.GSON.toJson(Store.obj("error_code", 10004, "msg", "没有此签到"));
			} else {
				a.body = Api.GSON.toJson(Store.obj("content", circle.name + " 可以签到了", "circleId", circle.id));
			}
		} else if (path.equals("custom/state")) {
			if ("circle_state".equals(r.p("a"))) {
				Circle circle = store.circles.get(r.i("circleId", 0));
				if (circle == null) {
					return missing(a, "圈子不存在");
				}
				StringBuilder body = new StringBuilder("<h1>" + esc(circle.name) + "</h1>");
				List<Speak> list = new ArrayList<Speak>();
				for (Speak speak : store.speaks.values()) {
					if (speak.circleId == circle.id) {
						list.add(0, speak);
					}
				}
				for (Speak speak : list) {
					body.append(speak(speak, token, false));
				}
				a.body = page("动态", body.toString());
			} else {
				Speak speak = store.speaks.get(r.i("speak_id", 0));
				if (speak == null) {
					return missing(a, "动态不存在");
				}
				String refused = "";
				if (r.method.equals("POST")) {
					try {
						server.api.endpoint("comment/new", r);
						a.location = server.webBase() + "/custom/state/?a=one_state&speak_id=" + speak.id + "&token=" + token;
						return a;
					} catch (Api.Fail fail) {
						refused = "<p>" + esc(fail.getMessage()) + "</p>";
					}
				}
				Identity mine = me != null ? store.defaultIdentity(me.id) : null;
				a.body = page("动态", speak(speak, token, true) + refused + (mine == null ? "" : "<form method=\"post\" action=\""
						+ server.webBase() + "/custom/state/?a=one_state&speak_id=" + speak.id + "&token=" + token
						+ "\"><input type=\"hidden\" name=\"speakId\" value=\"" + speak.id + "\"><input type=\"hidden\" name=\"identityId\" value=\""
						+ mine.id + "\"><p><textarea name=\"content\"></textarea></p><p><input type=\"submit\" value=\"评论\"></p></form>"));
			}
		} else if (path.equals("custom/notice")) {
			return missing(a, "通知不存在");
		} else if (path.equals("custom/vote")) {
			return missing(a, "投票不存在");
		} else if (path.equals("custom/card/guawap/index")) {
			return missing(a, "抽奖不存在");
		} else if (path.equals("custom/demand/ddwap")) {
			Demand demand = store.demands.get(r.i("id", 0));
			if (demand == null) {
				return missing(a, "需求不存在");
			}
			a.body = page(demand.title, demand(demand));
		} else if (path.equals("custom/demand/invite/mylist")) {
			if (me == null) {
				return login(a);
			}
			StringBuilder body = new StringBuilder("<h1>我的需求</h1>");
			for (Demand demand : store.demands.values()) {
				if (demand.userId == me.id) {
					body.append("<p><a href=\"").append(server.webBase()).append("/custom/demand/ddwap?id=").append(demand.id)
							.append("&token=").append(token).append("\">").append(esc(demand.title)).append("</a></p>");
				}
			}
			body.append("<p><a href=\"").append(server.webBase()).append("/custom/demand/invite/post&token=").append(token)
					.append("&client=android\">发布需求</a></p>");
			a.body = page("我的需求", body.toString());
		} else if (path.equals("custom/demand/invite/post")) {
			if (me == null) {
				return login(a);
			}
			if (r.method.equals("POST") && r.p("title") != null && r.p("title").trim().length() > 0) {
				Demand demand = store.newDemand(me.id);
				demand.title = r.p("title").trim();
				demand.content = r.p("content") != null ? r.p("content") : "";
				a.location = server.webBase() + "/custom/demand/invite/mylist&token=" + token + "&client=android";
				return a;
			}
			a.body = page("发布需求", "<form method=\"post\" action=\"" + server.webBase() + "/custom/demand/invite/post?token="
					+ token + "\"><p>标题 <input name=\"title\"></p><p>内容 <textarea name=\"content\"></textarea></p>"
					+ "<p><input type=\"submit\" value=\"发布\"></p></form>");
		} else if (path.equals("custom/printcard")) {
			if (me == null) {
				return login(a);
			}
			StringBuilder body = new StringBuilder("<h1>名片印刷</h1><p>" + Store.PRINT_GOODS_NAME + " " + Store.PRINT_GOODS_ATTR
					+ " " + Store.PRINT_GOODS_PRICE + "元，运费 " + Store.PRINT_SHIPPING_FEE + "元</p>");
			for (Identity identity : store.identitiesOf(me.id)) {
				body.append("<p>").append(esc(store.displayName(identity))).append(" ").append(esc(identity.title))
						.append(" <a href=\"").append(server.webBase()).append("/custom/shop/buy?identityId=").append(identity.id)
						.append("&token=").append(token).append("\">购买</a></p>");
			}
			a.body = page("名片印刷", body.toString());
		} else if (path.equals("custom/shop/buy")) {
			if (me == null) {
				return login(a);
			}
			Identity identity = store.ownIdentity(me.id, r.i("identityId", 0));
			if (identity == null) {
				return missing(a, "名片不存在");
			}
			Order order = store.newOrder(me.id, identity);
			a.location = server.webBase() + "/custom/shop/createorder?orderId=" + order.id;
			return a;
		} else if (path.equals("custom/shop/createorder")) {
			Order order = store.orders.get(r.i("orderId", 0));
			if (order == null) {
				return missing(a, "订单不存在");
			}
			a.body = page("订单", "<p>订单 " + esc(order.sn) + "</p><p>" + Store.PRINT_GOODS_NAME + " " + Store.PRINT_GOODS_ATTR
					+ "</p><p>应付 " + order.orderAmount() + "元</p>");
		} else {
			return missing(a, "页面不存在");
		}
		return a;
	}

	private Answer missing(Answer a, String text) {
		a.status = 404;
		a.body = page(text, "<p>" + text + "</p>");
		return a;
	}

	private Answer login(Answer a) {
		a.status = 403;
		a.body = page("请先登录", "<p>请先登录</p>");
		return a;
	}

	/** The circle whose sign-in beacon has that MAC (the newest when several), or null. */
	private Circle circleByBeacon(String mac) {
		Circle found = null;
		for (Circle c : store.circles.values()) {
			if (mac != null && mac.equalsIgnoreCase(c.beaconMac)) {
				found = c;
			}
		}
		return found;
	}

	private String cardUrl(int identityId) {
		return server.webBase() + "/custom/card/identity?id=" + identityId;
	}

	private String cardLink(Identity identity) {
		return "<a href=\"" + cardUrl(identity.id) + "\">" + esc(store.displayName(identity)) + "</a>";
	}

	private String circleLink(Circle circle, String token) {
		return "<a href=\"" + server.webBase() + "/custom/card/circle?" + (token != null ? "token=" + token + "&" : "") + "id="
				+ circle.id + "\">" + esc(circle.name) + "</a>";
	}

	private String qr(String text) {
		return "<img src=\"" + server.qrBase() + "/api.php?w=300&text=" + encode(text) + "\" alt=\"QR\">";
	}

	private String card(Identity identity) {
		User user = store.users.get(identity.userId);
		StringBuilder body = new StringBuilder();
		if (identity.myLogo != null) {
			body.append("<img src=\"").append(esc(identity.myLogo)).append("\" alt=\"\">");
		}
		body.append("<h1>").append(esc(store.displayName(identity))).append("</h1><p>").append(esc(identity.title)).append("</p>");
		if (identity.aboutMe != null && identity.aboutMe.length() > 0) {
			body.append("<p>").append(esc(identity.aboutMe)).append("</p>");
		}
		for (String field : Store.CONTACT_FIELDS) {
			String value = user.contact.get(field);
			if (identity.contactFields.contains(field) && value != null && value.length() > 0) {
				if (field.startsWith("mobile") || field.equals("telephone")) {
					body.append("<p>").append(field).append(": <a href=\"tel:").append(esc(value)).append("\">").append(esc(value)).append("</a></p>");
				} else if (field.startsWith("email")) {
					body.append("<p>").append(field).append(": <a href=\"mailto:").append(esc(value)).append("\">").append(esc(value)).append("</a></p>");
				} else {
					body.append("<p>").append(field).append(": ").append(esc(value)).append("</p>");
				}
			}
		}
		for (String field : identity.baseFields) {
			String value = user.basic.get(field);
			if (value != null && value.length() > 0) {
				body.append("<p>").append(field).append(": ").append(esc(value)).append("</p>");
			}
		}
		for (String kind : Store.ITEM_FIELDS.keySet()) {
			if (identity.items.get(kind) == null) {
				continue;
			}
			for (int id : identity.items.get(kind)) {
				Item item = store.items.get(id);
				if (item == null) {
					continue;
				}
				body.append("<p>").append(kind).append(":");
				for (String field : Store.ITEM_FIELDS.get(kind)) {
					String value = item.fields.get(field);
					if (value != null && value.length() > 0 && !field.equals("currented") && !field.equals("parttime")) {
						body.append(' ').append(esc(value));
					}
				}
				body.append("</p>");
			}
		}
		body.append(qr(cardUrl(identity.id)));
		return body.toString();
	}

	private String circle(Circle circle, User me, String token) {
		StringBuilder body = new StringBuilder();
		if (circle.logo != null) {
			body.append("<img src=\"").append(esc(circle.logo)).append("\" alt=\"\">");
		}
		body.append("<h1>").append(esc(circle.name)).append("</h1>");
		if (circle.description != null) {
			body.append("<p>").append(esc(circle.description)).append("</p>");
		}
		if (circle.startTime != 0) {
			body.append("<p>").append(Store.date(circle.startTime)).append(" - ").append(Store.date(circle.endTime)).append("</p>");
		}
		if (circle.address != null) {
			body.append("<p>").append(esc(circle.address)).append("</p>");
		}
		Identity creator = store.identities.get(circle.creatorIdentityId);
		if (creator != null) {
			body.append("<p>圈主 ").append(cardLink(creator)).append("</p>");
		}
		body.append("<p>成员 ").append(circle.members.size()).append("</p><ul>");
		for (Member member : circle.members.values()) {
			Identity identity = store.identities.get(member.identityId);
			if (identity != null) {
				body.append("<li>").append(cardLink(identity)).append(member.atSite == 1 ? " 已签到" : "").append("</li>");
			}
		}
		body.append("</ul>");
		if (me != null && !circle.members.containsKey(me.id)) {
			body.append("<p><a href=\"").append(server.webBase()).append("/custom/card/circle/join?id=").append(circle.id)
					.append("\">加入</a></p>");
		}
		if (me != null && me.id == circle.creatorUserId) {
			body.append("<p>签到二维码</p>").append(qr(server.webBase() + "/custom/card/circle/qrsign?id=" + circle.id));
		}
		body.append("<p><a href=\"").append(server.webBase()).append("/custom/state/?a=circle_state&circleId=").append(circle.id)
				.append(token != null ? "&token=" + token : "").append("\">动态</a></p>");
		return body.toString();
	}

	private String speak(Speak speak, String token, boolean withComments) {
		Identity identity = store.identities.get(speak.identityId);
		StringBuilder body = new StringBuilder("<div>");
		if (identity != null) {
			body.append("<p>").append(cardLink(identity)).append("</p>");
		}
		body.append("<p>").append(esc(speak.content)).append("</p><p>").append(Store.date(speak.time)).append("</p>");
		if (withComments) {
			for (Comment comment : store.comments.values()) {
				Identity by = store.identities.get(comment.identityId);
				if (comment.speakId == speak.id && by != null) {
					body.append("<p>").append(cardLink(by)).append(comment.liked == 1 ? " 赞" : ": " + esc(comment.content)).append("</p>");
				}
			}
		} else {
			body.append("<p><a href=\"").append(server.webBase()).append("/custom/state/?a=one_state&speak_id=").append(speak.id)
					.append(token != null ? "&token=" + token : "").append("\">详情</a></p>");
		}
		return body.append("</div>").toString();
	}

	private String demand(Demand demand) {
		User user = store.users.get(demand.userId);
		Identity identity = user != null ? store.defaultIdentity(user.id) : null;
		return "<h1>" + esc(demand.title) + "</h1><p>" + esc(demand.content) + "</p>"
				+ (identity != null ? "<p>" + cardLink(identity) + "</p>" : "");
	}

	static String page(String title, String body) {
		return "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>" + esc(title) + "</title></head><body>" + body
				+ "</body></html>";
	}

	static String esc(String text) {
		if (text == null) {
			return "";
		}
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static String encode(String text) {
		try {
			return URLEncoder.encode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
