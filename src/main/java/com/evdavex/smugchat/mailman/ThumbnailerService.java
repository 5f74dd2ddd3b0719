/*
 * Creates a JPEG thumbnail for a video attachment and records it against that attachment.
 * thumbnailVideoAttachment starts the service with AttachBitmap, and onHandleIntent passes the
 * attachment to addThumbnail. addThumbnail decodes the frame and writes the file on the
 * application thread pool. The worker never touches the database itself: it sends a Success intent
 * with the file path, or a Failure intent, back to this same service. onHandleIntent then saves
 * the attachment and, on success, passes it on to MailmanService.
 */
package com.evdavex.smugchat.mailman;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore.Video.Thumbnails;

import com.evdavex.smugchat.info.obj.AttachmentInfo;
import com.evdavex.smugchat.net.FileCache;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ThumbnailerService extends SmugIntentService {

	public static final class Arguments {
		public static final String MediaInfo = "MediaInfo";

		/**
		 * Kept private along with Success and Failure, since only the worker in addThumbnail
		 * builds the result intents that carry it.
		 */
		private static final String ThumbnailPath = "Thumbnail.Path";
	}

	public static final class Actions {
		public static final String AttachBitmap = "AttachBitmap";

		private static final String Failure = "Failed";
		private static final String Success = "Success";
	}

	public ThumbnailerService() {
		super("ThumbnailerService");
	}

	/**
	 * Returns at once; the outcome arrives later as a database update on the attachment.
	 */
	public static void thumbnailVideoAttachment(final Context context,
			AttachmentInfo media) {
		Intent thumbnailerService = new Intent(context,
				ThumbnailerService.class);
		thumbnailerService.putExtra(Arguments.MediaInfo, media);
		thumbnailerService.setAction(Actions.AttachBitmap);
		context.startService(thumbnailerService);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String action = intent.getAction();
		AttachmentInfo mediaInfo = intent.getParcelableExtra(Arguments.MediaInfo);
		if (Actions.AttachBitmap.equals(action)) {
			mediaInfo = intent.getParcelableExtra(Arguments.MediaInfo);
			addThumbnail(mediaInfo);
		} else if (Actions.Success.equals(action)) {
			String filePath = intent.getStringExtra(Arguments.ThumbnailPath);
			// A Success intent without the attachment, or with an empty path, is dropped without
			// saving anything.
			if (mediaInfo != null && filePath != null && filePath.length() > 0) {
				reportSuccess(mediaInfo, filePath);
			}
		} else if (Actions.Failure.equals(action) && mediaInfo != null) {
			reportFailed(mediaInfo);
		}
	}

	private void reportSuccess(final AttachmentInfo mediaInfo, String filePath) {
		// save state, path
		mediaInfo.setPhotoPath(filePath);
		// Saves the updated attachment on the service thread, then forwards it to MailmanService
		// with the done action so that attachment's upload can go on.
		getSmugApplication().getDbSpool().getPhotoWriter()
				.save(new AttachmentInfo[]{mediaInfo});
		// send it back to MailmanService
		Intent uploadService = new Intent(this, MailmanService.class);
		uploadService.putExtra("AttachmentInfo.arg",
				mediaInfo);
		uploadService.setAction("AttachmentInfo.photoData.done");
		startService(uploadService);
	}

	private void reportFailed(final AttachmentInfo mediaInfo) {
		// Marks and saves the failure; nothing is forwarded to MailmanService in this case.
		mediaInfo.setFailed(true);
		getSmugApplication().getDbSpool().getPhotoWriter()
				.save(new AttachmentInfo[]{mediaInfo});
	}

	private void addThumbnail(final AttachmentInfo mediaInfo) {
		final FileCache mFileCache = getSmugApplication().getFileCache();
		final Context mContext = getSmugApplication();
		// Reused by cleanup to carry the Failure result back to this service.
		final Intent dataReturn = new Intent(mContext, ThumbnailerService.class);
		getSmugApplication().getThreadPool().submit(new Runnable() {
			@Override
			public void run() {
				try {
					// create my temp file to write the thumbnail to
					File temp = null;
					// Post-decrement lets createTempFile run at most four times (tries tested at
					// 4, 3, 2, 1), stopping early once it returns a file.
					int tries = 4;
					while (tries-- > 0 && temp == null) {
						temp = mFileCache.createTempFile(".jpg");
					}
					if (temp == null) {
						cleanup();
						return;
					}
					// If no frame can be read this may be null; compress then throws a
					// NullPointerException, which only the outer catch handles, so a Failure
					// intent is still sent.
					Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(
							mediaInfo.getVideoPath(), Thumbnails.MINI_KIND);
					try {
						// write the temp file
						BufferedOutputStream out = new BufferedOutputStream(
								new FileOutputStream(temp));
						bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
						out.close();

						mediaInfo.setPhotoPath(temp.getAbsolutePath());
						Intent updateMethod = new Intent(mContext,
								ThumbnailerService.class);
						// The attachment also carries the path, but reportSuccess takes it from
						// the separate extra.
						updateMethod.setAction(Actions.Success);
						updateMethod.putExtra(Arguments.MediaInfo, mediaInfo);
						updateMethod.putExtra(Arguments.ThumbnailPath,
								temp.getAbsolutePath());
						mContext.startService(updateMethod);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						cleanup();
					} catch (IOException e) {
						e.printStackTrace();
						cleanup();
					}
					// Frees the bitmap memory after writing, whether or not the write succeeded.
					if (bitmap != null) {
						bitmap.recycle();
					}
				} catch (Exception e) {
					e.printStackTrace();
					cleanup();
				}
			}

			// Sends the Failure result so that reportFailed runs on the service thread.
			void cleanup() {
				dataReturn.setAction(Actions.Failure);
				dataReturn.putExtra(Arguments.MediaInfo, mediaInfo);
				mContext.startService(dataReturn);
			}
		});
	}
}
