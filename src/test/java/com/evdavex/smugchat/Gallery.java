/*
 * Stands in for the system media store under Robolectric. It is an in-memory SQLite database with
 * "images" and "video" tables, registered at MediaStore's authority so the app's content resolver
 * reaches it. Tests build JPEG files with picture() and register them with add(). The app then
 * queries rows, reads MIME types and opens files through the provider, which takes the table from
 * the Uri's second path segment and an optional row id from its fourth. call() answers the
 * system's "scan_file" request by inserting a row for the scanned file, and delete and update
 * change nothing.
 */
package com.evdavex.smugchat;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The phone's media store (the system's provider at the authority "media"): tables of images
 * and videos with their files' paths, queried through SQLite as the system's provider does.
 */
public class Gallery extends ContentProvider {
	/**
	 * Created in onCreate, so each newly installed provider instance starts with empty tables.
	 */
	private SQLiteDatabase db;

	/** Puts an empty media store on the device. */
	static void install() {
		// Registering a provider replaces whatever held the authority before, and the new instance
		// comes with a new database.
		Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
	}

	/**
	 * Adds a row for the file to the phone's media store, as its scanner would (the store is put on
	 * the device first if Robolectric's own stands there); the row's content Uri.
	 */
	static Uri add(Context app, File file, String bucket, long added, String mime) {
		// Installs the store only when some other provider answers the images Uri, so rows already
		// added stay in place.
		if (!(ShadowContentResolver.getProvider(MediaStore.Images.Media.EXTERNAL_CONTENT_URI) instanceof Gallery))
			install();
		// Any MIME type starting with "video/" goes to the video table; everything else is filed
		// as an image.
		Uri table = mime.startsWith("video/") ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		// The Uri returned ends with the new row's id, as insert appends it.
		return app.getContentResolver().insert(table, values(file, bucket, added, mime));
	}

	/**
	 * The MediaStore column constants give the same names as the columns created in onCreate, such
	 * as "_data" and "date_added".
	 */
	private static ContentValues values(File file, String bucket, long added, String mime) {
		ContentValues row = new ContentValues();
		row.put(MediaStore.MediaColumns.DATA, file.getPath());
		row.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
		row.put(MediaStore.MediaColumns.MIME_TYPE, mime);
		row.put(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, bucket);
		row.put(MediaStore.MediaColumns.DATE_ADDED, added);
		return row;
	}

	/** A JPEG of one colour with a dark square at its top left, with the EXIF orientation given (0: none), in the phone's DCIM. */
	static File picture(String name, int width, int height, int colour, int orientation) throws IOException {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(colour);
		Paint dark = new Paint();
		dark.setColor(Color.BLACK);
		// The dark square covers a quarter of each side; a 600x400 picture, for example, gets a
		// 150x100 square.
		canvas.drawRect(0, 0, width / 4, height / 4, dark);
		// The file goes in DCIM under external storage. A second call with the same name
		// overwrites the first file.
		File file = new File(Environment.getExternalStorageDirectory(), "DCIM/" + name);
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			// JPEG at quality 90, so decoded colours are near the source but not exact, which is
			// why callers compare colours loosely.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// The orientation tag is written after compressing, so only the EXIF header changes, not
		// the pixels.
		if (orientation != 0) {
			android.media.ExifInterface exif = new android.media.ExifInterface(file.getPath());
			exif.setAttribute(android.media.ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
			exif.saveAttributes();
		}
		return file;
	}

	@Override
	public boolean onCreate() {
		// A null path makes SQLite open an in-memory database, which disappears with the provider.
		db = SQLiteDatabase.create(null);
		for (String table : new String[] { "images", "video" })
			db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT,"
					+ " mime_type TEXT, bucket_display_name TEXT, date_added INTEGER)");
		return true;
	}

	/** content://media/external/images/media[/id] and content://media/external/video/media[/id]. */
	private static String table(Uri uri) {
		return uri.getPathSegments().get(1);
	}

	private static String row(Uri uri) {
		// A Uri with more than three segments carries a row id. For example, …/images/media/7
		// gives "7", while the bare table Uri gives null.
		return uri.getPathSegments().size() > 3 ? uri.getLastPathSegment() : null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder query = new SQLiteQueryBuilder();
		query.setTables(table(uri));
		if (row(uri) != null) {
			// The row id is ANDed onto the caller's selection, and its argument goes after the
			// caller's arguments, so the placeholders still line up.
			selection = android.database.DatabaseUtils.concatenateWhere(selection, "_id=?");
			selectionArgs = android.database.DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] { row(uri) });
		}
		return query.query(db, projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// SQLiteDatabase.insert returns -1 on failure, which would give a Uri ending in "-1"
		// rather than an error.
		return Uri.withAppendedPath(uri, String.valueOf(db.insert(table(uri), null, values)));
	}

	@Override
	public String getType(Uri uri) {
		// Without a row id this returns the first row's type. With no rows it returns null.
		try (Cursor c = query(uri, new String[] { "mime_type" }, null, null, null)) {
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
		try (Cursor c = query(uri, new String[] { "_data" }, null, null, null)) {
			// Throws FileNotFoundException when no row matches, which is the error the content
			// resolver expects from a missing file.
			if (!c.moveToFirst())
				throw new java.io.FileNotFoundException(uri.toString());
			// parseMode converts the resolver's mode string, such as "r" or "rw", into the
			// descriptor's flags.
			return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.parseMode(mode));
		}
	}

	/** The system's scan of a new file (Intent.maybeConvertFileToContentUri): a row for it, whose content Uri comes back. */
	@Override
	public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
		// Any method other than "scan_file" returns null.
		if (!"scan_file".equals(method))
			return null;
		File file = new File(arg);
		// Only names ending in ".mp4" count as video; every other file is recorded as image/jpeg.
		boolean video = file.getName().endsWith(".mp4");
		Uri table = video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		android.os.Bundle out = new android.os.Bundle();
		// The bucket is the parent folder's name, and the date is in seconds. The new row's Uri
		// comes back under Intent.EXTRA_STREAM.
		out.putParcelable(Intent.EXTRA_STREAM, insert(table, values(file, file.getParentFile().getName(), System.currentTimeMillis() / 1000, video ? "video/mp4" : "image/jpeg")));
		return out;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Deletes nothing and reports zero rows.
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Updates nothing and reports zero rows.
		return 0;
	}
}
