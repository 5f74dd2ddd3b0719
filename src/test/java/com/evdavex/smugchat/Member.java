/*
 * Drives the chat server over HTTP the way a second user's app would, so a test can create threads
 * and messages that the device under test then sees. The constructor logs in through the static
 * request helper and keeps the session id from the answer. post, list, openThread, send and
 * latestMessage all go through accepted, which adds that session, turns a status of 400 or above
 * into an AssertionError and returns the parsed JSON. upload sends a multipart form instead of
 * JSON but reads its answer through the same answer helper.
 */
package com.evdavex.smugchat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import chatserver.ChatServer;

/**
 * The other member of a chat: a second user on another phone, acting through the server's
 * endpoints with JSON bodies, as their own app would.
 */
public class Member {
	private final ChatServer server;
	public final String id;
	/**
	 * Session id taken from the login answer and sent as session_id with every later request made
	 * through accepted or upload.
	 */
	private final String session;

	/** Logs in by email (or phone) and password. */
	public Member(ChatServer server, String login, String password) {
		this.server = server;
		// An @ in the login picks the email field, and anything else goes as phone. accepted()
		// returns null on a refusal, so a refused login ends the constructor with a
		// NullPointerException on the next line.
		JsonObject answer = request(server, "/login", null, login.contains("@") ? "email" : "phone", login, "pass", password).accepted();
		session = answer.getAsJsonObject("session").get("id").getAsString();
		id = answer.getAsJsonObject("user").get("id").getAsString();
	}

	/** POSTs to a path with the member's session and the given key/value pairs (a String[] goes as an array); a refusal fails. */
	public JsonObject post(String path, Object... keysAndValues) {
		return accepted(path, keysAndValues).getAsJsonObject();
	}

	/** POSTs to a path that answers a list (e.g. /topic, the member's threads). */
	public JsonArray list(String path, Object... keysAndValues) {
		return accepted(path, keysAndValues).getAsJsonArray();
	}

	/**
	 * Shared by post and list: each caller chooses object or array by how it reads the element,
	 * and reading the wrong shape fails inside Gson's getAs methods.
	 */
	private JsonElement accepted(String path, Object... keysAndValues) {
		Answer answer = request(server, path, session, keysAndValues);
		if (answer.status() >= 400)
			throw new AssertionError(path + " refused: " + answer.body());
		return answer.body();
	}

	/** Starts a thread with the users of these ids; its topic id. */
	public String openThread(String... with) {
		// Because with is a String[], request sends account_id as a JSON array; the id is read
		// from the nested topic object of the answer.
		return post("/topic/create", "account_id", with).getAsJsonObject("topic").get("id").getAsString();
	}

	/** Sends a text to the thread; the server's answer. */
	public JsonObject send(String topic, String text) {
		return post("/topic/" + topic + "/send", "message", text);
	}

	/** The thread's latest message as the member's app reads it, or null. */
	public JsonObject latestMessage(String topic) {
		// latest_message may be missing or JSON null when the thread has no messages, and both
		// cases give null.
		JsonElement latest = post("/topic/" + topic).get("latest_message");
		return latest == null || latest.isJsonNull() ? null : latest.getAsJsonObject();
	}

	/**
	 * Uploads files as a multipart form with the member's session, as their app's uploads do: the
	 * parts by name, a File going as a file and a String as a text field; a refusal fails.
	 */
	public JsonObject upload(String path, Object... namesAndParts) {
		org.apache.http.entity.mime.MultipartEntityBuilder form = org.apache.http.entity.mime.MultipartEntityBuilder.create()
				.addTextBody("session_id", session);
		// Pairs are read two at a time, so with an odd count the last name is ignored. A part that
		// is not a File is cast to String, and any other type throws ClassCastException.
		for (int k = 0; k + 1 < namesAndParts.length; k += 2) {
			if (namesAndParts[k + 1] instanceof File)
				form.addBinaryBody((String) namesAndParts[k], (File) namesAndParts[k + 1]);
			else
				form.addTextBody((String) namesAndParts[k], (String) namesAndParts[k + 1]);
		}
		org.apache.http.HttpEntity entity = form.build();
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			// The content type carries the boundary the builder chose, so it has to come from the
			// built entity.
			con.setRequestProperty("content-type", entity.getContentType().getValue());
			try (OutputStream out = con.getOutputStream()) {
				entity.writeTo(out);
			}
			Answer answer = answer(con);
			if (answer.status() >= 400)
				throw new AssertionError(path + " refused: " + answer.body());
			return answer.body().getAsJsonObject();
		} catch (IOException e) {
			throw new RuntimeException(path, e);
		}
	}

	/** The server's answer to a request: its HTTP status and its JSON body. */
	public record Answer(int status, JsonElement body) {
		/** The body, or null when the server refused (status 400 and up). */
		public JsonObject accepted() {
			// On a refusal body still holds the parsed error JSON, which accepted prints in its
			// AssertionError.
			return status < 400 ? body.getAsJsonObject() : null;
		}
	}

	/**
	 * POSTs to a path as an app does: a JSON body with the session (none when null) and the given
	 * key/value pairs (a String[] goes as an array).
	 */
	public static Answer request(ChatServer server, String path, String session, Object... keysAndValues) {
		JsonObject body = new JsonObject();
		if (session != null)
			body.addProperty("session_id", session);
		for (int k = 0; k + 1 < keysAndValues.length; k += 2) {
			if (keysAndValues[k + 1] instanceof String[]) {
				JsonArray a = new JsonArray();
				for (String s : (String[]) keysAndValues[k + 1])
					a.add(s);
				body.add((String) keysAndValues[k], a);
			} else {
				// A value that is not a String[] is cast to String, so only strings and string
				// arrays can be sent.
				body.addProperty((String) keysAndValues[k], (String) keysAndValues[k + 1]);
			}
		}
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.setRequestProperty("content-type", "application/json");
			try (OutputStream out = con.getOutputStream()) {
				out.write(body.toString().getBytes(StandardCharsets.UTF_8));
			}
			return answer(con);
		} catch (IOException e) {
			throw new RuntimeException(path, e);
		}
	}

	private static Answer answer(HttpURLConnection con) throws IOException {
		int status = con.getResponseCode();
		// Below 400 the body comes from the input stream; at 400 and above getInputStream throws,
		// so the error stream is read instead. In both cases the body must parse as JSON.
		try (InputStream in = status < 400 ? con.getInputStream() : con.getErrorStream()) {
			return new Answer(status, JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
		}
	}

	/** A file the server serves, as an app downloads it. */
	public static byte[] download(String url) throws IOException {
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}

	/** The MD5 of the text in lower-case hex, as the apps hash keys and contacts. */
	public static String md5(String text) throws Exception {
		byte[] digest = java.security.MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
		// Signum 1 makes BigInteger read the 16 digest bytes as unsigned, and %032x pads with
		// zeros, so a digest starting with byte 0x0f still gives 32 characters beginning with 0f.
		return String.format("%032x", new java.math.BigInteger(1, digest));
	}
}
