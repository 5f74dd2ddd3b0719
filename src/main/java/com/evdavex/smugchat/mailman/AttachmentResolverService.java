/*
 * Replaces an attachment's remote http path with a local file, then passes the attachment on for
 * processing. For a pending attachment with an http photo or video path, a DbResolver is queued on
 * the DbSpool. It reuses an existing row for the same URL that already has a photo_id, or it
 * downloads the file, and either way it sends the result back into this service. Non-pending
 * attachments have failed cleared and are saved. If they still lack a remote resource id, they go
 * on to the thumbnailer or the downsampler.
 */
package com.evdavex.smugchat.mailman;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.evdavex.smugchat.info.db.DbHelper;
import com.evdavex.smugchat.info.db.DbSpool;
import com.evdavex.smugchat.info.obj.AttachmentInfo;
import com.evdavex.smugchat.net.FileCache;
import com.evdavex.smugchat.net.OnFileLoadedListener;
import com.j256.ormlite.stmt.QueryBuilder;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.SQLException;

public class AttachmentResolverService extends SmugIntentService {
    public AttachmentResolverService() {
        super("AttachmentResolverService");
    }

    public static void resolveAttachment(Context context, AttachmentInfo attachmentInfo) {
        Intent intent = new Intent(context, AttachmentResolverService.class);
        intent.putExtra(Argument.AttachmentInfo, attachmentInfo);
        context.startService(intent);
    }
    
    /**
     * Builds the same intent as resolveAttachment; DbResolver uses it to send an attachment back
     * through onHandleIntent.
     */
    static void sendBackForResolution(Context context, AttachmentInfo attachmentInfo) {
        Intent intent = new Intent(context, AttachmentResolverService.class);
        intent.putExtra(Argument.AttachmentInfo, attachmentInfo);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AttachmentInfo attachment = intent.getParcelableExtra(Argument.AttachmentInfo);
        FileCache fileCache = getSmugApplication().getFileCache();
        Context context = getApplication();

        if (attachment != null) {
            // The photo path is checked first. For example, a pending video whose photo and video
            // paths are both http gets its photo resolved on the first pass; only once the photo
            // path is a local file can a later pending pass reach the video branch. A pending
            // attachment with no http path is left as it is.
            if (attachment.getPending()) {
            	if (!TextUtils.isEmpty(attachment.getPhotoPath()) && attachment.getPhotoPath().startsWith("http")) {
            		getSmugApplication().getDbSpool().enqueue(new DbResolver(context, fileCache, attachment, true));
            	} else if (attachment.isVideo() && !TextUtils.isEmpty(attachment.getVideoPath()) && attachment.getVideoPath().startsWith("http")) {
            		getSmugApplication().getDbSpool().enqueue(new DbResolver(context, fileCache, attachment, false));
            	}
            } else {
                // re-enqueue this
                attachment.setFailed(false);
                getSmugApplication().getDbSpool().getPhotoWriter().save(attachment);
                // Attachments that already have a remote resource id are only saved; the others
                // first need a thumbnail or a downsampled photo.
                if (TextUtils.isEmpty(attachment.getRemoteResourceId())) {
                    if (attachment.isVideo()) {
                        ThumbnailerService.thumbnailVideoAttachment(context, attachment);
                    } else {
                        PhotoDownsamplerService.downsamplePhotoAttachment(context, attachment);
                    }
                }
            }
        }
    }

    static class DbResolver implements DbSpool.DbTask {
        final AttachmentInfo attachment;
        final Context context;
        final FileCache fileCache;
        /**
         * true matches photoPath against photo_data, and false matches videoPath against
         * video_url.
         */
        boolean checkPhotos = false;
        DbResolver(Context context, FileCache fileCache, AttachmentInfo attachment, boolean photos) {
            this.attachment = attachment;
            this.context = context;
            this.fileCache = fileCache;
            this.checkPhotos = photos;
        }

        @Override
        public void executeDbTask(DbHelper dbHlp) {
            try {
                QueryBuilder<AttachmentInfo, String> qb = dbHlp.getPhotoDao().queryBuilder();
                if (checkPhotos) {
                    // Only rows that have a photo_id count as a match, so a row for the same URL
                    // without one is never reused.
                    qb.where().eq("photo_data", attachment.getPhotoPath())
                            .and().isNotNull("photo_id");
                } else {
                    qb.where().eq("video_url", attachment.getVideoPath())
                    .and().isNotNull("photo_id");
                }
                AttachmentInfo resolved = dbHlp.getPhotoDao().queryForFirst(qb.prepare());
                if (resolved != null) {
                    // photoPath is here already
                    resolved.setId(attachment.getId());
                    resolved.setMessageId(attachment.getMessageId());
                    resolved.setThreadId(attachment.getThreadId());
                    
                    // stop also spinners!!!
                    resolved.setResampling(false);
                    resolved.setFailed(false);
                    sendBackForResolution(context, resolved);
                } else {
                    // A path that starts with http but is not a valid URL throws
                    // MalformedURLException, which is only logged, and the attachment stays as it
                    // was.
                    URL url = new URL(checkPhotos ? attachment.getPhotoPath() : attachment.getVideoPath());
                    fileCache.downloadFile(context, url, new OnFileLoadedListener() {
                        @Override
                        public void onFileLoaded(File f) {
                            try {
                            	if (checkPhotos) {
                            		// The canonical local path no longer starts with http, so this
                            		// path will not be downloaded again when the attachment comes
                            		// back through onHandleIntent.
                            		attachment.setPhotoPath(f.getCanonicalPath());
                            	} else {
                            		attachment.setVideoPath(f.getCanonicalPath());
                            	}
                                sendBackForResolution(DbResolver.this.context, attachment);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            
                        }
                        @Override
                        public void error() {
                            new Exception().printStackTrace();
                        }
                        
                    });
                }
            } catch (SQLException e) {
                e.printStackTrace();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
    }

    public static final class Argument {
        public static final String AttachmentInfo = "resolve.this.AttachmentInfo";
    }
}
