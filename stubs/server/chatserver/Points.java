// Stand-in for SmugChat's chat server: points, goals, offers and redemptions, invite values, ads and video rewards,
// from the plain data file data.json beside it.
package chatserver;

import static chatserver.ChatServer.array;
import static chatserver.ChatServer.error;
import static chatserver.ChatServer.json;
import static chatserver.ChatServer.md5;
import static chatserver.ChatServer.obj;

import chatserver.Accounts.User;
import chatserver.ChatServer.Call;
import chatserver.ChatServer.Reply;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Points {

	/** The app hashes each video start and end as md5(timestamp + this placeholder). */
	private static final String SALT = "SALT_PLACEHOLDER";

	private final ChatServer server;
	private final JsonObject data;
	/** A started video's key to {user id, start timestamp}. */
	private final Map<String, long[]> videoKeys = new HashMap<>();
	private final Map<Integer, List<JsonObject>> history = new HashMap<>();
	final List<String> adClicks = new ArrayList<>();
	private int adTurn;

	Points(ChatServer s) throws IOException {
		server = s;
		data = load();
		s.route("/offers/user", c -> {
			User u = server.accounts.user(c);
			return json(obj("user", obj("points", String.valueOf(u.points), "total_points_earned", String.valueOf(u.totalEarned)),
					"android_max_points", data.get("max_points").getAsString()));
		});
		s.route("/offers/goals", this::goals);
		s.route("/offers", this::offers);
		s.route("/offers/deduct", this::redeem);
		s.route("/offers/history", c -> {
			User u = server.accounts.user(c);
			return json(array(history.getOrDefault(u.id, new ArrayList<>())));
		});
		s.route("/user/getpointvalues", this::inviteValues);
		s.route("/popup/sms_invite", c -> {
			User u = server.accounts.user(c);
			String text = inviteText((u.firstName + " " + u.lastName).trim());
			return json(obj("title", "1".equals(c.str("is_email")) ? "Invite by email" : "Invite by SMS", "message", text,
					"points", invitePoints(null)));
		});
		s.route("/ad", this::ad);
		s.route("/ad/click/{id}", c -> {
			adClicks.add(c.id + " " + c.str("session_id"));
			return ChatServer.text("ok");
		});
		s.route("/ad/page/{id}", c -> {
			JsonObject ad = find("ads", "id", c.id);
			String html = ad == null ? "<html><body>No such ad</body></html>"
					: "<html><body><h1>" + ad.get("sponsor").getAsString() + "</h1><p>" + ad.get("message").getAsString() + "</p></body></html>";
			return new Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
		});
		s.route("/video/start", this::videoStart);
		s.route("/video/end", this::videoEnd);
	}

	private static JsonObject load() throws IOException {
		InputStream in = ChatServer.class.getResourceAsStream("data.json");
		if (in == null)
			in = new FileInputStream(System.getProperty("chatserver.data", "stubs/server/chatserver/data.json"));
		try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
			return JsonParser.parseReader(r).getAsJsonObject();
		}
	}

	private int number(String key) {
		return data.get(key).getAsInt();
	}

	void award(User u, int points) {
		u.points += points;
		u.totalEarned += points;
	}

	/** A new account: its sign-up points, and invite points to each user who invited its number. */
	void joined(User u) {
		award(u, number("signup_points"));
		Set<Integer> inviters = u.phone == null ? null : server.accounts.invites.get(md5(u.phone));
		if (inviters != null) {
			for (int id : inviters) {
				User inviter = server.accounts.users.get(id);
				award(inviter, invitePoints(u.phone));
				inviter.invitesJoined++;
			}
		}
	}

	/** The points an invite to this number earns, by its country code (null: the default). */
	int invitePoints(String e164) {
		JsonObject table = data.getAsJsonObject("invite_points");
		String d = Accounts.digits(e164);
		for (int len = 3; len >= 1; len--) {
			if (d.length() > len && table.has(d.substring(0, len)))
				return table.get(d.substring(0, len)).getAsInt();
		}
		return table.get("default").getAsInt();
	}

	String inviteText(String name) {
		return String.format(data.get("invite_text").getAsString(), name.isEmpty() ? "A friend" : name);
	}

	/** Per address-book entry not yet on the service: its hashes and the points inviting it earns. */
	private Reply inviteValues(Call c) {
		User u = server.accounts.user(c);
		Map<String, Boolean> taken = new HashMap<>();
		for (User other : server.accounts.users.values()) {
			if (other.phone != null)
				taken.put(md5(other.phone), true);
			if (other.email != null)
				taken.put(md5(other.email.toLowerCase()), true);
		}
		List<JsonElement> out = new ArrayList<>();
		for (String p : u.bookPhones) {
			boolean hashed = !p.startsWith("+");
			String hash = hashed ? p : md5(p);
			if (!taken.containsKey(hash))
				out.add(obj("email_hash", "", "phone_hash", hash, "points", invitePoints(hashed ? null : p)));
		}
		for (String e : u.bookEmails) {
			String hash = e.contains("@") ? md5(e) : e;
			if (!taken.containsKey(hash))
				out.add(obj("email_hash", hash, "phone_hash", "", "points", invitePoints(null)));
		}
		return json(array(out));
	}

	/** The goals of data.json, their {points}, {joined}, {invites} and {messages} filled in for the user. */
	private Reply goals(Call c) {
		User u = server.accounts.user(c);
		long invited = server.accounts.invites.values().stream().filter(inviters -> inviters.contains(u.id)).count();
		String filled = data.get("goals").toString().replace("{points}", String.valueOf(u.points))
				.replace("{joined}", String.valueOf(u.invitesJoined)).replace("{invites}", String.valueOf(invited))
				.replace("{messages}", String.valueOf(server.topics.messagesSentBy(u.id)));
		return json(JsonParser.parseString(filled));
	}

	/** An offer of data.json with its image on this server. */
	private JsonObject offer(JsonObject o, String base) {
		JsonObject view = o.deepCopy();
		view.remove("paypal");
		view.addProperty("offer_image", base + "/art/offer-" + o.get("id").getAsString() + ".png");
		return view;
	}

	private Reply offers(Call c) {
		server.accounts.user(c);
		List<JsonElement> out = new ArrayList<>();
		data.getAsJsonArray("offers").forEach(o -> out.add(offer(o.getAsJsonObject(), c.base)));
		return json(array(out));
	}

	/** Redeems an offer: refused when the points fall short, else deducted and kept in the history with a code. */
	private Reply redeem(Call c) {
		User u = server.accounts.user(c);
		JsonObject o = find("offers", "offer_type", c.str("offer_type"));
		if (o == null)
			return error("NoOffer", "No such offer");
		int cost = o.get("points").getAsInt();
		if (u.points < cost)
			return error("NotEnoughPoints", "This offer needs " + cost + " points; you have " + u.points);
		boolean paypal = o.has("paypal") && o.get("paypal").getAsBoolean();
		String email = c.str("email");
		if (paypal && (email == null || !email.contains("@")))
			return error("NoEmail", "A PayPal email is needed");
		u.points -= cost;
		String code = paypal ? "" : ChatServer.token(6).toUpperCase().replaceAll("(.{4})(?!$)", "$1-");
		String transaction = paypal ? "PP-" + ChatServer.token(5).toUpperCase() : "";
		String description = paypal ? o.get("cash_value").getAsString() + " sent by PayPal to " + email
				: "Your code: " + code;
		JsonObject view = offer(o, c.base);
		history.computeIfAbsent(u.id, k -> new ArrayList<>()).add(0, obj("id", String.valueOf(server.nextId()),
				"type", view.get("offer_type").getAsString(), "amount", String.valueOf(cost), "code", code,
				"date", LocalDate.now().toString(), "cash_value", view.get("cash_value").getAsString(),
				"name", view.get("offer_name").getAsString(), "image", view.get("offer_image").getAsString(),
				"description", description, "paypal_transaction", transaction));
		// the app puts the code under the description itself
		return json(obj("title", "You redeemed " + view.get("offer_name").getAsString(), "description", paypal ? description : "Your code:",
				"user", server.accounts.view(u), "code", paypal ? null : code));
	}

	/** The entry of a data.json list whose key has this value, or null. */
	private JsonObject find(String list, String key, String value) {
		for (JsonElement e : data.getAsJsonArray(list)) {
			if (e.getAsJsonObject().get(key).getAsString().equals(value))
				return e.getAsJsonObject();
		}
		return null;
	}

	/** The next ad in turn; its image, page and click count are on this server. */
	private Reply ad(Call c) {
		server.accounts.user(c);
		JsonObject ad = data.getAsJsonArray("ads").get(adTurn++ % data.getAsJsonArray("ads").size()).getAsJsonObject();
		String id = ad.get("id").getAsString();
		return json(obj("id", id, "AdImage", c.base + "/art/ad-" + id + ".png", "AdUrl", c.base + "/ad/page/" + id,
				"AdClick", c.base + "/ad/click/" + id, "AdCorrectVersion", ad.get("version").getAsInt(),
				"AdSponsor", ad.get("sponsor").getAsString(), "AdMessage", ad.get("message").getAsString()));
	}

	/** Whether keyhash is md5(timestamp + salt) for a timestamp within ten minutes of now. */
	private static boolean signed(Call c) {
		String ts = c.str("timestamp");
		try {
			return ts != null && md5(ts + SALT).equals(c.str("keyhash"))
					&& Math.abs(ChatServer.now() - Long.parseLong(ts)) < 600;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	private Reply videoStart(Call c) {
		User u = server.accounts.user(c);
		if (!signed(c))
			return error("BadKeyhash", "The key hash does not match");
		String key = ChatServer.token(12);
		videoKeys.put(key, new long[] { u.id, Long.parseLong(c.str("timestamp")) });
		return json(obj("key", key));
	}

	/** A video watched to its end: the key from its start, once, earns the video points. */
	private Reply videoEnd(Call c) {
		User u = server.accounts.user(c);
		long[] started = videoKeys.get(c.str("key"));
		if (started == null || started[0] != u.id || !signed(c) || Long.parseLong(c.str("timestamp")) < started[1])
			return error("BadKey", "No video was started with this key");
		videoKeys.remove(c.str("key"));
		int points = number("video_points");
		award(u, points);
		return json(obj("status", "ok", "points", String.valueOf(u.points),
				"sms_invite_video_complete", String.format(data.get("video_done_text").getAsString(), points)));
	}
}
