/*
 * Runs HTTP requests as Runnable tasks on a supplied ExecutorService and keeps each running task's
 * Future so it can be cancelled. A caller creates a NetworkTask with createTask, adds form
 * arguments, then calls the task's enqueue, which stores a weak context reference and submits it.
 * When run, the task sends a GET with a query string or a POST with a JSON body, hands the
 * response stream to its NetworkHandler, and always removes itself from the running map at the
 * end.
 */
package com.evdavex.smugchat.net;

import android.content.Context;
import android.os.Build;

import com.evdavex.smugchat.SmugApplication;
import com.evdavex.smugchat.info.parse.StreamJsonWriter;
import com.google.gson.stream.JsonWriter;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public class NetworkSpool {
	public enum HTTP_METHOD {
		GET, POST,
	}

	private final ExecutorService processor;
	/**
	 * Guarded by synchronizing on the map itself; an entry lives from submission until the task
	 * finishes or is cancelled.
	 */
	private final HashMap<NetworkTask, Future> runningTasks = new HashMap<NetworkTask, Future>();

	public NetworkSpool(ExecutorService doer) {
		super();
		processor = doer;
	}

	protected void reportFinished(NetworkTask task) {
		synchronized (runningTasks) {
			runningTasks.remove(task);
		}
	}

	public void enqueue(Context ctx, NetworkTask networkTask) {
		synchronized (runningTasks) {
			runningTasks.put(networkTask, processor.submit(networkTask));
		}
	}

	public NetworkTask createTask(URL url, NetworkHandler hand) {
		return new NetworkTask(this, url, hand);
	}

	public NetworkTask createTask(URL url, NetworkHandler hand, HTTP_METHOD meth) {
		return new NetworkTask(this, url, meth, hand);
	}

	/**
	 * Tasks that have already finished are no longer in the map, so cancelling them does nothing.
	 */
	public void cancelTask(NetworkTask networkTask, boolean mayInterrupt) {
		synchronized (runningTasks) {
			if (runningTasks.containsKey(networkTask)) {
				runningTasks.remove(networkTask).cancel(mayInterrupt);
			}
		}
	}

	/**
	 * Arguments are keyed by name, so setting the same name again replaces the earlier value.
	 */
	public static class NetworkTask implements Runnable {

		/**
		 * Weak so that a queued task does not keep its context alive; once the context is
		 * collected, run skips the request.
		 */
		private WeakReference<Context> lifespanContext;

		private final HashMap<String, HttpFormArgument> args = new HashMap<String, HttpFormArgument>();
		private final NetworkSpool spool;
		/**
		 * Starts true, so every task is context-bound unless this field is changed.
		 */
		private boolean contextBound = true;
		private final NetworkHandler networkAfter;
		private URL url;
		private HTTP_METHOD meth;

		protected NetworkTask(NetworkSpool spool, URL url, HTTP_METHOD meth,
				NetworkHandler hand) {
			super();
			this.url = url;
			this.meth = meth;
			this.networkAfter = hand;
			this.spool = spool;
		}

		protected NetworkTask(NetworkSpool spool, URL url, NetworkHandler hand) {
			super();
			this.url = url;
			meth = HTTP_METHOD.POST;
			this.networkAfter = hand;
			this.spool = spool;
		}

		public NetworkTask setArgument(String arg, String val) {
			args.put(arg, new HttpFormArgument(arg, val));
			return this;
		}

		public NetworkTask setArgument(Map<String, String> vals) {
			for (Map.Entry<String, String> entry : vals.entrySet()) {
				args.put(entry.getKey(), new HttpFormArgument(entry.getKey(), entry.getValue()));
			}
			return this;
		}

		public NetworkTask setArgument(String arg, Collection<String> val) {
			args.put(arg, new HttpFormArgument(arg, val));
			return this;
		}

		/**
		 * The task expects to be queued through this method, since it sets the context reference
		 * that run reads.
		 */
		public NetworkTask enqueue(Context ctx) {
			if (contextBound)
				lifespanContext = new WeakReference<Context>(ctx);
			spool.enqueue(ctx, this);
			return this;
		}

		public NetworkTask bindToContext() {
			contextBound = true;
			return this;
		}

		@Override
		public void run() {
			// Requests to this host also carry the device language, the os name and every entry of
			// the application's user hash, each overwriting a same-named argument.
			if (url.toString().contains("https://m.app.example")) {
				args.put("lan", new HttpFormArgument("lan", Locale.getDefault().getLanguage()));
				args.put("os", new HttpFormArgument("os", "android"));

				Map<String, String> deviceData=SmugApplication.getInstance().getUserHash();

				setArgument(deviceData);

			}
			// A collected context skips the whole request, but the task still reports itself
			// finished below.
			if (contextBound && lifespanContext.get() != null) {
				HttpURLConnection con = null;
				try {
					StringWriter sWriter = new StringWriter();
					JsonWriter jWriter = new JsonWriter(sWriter);
					jWriter.beginObject();
					for (Map.Entry<String, HttpFormArgument> entry : args
							.entrySet()) {
						String key = entry.getKey();
						HttpFormArgument arg = entry.getValue();
						if (key != null) {
							jWriter.name(key);
							if (arg == null) {
								jWriter.nullValue();
							} else if (arg.isSingle()) {
								jWriter.value(arg.getSingleVal());
							} else {
								jWriter.beginArray();
								for (String s : arg.getListVal()) {
									jWriter.value(s);
								}
								jWriter.endArray();
							}
						}
					}
					jWriter.endObject();
					jWriter.close();
					sWriter.close();
					// The JSON built above is not sent; each method builds its own request from
					// args.
					switch (meth) {
					case GET:
						if (!args.isEmpty()) {
							StringBuilder urlString = new StringBuilder(url.toString());
							if (!urlString.toString().endsWith("?"))
								urlString.append('?');
							if (!args.isEmpty())
								urlString.append(HttpFormArgument.joinGetArguments("&", args.values()));
							// The url field now holds the extended URL, which the response check
							// below uses.
							url = new URL(urlString.toString());
						}
						con = (HttpURLConnection) pointAtServer(url).openConnection();
						con.setRequestMethod("GET");
						con.setDoInput(true);
						break;
					case POST:
						// Every POST sends JSON content-type, User-Agent and Accept headers, even
						// with no arguments and hence no body.
						con = (HttpURLConnection) pointAtServer(url).openConnection();
						con.setRequestMethod("POST");
						con.setDoInput(true);
							con.setRequestProperty("content-type",
									"application/json");
							con.setRequestProperty("User-Agent", "SmugChat Beta/"+Build.VERSION.INCREMENTAL);
							con.setRequestProperty("Accept", "*/*");
							
						// Single values are written as JSON strings and list values are handed to
						// StreamJsonWriter, so a=1 plus tags [x,y] is sent as an object holding a
						// string and a list.
						if (!args.isEmpty()) {
							con.setDoOutput(true);
							OutputStream os = con.getOutputStream();
							BufferedWriter poster = new BufferedWriter(
									new OutputStreamWriter(os, "UTF-8"));
							JsonWriter formWriter = new JsonWriter(poster);
							formWriter.beginObject();
							for (String argument : args.keySet())
							{
								HttpFormArgument arg = args.get(argument);
								formWriter.name(arg.getKeyString());
								if(arg.isSingle())
									formWriter.value(arg.getSingleVal());
								else
									StreamJsonWriter.serializeToJson(formWriter, arg.getListVal());
							}
		
							formWriter.endObject();
							formWriter.flush();
							formWriter.close();
							os.close();
						}
						break;
					}
					// The response is only read when a handler exists and the URL does not contain
					// facebook.com/null; the content length is -1 when the server gives none.
					if (networkAfter != null
							&& !url.toString().contains("facebook.com/null")) {
						BufferedInputStream is = new BufferedInputStream(
								con.getInputStream());
						long contentSize = con.getContentLength();
						networkAfter.consume(contentSize, is);
					}
				} catch (ProtocolException pEx) {
					// Protocol and I/O failures notify the handler through error().
					pEx.printStackTrace();
					if (networkAfter != null)
						networkAfter.error();
				} catch (IOException ioEx) {
					// The error stream is opened and closed so the failed connection's body is
					// released before disconnecting.
					if (con != null) {
						BufferedInputStream stream = new BufferedInputStream(
								con.getErrorStream());
						try {
							stream.close();
						} catch (IOException iox) {
							iox.printStackTrace();
						}
					}
					ioEx.printStackTrace();
					if (networkAfter != null)
						networkAfter.error();
				} catch (Exception ex) {
					// Any other failure is only printed; the handler is not told.
					ex.printStackTrace();
				}
				// Runs on every path, including after a failure, so the connection is always
				// released.
				if (con != null) {
					con.disconnect();
				}
			}
			spool.reportFinished(this);
		}
	}
	

	/**
	 * With the system property smugchat.server set (e.g. http://127.0.0.1:8080), a request goes to
	 * that server, path and query kept, instead of the host written in its URL.
	 */
	public static URL pointAtServer(URL url) throws MalformedURLException {
		String server = System.getProperty("smugchat.server");
		return server == null ? url : new URL(server + url.getFile());
	}

	/**
	 * consume gets the response length and an unread stream; error is called instead when the
	 * request fails.
	 */
	public static interface NetworkHandler {
		public void consume(long contentLength, BufferedInputStream stream);

		public void error();
	}
}
