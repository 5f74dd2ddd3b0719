package com.evdavex.smugchat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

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
	private final String session;

	/** Logs in by email (or phone) and password. */
	public Member(ChatServer server, String login, String password) {
		this.server = server;
		JsonObject answer = call("/login", null, login.contains("@") ? "email" : "phone", login, "pass", password).getAsJsonObject();
		session = answer.getAsJsonObject("session").get("id").getAsString();
		id = answer.getAsJsonObject("user").get("id").getAsString();
	}

	/** POSTs to a path with the member's session and the given key/value pairs (a String[] goes as an array). */
	public JsonObject post(String path, Object... keysAndValues) {
		return call(path, session, keysAndValues).getAsJsonObject();
	}

	/** POSTs to a path that answers a list (e.g. /topic, the member's threads). */
	public JsonArray list(String path, Object... keysAndValues) {
		return call(path, session, keysAndValues).getAsJsonArray();
	}

	private JsonElement call(String path, String sessionId, Object... kv) {
		JsonObject body = new JsonObject();
		body.addProperty("session_id", sessionId);
		for (int k = 0; k + 1 < kv.length; k += 2) {
			if (kv[k + 1] instanceof String[]) {
				JsonArray a = new JsonArray();
				for (String s : (String[]) kv[k + 1])
					a.add(s);
				body.add((String) kv[k], a);
			} else {
				body.addProperty((String) kv[k], (String) kv[k + 1]);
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
			try (InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream()) {
				return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
		} catch (java.io.IOException e) {
			throw new RuntimeException(path, e);
		}
	}

	/** Uploads a file as a multipart form with the member's session and the given text fields, as their app's uploads do. */
	public JsonObject upload(String path, String fileField, java.io.File file, String... keysAndValues) {
		org.apache.http.entity.mime.MultipartEntityBuilder form = org.apache.http.entity.mime.MultipartEntityBuilder.create()
				.addBinaryBody(fileField, file).addTextBody("session_id", session);
		for (int k = 0; k + 1 < keysAndValues.length; k += 2)
			form.addTextBody(keysAndValues[k], keysAndValues[k + 1]);
		org.apache.http.HttpEntity entity = form.build();
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.setRequestProperty("content-type", entity.getContentType().getValue());
			try (OutputStream out = con.getOutputStream()) {
				entity.writeTo(out);
			}
			try (InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream()) {
				return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
			}
		} catch (java.io.IOException e) {
			throw new RuntimeException(path, e);
		}
	}
}
