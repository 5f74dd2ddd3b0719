/*
 * Downloads remote files into a cache directory and hands them to listeners, and records each
 * download both in an in-memory map and in a private preferences file keyed by the remote URL.
 * downloadFile registers the listener first, so concurrent requests for one URL share a single
 * download, then checks the map, then the preferences, and only then enqueues a GET on the
 * NetworkSpool. When that download ends, respond gives the file or an error to every queued
 * listener; URLs containing .mp4 skip the queue and answer only their own listener.
 */
package com.evdavex.smugchat.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.evdavex.smugchat.info.obj.AttachmentInfo;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.io.ByteStreams;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class FileCache {

	/**
	 * In-memory cache keyed by the URL with https rewritten to http; an entry whose file has
	 * become empty is dropped when it is looked up.
	 */
	final HashMap<String, java.io.File> downloadedFiles = new HashMap<String, File>();
	/**
	 * Listeners waiting on each key, guarded by synchronizing on this multimap; weak references
	 * let a listener be collected while its download runs, and such a listener is then skipped.
	 */
	final ArrayListMultimap<String, WeakReference<OnFileLoadedListener>> callbacks = ArrayListMultimap.create();

	final NetworkSpool nSpool;
	final java.io.File cacheDir;

	/**
	 * @param cd
	 *            directory for downloaded and temporary files
	 */
	public FileCache(File cd, NetworkSpool spool) {
		nSpool = spool;
		cacheDir = cd;
	}

	/**
	 * Create a temporary file with the given extension in the temporary files
	 * directory
	 * 
	 * @param ext
	 * @return
	 */
	public File createTempFile(String ext) {
		File tmp = null;
		// Retries until File.createTempFile returns a zero-length file; a failed attempt leaves
		// tmp null and loops again.
		while (tmp == null || tmp.length() > 0) { // prevent reuse
			try {
				String filePath = "tempfile_"
						+ (System.currentTimeMillis() % 28123);
				if (ext.indexOf(".") != 0)
					ext = "." + ext;
				tmp = File.createTempFile(filePath, ext, cacheDir);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return tmp;
	}

	public void downloadFile(final Context context, final URL url,
			final OnFileLoadedListener callback) {

		// Key for the map and listener queue, so http and https forms of one URL share an entry;
		// the preferences use the unmodified URL instead.
		final String path = url.toString().replace("https", "http");
		final Context app = context.getApplicationContext();

		synchronized (callbacks) {
			if (path.contains(".mp4")) {
				// do not callback...no video caching yet
			} else if (callbacks.containsKey(path)) {
				callbacks.put(path, new WeakReference<OnFileLoadedListener>(
						callback));
				return;
			} else {
				callbacks.put(path, new WeakReference<OnFileLoadedListener>(
						callback));
			}
		}

		// now, check the cache if the file is already locally persisted
		File cached = downloadedFiles.get(path);
		if (cached != null) {
			if (cached.length() > 0) {
				if (path.contains(".mp4"))
					callback.onFileLoaded(cached);
				else
					respond(path, cached);
				return;
			} else {
				downloadedFiles.remove(path);
			}
		} else {
			Log.v("FileCache", "not cached");

			// Falls back to a path saved by an earlier run, which outlives the process unlike
			// downloadedFiles.
			String cachedPath = getLocalMediaPath(app, url.toString());
			if (!TextUtils.isEmpty(cachedPath) ) {
				File cachedFile = new File(cachedPath);
				if (cachedFile.length() > 0) {
					if (path.contains(".mp4"))
						callback.onFileLoaded(cachedFile);
					else
						respond(path, cachedFile);
					return;
				} else {
					// already removed
					invalidateLocalMediaPath(context, url.toString());
				}

			}
		}

		int begin = path.lastIndexOf("/");
		int end = path.lastIndexOf("?");

		String filename;
		if (begin > end) {
			filename = path.substring(begin);
		} else {
			filename = path.substring(begin, end);
		}

		int dot = filename.lastIndexOf(".");

		String file, ext;
		if (dot >= 0 && dot < filename.length()) {
			file = filename.substring(0, dot);
			ext = filename.substring(dot);
		} else {
			file = filename;
			ext = ".tmp";
		}

		// File.createTempFile rejects prefixes shorter than three characters, so short names are
		// padded.
		if (file.length() < 3)
			file = file + "___";
		final String fileBase = file, fileExt = ext;
		final URL serverUrl;

		serverUrl = url;

		NetworkSpool.NetworkTask task = nSpool.createTask(serverUrl,

				new NetworkSpool.NetworkHandler() {
					@Override
					public void consume(long streamLen, BufferedInputStream is) {

						File tmp;
						try {

							tmp = File.createTempFile(fileBase, // file name prefix
									fileExt, // extension with dot
									cacheDir);
							tmp.setWritable(true, false);
							tmp.setReadable(true, false);

							OutputStream os = new BufferedOutputStream(
									new FileOutputStream(tmp));

							// The whole body is written before the file is recorded in the map and
							// the preferences.
							ByteStreams.copy(is, os);

							os.close();
							is.close();

							downloadedFiles.put(path, tmp);
							saveLocalMediaPath(app, url.toString(),
									tmp.getCanonicalPath());
						} catch (IOException e) {
							e.printStackTrace();
							tmp = null;
						}

						// Video downloads answer only the listener of this call, as the .mp4 case
						// never queued it; everything else goes through respond, where a null file
						// means failure.
						if (fileExt.contains("mp4")
								|| fileBase.contains("_video")) {
							if (tmp == null)
								callback.error();
							else
								callback.onFileLoaded(tmp);
						} else {
							FileCache.this.respond(path, tmp);
						}

					}

					@Override
					public void error() {
						if (path.contains(".mp4"))
							callback.error();
						else
							FileCache.this.respond(path, null);
					}

				}, NetworkSpool.HTTP_METHOD.GET);

		task.enqueue(context);

	}

	/**
	 * Drains the queue for id under the lock, giving each reachable listener the file or, when tmp
	 * is null, an error, then removes the key so the next request for it starts a new download.
	 */
	private void respond(String id, File tmp) {

		synchronized (callbacks) {

			List<WeakReference<OnFileLoadedListener>> calls = callbacks.get(id);
			while (calls != null && calls.size() > 0) {
				WeakReference<OnFileLoadedListener> call = calls.remove(0);
				if (call != null) {
					OnFileLoadedListener con = call.get();
					if (con != null) {
						if (tmp != null) {
							con.onFileLoaded(tmp);
						} else {
							con.error();
						}
					}
				}
			}

			callbacks.removeAll(id);
		}
	}

	public static void saveLocalMediaPath(Context ctx, String remotePath,
			String localPath) {
		if (TextUtils.isEmpty(remotePath) || TextUtils.isEmpty(localPath)) {
			return;
		}

		getSharedPreferences(ctx).edit()
				.putString(getCachedPathKey(remotePath), localPath).commit();
	}

	public static void saveLocalMediaPath(Context mContext,
			AttachmentInfo server, AttachmentInfo local) {
		SharedPreferences sp = getSharedPreferences(mContext);

		// A video attachment maps both its preview image and its video from server path to local
		// path; any other attachment maps only the image.
		if (local.isVideo()) {
			sp.edit()
					.putString(getCachedPathKey(server.getPhotoPath()),
							local.getPhotoPath())
					.putString(getCachedPathKey(server.getVideoPath()),
							local.getVideoPath()).commit();
		} else {
			sp.edit()
					.putString(getCachedPathKey(server.getPhotoPath()),
							local.getPhotoPath()).commit();
		}

	}

	public static String getLocalMediaPath(Context ctx, String remotePath) {
		return getSharedPreferences(ctx).getString(getCachedPathKey(remotePath),
				null);
	}

	static void invalidateLocalMediaPath(Context ctx, String remotePath) {
		getSharedPreferences(ctx).edit().remove(getCachedPathKey(remotePath)).commit();
	}

	private static String getCachedPathKey(String path) {
		return String.format(Locale.US, "REMOTE_RESOURCE(%s)", path);
	}

	private static SharedPreferences getSharedPreferences(Context ctx) {
		return ctx.getSharedPreferences("SmugChat" + ".prefs",
				android.content.Context.MODE_PRIVATE);
	}

}
