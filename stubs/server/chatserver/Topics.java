// Stand-in for SmugChat's chat server: topics and their members, messages, typing state, read times and uploads.
package chatserver;

import static chatserver.ChatServer.array;
import static chatserver.ChatServer.json;
import static chatserver.ChatServer.now;
import static chatserver.ChatServer.obj;
import static java.util.stream.Collectors.toCollection;
import static java.util.stream.Collectors.toList;

import chatserver.Accounts.User;
import chatserver.ChatServer.Call;
import chatserver.ChatServer.Fail;
import chatserver.ChatServer.Part;
import chatserver.ChatServer.Reply;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Topics {

	static final class Media {
		int id, owner;
		boolean video;
		String url, thumbUrl, duration;
	}

	/** A message; its id is "topicId:n", n counting the topic's messages, as the app finds gaps in them. */
	static final class Message {
		String id;
		int topicId, senderId;
		String body = "";
		double sent;
		final List<Media> media = new ArrayList<>();
		String audioUrl;
		double audioDuration;
	}

	static final class Topic {
		int id, lastMessage;
		double created;
		final Set<Integer> members = new LinkedHashSet<>();
		final List<Message> messages = new ArrayList<>();
		/** User id to the time (s) they last fetched the messages. */
		final Map<Integer, Double> reads = new HashMap<>();
		/** Users who deleted the topic: it leaves their list until a newer message comes. */
		final Set<Integer> hidden = new HashSet<>();
		/** User id to the time they deleted the topic: older messages stay out of their view. */
		final Map<Integer, Double> clearedAt = new HashMap<>();
		/** User id to when they started typing. */
		final Map<Integer, Double> typing = new HashMap<>();
	}

	private static final double TYPING_SECONDS = 60;

	private final ChatServer server;
	private final Map<Integer, Topic> topics = new LinkedHashMap<>();
	private final Map<Integer, Media> media = new HashMap<>();
	private final Map<String, Message> messages = new HashMap<>();

	Topics(ChatServer s) {
		server = s;
		s.route("/topic/totalcount", c -> {
			User u = server.accounts.user(c);
			return json(obj("count", listedFor(u.id).size()));
		});
		s.route("/topic", this::list);
		s.route("/topic/create", this::create);
		s.route("/topic/addmultiple", this::addMembers);
		s.route("/topic/chatting", this::typing);
		s.route("/topic/{id}", this::fetch);
		s.route("/topic/{id}/send", this::send);
		s.route("/topic/{id}/delete", this::delete);
		s.route("/topic/{id}/read", this::readTimes);
		s.route("/message/{id}", c -> json(view(message(c, server.accounts.user(c)))));
		s.route("/message/{id}/delete", this::deleteMessage);
		s.route("/image/upload", this::uploadPhoto);
		s.route("/image/video2", this::uploadVideo);
		s.route("/image/audio", this::uploadAudio);
		s.route("/image/register", c -> json(obj("url", server.store(c.base, file(c, "file"), "jpg"))));
	}

	// ---- views ----

	JsonObject view(Message m) {
		List<String> photos = new ArrayList<>();
		List<String> videos = new ArrayList<>();
		for (Media a : m.media) {
			if (a.video)
				videos.add(a.url + "," + a.id + "," + a.thumbUrl + "," + a.duration);
			else
				photos.add(a.url + "," + a.id);
		}
		return obj("id", m.id, "topic_id", String.valueOf(m.topicId), "sender_id", String.valueOf(m.senderId),
				"body", m.body, "send_date", ChatServer.seconds(m.sent),
				"photos", photos.isEmpty() ? null : String.join(",", photos),
				"videos", videos.isEmpty() ? null : String.join(",", videos),
				"audio_url", m.audioUrl, "audio_duration", m.audioUrl == null ? null : m.audioDuration,
				"is_sticker", "0", "is_system", "0");
	}

	private JsonObject thread(Topic t, int uid) {
		List<JsonObject> users = t.members.stream().map(id -> server.accounts.view(server.accounts.users.get(id))).collect(toList());
		List<Message> seen = visible(t, uid);
		return obj("topic", obj("id", String.valueOf(t.id)), "users", array(users),
				"latest_message", seen.isEmpty() ? null : view(seen.get(seen.size() - 1)));
	}

	private List<Message> visible(Topic t, int uid) {
		double cleared = t.clearedAt.getOrDefault(uid, -1.0);
		return t.messages.stream().filter(m -> m.sent > cleared).collect(toList());
	}

	private double lastActivity(Topic t, int uid) {
		List<Message> seen = visible(t, uid);
		return seen.isEmpty() ? t.created : seen.get(seen.size() - 1).sent;
	}

	private List<Topic> listedFor(int uid) {
		return topics.values().stream()
				.filter(t -> t.members.contains(uid) && (!t.hidden.contains(uid) || !visible(t, uid).isEmpty()))
				.sorted(Comparator.comparingDouble((Topic t) -> lastActivity(t, uid)).reversed()).collect(toList());
	}

	/** The users sharing a topic with this one. */
	Set<Integer> peersOf(int uid) {
		return topics.values().stream().filter(t -> t.members.contains(uid)).flatMap(t -> t.members.stream())
				.collect(toCollection(LinkedHashSet::new));
	}

	int messagesSentBy(int uid) {
		return (int) messages.values().stream().filter(m -> m.senderId == uid).count();
	}

	List<Integer> typingIn(int topicId) {
		Topic t = topics.get(topicId);
		return t == null ? new ArrayList<>()
				: t.typing.keySet().stream().filter(uid -> now() - t.typing.get(uid) < TYPING_SECONDS).collect(toList());
	}

	// ---- lookups ----

	private static int number(String s, String what) {
		try {
			return Integer.parseInt(s == null ? "" : s.trim());
		} catch (NumberFormatException e) {
			throw new Fail(404, "NotFound", "No such " + what + ": " + s);
		}
	}

	/** A number from a request value (a decimal comma taken as a point), or the default. */
	private static double decimal(String s, double otherwise) {
		try {
			return s == null || s.isEmpty() ? otherwise : Double.parseDouble(s.replace(',', '.'));
		} catch (NumberFormatException e) {
			return otherwise;
		}
	}

	private Topic topic(String id, User u) {
		Topic t = topics.get(number(id, "topic"));
		if (t == null || !t.members.contains(u.id))
			throw new Fail(404, "NotFound", "No such topic: " + id);
		return t;
	}

	private Message message(Call c, User u) {
		Message m = messages.get(c.id);
		if (m == null || !topics.get(m.topicId).members.contains(u.id))
			throw new Fail(404, "NotFound", "No such message: " + c.id);
		return m;
	}

	private Set<Integer> userIds(List<String> ids) {
		Set<Integer> out = new LinkedHashSet<>();
		for (String id : ids) {
			int n = number(id, "user");
			if (!server.accounts.users.containsKey(n))
				throw new Fail(404, "NotFound", "No such user: " + id);
			out.add(n);
		}
		return out;
	}

	private static Part file(Call c, String name) {
		Part p = c.parts.get(name);
		if (p == null || p.data.length == 0)
			throw new Fail(400, "BadUpload", "No file in part " + name);
		return p;
	}

	// ---- topics ----

	private Reply list(Call c) {
		User u = server.accounts.user(c);
		double since = decimal(c.str("since_ts"), Double.NEGATIVE_INFINITY);
		return json(array(listedFor(u.id).stream().filter(t -> lastActivity(t, u.id) >= since).map(t -> thread(t, u.id))
				.collect(toList())));
	}

	/** A topic of the user with the others; an existing one with exactly these members is reused. */
	private Reply create(Call c) {
		User u = server.accounts.user(c);
		Set<Integer> members = new LinkedHashSet<>();
		members.add(u.id);
		members.addAll(userIds(c.list("account_id")));
		if (members.size() < 2)
			throw new Fail(400, "NoUsers", "Nobody to chat with");
		for (Topic t : topics.values()) {
			if (t.members.equals(members)) {
				t.hidden.remove(u.id);
				return json(thread(t, u.id));
			}
		}
		Topic t = new Topic();
		t.id = server.nextId();
		t.created = now();
		t.members.addAll(members);
		topics.put(t.id, t);
		return json(thread(t, u.id));
	}

	private Reply addMembers(Call c) {
		User u = server.accounts.user(c);
		Topic t = topic(c.str("cid"), u);
		t.members.addAll(userIds(c.list("accounts")));
		return json(thread(t, u.id));
	}

	private Reply typing(Call c) {
		User u = server.accounts.user(c);
		Topic t = topic(c.str("cid"), u);
		if ("1".equals(c.str("is_on")))
			t.typing.put(u.id, now());
		else
			t.typing.remove(u.id);
		return json(obj("status", "ok"));
	}

	/**
	 * The topic with its members and messages: since_ts keeps those sent then or later, oldest_ts (or
	 * latest_ts) those sent before it, max_messages (or max) the newest that many. Fetching the messages sets
	 * the user's read time; no_messages=1 answers the thread alone.
	 */
	private Reply fetch(Call c) {
		User u = server.accounts.user(c);
		Topic t = topic(c.id, u);
		JsonObject out = thread(t, u.id);
		JsonArray typing = new JsonArray();
		for (int id : typingIn(t.id)) {
			if (id != u.id)
				typing.add(String.valueOf(id));
		}
		out.add("typing", typing);
		if ("1".equals(c.str("no_messages")))
			return json(out);
		double since = decimal(c.str("since_ts"), Double.NEGATIVE_INFINITY);
		double before = decimal(c.str("oldest_ts") != null ? c.str("oldest_ts") : c.str("latest_ts"), Double.POSITIVE_INFINITY);
		int limit = (int) decimal(c.str("max_messages") != null ? c.str("max_messages") : c.str("max"), Integer.MAX_VALUE);
		List<JsonObject> picked = visible(t, u.id).stream().filter(m -> m.sent >= since && m.sent < before).map(this::view)
				.collect(toList());
		out.add("messages", array(picked.subList(Math.max(0, picked.size() - Math.max(limit, 0)), picked.size())));
		t.reads.put(u.id, now());
		return json(out);
	}

	private Message post(Topic t, User u, String body) {
		Message m = new Message();
		m.id = t.id + ":" + ++t.lastMessage;
		m.topicId = t.id;
		m.senderId = u.id;
		m.body = body == null ? "" : body;
		m.sent = Math.max(now(), t.messages.isEmpty() ? 0 : t.messages.get(t.messages.size() - 1).sent + 0.001);
		t.messages.add(m);
		t.typing.remove(u.id);
		messages.put(m.id, m);
		return m;
	}

	/** A message: its text and the media ids uploaded for it, in their order. */
	private Reply send(Call c) {
		User u = server.accounts.user(c);
		Topic t = topic(c.id, u);
		List<Media> attached = new ArrayList<>();
		for (String id : c.list("media")) {
			Media a = media.get((int) decimal(id, -1));
			if (a != null && a.owner == u.id)
				attached.add(a);
		}
		String body = c.str("message");
		if ((body == null || body.isEmpty()) && attached.isEmpty())
			throw new Fail(400, "EmptyMessage", "Nothing to send");
		Message m = post(t, u, body);
		m.media.addAll(attached);
		return json(view(m));
	}

	private Reply delete(Call c) {
		User u = server.accounts.user(c);
		Topic t = topic(c.id, u);
		t.hidden.add(u.id);
		t.clearedAt.put(u.id, now());
		return json(obj("id", String.valueOf(t.id)));
	}

	/** {topicId: {userId: seconds}}: for one topic, or for all the user's topics when the id is "null". */
	private Reply readTimes(Call c) {
		User u = server.accounts.user(c);
		List<Topic> which = new ArrayList<>();
		if ("null".equals(c.id)) {
			for (Topic t : topics.values()) {
				if (t.members.contains(u.id))
					which.add(t);
			}
		} else {
			which.add(topic(c.id, u));
		}
		JsonObject out = new JsonObject();
		for (Topic t : which) {
			JsonObject times = new JsonObject();
			t.reads.forEach((uid, time) -> times.add(String.valueOf(uid), ChatServer.seconds(time)));
			out.add(String.valueOf(t.id), times);
		}
		return json(out);
	}

	private Reply deleteMessage(Call c) {
		User u = server.accounts.user(c);
		Message m = message(c, u);
		if (m.senderId != u.id)
			return ChatServer.error("NotYours", "Only the sender can delete a message");
		topics.get(m.topicId).messages.remove(m);
		messages.remove(m.id);
		return json(obj("deleted", m.id));
	}

	// ---- uploads ----

	private Media addMedia(User u, boolean video, String url) {
		Media a = new Media();
		a.id = server.nextId();
		a.owner = u.id;
		a.video = video;
		a.url = url;
		media.put(a.id, a);
		return a;
	}

	private Reply uploadPhoto(Call c) {
		User u = server.accounts.user(c);
		Media a = addMedia(u, false, server.store(c.base, file(c, "file"), "jpg"));
		return json(obj("url", a.url, "id", String.valueOf(a.id)));
	}

	private Reply uploadVideo(Call c) {
		User u = server.accounts.user(c);
		Part video = file(c, "video[0]");
		Part still = file(c, "video[1]");
		Media a = addMedia(u, true, server.store(c.base, video, "mp4"));
		a.thumbUrl = server.store(c.base, still, "jpg");
		a.duration = String.format(java.util.Locale.US, "%.3f", decimal(c.str("duration"), 0));
		return json(obj("url", a.url, "id", String.valueOf(a.id), "duration", a.duration, "thumbnail_url", a.thumbUrl));
	}

	/** An audio message: the upload creates it in the topic "cid". */
	private Reply uploadAudio(Call c) {
		User u = server.accounts.user(c);
		Topic t = topic(c.str("cid"), u);
		String url = server.store(c.base, file(c, "file"), "m4a");
		Message m = post(t, u, "");
		m.audioUrl = url;
		m.audioDuration = decimal(c.str("duration"), 0);
		return json(obj("message", view(m)));
	}
}
