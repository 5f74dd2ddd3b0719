/*
 * Turns server response streams into app model objects (threads, messages, users, read receipts,
 * reward offers, goals, redeem history, upload results) and hands them to InfoConsumer callbacks
 * or returns them. Most methods walk Gson's streaming JsonReader key by key, keeping known keys
 * and skipping the rest, while the upgrade and ad paths read the whole stream into a string and
 * use org.json instead. List readers accept either a JSON array or an object whose keys are
 * ignored, and the per-item parsers for threads, users and messages return null on IOException,
 * which the list readers then drop. Thread and message parsing share nested helpers: a thread hash
 * combines topic, users and latest message, and message lists get their thread attached before
 * delivery. Photo and video attachments arrive as comma-separated strings inside message fields
 * and are decoded by the static tokenizer helpers.
 */
package com.evdavex.smugchat.info.parse;

import android.text.TextUtils;
import android.util.Log;

import com.evdavex.smugchat.info.InfoConsumer;
import com.evdavex.smugchat.info.obj.AdInfo;
import com.evdavex.smugchat.info.obj.AttachmentInfo;
import com.evdavex.smugchat.info.obj.EarnInfo;
import com.evdavex.smugchat.info.obj.MessageInfo;
import com.evdavex.smugchat.info.obj.MessageInfo.MessageType;
import com.evdavex.smugchat.info.obj.ReadReceipts;
import com.evdavex.smugchat.info.obj.RedeemHistoryInfo;
import com.evdavex.smugchat.info.obj.RedeemInfo;
import com.evdavex.smugchat.info.obj.ThreadInfo;
import com.evdavex.smugchat.info.obj.UpgradeInfo;
import com.evdavex.smugchat.info.obj.UserInfo;
import com.evdavex.smugchat.net.SmugApiConnector;
import com.evdavex.smugchat.ui.element.FeaturedGoalsInfo;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

import org.json.JSONException;
import org.json.JSONObject;

public class StreamJsonParser {

	/**
	 * Reads the stream as UTF-8 lines joined without separators, then builds UpgradeInfo from one
	 * JSONObject; dropping line breaks is harmless because JSON strings cannot hold raw newlines.
	 * Returns null if reading throws or the text is not a valid JSON object.
	 */
	public UpgradeInfo parseUpgradeMessage(BufferedInputStream ins) {
		UpgradeInfo info = null;
		JSONObject jsonObject;
		BufferedReader rd;
		String jstr = "";

		try {
			rd = new BufferedReader(new InputStreamReader(ins, "utf-8"), 8);
			StringBuilder sblJson = new StringBuilder();

			String line;

			while ((line = rd.readLine()) != null) {
				sblJson.append(line);
			}

			ins.close();
			rd.close();
			jstr = sblJson.toString();

		} catch (Exception ex) {
			ex.printStackTrace();
			return info;
		}

		// Parsing runs only after the read succeeded; a JSONException leaves info null, so callers
		// must handle a null result.
		try {
			jsonObject = new JSONObject(jstr);
			info = new UpgradeInfo(jsonObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return info;
	}

	/**
	 * Accepts a root array of thread hashes or a root object whose values are thread hashes, and
	 * returns how many threads were actually delivered. Example: an array of three hashes where
	 * one lacks "topic" returns 2. Any other root value is skipped and 0 returned; an IOException
	 * stops parsing and returns the count reached so far.
	 */
	public int parseThreadList(final InputStream ins,
			final InfoConsumer<ThreadInfo> consumer) {

		// consume directly instead of collecting
		int rv = 0;
		JsonReader reader = new JsonReader(new InputStreamReader(ins));
		try {
			if (reader.peek() == JsonToken.BEGIN_ARRAY) {
				reader.beginArray();
				while (reader.hasNext()) {
					if (parseThreadHash(consumer, reader)) {
						++rv;
					}
				}
				reader.endArray();
			} else if (reader.peek() == JsonToken.BEGIN_OBJECT) {
				reader.beginObject();
				while (reader.hasNext()) {
					// The map keys carry nothing needed here; only the hash values are parsed.
					reader.nextName(); // consume key
					if (parseThreadHash(consumer, reader)) {
						++rv;
					}
				}
				reader.endObject();
			} else {
				reader.skipValue();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return rv;
	}

	/**
	 * Parses one thread hash from the stream; true only when it held a "topic" and the thread was
	 * handed to the consumer.
	 */
	public boolean parseThreadData(final InputStream ins,
			final InfoConsumer<ThreadInfo> consumer) {
		return parseThreadHash(consumer, getJsonReader(ins));
	}

	/**
	 * Expects a root object with "topic", "users" and "messages" keys in any order. Messages are
	 * streamed straight to the consumer only when topic and a non-empty user list were already
	 * seen earlier in the object; otherwise they are buffered and delivered after the object
	 * closes, so every message still gets its thread. The returned value is the size of the
	 * buffered list, so it is 0 when the messages were streamed directly or the root is not an
	 * object.
	 */
	public int parseThreadMessages(final InputStream ins,
			final InfoConsumer<MessageInfo> consumer) {

		final List<MessageInfo> messages = new LinkedList<MessageInfo>();
		final JsonReader reader = getJsonReader(ins);
		try {
			ThreadInfo threadInfo = null;
			final List<UserInfo> users = new LinkedList<UserInfo>();
			boolean streamed = false;
			if (reader.peek() == JsonToken.BEGIN_OBJECT) {
				reader.beginObject();
				while (reader.hasNext()) {
					final String key = reader.nextName(); // consume key
					if ("topic".equals(key)) {
						threadInfo = parseThread(reader);
					} else if ("users".equals(key)) {
						users.addAll(parseUserList(reader));
					} else if ("messages".equals(key)) {
						// Both topic and users must precede "messages" for streaming, because
						// users are attached to the thread before any message is handed out.
						if (threadInfo != null && !users.isEmpty()) {
							// stream the messages
							for (final UserInfo u : users) {
								threadInfo.addUser(u);
							}
							parseMessageList(consumer, reader, threadInfo);
							streamed = true;
						} else {
							// we don't have user info so delay streaming
							messages.addAll(parseMessageList(reader));
						}
					} else {
						reader.skipValue();
					}
				}
				reader.endObject();

				// Delayed delivery: users are attached only when the thread is known, and messages
				// are consumed even without a thread, just without one set.
				if (!streamed && !messages.isEmpty()) {
					// for delays streaming the messages
					if (threadInfo != null && !users.isEmpty()) {
						for (final UserInfo u : users) {
							threadInfo.addUser(u);
						}
					}
					for (final MessageInfo m : messages) {
						if (threadInfo != null) {
							m.setThread(threadInfo);
						}
						consumer.consume(m);
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return messages.size();
	}

	/**
	 * Parses a single message object; true when parsing succeeded and the message was consumed,
	 * false when parseMessage returned null.
	 */
	public boolean parseMessageData(final InputStream ins,
			final InfoConsumer<MessageInfo> consumer) {
		final MessageInfo info = parseMessage(getJsonReader(ins));
		if (info != null) {
			consumer.consume(info);
			return true;
		}
		return false;
	}

	/**
	 * The reader must be positioned at an object mapping user ids to read timestamps in seconds.
	 * Each non-empty user id yields one ReadReceipts for topicId, with the timestamp converted to
	 * milliseconds and truncated by the long cast, e.g. 12.3456 becomes 12345. Empty keys have
	 * their value skipped and are not counted.
	 */
	int parseThreadReadReceipts(final String topicId, final JsonReader reader,
			final InfoConsumer<ReadReceipts> consumer) throws IOException {

		int rc = 0;
		reader.beginObject();
		while (reader.hasNext()) {
			final String userId = reader.nextName(); // consume key
			if (!TextUtils.isEmpty(userId)) {
				final ReadReceipts rr = new ReadReceipts();
				// api times are on seconds as a double - instead we use ms
				rr.setTimeStamp((long) (reader.nextDouble() * 1000.0d));
				rr.setUserId(userId);
				rr.setThreadId(topicId);
				consumer.consume(rr);
				++rc;
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();
		return rc;
	}

	/**
	 * Unlike most stream entry points here, IOExceptions propagate to the caller instead of being
	 * printed.
	 */
	public int parseReadReceipts(final InputStream in,
			final InfoConsumer<ReadReceipts> consumer) throws IOException {
		final JsonReader reader = getJsonReader(in);
		return parseReadReceipts(reader, consumer);
	}

	/**
	 * Expects a root object mapping topic ids to per-user timestamp objects and returns the total
	 * receipts delivered, e.g. {"t1":{"u1":..,"u2":..},"t2":{"u3":..}} gives 3. Any root that is
	 * not an object is left unread and yields 0.
	 */
	int parseReadReceipts(final JsonReader reader,
			final InfoConsumer<ReadReceipts> consumer) throws IOException {

		int rc = 0;
		final JsonToken token = reader.peek();
		if (JsonToken.BEGIN_OBJECT.equals(token)) {
			// array mode is not supported
			reader.beginObject();
			while (reader.hasNext()) {
				final String topicId = reader.nextName();
				if (!TextUtils.isEmpty(topicId)) {
					rc += parseThreadReadReceipts(topicId, reader, consumer);
				} else {
					reader.skipValue();
				}
			}
			reader.endObject();
		}
		return rc;
	}

	/**
	 * Expects a root object with "self" and "contacts"; self goes to ownConsumer and each contact
	 * to contactConsumer as it is parsed. The result is true only when a self user was parsed,
	 * regardless of how many contacts arrived.
	 */
	public boolean parseUserIndex(final InputStream ins,
			final InfoConsumer<UserInfo> ownConsumer,
			final InfoConsumer<UserInfo> contactConsumer) {
		boolean rv = false;
		try {
			final JsonReader reader = getJsonReader(ins);
			reader.beginObject();
			while (reader.hasNext()) {
				final String key = reader.nextName(); // consume key
				if ("self".equals(key)) {
					final UserInfo self = parseUser(reader);
					if (self != null) {
						rv = true; // got self!
						ownConsumer.consume(self);
					}
				} else if ("contacts".equals(key)) {
					parseUserList(contactConsumer, reader);
				} else {
					reader.skipValue();
				}
			}
			reader.endObject();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return rv;
	}

	/**
	 * Returns how many non-null users were delivered from an array or keyed-object root.
	 */
	public int parseUserList(final InputStream ins,
			final InfoConsumer<UserInfo> consumer) {
		final JsonReader reader = getJsonReader(ins);
		return parseUserList(consumer, reader);
	}

	/**
	 * Returns null when the user object could not be read.
	 */
	public UserInfo parseSingleUser(final InputStream ins) {
		final JsonReader reader = getJsonReader(ins);
		return parseUser(reader);
	}

	/**
	 * InputStreamReader without a charset uses the platform default, unlike the explicit UTF-8
	 * decoding in the org.json paths.
	 */
	public JsonReader getJsonReader(final InputStream ins) {
		return new JsonReader(new InputStreamReader(ins));
	}

	/**
	 * Collects "topic", "users" and "latest_message" in whatever order they appear, then assembles
	 * them after the object closes. Each user is stamped with the thread id before being added.
	 * The thread is consumed, and true returned, only when "topic" was present; on IOException
	 * nothing is consumed.
	 */
	protected boolean parseThreadHash(
			final InfoConsumer<ThreadInfo> consumer, final JsonReader reader) {
		boolean rv = false;
		ThreadInfo t = null;
		List<UserInfo> users = null;
		MessageInfo message = null;
		try {
			reader.beginObject();
			while (reader.hasNext()) {
				final String key = reader.nextName();
				if ("topic".equals(key)) {
					t = parseThread(reader);
				} else if ("users".equals(key)) {
					users = parseUserList(reader);
				} else if ("latest_message".equals(key)) {
					message = parseMessage(reader);
				} else {
					reader.skipValue();
				}
			}
			reader.endObject();
			if (t != null) {
				if (users != null) {
					for (final UserInfo u : users) {
						u.setThreadId(t.getId());
						t.addUser(u);
					}
				}
				if (message != null) {
					t.setLatestMessage(message);
				}
				rv = true;
				consumer.consume(t);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return rv;
	}

	/**
	 * The consumer is called even when parseThread returned null, so it receives null on a read
	 * failure.
	 */
	public void parseSingleThread(final InputStream ins,
			final InfoConsumer<ThreadInfo> consumer) {
		final ThreadInfo thread = parseThread(getJsonReader(ins));
		consumer.consume(thread);
	}

	/**
	 * Only the "id" key is kept; every other topic field is skipped. Returns null on IOException.
	 */
	protected ThreadInfo parseThread(final JsonReader reader) {
		ThreadInfo t = null;
		try {
			reader.beginObject();
			t = new ThreadInfo();
			while (reader.hasNext()) {
				final String key = reader.nextName();
				if ("id".equals(key)) {
					t.setId(reader.nextString());
				} else {
					reader.skipValue();
				}
			}
			reader.endObject();
		} catch (IOException e) {
			e.printStackTrace();
			t = null;
		}
		return t;
	}

	/**
	 * Collects into a list by adapting the consumer-based overload; the null check guards the list
	 * even though that overload never passes null.
	 */
	protected List<UserInfo> parseUserList(final JsonReader reader) {
		final LinkedList<UserInfo> list = new LinkedList<UserInfo>();
		parseUserList(new InfoConsumer<UserInfo>() {
			@Override
			public void consume(final UserInfo i) {
				if (i != null) {
					list.add(i);
				}
			}
		}, reader);
		return list;
	}

	/**
	 * Handles an array of user objects or an object whose values are user objects, delivering each
	 * non-null user and returning their count. A root of any other type is skipped and 0 returned;
	 * an IOException ends the loop with the count so far.
	 */
	protected int parseUserList(final InfoConsumer<UserInfo> consumer,
			final JsonReader reader) {
		int c = 0;
		try {
			if (reader.peek() == JsonToken.BEGIN_ARRAY) {
				reader.beginArray();
				while (reader.hasNext()) {
					final UserInfo info = parseUser(reader);
					if (info != null) {
						++c;
						consumer.consume(info);
					}
				}
				reader.endArray();
			} else if (reader.peek() == JsonToken.BEGIN_OBJECT) {
				reader.beginObject();
				while (reader.hasNext()) {
					reader.nextName(); // consume key
					final UserInfo info = parseUser(reader);
					if (info != null) {
						++c;
						consumer.consume(info);
					}
				}
				reader.endObject();
			} else {
				reader.skipValue();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return c;
	}

	/**
	 * Fills a UserInfo from known keys and skips the rest; returns null on IOException.
	 */
	public UserInfo parseUser(final JsonReader reader) {
		UserInfo u = null;
		try {
			reader.beginObject();
			u = new UserInfo();
			while (reader.hasNext()) {
				final String key = reader.nextName();
				if ("id".equals(key)) {
					u.setId(reader.nextString());
				} else if ("image_url".equals(key)) {
					// image_url may be JSON null, and nextString would fail on it, so it is peeked
					// and skipped in that case.
					if (!JsonToken.NULL.equals(reader.peek())) {
						u.setIconUrl(reader.nextString());
					} else {
						reader.skipValue();
					}
				} else if ("phone".equals(key)) {
					u.setPhone(reader.nextString());
				} else if ("phone_hash".equals(key)) {
					u.setPhoneHash(reader.nextString());
				} else if ("email".equals(key)) {
					u.setEmail(reader.nextString());
				} else if ("email_hash".equals(key)) {
					u.setEmailHash(reader.nextString());
				} else if ("first_name".equals(key)) {
					u.setFirstName(reader.nextString());
				} else if ("last_name".equals(key)) {
					u.setLastName(reader.nextString());
				} else {
					reader.skipValue();
				}
			}
			reader.endObject();
		} catch (IOException e) {
			e.printStackTrace();
			u = null;
		}
		return u;
	}

	/**
	 * Wraps the consumer so each message gets the thread set before forwarding, and error
	 * callbacks pass through unchanged. With a null thread, messages reach the consumer as parsed.
	 */
	protected void parseMessageList(final InfoConsumer<MessageInfo> consumer,
			final JsonReader reader, final ThreadInfo thread) {
		if (thread != null) {
			parseMessageList(new InfoConsumer<MessageInfo>() {
				@Override
				public void consume(final MessageInfo i) {
					i.setThread(thread);
					consumer.consume(i);
				}

				@Override
				public void error(final String id, final String msg) {
					consumer.error(id, msg);
				}
			}, reader);
		} else {
			parseMessageList(consumer, reader);
		}
	}

	/**
	 * Buffers all parsed messages for callers that must wait for data appearing later in the same
	 * object.
	 */
	protected LinkedList<MessageInfo> parseMessageList(final JsonReader reader) {
		final LinkedList<MessageInfo> messages = new LinkedList<MessageInfo>();
		parseMessageList(new InfoConsumer<MessageInfo>() {
			@Override
			public void consume(final MessageInfo i) {
				if (i != null) {
					messages.add(i);
				}
			}
		}, reader);
		return messages;
	}

	/**
	 * Same array-or-keyed-object handling as the user list: returns how many non-null messages
	 * were delivered, skips any other root, and stops at an IOException.
	 */
	protected int parseMessageList(final InfoConsumer<MessageInfo> consumer,
			final JsonReader reader) {
		int c = 0;
		try {
			if (reader.peek() == JsonToken.BEGIN_ARRAY) {
				reader.beginArray();
				while (reader.hasNext()) {
					final MessageInfo info = parseMessage(reader);
					if (info != null) {
						++c;
						consumer.consume(info);
					}
				}
				reader.endArray();
			} else if (reader.peek() == JsonToken.BEGIN_OBJECT) {
				reader.beginObject();
				while (reader.hasNext()) {
					reader.nextName(); // consume key
					final MessageInfo info = parseMessage(reader);
					if (info != null) {
						++c;
						consumer.consume(info);
					}
				}
				reader.endObject();
			} else {
				reader.skipValue();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return c;
	}

	/**
	 * Builds a MessageInfo whose type starts as TEXT, is adjusted as keys arrive, and is settled
	 * after the loop, because keys can appear in any order. IOException yields null.
	 */
	protected MessageInfo parseMessage(final JsonReader reader) {
		MessageInfo info = null;
		try {
			reader.beginObject();
			info = new MessageInfo();
			info.setMessageType(MessageType.TEXT);
			// Photos and videos share this list, so the final pass sees every attachment of the
			// message.
			final ArrayList<AttachmentInfo> photoi = new ArrayList<AttachmentInfo>();
			boolean issticker = false;
			while (reader.hasNext()) {
				final String key = reader.nextName();
				if ("id".equals(key)) {
					info.setId(reader.nextString());
				} else if ("body".equals(key)) {
					info.setBody(reader.nextString());
				} else if ("sender_id".equals(key)) {
					info.setSenderId(reader.nextString());
				} else if ("topic_id".equals(key)) {
					info.setThreadId(reader.nextString());
				} else if ("photos".equals(key)) {
					photoi.addAll(parsePhotoInfoString(reader.nextString()));
					// Keeps a sticker flag that came earlier from being overwritten by the photo
					// type during the loop.
					if (!MessageType.STICKER.equals(info.getMessageType())) {
						if (photoi.size() > 0) {
							info.setMessageType(MessageType.IMAGE);
						}
					}
				} else if ("videos".equals(key)) {
					photoi.addAll(parseVideoInfoString(reader.nextString()));
					if (!MessageType.STICKER.equals(info.getMessageType())) {
						if (photoi.size() > 0) {
							info.setMessageType(MessageType.VIDEO);
						}
					}
				} else if ("send_date".equals(key)) {
					// api times are on seconds as a double - instead we use ms
					final double d = Double.valueOf(reader.nextString());
					info.setSentTs((long) (d * 1000.0d));
				} else if ("audio_url".equals(key)) {
					info.setAudioAttachmentUrl(reader.nextString());
					info.setMessageType(MessageType.AUDIO);
				} else if ("audio_duration".equals(key)) {
					info.setAudioDuration(reader.nextDouble());
				} else if ("is_sticker".equals(key)) {
					// The flag arrives as an integer string; any nonzero value marks a sticker,
					// and a non-integer throws NumberFormatException, which is not caught here.
					final String stickerVal = reader.nextString();
					if (!TextUtils.isEmpty(stickerVal)
							&& Integer.valueOf(stickerVal) != 0) {
						issticker = true;
						info.setMessageType(MessageType.STICKER);
					}
				} else if ("is_system".equals(key)) {
					// No empty check here, so an empty string also throws NumberFormatException
					// out of this method.
					final String systemStr = reader.nextString();
					if (Integer.valueOf(systemStr) != 0) {
						info.setMessageType(MessageType.SYSTEM);
					}
				} else {
					reader.skipValue();
				}
			}

			// Final type resolution. Attachments get thread and message ids now because "id" and
			// "topic_id" may follow "photos" or "videos". Any attachment without a video path
			// forces IMAGE unless the type is STICKER, so a photo plus a video ends as IMAGE,
			// while videos alone stay VIDEO. Without attachments a non-empty audio URL gives
			// AUDIO; otherwise everything except SYSTEM falls back to TEXT.
			if (photoi.size() > 0) {
				for (final AttachmentInfo p : photoi) {
					p.setThreadId(info.getThreadId());
					p.setMessageId(info.getId());

					if ((p.getVideoPath() == null)
							&& !info.getMessageType().equals(
									MessageType.STICKER)) {
						info.setMessageType(MessageType.IMAGE);
					}
				}
				info.attachPhotoCollection(photoi);
			} else if ((info.getAudioAttachmentUrl() != null)
					&& !info.getAudioAttachmentUrl().equals("")) {
				info.setMessageType(MessageType.AUDIO);
			} else {
				if (!info.getMessageType().equals(MessageType.SYSTEM)) {
					info.setMessageType(MessageType.TEXT);
				}
			}
			reader.endObject();
			// Applied last so a sticker flag wins over every type chosen above, including SYSTEM,
			// IMAGE and AUDIO.
			if (issticker) {
				info.setMessageType(MessageType.STICKER);
			}
		} catch (IOException e) {
			e.printStackTrace();
			info = null;
		}

		return info;
	}

	/**
	 * Same whole-stream read and org.json parse as the upgrade path, with log lines for each
	 * failure; returns null when reading fails or the JSON is invalid.
	 */
	public AdInfo parseAd(final BufferedInputStream ins) {
		AdInfo info = null;
		JSONObject jsonObject;
		BufferedReader rd;
		String jstr = "";

		try {
			rd = new BufferedReader(new InputStreamReader(ins, "utf-8"), 8);
			StringBuilder sblJson = new StringBuilder();

			String line;

			while ((line = rd.readLine()) != null) {
				sblJson.append(line);
			}

			ins.close();
			rd.close();
			jstr = sblJson.toString();

		} catch (Exception ex) {
			ex.printStackTrace();
			Log.e("StreamJsonParser", "Input Stream Empty or invalid inputsteam");
			return info;
		}

		try {
			jsonObject = new JSONObject(jstr);
			info = new AdInfo(jsonObject);
		} catch (JSONException e) {
			e.printStackTrace();
			Log.e("StreamJsonParser", "Json Parsing Error Exception");
		}

		return info;
	}

	/**
	 * Each array element, or a single root object, becomes one EarnInfo carrying featured goals,
	 * and results reach the caller through the consumer. Any other root token is left unread.
	 */
	public ArrayList<RedeemInfo> parseGoalObject(final BufferedInputStream ins, InfoConsumer<EarnInfo> consumer)
			throws IOException {
		ArrayList<RedeemInfo> rv = new ArrayList<RedeemInfo>();
		JsonReader reader = this.getJsonReader(ins);

		if (reader.peek() == JsonToken.BEGIN_ARRAY) {
			reader.beginArray();
			while (reader.hasNext()) {
				EarnInfo i = buildGoalInfo(reader);
				consumer.consume(i);

			}
			reader.endArray();
		} else if (reader.peek() == JsonToken.BEGIN_OBJECT) {
			EarnInfo i = buildGoalInfo(reader);
			consumer.consume(i);
		}
		return rv;
	}

	/**
	 * Each array element, or a single root object, becomes one RedeemInfo passed to the consumer;
	 * any other root token is left unread and IOExceptions propagate.
	 */
	public ArrayList<RedeemInfo> parseRedeemObject(
			final BufferedInputStream ins, InfoConsumer<RedeemInfo> consumer)
			throws IOException {

		ArrayList<RedeemInfo> rv = new ArrayList<RedeemInfo>();
		JsonReader reader = this.getJsonReader(ins);

		if (reader.peek() == JsonToken.BEGIN_ARRAY) {
			reader.beginArray();
			while (reader.hasNext()) {
				RedeemInfo i = buildRedeemInfo(reader);
				consumer.consume(i);
			}
			reader.endArray();
		} else if (reader.peek() == JsonToken.BEGIN_OBJECT) {
			RedeemInfo i = buildRedeemInfo(reader);
			consumer.consume(i);
		}
		return rv;
	}

	/**
	 * Reads one user record; keys that are absent leave the hashes null and points 0.
	 */
	public SmugApiConnector.UsersData parseUserData(final JsonReader reader) throws IOException {

		String email_hash = null;
		String phone_hash = null;
		int points = 0;

		reader.beginObject();
		while (reader.hasNext()) {
			String key = reader.nextName();
			if (key.equals("email_hash")) {
				email_hash = reader.nextString();
			} else if (key.equals("phone_hash")) {
				phone_hash = reader.nextString();
			} else if (key.equals("points")) {
				points = reader.nextInt();
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();

		return new SmugApiConnector.UsersData(email_hash, phone_hash, points);
	}

	/**
	 * Every field is read with nextString, which also accepts JSON numbers, so "points" and
	 * "cash_value" may arrive as numbers; absent keys stay null.
	 */
	private RedeemInfo buildRedeemInfo(final JsonReader reader)
			throws IOException {
		String id = null;
		String offer_type = null;
		String offer_name = null;
		String offer_description = null;
		String offer_pitch = null;
		String offer_image = null;
		String points = null;
		String cash_value = null;

		reader.beginObject();
		while (reader.hasNext()) {
			String key = reader.nextName();
			if (key.equals("id")) {
				id = reader.nextString();
			} else if (key.equals("offer_type")) {
				offer_type = reader.nextString();
			} else if (key.equals("offer_name")) {
				offer_name = reader.nextString();
			} else if (key.equals("offer_description")) {
				offer_description = reader.nextString();
			} else if (key.equals("offer_pitch")) {
				offer_pitch = reader.nextString();
			} else if (key.equals("offer_image")) {
				offer_image = reader.nextString();
			} else if (key.equals("points")) {
				points = reader.nextString();
			} else if (key.equals("cash_value")) {
				cash_value = reader.nextString();
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();
		return new RedeemInfo(id, offer_type, offer_name, offer_description,
				offer_pitch, offer_image, points, cash_value);
	}

	/**
	 * Reads an array of goal line objects into a list in their original order.
	 */
	private ArrayList<EarnInfo> readNode(JsonReader reader) throws IOException {
		ArrayList<EarnInfo> earnings = new ArrayList<EarnInfo>();

		reader.beginArray();
		while (reader.hasNext()) {

			EarnInfo earn = getObjects(reader);
			earnings.add(earn);
		}
		reader.endArray();
		return earnings;
	}

	/**
	 * Absent keys default to empty strings rather than null.
	 */
	private EarnInfo getObjects(JsonReader reader) throws IOException {
		String id = "";
		String line_1 = "";
		String line_2 = "";
		String line_3 = "";
		String line_4 = "";
		String line_5 = "";
		reader.beginObject();
		while (reader.hasNext()) {
			String key = reader.nextName();
			if (key.equals("id")) {
				id = reader.nextString();
			} else if (key.equals("line_1")) {
				line_1 = reader.nextString();
			} else if (key.equals("line_2")) {
				line_2 = reader.nextString();
			} else if (key.equals("line_3")) {
				line_3 = reader.nextString();
			} else if (key.equals("line_4")) {
				line_4 = reader.nextString();
			} else if (key.equals("line_5")) {
				line_5 = reader.nextString();
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();
		return new EarnInfo(id, line_1, line_2, line_3, line_4, line_5);
	}

	/**
	 * Peeks after each key so only array values are read as "main" (top goals) or "bottom" (bottom
	 * goals), while non-array values under those keys are skipped. The goals are packed into a
	 * FeaturedGoalsInfo inside an otherwise blank EarnInfo so they can travel through the EarnInfo
	 * consumer.
	 */
	private EarnInfo buildGoalInfo(JsonReader reader) throws IOException {
		ArrayList<EarnInfo> earnings_top = new ArrayList<EarnInfo>();
		ArrayList<EarnInfo> earnings_bottom = new ArrayList<EarnInfo>();
		String version = "";
		reader.beginObject();
		while (reader.hasNext()) {
			String key = reader.nextName();
			JsonToken js = reader.peek();
			if (js.equals(JsonToken.BEGIN_ARRAY)) {
				if (key.equals("main")) {
					earnings_top = readNode(reader);
				} else if (key.equals("bottom")) {
					earnings_bottom = readNode(reader);
				} else {
					reader.skipValue();
				}
			} else if (key.equals("version")) {
				version = reader.nextString();
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();
		FeaturedGoalsInfo fgi = new FeaturedGoalsInfo(earnings_top, earnings_bottom);
		fgi.setVersion(version);
		EarnInfo ei = new EarnInfo("", "", "", "", "", "");
		ei.setFeaturedGoalsInfo(fgi);
		return ei;
	}

	/**
	 * Accepts a root array or a root object whose values are history entries; the first token is
	 * remembered to consume a key per entry and to close the matching container. The reader, and
	 * with it the stream, is closed after a complete parse. Any other root returns 0 without
	 * reading anything.
	 */
	public int parseRedeemHistoryObjects(
			final BufferedInputStream inputStream,
			InfoConsumer<RedeemHistoryInfo> consumer) throws IOException {
		int objectsProcessed = 0;
		final JsonReader reader = this.getJsonReader(inputStream);
		final JsonToken token = reader.peek();

		if (token.equals(JsonToken.BEGIN_ARRAY)) {
			reader.beginArray();
		} else if (token.equals(JsonToken.BEGIN_OBJECT)) {
			reader.beginObject();
		} else {
			return objectsProcessed;
		}

		while (reader.hasNext()) {
			if (token.equals(JsonToken.BEGIN_OBJECT)) {
				reader.nextName(); // consume key
			}
			final RedeemHistoryInfo i = this.parseRedeemHistoryObject(reader);
			consumer.consume(i);
			objectsProcessed++;
		}

		if (token.equals(JsonToken.BEGIN_ARRAY)) {
			reader.endArray();
		} else if (token.equals(JsonToken.BEGIN_OBJECT)) {
			reader.endObject();
		}

		if (reader != null) {
			reader.close();
		}
		return objectsProcessed;
	}

	/**
	 * Reads all fields as strings, leaving absent ones null; the constructor takes them in its own
	 * order, not the order read here.
	 */
	RedeemHistoryInfo parseRedeemHistoryObject(final JsonReader reader)
			throws IOException {

		String id = null;
		String type = null;
		String code = null;
		String name = null;
		String image = null;
		String cashValue = null;
		String description = null;
		String paypalTransaction = null;
		String date = null;
		String amount = null;

		reader.beginObject();
		while (reader.hasNext()) {
			final String key = reader.nextName();
			if ("id".equals(key)) {
				id = reader.nextString();
			} else if ("type".equals(key)) {
				type = reader.nextString();
			} else if ("amount".equals(key)) {
				amount = reader.nextString();
			} else if ("code".equals(key)) {
				code = reader.nextString();
			} else if ("date".equals(key)) {
				date = reader.nextString();
			} else if ("cash_value".equals(key)) {
				cashValue = reader.nextString();
			} else if ("name".equals(key)) {
				name = reader.nextString();
			} else if ("image".equals(key)) {
				image = reader.nextString();
			} else if ("description".equals(key)) {
				description = reader.nextString();
			} else if ("paypal_transaction".equals(key)) {
				paypalTransaction = reader.nextString();
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();

		return new RedeemHistoryInfo(id, type, name, image, amount, date, code,
				cashValue, description, paypalTransaction);
	}

	/**
	 * Decodes comma-separated video groups of four fields (video path, remote id, thumbnail path,
	 * duration) or five (plus an integer timeout). Divisibility by 4 is tested first, so 20 fields
	 * are read as five 4-field groups. If the field count fits neither, the list is empty; each
	 * attachment's ordinal is its index in the list.
	 */
	public static List<AttachmentInfo> parseVideoInfoString(String videoInfo) {
		StringTokenizer tokens = new StringTokenizer(videoInfo, ",");
		ArrayList<AttachmentInfo> attachmentInfos = new ArrayList<AttachmentInfo>();
		String[] vi = videoInfo.split(",");

		// to handle both versions
		if (vi.length % 4 == 0) {
			while (tokens.hasMoreTokens()) {
				AttachmentInfo photo = new AttachmentInfo();
				if (tokens.hasMoreTokens()) {
					photo.setVideoPath(tokens.nextToken());
				} else {
					break;
				}
				if (tokens.hasMoreTokens()) {
					photo.setRemoteResourceId(tokens.nextToken());
				} else {
					break;
				}
				if (tokens.hasMoreTokens()) {
					photo.setPhotoPath(tokens.nextToken());
				} else {
					break;
				}

				if (tokens.hasMoreTokens()) {
					photo.setVideoDuration(tokens.nextToken());
				} else {
					break;
				}
				photo.setOrdinal(attachmentInfos.size());
				attachmentInfos.add(photo);
			}
		} else if (vi.length % 5 == 0) {
			while (tokens.hasMoreTokens()) {
				AttachmentInfo photo = new AttachmentInfo();
				if (tokens.hasMoreTokens()) {
					photo.setVideoPath(tokens.nextToken());
				} else {
					break;
				}
				if (tokens.hasMoreTokens()) {
					photo.setRemoteResourceId(tokens.nextToken());
				} else {
					break;
				}
				if (tokens.hasMoreTokens()) {
					photo.setPhotoPath(tokens.nextToken());
				} else {
					break;
				}

				if (tokens.hasMoreTokens()) {
					photo.setVideoDuration(tokens.nextToken());
				} else {
					break;
				}

				// Read without a hasMoreTokens check, and a non-integer timeout throws
				// NumberFormatException.
				photo.setTimeout(Integer.parseInt(tokens.nextToken()));

				photo.setOrdinal(attachmentInfos.size());
				attachmentInfos.add(photo);
			}
		}
		return attachmentInfos;
	}

	/**
	 * Each token starting with "http" begins an attachment; up to two following tokens that do not
	 * start with "http" become its remote id and then its integer timeout. Example: tokens
	 * A,77,30,B where A and B start with "http" give two attachments, the first with id 77 and
	 * timeout 30 and the second with only a path. Stray tokens before any "http" token are
	 * skipped; the prefix test runs before trimming, so a token with leading spaces is not
	 * recognised.
	 */
	public static List<AttachmentInfo> parsePhotoInfoString(String photoInfo) {

		ArrayList<AttachmentInfo> parsed = new ArrayList<AttachmentInfo>();

		final String photos[] = photoInfo.split(",");
		int k = 0;
		while (k < photos.length) {
			if (photos[k].startsWith("http")) {
				final AttachmentInfo a = new AttachmentInfo();
				a.setOrdinal(parsed.size());
				a.setPhotoPath(photos[k].trim());
				++k;

				if (k < photos.length) {
					if (!photos[k].startsWith("http")) {
						a.setRemoteResourceId(photos[k].trim());
						++k;
					}
				}

				if (k < photos.length) {

					if (!photos[k].startsWith("http")) {
						// A non-integer third token throws NumberFormatException out of this
						// method.
						a.setTimeout(Integer.parseInt(photos[k].trim()));
						++k;
					}
				}

				parsed.add(a);
			} else {
				++k;
			}
		}

		return parsed;
	}

	/**
	 * Returns null when the response could not be read.
	 */
	public AttachmentInfo parseVideoUploadResponse(InputStream ins) {
		AttachmentInfo info = null;
		try {
			info = parseVideoUploadResponse(getJsonReader(ins));
		} catch (IOException e) {
			e.printStackTrace();
		}
		return info;
	}

	/**
	 * Maps the upload response onto an attachment: "url" is the video path, "thumbnail_url" the
	 * photo path, plus remote id and duration as a string.
	 */
	AttachmentInfo parseVideoUploadResponse(JsonReader reader)
			throws IOException {
		final AttachmentInfo info = new AttachmentInfo();
		reader.beginObject();
		while (reader.hasNext()) {
			final String key = reader.nextName();
			if ("url".equals(key)) {
				info.setVideoPath(reader.nextString());
			} else if ("id".equals(key)) {
				final String remoteVideoId = reader.nextString();
				info.setRemoteResourceId(remoteVideoId);
			} else if ("duration".equals(key)) {
				info.setVideoDuration(reader.nextString());
			} else if ("thumbnail_url".equals(key)) {
				info.setPhotoPath(reader.nextString());
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();
		return info;
	}

	/**
	 * Returns null when the response could not be read.
	 */
	public AttachmentInfo parsePhotoUploadResponse(InputStream ins) {
		AttachmentInfo info = null;
		try {
			info = parsePhotoUploadResponse(getJsonReader(ins));
		} catch (IOException e) {
			e.printStackTrace();
		}
		return info;
	}

	/**
	 * Maps the photo upload response: "url" becomes the photo path and "id" the remote resource
	 * id; other keys are skipped.
	 */
	AttachmentInfo parsePhotoUploadResponse(JsonReader reader)
			throws IOException {
		final AttachmentInfo info = new AttachmentInfo();
		reader.beginObject();
		while (reader.hasNext()) {
			final String key = reader.nextName();
			if ("url".equals(key)) {
				info.setPhotoPath(reader.nextString());
			} else if ("id".equals(key)) {
				final String remotePhotoId = reader.nextString();
				info.setRemoteResourceId(remotePhotoId);
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();
		return info;
	}
}
