// Stand-in for SmugChat's chat server: accounts, sessions, phone and email verification, contacts and invites.
package chatserver;

import static chatserver.ChatServer.array;
import static chatserver.ChatServer.error;
import static chatserver.ChatServer.json;
import static chatserver.ChatServer.md5;
import static chatserver.ChatServer.obj;
import static chatserver.ChatServer.text;

import chatserver.ChatServer.Call;
import chatserver.ChatServer.Fail;
import chatserver.ChatServer.Reply;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

final class Accounts {

	static final class User {
		int id, points, totalEarned, invitesJoined;
		String phone, email, pass, deviceToken;
		String firstName = "", lastName = "", birthDate = "", gender = "", imageUrl = "", country = "";
		/** Phones and emails (or their md5 hashes) from the user's address book, as /user/contacts got them. */
		final Set<String> bookPhones = new LinkedHashSet<>();
		final Set<String> bookEmails = new LinkedHashSet<>();
		/** Secondary phones and emails (/alternate/android), found by contact lookups too. */
		final Set<String> alternates = new LinkedHashSet<>();
		/** Users found in the address book. */
		final Set<Integer> found = new LinkedHashSet<>();
	}

	private final ChatServer server;
	final Map<Integer, User> users = new LinkedHashMap<>();
	private final Map<String, Integer> sessions = new HashMap<>();
	/** Phone digits to the code last sent there. */
	private final Map<String, String> phoneCodes = new HashMap<>();
	private final Set<String> verifiedPhones = new HashSet<>();
	private final Set<String> mailedEmails = new HashSet<>();
	private final Set<String> verifiedEmails = new HashSet<>();
	private final List<String> neverVerified = new ArrayList<>();
	/** md5 of an invited E.164 number to the users who invited it. */
	final Map<String, Set<Integer>> invites = new HashMap<>();
	final User bot;

	Accounts(ChatServer s) {
		server = s;
		bot = create(null, ChatServer.token(16), "SmugChat", "Support");
		s.route("/login", this::login);
		s.route("/logout", this::logout);
		s.route("/login/new", this::register);
		s.route("/login/takencheck", this::takenCheck);
		s.route("/login/update", this::updatePassword);
		s.route("/twilio/send_androidtext", this::sendCode);
		s.route("/user/isverifiedphone", this::checkCode);
		s.route("/twilio/checkverified", c -> text(String.valueOf(
				verifiedPhones.contains(digits(c.str("phone_number"))) || byPhone(c.str("phone_number"), true) != null)));
		s.route("/user/never_verified", c -> {
			neverVerified.add(c.str("phone"));
			return json(obj("status", "ok"));
		});
		s.route("/aws/send_email", this::sendEmailLink);
		s.route("/user/verified", this::emailVerified);
		s.route("/aws/forgot", this::forgot);
		s.route("/twilio/forgot", this::forgot);
		s.route("/user", c -> {
			User u = user(c);
			return json(obj("self", view(u), "contacts", array(contactsOf(u))));
		});
		s.route("/user/{id}", this::userInfo);
		s.route("/user/update", this::updateSelf);
		s.route("/user/contacts", this::findContacts);
		s.route("/user/invite", this::invite);
		s.route("/twilio/invitenosms", this::inviteBySms);
		s.route("/user/device", c -> {
			user(c).deviceToken = c.str("token");
			return json(obj("status", "ok"));
		});
		s.route("/user/loadapp", c -> {
			User u = session(c);
			if (u != null && c.str("token") != null && !c.str("token").isEmpty())
				u.deviceToken = c.str("token");
			return json(obj("status", "ok"));
		});
		s.route("/user/support_id", c -> text(String.valueOf(bot.id)));
		s.route("/user/postevent", this::postEvent);
		s.route("/alternate/android", this::alternate);
	}

	// ---- lookups ----

	static String digits(String s) {
		return s == null ? "" : s.replaceAll("\\D", "");
	}

	/** "+" and the digits: the E.164 form the app sends when it formats a number. */
	static String e164(String s) {
		return "+" + digits(s);
	}

	/** The session's user, or a 401 refusal. */
	User user(Call c) {
		User u = session(c);
		if (u == null)
			throw new Fail(401, "InvalidSession", "Not logged in");
		return u;
	}

	User session(Call c) {
		String sid = c.str("session_id");
		Integer id = sid == null ? null : sessions.get(sid);
		return id == null ? null : users.get(id);
	}

	/** A phone as typed (national, with spaces) or in E.164, matched by its digits. */
	User byPhone(String raw, boolean exact) {
		String d = digits(raw);
		if (d.length() < 6)
			return null;
		for (User u : users.values()) {
			if (u.phone != null && digits(u.phone).equals(d))
				return u;
		}
		String national = d.replaceFirst("^0+", "");
		if (exact || national.length() < 6)
			return null;
		for (User u : users.values()) {
			if (u.phone != null && digits(u.phone).endsWith(national))
				return u;
		}
		return null;
	}

	User byEmail(String email) {
		return users.values().stream().filter(u -> u.email != null && email != null && u.email.equalsIgnoreCase(email.trim()))
				.findFirst().orElse(null);
	}

	User create(String phoneOrEmail, String pass, String first, String last) {
		User u = new User();
		u.id = server.nextId();
		if (phoneOrEmail != null && phoneOrEmail.contains("@"))
			u.email = phoneOrEmail.trim();
		else if (phoneOrEmail != null)
			u.phone = e164(phoneOrEmail);
		u.pass = pass;
		u.firstName = first == null ? "" : first;
		u.lastName = last == null ? "" : last;
		users.put(u.id, u);
		return u;
	}

	JsonObject view(User u) {
		// an account without a phone or email has "" there, and the md5 of "" as its hash
		String phone = u.phone == null ? "" : u.phone;
		String email = u.email == null ? "" : u.email;
		return obj("id", String.valueOf(u.id), "first_name", u.firstName, "last_name", u.lastName,
				"phone", phone, "email", email, "phone_hash", md5(phone), "email_hash", md5(email),
				"image_url", u.imageUrl.isEmpty() ? null : u.imageUrl);
	}

	/** The users found in the address book and those sharing a topic. */
	private List<JsonObject> contactsOf(User u) {
		Set<Integer> ids = new LinkedHashSet<>(u.found);
		ids.addAll(server.topics.peersOf(u.id));
		ids.remove(u.id);
		return ids.stream().map(id -> view(users.get(id))).collect(Collectors.toList());
	}

	// ---- login and registration ----

	private Reply login(Call c) {
		String pass = c.str("pass");
		User u = c.str("phone") != null ? byPhone(c.str("phone"), false) : byEmail(c.str("email"));
		if (u == null || pass == null || !pass.equals(u.pass))
			return error("BadLogin", "Wrong login or password");
		String sid = ChatServer.token(16);
		sessions.put(sid, u.id);
		return json(obj("user", view(u), "session", obj("id", sid, "user_id", String.valueOf(u.id)),
				"country", u.country.isEmpty() ? null : u.country));
	}

	private Reply logout(Call c) {
		String sid = c.str("session_id");
		if (sid == null || sid.isEmpty())
			return text("false");
		sessions.remove(sid);
		return text("true");
	}

	private Reply register(Call c) {
		String phone = c.str("phone");
		String email = c.str("email");
		String pass = c.str("pass");
		if ((phone == null || phone.isEmpty()) && (email == null || email.isEmpty()))
			return error("Problems", "A phone number or email is needed");
		if (pass == null || pass.isEmpty())
			return error("Problems", "A password is needed");
		if (phone != null && !phone.isEmpty()) {
			if (byPhone(phone, true) != null)
				return error("Taken", "This phone number is already registered");
			if (!verifiedPhones.contains(digits(phone)))
				return error("NotVerified", "This phone number is not verified");
		} else {
			if (byEmail(email) != null)
				return error("Taken", "This email is already registered");
			if (!verifiedEmails.contains(email.trim().toLowerCase()) && c.str("fbid") == null)
				return error("NotVerified", "This email is not verified");
		}
		if (!birthDate(c.str("year"), c.str("month"), c.str("day")))
			return error("Problems", "Not a birth date");
		User u = create(phone != null && !phone.isEmpty() ? phone : email, pass, c.str("first_name"), c.str("last_name"));
		String country = c.str("country") == null ? "" : c.str("country");
		u.country = digits(country).isEmpty() ? country.trim().toUpperCase() : digits(country);
		u.birthDate = c.str("year") + "-" + c.str("month") + "-" + c.str("day");
		u.gender = c.str("gender") == null ? "" : c.str("gender");
		u.imageUrl = c.str("url") == null ? "" : c.str("url");
		server.points.joined(u);
		return json(view(u));
	}

	/** All zeros (not given), or a day of the calendar that has come. */
	private static boolean birthDate(String year, String month, String day) {
		try {
			int y = Integer.parseInt(year), m = Integer.parseInt(month), d = Integer.parseInt(day);
			return y == 0 && m == 0 && d == 0 || !LocalDate.of(y, m, d).isAfter(LocalDate.now());
		} catch (RuntimeException e) {
			return false;
		}
	}

	private Reply takenCheck(Call c) {
		String phone = c.str("phone");
		String email = c.str("email");
		if (phone != null && !phone.isEmpty())
			return json(obj("status", byPhone(phone, true) != null ? "taken" : "ok"));
		if (email != null && email.contains("@")) {
			if (byEmail(email) != null)
				return json(obj("status", "taken"));
			return json(obj("status", verifiedEmails.contains(email.trim().toLowerCase()) ? "verified" : "ok"));
		}
		return error("ServerError", "A phone number or email is needed");
	}

	private Reply updatePassword(Call c) {
		User u = user(c);
		String newPass = c.str("new_pass");
		if (newPass == null || newPass.isEmpty() || !u.pass.equals(c.str("pass")))
			return text("false");
		u.pass = newPass;
		return text("true");
	}

	// ---- verification ----

	private Reply sendCode(Call c) {
		String phone = c.str("phone_number");
		if (digits(phone).length() < 6)
			return error("ServerError", "No phone number");
		String code = String.format("%06d", ChatServer.RANDOM.nextInt(1000000));
		phoneCodes.put(digits(phone), code);
		server.send(e164(phone), "Your SmugChat code: " + code);
		return json(obj("status", "sent"));
	}

	private Reply checkCode(Call c) {
		String d = digits(c.str("phone"));
		String code = digits(c.str("code"));
		if (code.isEmpty() || !code.equals(phoneCodes.get(d)))
			return error("InvalidCode", "The code does not match");
		phoneCodes.remove(d);
		verifiedPhones.add(d);
		return json(obj("status", "verified"));
	}

	private Reply sendEmailLink(Call c) {
		String email = c.str("email");
		if (email == null || !email.contains("@"))
			return error("ServerError", "No email address");
		mailedEmails.add(email.trim().toLowerCase());
		server.send(email.trim(), "Confirm your SmugChat email by opening smugchat://verify?email="
				+ URLEncoder.encode(email.trim(), StandardCharsets.UTF_8));
		return json(obj("status", "sent"));
	}

	/** Reached from the mailed link: an address a link was mailed to is verified. */
	private Reply emailVerified(Call c) {
		String email = c.str("email") == null ? "" : c.str("email").trim().toLowerCase();
		if (byEmail(email) != null)
			return json(obj("status", "taken"));
		if (mailedEmails.contains(email))
			verifiedEmails.add(email);
		return json(obj("status", verifiedEmails.contains(email) ? "verified" : "unverified"));
	}

	/** Sets a new password and sends it to the account's email or phone. */
	private Reply forgot(Call c) {
		User u = c.str("email") != null ? byEmail(c.str("email")) : byPhone(c.str("phone"), false);
		if (u == null)
			return text("false");
		StringBuilder pass = new StringBuilder();
		for (int k = 0; k < 8; k++)
			pass.append((char) ('a' + ChatServer.RANDOM.nextInt(26)));
		u.pass = pass.toString();
		server.send(c.str("email") != null ? u.email : u.phone, "Your new SmugChat password: " + u.pass);
		return text("true");
	}

	// ---- users and contacts ----

	private Reply userInfo(Call c) {
		user(c);
		User other = null;
		try {
			other = users.get(Integer.valueOf(c.id));
		} catch (NumberFormatException e) {
			// not a user id
		}
		return other == null ? error("NotFound", "No such user") : json(view(other));
	}

	private Reply updateSelf(Call c) {
		User u = user(c);
		if (c.str("first_name") != null)
			u.firstName = c.str("first_name");
		if (c.str("last_name") != null)
			u.lastName = c.str("last_name");
		if (c.str("image_url") != null)
			u.imageUrl = c.str("image_url");
		return json(view(u));
	}

	/** Phones in E.164 and emails, or their md5 hashes, comma-joined or as arrays: the users among them. */
	private Reply findContacts(Call c) {
		User u = user(c);
		List<JsonElement> out = new ArrayList<>();
		Set<String> phones = new LinkedHashSet<>();
		for (String p : c.list("phone"))
			phones.add(p.matches("[0-9a-fA-F]{32}") ? p.toLowerCase() : e164(p));
		Set<String> emails = new LinkedHashSet<>();
		for (String e : c.list("email"))
			emails.add(e.toLowerCase());
		u.bookPhones.addAll(phones);
		u.bookEmails.addAll(emails);
		for (User other : users.values()) {
			if (other != u && other != bot && (inBook(other, phones) || inBook(other, emails))) {
				u.found.add(other.id);
				out.add(view(other));
			}
		}
		return json(array(out));
	}

	/** Whether a user's phone, email or an alternate, or the md5 of one, is in the entries. */
	private static boolean inBook(User u, Set<String> entries) {
		Set<String> own = new HashSet<>(u.alternates);
		if (u.phone != null)
			own.add(u.phone);
		if (u.email != null)
			own.add(u.email.toLowerCase());
		return own.stream().anyMatch(o -> entries.contains(o) || entries.contains(md5(o)));
	}

	/** md5 hashes of invited E.164 numbers. */
	private Reply invite(Call c) {
		User u = user(c);
		List<String> hashes = c.list("key");
		hashes.forEach(hash -> invites.computeIfAbsent(hash.toLowerCase(), k -> new LinkedHashSet<>()).add(u.id));
		return json(obj("status", "ok", "invited", hashes.size()));
	}

	/** Invites by SMS: "phones" (comma-joined), or one "phone" with the app's "message_body". */
	private Reply inviteBySms(Call c) {
		User u = user(c);
		List<String> phones = c.str("phones") != null ? c.list("phones") : c.list("phone");
		String name = (u.firstName + " " + u.lastName).trim();
		String message = c.str("message_body") != null ? c.str("message_body") : server.points.inviteText(name);
		for (String raw : phones) {
			// a number without its country code is taken to be in the inviter's country
			boolean international = raw.trim().startsWith("+") || !u.country.matches("\\d+");
			String number = international ? e164(raw) : "+" + u.country + digits(raw).replaceFirst("^0+", "");
			invites.computeIfAbsent(md5(number), k -> new LinkedHashSet<>()).add(u.id);
			server.send(number, message);
		}
		return json(obj("status", "ok", "invited", phones.size()));
	}

	private Reply postEvent(Call c) {
		Map<String, String> event = new LinkedHashMap<>();
		User u = session(c);
		event.put("user_id", u == null ? "" : String.valueOf(u.id));
		for (String key : c.body.keySet()) {
			if (!key.equals("session_id"))
				event.put(key, c.str(key));
		}
		server.events.add(event);
		return json(obj("status", "ok"));
	}

	private Reply alternate(Call c) {
		User u = user(c);
		if (c.str("mail") != null && c.str("mail").contains("@"))
			u.alternates.add(c.str("mail").trim().toLowerCase());
		if (digits(c.str("phone")).length() >= 6)
			u.alternates.add(e164(c.str("phone")));
		return text("true");
	}
}
