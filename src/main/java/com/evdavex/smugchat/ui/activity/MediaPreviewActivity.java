/*
 * Lets the user gather up to MAX_SELECTION photos or videos from a picker, the camera or the
 * camcorder, page through them with a thumbnail strip, then doodle on, remove, share or save them.
 * Finished paths either go back to the caller as a result or are queued for sending through
 * MailmanService. addMedia, removeItem and updateImage keep mediaList and the ordered,
 * duplicate-free mediaPaths set in step, and both adapters read mediaList. The mode, pending
 * capture paths and chosen paths are saved, so a recreated activity rebuilds its items without
 * relaunching the picker or camera.
 */
package com.evdavex.smugchat.ui.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.ShareCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.ShareActionProvider;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.evdavex.smugchat.R;
import com.evdavex.smugchat.info.obj.AttachmentInfo;
import com.evdavex.smugchat.info.obj.MessageInfo;
import com.evdavex.smugchat.info.obj.ThreadInfo;
import com.evdavex.smugchat.mailman.MailmanService;
import com.evdavex.smugchat.mailman.MediaUploadService;
import com.evdavex.smugchat.net.OnFileLoadedListener;
import com.evdavex.smugchat.net.SmugApiConnector;
import com.evdavex.smugchat.ui.adapter.MediaPaneAdapter;
import com.evdavex.smugchat.ui.adapter.MediaThumbnailAdapter;
import com.evdavex.smugchat.ui.element.GalleryItem;
import com.evdavex.smugchat.ui.element.MediaThumbnailView;
import com.evdavex.smugchat.ui.frag.MediaGalleryFragment;
import com.evdavex.smugchat.ui.transform.RoundedTransformation;
import com.evdavex.smugchat.util.Utilities;
import com.squareup.picasso.Transformation;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;

import org.jetbrains.annotations.Nullable;
import org.json.JSONObject;

public class MediaPreviewActivity extends SmugActionbarActivity implements MediaGalleryFragment.OnAddClickedListener, MediaGalleryFragment.OnPageFocusedListener
{
    private static final String TAG = MediaPreviewActivity.class.getSimpleName();

    /**
     * Longest edge, in pixels, that PaneAdapter.bindView scales a local image down to before
     * Picasso loads it into the pane.
     */
    public static final int maxDimension = 800;
    /**
     * Request code for the system still-camera intent sent by shootCamera; onActivityResult
     * answers it with handleIntentMediaResponse(TYPE_STILL), which reads the file path stored in
     * photouri.
     */
    private static final int NATIVE_CAMERA = 888;
    /**
     * Intent extra keys read in onCreate. ARG_PREVIEW_TYPE and ARG_PURPOSE are also written to the
     * saved-state bundle, ARG_PHOTO_TAKEN and ARG_VIDEO_TAKEN serve as bundle keys for the pending
     * capture paths, and ARG_VIDEO_TAKEN in the launch intent selects the first menu layout in
     * onCreateOptionsMenu.
     */
    public static final String ARG_GALLERY_MEDIA = "GalleryMedia";
    public static final String ARG_GALLERY_POSITION = "ScrollPosition";
    public static final String ARG_MESSAGE_INFO = "MessageInfo.view";
    public static final String ARG_PREVIEW_TYPE = "PreviewType";
    public static final String ARG_PHOTO_TAKEN = "incommingphoto";
    public static final String ARG_VIDEO_TAKEN = "incommingvideo";

    public static final String ARG_THREAD_MESSAGE = "ThreadInfo.Send";

    /**
     * Request codes for this app's picker, camera and doodle activities; each value selects a
     * branch in onActivityResult. ACT_IMMEDIATE_SEND is not a request code here but an ARG_PURPOSE
     * value that makes onCreate send at once.
     */
    private static final int ACT_GET_VIDEOS = 100;
    private static final int ACT_GET_PICS = 101;
    private static final int ACT_VIDEO_CAMERA = 102;
    private static final int ACT_STILL_CAMERA = 103;
    private static final int ACT_OPEN_CAMERA =107;
    private static final int NATIVE_CAMCORDER = 114;
    private static final int ACT_DOODLE = 110;
    public static final int ACT_IMMEDIATE_SEND = 999;

    /**
     * Once this many items are held, the add listener is cleared so the gallery's add action stops
     * working, and the camera menu item is hidden.
     */
    public static final int MAX_SELECTION = 10;

    /**
     * Menu item ids; they only share a number space with other menu ids, so MENU_DOODLE having the
     * same value as the ACT_DOODLE request code causes no clash.
     */
    private static final int MENU_CAMERA =108;
    private static final int MENU_DONE =109;
    private static final int MENU_DOODLE =110;
    private static final int MENU_DELETE = 111;
    private static final int MENU_SAVE = 112;

    private AlertDialog mAlertDialog;
    public static final String ARG_PURPOSE ="SingleImage";
    public static final int ACT_SINGLE_IMAGE = 120;
    /**
     * Saved-state keys. SAVE_HAS_LOADED is written as false on every save, so onCreate treats a
     * restore as not the first load and skips opening the picker or camera again.
     */
    static final String SAVE_MEDIA_LIST = "MediaList";
    static final String SAVE_ADD_STATE = "cannotAdd";
    static final String SAVE_HAS_LOADED = "showNoPicker";

    /**
     * Preview modes. previewType picks what onCreate and onAddClicked launch, which menu items are
     * visible and which extra key autoSendMessages uses for the paths.
     */
    public  static final int TYPE_VIDEO = 104;
    public static final int TYPE_STILL = 105;
    public  static final int TYPE_CAMERA = 106;
    public static final int TYPE_CAMCORDER = 113;


    /**
     * Starts as TYPE_CAMERA, so a launch without ARG_PREVIEW_TYPE and without saved state opens
     * the camera straight away.
     */
    private int previewType = TYPE_CAMERA;

    private MediaGalleryFragment galleryFragment;
    private MediaPaneAdapter<MediaInfo> mainAdapter;
    private MediaThumbnailAdapter<MediaInfo> thumbAdapter;
    /**
     * mediaList holds the items in gallery order; mediaPaths holds one key per item (the video
     * path for videos, otherwise the image path) in the same insertion order, and addMedia uses it
     * to drop duplicates.
     */
    final ArrayList<MediaInfo> mediaList = new ArrayList<MediaInfo>();
    final LinkedHashSet<String> mediaPaths = new LinkedHashSet<String>();

    /**
     * Image paths added through addImages, each kept once.
     */
    final ArrayList<String>photoList=new ArrayList<String>();

    /**
     * Size of mediaList after the last successful activity result; getImages and getVideos pass it
     * to the picker.
     */
    public int TOTAL_CURRENT =0;

    public static final String RETURN_MEDIA_LIST = "MediaList";
    /**
     * Both are set in onCreateOptionsMenu and stay null until the menu is first built, which is
     * why every use checks for null.
     */
    ShareActionProvider shareProvider;

    MenuItem doodleButton;

    /**
     * Set once a doodle result comes back; it makes DONE visible in both menu layouts.
     */
    boolean backfromdoodle=false ;
    /**
     * shareFile is the local file ready to share for the focused page and activeMediaItemPath is
     * that page's path; setShareActionIntent compares against the path to drop results for pages
     * no longer in focus.
     */
    File shareFile;
    String activeMediaItemPath;

    /**
     * True when showing media passed in through ARG_GALLERY_MEDIA; then no add listener is set and
     * PaneAdapter attaches no delete listener.
     */
    boolean cannotAdd = false ;

    /**
     * photouri and videouri hold the file URI of a capture in progress, or "" when none; they are
     * saved across recreation because the capture app runs while this activity may be destroyed.
     */
    String photouri ="";

    String videouri="";

    /**
     * Non-zero when ARG_PURPOSE was passed; it removes the add listener and makes getImages ask
     * the picker for a single image.
     */
    private int purposeType =0;

    /**
     * When either is set, autoSendMessages starts MailmanService instead of returning the paths to
     * the caller.
     */
    MessageInfo mMessageInfo ;
    ThreadInfo mThreadInfo;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same id is given to the container view and to the fragment transaction below, which
        // places galleryFragment inside it.
        final int id = 999;
        final FrameLayout contentView = new FrameLayout(this);
        contentView.setId(id);
        setContentView(contentView);
        int position = 0;
        if(getIntent() != null) {
            Intent i = getIntent();
            if(i.hasExtra(ARG_PREVIEW_TYPE)) {
                previewType = i.getIntExtra(ARG_PREVIEW_TYPE, TYPE_CAMERA);
                // Removing the extra means a later getIntent() no longer carries it, which the
                // camera-item test in onCreateOptionsMenu depends on.
                i.removeExtra(ARG_PREVIEW_TYPE);
            }
            if(i.hasExtra(ARG_PURPOSE)){

                this.purposeType =i.getIntExtra(ARG_PURPOSE,0);

            }
            // Media passed in this way is shown read-only: cannotAdd blocks adding more and
            // removing through the pane.
            if(i.hasExtra(ARG_GALLERY_MEDIA)) {
                ArrayList<AttachmentInfo> media = i.getParcelableArrayListExtra(ARG_GALLERY_MEDIA);
                addSentMedia(media);
                cannotAdd = true;
            }

            if(i.hasExtra(ARG_GALLERY_POSITION)) {
                position = i.getIntExtra(ARG_GALLERY_POSITION, 0);
            }

            if(i.hasExtra(ARG_THREAD_MESSAGE)){
                mThreadInfo =  i.getParcelableExtra(ARG_THREAD_MESSAGE);

            }
            if(i.hasExtra(ARG_MESSAGE_INFO)){
                mMessageInfo = i.getParcelableExtra(ARG_MESSAGE_INFO);
            }
            // At this point mediaPaths holds only media from ARG_GALLERY_MEDIA, so without that
            // extra nothing is sent and setup continues; with it the activity sends and finishes
            // before the fragment is built.
            if(purposeType == ACT_IMMEDIATE_SEND){
                autoSendMessages();
            }

        }
        // firstLoad stays true on a fresh start; savedLoad records that paths were restored into
        // mediaPaths.
        boolean firstLoad = true;
        boolean savedLoad = false;

        if(savedInstanceState != null) {
            if(savedInstanceState.containsKey(ARG_PREVIEW_TYPE)) {
                previewType = savedInstanceState.getInt(ARG_PREVIEW_TYPE, previewType);
            }
            if(savedInstanceState.containsKey(ARG_PURPOSE)){
                purposeType = savedInstanceState.getInt(ARG_PURPOSE,purposeType);
            }
            if(savedInstanceState.containsKey(SAVE_ADD_STATE)) {
                cannotAdd = savedInstanceState.getBoolean(SAVE_ADD_STATE);
            }
            if(savedInstanceState.containsKey(ARG_PHOTO_TAKEN)){
                photouri = savedInstanceState.getString(ARG_PHOTO_TAKEN);
            }

            if(savedInstanceState.containsKey(ARG_VIDEO_TAKEN)){
                videouri = savedInstanceState.getString(ARG_VIDEO_TAKEN);
            }

            if(savedInstanceState.containsKey(SAVE_HAS_LOADED)) {
                firstLoad = savedInstanceState.getBoolean(SAVE_HAS_LOADED);
            }
            if(savedInstanceState.containsKey(SAVE_MEDIA_LIST)) {
                ArrayList<String> paths = savedInstanceState.getStringArrayList(SAVE_MEDIA_LIST);
                if(paths != null) {
                    // Only video and still modes rebuild mediaList here, while mainAdapter and
                    // thumbAdapter are still null, so addMedia skips adapter updates. For
                    // TYPE_CAMERA only the set is filled and reloadAdapters rebuilds the list at
                    // the end of onCreate, once the adapters exist.
                    switch(previewType) {
                        case TYPE_VIDEO:
                            synchronized(mediaList) {
                                addVideos(paths);
                            }
                            break;
                        case TYPE_STILL:
                            synchronized(mediaList) {
                                addImages(paths);
                            }
                            break;
                    }
                    synchronized(mediaPaths) {
                        mediaPaths.addAll(paths);
                        savedLoad = true;
                    }
                }
            }
            if(savedInstanceState.containsKey(ARG_THREAD_MESSAGE)){
                mThreadInfo= savedInstanceState.getParcelable(ARG_THREAD_MESSAGE);
            }
        }
        // Both adapters are built over the same mediaList, so items added before this point appear
        // without separate adapter calls.
        galleryFragment = new MediaGalleryFragment();
        mainAdapter = new PaneAdapter(this, mediaList);
        thumbAdapter = new ThumbnailAdapter(this, mediaList);
        galleryFragment.setPaneAdapter(mainAdapter);
        galleryFragment.setPreviewAdapter(thumbAdapter);
        // A purpose always wins: even when adding is allowed, a non-zero purposeType clears the
        // listener again.
        if(!cannotAdd) {
            galleryFragment.setOnAddClickedListener(this);
        }
        if(purposeType != 0){
            galleryFragment.setOnAddClickedListener(null);
        }
        getSupportFragmentManager().beginTransaction().add(id, galleryFragment, null).commit();
        // Only a first load with nothing to show opens a source; for example a fresh TYPE_STILL
        // launch opens the image picker, while a launch with ARG_GALLERY_MEDIA already has items
        // and just scrolls to ARG_GALLERY_POSITION.
        if( firstLoad && mediaList.isEmpty()) {
            switch(previewType) {
                case TYPE_CAMERA:
                    shootCamera();
                    break;
                case TYPE_STILL:
                    getImages();
                    break;
                case TYPE_VIDEO:
                    getVideos();
                    break;
                case TYPE_CAMCORDER:
                    shootCamcorder();
                    break;
                default:
                    galleryFragment.scrollTo(position);
                    break;
            }
        } else {
            galleryFragment.scrollTo(position);
        }
        galleryFragment.setOnPageFocusedListener(this);
        // Sets ViewConfiguration's private sHasPermanentMenuKey flag to false through reflection,
        // so the platform reports no hardware menu key; any failure is only printed and the
        // activity carries on.
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if(menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        // Rebuilds mediaList from the restored set now that the adapters exist, so they are
        // notified of each item.
        if(previewType == TYPE_CAMERA && savedLoad) {
            reloadAdapters();
        }

    }



    @Override
    protected void onPause()
    {
        super.onPause();
        // Dismissing and dropping the dialog here keeps it from outliving the paused activity.
        if(mAlertDialog != null) {
            if(mAlertDialog.isShowing()) {
                mAlertDialog.dismiss();
            }
            mAlertDialog = null;
        }
    }
    @Override protected void onSaveInstanceState(Bundle outState)
    {
        // The set is saved in insertion order, which is the gallery order onCreate rebuilds.
        outState.putStringArrayList(SAVE_MEDIA_LIST, new ArrayList<String>(mediaPaths));
        outState.putInt(ARG_PREVIEW_TYPE, previewType);
        outState.putBoolean(SAVE_ADD_STATE, cannotAdd);
        outState.putInt(ARG_GALLERY_POSITION, galleryFragment.getCurrentPosition());
        // Always false, so the restored onCreate does not launch the picker or camera again.
        outState.putBoolean(SAVE_HAS_LOADED, false);
        outState.putString(ARG_VIDEO_TAKEN,videouri);
        outState.putString(ARG_PHOTO_TAKEN,photouri);
        if(mThreadInfo != null) {
            outState.putParcelable(ARG_THREAD_MESSAGE, mThreadInfo);

        }
        super.onSaveInstanceState(outState);
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Every successful result is routed by request code to add, replace or copy media before
        // TOTAL_CURRENT is refreshed.
        if(resultCode == RESULT_OK) {
            switch(requestCode) {
                case ACT_GET_VIDEOS:
                    // A photo taken with the picker's camera comes back under the photo key.
                    if (data.hasExtra(MediaPickerActivity.RET_PHOTO_SELECTED)) {
                        addImages(data.getStringArrayListExtra(MediaPickerActivity.RET_PHOTO_SELECTED));
                        previewType = TYPE_STILL;
                    } else {
                        addVideos(data.getStringArrayListExtra("selected.videos"));
                    }
                    // mediaPaths and mediaList grow together through addMedia, so this count is
                    // the number of items held.
                    if(mediaPaths.size() >= MAX_SELECTION){
                        galleryFragment.setOnAddClickedListener(null);
                        Toast.makeText(this, "You have selected maximum number items at a time!", Toast.LENGTH_LONG).show();
                    }
                    if(mediaPaths.size() >0) {
                        // Shows the count in the action bar, for example "3 Selected", and
                        // rebuilds the menu so item visibility follows the new list size.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                getSupportActionBar().setTitle(Integer.toString(mediaPaths.size()) + " Selected");
                                supportInvalidateOptionsMenu();
                            }
                        });
                    }
                    break;

                case ACT_GET_PICS:
                    // A video recorded with the picker's camera comes back under the video key.
                    if (data.hasExtra(MediaPickerActivity.RET_VIDEO_SELECTED)) {
                        addVideos(data.getStringArrayListExtra(MediaPickerActivity.RET_VIDEO_SELECTED));
                        previewType = TYPE_VIDEO;
                    } else {
                        addImages(data.getStringArrayListExtra("selected"));
                    }
                    // Same cap and title update as the video branch, counted on mediaList.
                    if(mediaList.size() >= MAX_SELECTION){
                        galleryFragment.setOnAddClickedListener(null);
                        Toast.makeText(this, "You have selected maximum number items at a time!", Toast.LENGTH_LONG).show();
                    }
                    if(mediaList.size() >0) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                getSupportActionBar().setTitle(Integer.toString(mediaPaths.size()) + " Selected");
                                supportInvalidateOptionsMenu();
                            }
                        });
                    }
                    break;
                // This app's camera returns either a JPEG path or a video path; the first one
                // found sets the item and switches previewType to match.
                case ACT_OPEN_CAMERA:
                case ACT_STILL_CAMERA:
                case ACT_VIDEO_CAMERA:

                    if(data.hasExtra("Image.JpegData")) {
                        addMedia(new MediaInfo(data.getStringExtra("Image.JpegData"), null));
                        previewType = TYPE_STILL;
                    } else if(data.hasExtra("Video.MpegData")) {
                        addMedia(new MediaInfo(null, data.getStringExtra("Video.MpegData")));
                        previewType = TYPE_VIDEO;
                    } else {
                        LOGV("CameraActivity gave us NOTHING");
                    }
                    break;

                case ACT_DOODLE:
                {
                    // The flag and menu rebuild make DONE visible after any doodle result, even
                    // one without an edited image.
                    backfromdoodle=true;
                    supportInvalidateOptionsMenu();

                    if (data.hasExtra("DOOOOOOOOOOOOOOOODLE")) {
                        String doodle = data.getStringExtra("DOOOOOOOOOOOOOOOODLE");
                        String path = data.getStringExtra("Original");
                        // Replaces the item whose image path equals "Original" with the edited
                        // image path, keeping its place in the gallery.
                        updateImage(path, doodle);
                    }

                    if (mediaList.size() >= MAX_SELECTION) {
                        galleryFragment.setOnAddClickedListener(null);
                    }

                    break;

                }
                case NATIVE_CAMCORDER:
                {

                    try {
                      // The camcorder was started without an output file, so its content URI is
                      // copied into a new timestamped .mp4 on external storage, and videouri is
                      // pointed at that copy.
                      if(data != null&& data.getData() !=null) {
                          AssetFileDescriptor videoAsset = getContentResolver().openAssetFileDescriptor(data.getData(), "r");
                          if (videoAsset != null) {

                              FileInputStream fis = videoAsset.createInputStream();
                              File videoFile = new File(Environment.getExternalStorageDirectory() + File.separator + System.currentTimeMillis() + ".mp4");
                              videoFile.setReadable(true,false);
                              videouri = Uri.fromFile(videoFile).toString();
                              FileOutputStream fos = new FileOutputStream(videoFile);
                              byte[] buffer = new byte[4096];
                              int length = 0;
                              // Copies in 4096-byte chunks until read returns 0 or -1.
                              while ((length = fis.read(buffer)) > 0) {
                                  fos.write(buffer, 0, length);
                              }
                              fis.close();
                              fos.close();
                          }
                      }
                    } catch(IOException e) {
                        // If the copy fails, videouri keeps the path set by shootCamcorder;
                        // handleIntentMediaResponse then adds nothing unless that file exists.
                        Log.e(TAG, "Could not copy video file to new location.");
                    }
                    handleIntentMediaResponse(TYPE_VIDEO);
                    break;
                }
                case NATIVE_CAMERA:
                {
                   handleIntentMediaResponse(TYPE_STILL);
                    break;
                }


            }
            // Recorded after each successful result so the next picker launch knows how many items
            // are already held.
            TOTAL_CURRENT =this.mediaList.size();
            super.onActivityResult(requestCode, resultCode, data);
        }

        // Cancelling with nothing held, for example backing out of the camera opened on launch,
        // closes this screen with RESULT_CANCELED; with items already held the screen stays.
        if(resultCode == RESULT_CANCELED){

            if(mediaList.size()==0){
                    setResult(RESULT_CANCELED);
                    finish();
            }
        }
    }

    /**
     * Adds the captured photo and video, if any, from the pending URIs and switches previewType to
     * the given mode. Each pending URI is cleared after it is checked, whether or not the file
     * exists, so a later result cannot add it twice.
     */
    void handleIntentMediaResponse(int preview){
        String savephoto=photouri;

        if(!"".equals(savephoto)) {
            Uri makePhotouri = Uri.parse(savephoto);
            File f = new File(makePhotouri.getPath());
            f.setReadable(true,false);
            if (f.exists()) {
                addMedia(new MediaInfo(f.getAbsolutePath(), null));
                previewType = preview;
                if (this.mediaList.size() >= MAX_SELECTION) {
                    galleryFragment.setOnAddClickedListener(null);
                }
            }

            photouri ="";
        }

        String savstring=videouri;

        if(!"".equals(savstring)) {
            Uri makeVideouri = Uri.parse(savstring);
            File f = new File(makeVideouri.getPath());
            f.setReadable(true,false);
            if (f.exists()) {
                addMedia(new MediaInfo(null, f.getAbsolutePath()));
                previewType = preview;
                if (this.mediaList.size() >= MAX_SELECTION) {
                    galleryFragment.setOnAddClickedListener(null);
                }
            }

            videouri = "";
        }



    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {



        // Two layouts: an intent carrying ARG_VIDEO_TAKEN gets DONE, SAVE and REMOVE only after a
        // doodle, while any other intent always builds REMOVE, camera, doodle, SAVE and DONE with
        // visibility set from the current state.
        if (getIntent() != null && getIntent().hasExtra(MediaPreviewActivity.ARG_VIDEO_TAKEN)) {

            if (backfromdoodle) {

                MenuItem mi;
                mi = menu.add(0, MENU_DONE, 1, R.string.DONE).setIcon(android.R.drawable.ic_menu_send);
                MenuItemCompat.setShowAsAction(mi, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
                mi = menu.add(0, MENU_SAVE, 9, R.string.SAVE)
                        .setIcon(android.R.drawable.ic_menu_save)
                        .setVisible(!getIntent().hasExtra("profileview"));
                MenuItemCompat.setShowAsAction(mi, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
                mi = menu.add(0, MENU_DELETE, 20, R.string.REMOVE).setIcon(android.R.drawable.ic_menu_delete);
                MenuItemCompat.setShowAsAction(mi, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
            }
            doodleButton = menu.add(0, MENU_DOODLE, 3, this.getString(R.string.DOODLE)).setIcon(android.R.drawable.ic_menu_edit);
            // Visible only for TYPE_STILL and never in a profile view; onPageFocused later toggles
            // it per page.
            doodleButton.setVisible(!(previewType != TYPE_STILL||getIntent().hasExtra("profileview")));
            MenuItemCompat.setShowAsAction(doodleButton, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);

            if (getIntent().hasExtra("profileview")) {
                //don't show share button at all
            } else {
                // The share item comes from gallery_actions; if a file was already prepared for
                // the focused page before the menu existed, it is attached to the new provider
                // now.
                this.getMenuInflater().inflate(R.menu.gallery_actions, menu);
                MenuItem item = menu.findItem(R.id.action_share);
                shareProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(item);
                if (shareFile != null) {
                    setShareActionIntent(activeMediaItemPath, shareFile);
                }
            }

        }
        else {

            MenuItem mi;
            // Read-only media from ARG_GALLERY_MEDIA cannot be removed.
            mi = menu.add(0, MENU_DELETE,20, R.string.REMOVE).setIcon(android.R.drawable.ic_menu_delete).setVisible(!getIntent().hasExtra(ARG_GALLERY_MEDIA));
            MenuItemCompat.setShowAsAction(mi, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);

            // onCreate removes ARG_PREVIEW_TYPE from the intent, so the two preview-type tests
            // only hide the item while that extra is still present; it is also hidden once
            // MAX_SELECTION items are held.
            mi = menu.add(0, MENU_CAMERA,2, R.string.FROM_CAMERA)
                    .setIcon(android.R.drawable.ic_menu_camera)
                    .setVisible(!getIntent().hasExtra(ARG_GALLERY_MEDIA)
                            && !getIntent().hasExtra("profileview")
                            && !getIntent().hasExtra(ARG_PREVIEW_TYPE)
                            && getIntent().getIntExtra(ARG_PREVIEW_TYPE, TYPE_CAMERA) != TYPE_VIDEO
                            &&mediaList.size()<MAX_SELECTION);

            MenuItemCompat.setShowAsAction(mi, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);

            doodleButton = menu.add(0, MENU_DOODLE, 4, this.getString(R.string.DOODLE)).setIcon(android.R.drawable.ic_menu_edit);
            // Doodling applies to still images, so the item shows in still and camera modes
            // outside a profile view.
            doodleButton.setVisible(
                    (previewType == TYPE_STILL || previewType == TYPE_CAMERA)
                            && !getIntent().hasExtra("profileview")
            );
            MenuItemCompat.setShowAsAction(doodleButton, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);

            mi = menu.add(0, MENU_SAVE,9, R.string.SAVE)
                    .setIcon(android.R.drawable.ic_menu_save)
                    .setVisible(previewType != TYPE_VIDEO && !getIntent().hasExtra("profileview"));
            MenuItemCompat.setShowAsAction(mi, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);


            // For read-only media DONE appears only after a doodle has produced something new to
            // send.
            mi = menu.add(0, MENU_DONE,1, R.string.DONE)
                    .setIcon(android.R.drawable.ic_menu_send)
                    .setVisible(!getIntent().hasExtra(ARG_GALLERY_MEDIA) || backfromdoodle);
            MenuItemCompat.setShowAsAction(mi, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);


            if (getIntent().hasExtra("profileview")) {
                //don't show share button at all
            } else {
                this.getMenuInflater().inflate(R.menu.gallery_actions, menu);
                MenuItem item = menu.findItem(R.id.action_share);
                shareProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(item);
                if (shareFile != null) {
                    setShareActionIntent(activeMediaItemPath, shareFile);
                }
            }

        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item)
    {

        switch(item.getItemId()) {
            // Camera and still modes take a photo; video and camcorder modes record a video.
            case MENU_CAMERA:
                switch(previewType) {
                    case TYPE_CAMERA:
                        shootCamera();
                        break;
                    case TYPE_STILL:
                        shootCamera();
                        break;
                    case TYPE_VIDEO:
                        shootCamcorder();
                        break;
                    case TYPE_CAMCORDER:
                        shootCamcorder();
                        break;
                }
                break;
            case MENU_DONE:
                autoSendMessages();
                break;
            case MENU_DOODLE:
                Intent i = new Intent(this, DoodleActivity.class);
                SmugApiConnector api = new SmugApiConnector(this, getSmugApplication().getNetworkSpool());
                // Logs the doodle event; both callbacks are left empty, so the outcome of the call
                // does not affect this screen.
                api.postAnalytics("save_doodle", "event", new SmugApiConnector.ApiConsumer() {
                    @Override
                    public void consume(JSONObject response) {

                    }

                    @Override
                    public void error(String networkTaskId, String errorText) {

                    }
                });
                // The current page's image path becomes the doodle background; the guard stops an
                // index past the end of mediaList.
                if(galleryFragment != null && mediaList.size() > galleryFragment.getCurrentPosition()) {
                    i.putExtra("Bitmap.bkg", mediaList.get(galleryFragment.getCurrentPosition()).imagePath);
                    startActivityForResult(i, ACT_DOODLE);
                } else {
                    LOGV("Issues, man. Issues");
                }
                break;
            case MENU_DELETE:
                // Removing with nothing held just closes; removing the last item also closes.
                if(mediaList.size() <= 0) {
                    finish();
                    break;
                }
                removeItem(mediaList.get(galleryFragment.getCurrentPosition()));

                if(mediaList.size() <= 0) {
                    finish();
                }
                break;
            case MENU_SAVE:
                saveMedia();
                break;
            // The up button leaves with RESULT_CANCELED, discarding the selection.
            case android.R.id.home:
                setResult(RESULT_CANCELED);
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);

    }

    public void shootCamera(){
        Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);


        // A timestamped .jpg path on external storage is chosen up front and kept in photouri,
        // because the camera writes to EXTRA_OUTPUT and the result intent is not read for the
        // photo.
        File f=new File(Environment.getExternalStorageDirectory()+ File.separator + System.currentTimeMillis()+".jpg");
        f.setReadable(true,false);
        photouri= Uri.fromFile(f).toString();
        Uri makePhotouri = Uri.fromFile(f);


        i.putExtra(MediaStore.EXTRA_OUTPUT, makePhotouri);

        startActivityForResult(i,NATIVE_CAMERA);
    }
    public void shootCamcorder() {

        Intent i = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        // Only videouri is set here; the camcorder is given no output file, and the
        // NATIVE_CAMCORDER result copies its content URI to a new file instead.
        File newfile=new File(Environment.getExternalStorageDirectory()+ File.separator + System.currentTimeMillis()+".mp4");
        newfile.setReadable(true,false);
        videouri= Uri.fromFile(newfile).toString();
        startActivityForResult(i, NATIVE_CAMCORDER);
    }


    /**
     * Rebuilds mediaList from the saved path set, keeping its order. A path containing ".mp4"
     * becomes a video item, any other an image item; for example "clip.mp4" gives MediaInfo(null,
     * "clip.mp4").
     */
    void reloadAdapters()
    {
        if(mediaPaths.size() > 0) {
            // The set is copied and cleared first because addMedia skips paths already in
            // mediaPaths and would otherwise add nothing.
            LinkedHashSet<String> lhs = new LinkedHashSet<String>(mediaPaths);
            mediaPaths.clear();
            mediaList.clear();
            for(String i : lhs) {
                if(i.contains(".mp4")) {
                    addMedia(new MediaInfo(null, i));
                } else {
                    addMedia(new MediaInfo(i, null));
                }
            }
        }
    }
    /**
     * Wraps each path as a video item; addMedia drops any already held.
     */
    void addVideos(Iterable<String> videoUris)
    {
        synchronized(this.mediaList) {
            for(String s : videoUris) {
                addMedia(new MediaInfo(null, s));
            }
        }
    }

    /**
     * Wraps each path as an image item and records it in photoList once.
     */
    void addImages(Iterable<String> imageUris) {
        synchronized (this.mediaList) {
            for (String s : imageUris) {
                addMedia(new MediaInfo(s, null));
                if (!photoList.contains(s)) {
                    photoList.add(s);
                }
            }
        }
    }
    /**
     * Adds attachments and sets previewType to TYPE_VIDEO only if every one is a video. For
     * [video, image] the image clears the flag, giving TYPE_STILL; an empty list leaves it true,
     * giving TYPE_VIDEO.
     */
    void addSentMedia(Iterable<AttachmentInfo> attachments)
    {
        boolean isVideos = true;
        synchronized(this.mediaList) {
            for(AttachmentInfo attachment : attachments) {
                addMedia(attachment);
                if(!(isVideos && attachment.isVideo())) {
                    isVideos = false;
                }
            }
        }
        Log.e("IS VIDEO?",""+isVideos);
        previewType = isVideos ? TYPE_VIDEO : TYPE_STILL;
    }
    /**
     * MediaInfo.isVideo looks only at the video path, so an attachment carrying both paths becomes
     * a video item.
     */
    void addMedia(AttachmentInfo attachment)
    {
        addMedia(new MediaInfo(attachment.getPhotoPath(), attachment.getVideoPath()));
    }
    /**
     * The single entry point that keeps mediaPaths and mediaList in step: the key is the video
     * path for videos, else the image path, and a key already present ends the call with nothing
     * added.
     */
    void addMedia(MediaInfo m)
    {
        if(m.isVideo()) {
            Log.e("Ww,","it is a video");
            if(mediaPaths.contains(m.videoPath)) return;
            mediaPaths.add(m.videoPath);
        } else {
            Log.e("Ww,", "it is NOT a video");
            if(mediaPaths.contains(m.imagePath)) return;
            mediaPaths.add(m.imagePath);
        }
        this.mediaList.add(m);
        // Adapters are null while onCreate restores state; then only the list is filled and the
        // adapters later read it when they are built.
        if(this.mainAdapter != null) {
            mainAdapter.addMedia(m);
            mainAdapter.notifyDataSetChanged();
        }
        if(this.thumbAdapter != null) {
            thumbAdapter.addMedia(m);
            thumbAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Same source choice as onCreate's first load: camera, image picker, video picker or camcorder
     * by previewType.
     */
    @Override
    public void onAddClicked(final MediaGalleryFragment frag)
    {
        switch(previewType) {
            case TYPE_CAMERA:
                shootCamera();
                break;
            case TYPE_STILL:
                getImages();
                break;
            case TYPE_VIDEO:
                getVideos();
                break;

            case TYPE_CAMCORDER:
                shootCamcorder();
                break;
        }
    }
    /**
     * Opens the picker in video mode with the video paths already held, so it can show what is
     * chosen.
     */
    void getVideos() {
        Intent i = new Intent(this, MediaPickerActivity.class);
        i.putExtra(MediaPickerActivity.ARG_MEDIA_TYPE, MediaPickerActivity.TYPE_VIDEOS);
        i.putExtra("selected",TOTAL_CURRENT);
        ArrayList<String> videoUris = new ArrayList<String>();
        synchronized(mediaList) {
            for(MediaInfo m : mediaList) {
                videoUris.add(m.videoPath);
            }
        }
        i.putExtra("selected", videoUris);
        startActivityForResult(i, ACT_GET_VIDEOS);
    }

    /**
     * Finds the path at the fragment's current position by walking mediaPaths in insertion order,
     * loads it through the app's file cache as a URL, copies the file into Downloads and
     * broadcasts a media scan so gallery apps see it.
     */
    void saveMedia(){

        int ct=0;
        String mediapath ="";
        // If the position is past the end, mediapath stays "".
        for(String s:mediaPaths){

            if(ct == galleryFragment.getCurrentItemPosition()){
                mediapath = s;
                break;
            }
            ct++;
        }

        final String medpath = mediapath;

        try {

            getSmugApplication().getFileCache().downloadFile(this, new URL(mediapath), new OnFileLoadedListener() {
                @Override
                public void onFileLoaded(File f) {
                    Utilities ut =new Utilities();
                    try {
                        String res=ut.CopyToDownloads(f);
                        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        File file = new File(res);
                        file.setReadable(true, false);
                        Uri uri = Uri.fromFile(file);
                        intent.setData(uri);
                        sendBroadcast(intent);
                        showToast(getString(R.string.DOWNLOAD_COMPLETE));
                    } catch (IOException e) {
                        showToast("FAILED");
                    }

                }

                @Override
                public void error() {
                    LOGV("Error loading the file %s", medpath);
                }
            });



        } catch (MalformedURLException e) {
        }
    }


    void getImages() {
        Intent i = new Intent(this, MediaPickerActivity.class);

        // With a purpose set, the picker is asked for a single image instead of a multi-selection.
        if(purposeType !=0){
            i.putExtra(ARG_PURPOSE,ACT_SINGLE_IMAGE);
        }

        i.putExtra(MediaPickerActivity.ARG_MEDIA_TYPE, MediaPickerActivity.TYPE_IMAGES);
        i.putExtra("selected",TOTAL_CURRENT);
        ArrayList<String> imageUris = new ArrayList<String>();
        synchronized(mediaList) {
            for(MediaInfo m : mediaList) {
                imageUris.add(m.imagePath);
            }
        }
        i.putExtra("selected", imageUris);
        startActivityForResult(i, ACT_GET_PICS);
    }

    /**
     * Called when a page gains focus. It clears the old share intent, shows the doodle button only
     * for images, records the page's path and prepares a local file to share, downloading remote
     * paths first.
     */
    @Override
    public void onPageFocused(int index)
    {
        // Clearing first means a slow download for the new page never leaves the previous page's
        // file shareable.
        if(shareProvider != null) {
            shareProvider.setShareIntent(null);
        }
        if(mediaList.size() > index) {
            MediaInfo chosenItem = mediaList.get(index);
            final String sharePath;
            if(chosenItem.isVideo()) {
                sharePath = chosenItem.videoPath;
                if(doodleButton != null){
                    doodleButton.setVisible(false);
                }
            } else {
                sharePath = chosenItem.imagePath;
                if(doodleButton != null){
                    doodleButton.setVisible(true);
                }
            }
            activeMediaItemPath = sharePath;
            if(sharePath != null) {
                // A path starting with "http" is remote and is fetched through the file cache;
                // anything else is treated as a local file path.
                if(sharePath.indexOf("http") == 0) {
                    String convertPath;
                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                        convertPath = "http" + sharePath.substring(5);
                    } else {
                        convertPath = sharePath;
                    }
                    try {
                        getSmugApplication().getFileCache().downloadFile(this, new URL(convertPath), new OnFileLoadedListener()
                        {
                            @Override
                            public void onFileLoaded(File f) {
                                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                                    setShareActionIntent("http"+sharePath.substring(5), f);
                                } else {
                                    setShareActionIntent(sharePath, f);
                                }
                            }

                            @Override public void error() {
                                LOGV("Error loading file for share: " + sharePath);
                            }
                        });
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Local files are made world-readable so the receiving app can open the shared
                    // file URI.
                    File path = new File(sharePath);
                    path.setReadable(true,false);
                    setShareActionIntent(sharePath, path);
               }
            }
        }
    }

    /**
     * Stores and publishes the share file only if originalPath is still the focused page's path,
     * so a download that finishes after the user moved on is ignored. The provider is updated on
     * the UI thread because download callbacks may arrive elsewhere.
     */
    void setShareActionIntent(final String originalPath, final File f) {
        if(originalPath.equals(activeMediaItemPath)) {
            shareFile = f;
            if(shareProvider != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The file is checked again when the Runnable runs, so a missing file
                        // leaves the share intent unset.
                        if(f != null && f.exists()) {
                            shareProvider.setShareIntent(getShareIntent(f));
                        }
                    }
                });
            }
        }
    }

    Intent getShareIntent(File f)
    {
        String filename=f.getName();
        // The MIME type comes from the text after the last dot, for example "clip.mp4" gives
        // "mp4"; a name without a dot uses the whole name as the extension.
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(filename.substring(filename.lastIndexOf(".")+1));
        return ShareCompat.IntentBuilder.from(this).setType(mime).setStream(Uri.fromFile(f)).getIntent();
    }

    /**
     * Replaces the first item whose image path equals originalPath with an image-only item for
     * newPath, keeping its slot in mediaList. Removing and re-adding moves the new key to the end
     * of mediaPaths' iteration order, while the list slot stays put.
     */
    void updateImage(String originalPath, String newPath)
    {
        MediaInfo newInfo = new MediaInfo(newPath, null);
        synchronized(this.mediaList) {
            int size = mediaList.size();
            for(int k = 0; k < size; ++k) {
                final MediaInfo current = mediaList.get(k);
                if(originalPath != null && originalPath.equals(current.imagePath)) {
                    mediaPaths.remove(originalPath);
                    mediaPaths.add(newInfo.imagePath);
                    mediaList.set(k, newInfo);
                    // The adapters are refreshed on the UI thread because they drive views.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run()
                        {
                            thumbAdapter.setMedia(mediaList);
                            mainAdapter.swapMediaData(mediaList);
                            galleryFragment.setPaneAdapter(mainAdapter);
                            thumbAdapter.notifyDataSetChanged();
                        }
                    });
                    break;
                }
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Removes the item from mediaList, hands the new list to both adapters and drops the same key
     * addMedia used, so the set and list stay in step.
     */
    void removeItem(final MediaInfo item)
    {

        synchronized(this.mediaList) {
            mediaList.remove(item);
            mainAdapter.swapMediaData(mediaList);
            thumbAdapter.setMedia(mediaList);
            galleryFragment.setPaneAdapter(mainAdapter);

            mediaPaths.remove(item.isVideo() ? item.videoPath : item.imagePath);
            // The adapter notifications run on the UI thread because they update the pager and
            // strip views.
            runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    mainAdapter.notifyDataSetChanged();
                    thumbAdapter.notifyDataSetChanged();
                }
            });

        }
    }

    /**
     * Does nothing when no paths are held. Without thread or message info the paths and preview
     * type go back to the caller as RESULT_OK; otherwise MailmanService is started with a
     * "Message.send" action and the activity finishes.
     */
    private void autoSendMessages(){
        if(!this.mediaPaths.isEmpty()) {

            if(mThreadInfo == null && mMessageInfo ==null ) {
                Intent i = new Intent();
                i.putExtra(ARG_PREVIEW_TYPE, previewType);
                i.putExtra(RETURN_MEDIA_LIST, new ArrayList<String>(mediaPaths));

                setResult(RESULT_OK, i);
                finish();

            } else{
                Intent sendMedia = new Intent(this,MailmanService.class);
                sendMedia.setAction("Message.send");
                // Only TYPE_STILL sends under the image key; every other previewType value,
                // TYPE_CAMERA included, uses the video key.
                String typeString = (previewType == TYPE_STILL) ?
                        "Arg.imageFiles" :
                        "Arg.videoFiles";
                sendMedia.putExtra(typeString, new ArrayList<>(mediaPaths));
                sendMedia.putExtra("Arg.senderInfo",getSmugApplication().getSmugUser().getSelfInfo());
                // A thread, when present, takes precedence over the older message info.
                if(mThreadInfo==null) {
                    sendMedia.putExtra("Arg.oldMessageInfo", mMessageInfo);
                }else{
                    sendMedia.putExtra("Arg.threadInfo",mThreadInfo);
                }
                this.startService(sendMedia);
                finish();

            }
        }
    }
    /**
     * A gallery item holding an image path, a video path or both. Items with a video path count as
     * videos, and equality follows compareTo.
     */
    static class MediaInfo implements Comparable<MediaInfo>, Parcelable
    {
        final String imagePath;
        final String videoPath;

        /**
         * The parcel order, image then video, must match writeToParcel.
         */
        public static Parcelable.Creator<MediaInfo> CREATOR = new Parcelable.Creator<MediaInfo>()
        {
            @Nullable @Override public MediaInfo createFromParcel(Parcel parcel)
            {
                String image = parcel.readString();

                return new MediaInfo(image,
                        parcel.readString());
            }

            @Override public MediaInfo[] newArray(int size)
            {
                return new MediaInfo[size];
            }
        };
        public MediaInfo(String img, String vid)
        {
            imagePath = img;
            videoPath = vid;
        }

        /**
         * True for a non-null, non-empty video path, even when an image path is also set.
         */
        public boolean isVideo()
        {
            return !(videoPath == null || videoPath.isEmpty());
        }

        @Override public boolean equals(Object o)
        {
            return o instanceof MediaInfo && compareTo((MediaInfo)o) == 0;
        }

        /**
         * Compares image paths when this item has one, else video paths. If only this item has the
         * compared path the result is 1, and an item with neither path gives -1 against anything,
         * so equals never matches it. For example image "a.jpg" against image "b.jpg" gives a
         * negative number.
         */
        @Override public int compareTo(MediaInfo mediaInfo)
        {
            int result;
            if(this.imagePath != null) {
                if(mediaInfo != null && mediaInfo.imagePath != null) {
                    result = this.imagePath.compareTo(mediaInfo.imagePath);
                } else {
                    result = 1;
                }
            } else if(this.videoPath != null) {
                if(mediaInfo != null && mediaInfo.videoPath != null) {
                    result = this.videoPath.compareTo(mediaInfo.videoPath);
                } else {
                    result = 1;
                }
            } else {
                result = -1;
            }
            return result;
        }

        @Override public int describeContents()
        {
            return 0;
        }

        @Override public void writeToParcel(Parcel parcel, int i)
        {
            parcel.writeString(imagePath);
            parcel.writeString(videoPath);
        }
    }

    /**
     * Pager adapter for the full-size panes; it binds each GalleryItem to one MediaInfo and tags
     * the view with it so callbacks and isViewFromObject can tell which item a view shows.
     */
    class PaneAdapter extends MediaPaneAdapter<MediaInfo> implements GalleryItem.OnDeleteClickedListener
    {
        public PaneAdapter(Context ctx, Iterable<MediaInfo> mediaPaths)
        {
            super(ctx, mediaPaths);
        }

        /**
         * A view matches an item when its tag equals it, which lets the pager find pages after the
         * list changes.
         */
        @Override public boolean isViewFromObject(View view, Object o)
        {
            return view instanceof GalleryItem
                   && o instanceof MediaInfo
                   && view.getTag() instanceof MediaInfo
                   && o.equals(view.getTag());
        }

        @Override protected void bindView(GalleryItem gi, MediaInfo dat)
        {

            gi.setTag(dat);
            String videoPath = dat.videoPath;
            String imagePath = dat.imagePath;
            // Paths already uploaded by MediaUploadService replace the local ones, so the pane
            // shows the uploaded copy when one is known.
            String cachedVideoPath = MediaUploadService.getUploadedVideo(this.getContext().getApplicationContext(), dat.videoPath);
            String cachedPhotoPath = MediaUploadService.getUploadedPhoto(this.getContext().getApplicationContext(), dat.imagePath);

            if (!(TextUtils.isEmpty(cachedVideoPath))) {
                videoPath = cachedVideoPath;
            }
            if (!(TextUtils.isEmpty(cachedPhotoPath))) {
                imagePath = cachedPhotoPath;
            }

            MediaInfo mediaData = new MediaInfo(imagePath, videoPath);
            if (mediaData.imagePath != null && mediaData.imagePath.length() > 0) {
                // Remote images go straight to Picasso; before Honeycomb the same "http" rewrite
                // as in onPageFocused is applied.
                if (mediaData.imagePath.indexOf("http") == 0) {
                    String item_imagePath =null;
                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                        item_imagePath = "http" + mediaData.imagePath.substring(5);
                    }else
                    {
                        item_imagePath = mediaData.imagePath;
                    }
                    gi.showPlayButton(false);
                    getSmugApplication().getPicasso().load(item_imagePath).into(gi);
                } else {
                    gi.showPlayButton(false);

                    // These defaults stay if the file cannot be opened, giving an 800 by 800 load.
                    int height = maxDimension;
                    int width = maxDimension;

                    float deltasize = 1;

                    File file = new File(mediaData.imagePath);
                    file.setReadable(true, false);
                    // read only the image bounds to scale it down to maxDimension
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    opts.inJustDecodeBounds = true;
                    try {
                        BitmapFactory.decodeStream(new FileInputStream(file), null, opts);
                        height = opts.outHeight;
                        width = opts.outWidth;
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                    // The longer side is scaled to maxDimension: a 3200 by 2400 image gives
                    // deltasize 4 and loads at 800 by 600. A square image matches neither test, so
                    // 1000 by 1000 keeps deltasize 1 and loads unscaled.
                    if(width > height && width>maxDimension) {
                        deltasize = width / (float) maxDimension;
                    }else if(height > width && height>maxDimension) {
                        deltasize = height / (float) maxDimension;
                    }
                    int scaleWidth  = Math.round(width/deltasize);
                    int scaleHeight = Math.round(height/deltasize);

                    getSmugApplication().getPicasso().load(file).resize(scaleWidth,scaleHeight).into(gi);

                }

            }
            // Video items show a play button; an item with both paths gets its image loaded above
            // and then this video handling.
            if (mediaData.isVideo() && mediaData.videoPath != null) {
                gi.showPlayButton(true);
                if(mediaData.videoPath.indexOf("http") == 0) {
                    String item_videoPath =null;
                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                        item_videoPath = "http" + mediaData.videoPath.substring(5);
                    }else
                    {
                        item_videoPath = mediaData.videoPath;
                    }
                    try {
                        getSmugApplication().getFileCache().downloadFile(getContext(), new URL(item_videoPath), new OnFileLoadedListener() {
                            @Override
                            public void onFileLoaded(File f) {
                                // Views are reused, so the download result is applied only if this
                                // view is still tagged with the same item.
                                if (gi.getTag() instanceof MediaInfo && gi.getTag().equals(dat)) {
                                    gi.onFileLoaded(f);
                                }
                            }

                            @Override
                            public void error() {
                                if (gi.getTag() instanceof MediaInfo && gi.getTag().equals(dat)) {
                                    gi.error();
                                }
                            }
                        });
                    } catch (MalformedURLException e) {
                        Log.i("MediaPreviewActivity.PaneAdapter", "Bad path: " + mediaData.videoPath);
                        gi.error();
                    }
                } else {
                            // A local video's thumbnail is built on the calling thread and posted
                            // to the UI thread for display, then the file itself is handed to the
                            // view.
                            final Bitmap b = ThumbnailUtils.createVideoThumbnail(mediaData.videoPath, MediaStore.Images.Thumbnails.MINI_KIND);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    gi.setPhotoBitmap(b);
                                }
                            });
                            File file = new File(mediaData.videoPath);
                            file.setReadable(true, false);
                            gi.onFileLoaded(file);
                }

            }
            // Delete buttons are wired only when adding is allowed, so read-only media cannot be
            // removed from the pane.
            if (!cannotAdd) {

                    gi.setOnDeleteClickedListener(this);

            }
        }

        /**
         * The pager asks this after data changes; the item's current index in mediaList is
         * returned, and anything that is not a MediaInfo gets POSITION_NONE.
         */
        @Override
        public int getItemPosition(Object object)
        {
            int result;
            if(object instanceof MediaInfo) {
                result = mediaList.indexOf(object);
            } else {
                LOGV("NOEP NOT THE RIGHT TYPE");
                result = POSITION_NONE;
            }
            return result;
        }

        @Override
        public void onDeleteClicked(GalleryItem item)
        {
            final Object tag = item.getTag();
            if(tag instanceof MediaInfo) {
                removeItem((MediaInfo)tag);
            }
        }

        /**
         * Removes the page cached for this item; when none is cached the child at the given
         * position is removed instead.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            if(object instanceof MediaInfo) {
                GalleryItem removeMe = getPageCache().get(object);
                if(removeMe != null) {
                    container.removeView(removeMe);
                    getPageCache().remove(object);
                } else {
                    container.removeViewAt(position);
                }
            }
        }
    }
    /**
     * Adapter for the thumbnail strip: each item gets a square, rounded preview sized to the
     * fragment's preview height.
     */
    class ThumbnailAdapter extends MediaThumbnailAdapter<MediaInfo>
    {
        final Transformation displayTransformer = new RoundedTransformation(8, 0);
        /**
         * Thumbnails of local videos, keyed by path, so rebinding the same video skips
         * regenerating it.
         */
        private HashMap<String, Bitmap> cacheBitmap = new HashMap<String, Bitmap>();
        private final int defaultSize;

        public ThumbnailAdapter(Context ctx, Iterable<MediaInfo> mediaPaths)
        {
            super(ctx, mediaPaths);
            defaultSize = getResources().getDimensionPixelSize(R.dimen.profileIconRadius);
        }

        @Override protected void bindView(final MediaThumbnailView view, final MediaInfo data)
        {
            view.setTag(data);
            // A preview height of 0 falls back to the profileIconRadius dimension read in the
            // constructor.
            int previewSize = galleryFragment.getPreviewHeight();
            if(previewSize == 0) {
                previewSize = defaultSize;
            }
            if(data.imagePath != null) {
                LOGV("Image path: %s", data.imagePath);
                if(data.imagePath.indexOf("http") == 0) {
                    String item_imagePath = null;
                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                        item_imagePath = "http" + data.imagePath.substring(5);
                    } else {
                        item_imagePath = data.imagePath;
                    }
                    getSmugApplication().getPicasso().load(item_imagePath).resize(previewSize, previewSize).centerCrop().transform(
                            displayTransformer).into(view);
                } else {
                    File file = new File(data.imagePath);
                    file.setReadable(true,false);
                    getSmugApplication().getPicasso().load(file).resize(previewSize, previewSize).centerCrop().transform(
                            displayTransformer).into(view);
                }
            } else if(data.isVideo()) {
                LOGV("Video Path: %s", data.videoPath);
                if(data.videoPath.indexOf("http") == 0) {
                    String item_videoPath = null;
                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                        item_videoPath = "http" + data.videoPath.substring(5);
                    } else {
                        item_videoPath = data.videoPath;
                    }
                    try {
                        // The view is put into its loading state before the remote video is
                        // fetched.
                        view.onPrepareLoad(null);
                        getSmugApplication().getFileCache().downloadFile(MediaPreviewActivity.this,
                                new URL(item_videoPath),
                                new OnFileLoadedListener()
                                {
                                    @Override
                                    public void onFileLoaded(final File f)
                                    {
                                        // The same reuse check as in PaneAdapter: only the view
                                        // still tagged with this item gets the thumbnail.
                                        if(view != null && view.getTag() instanceof MediaInfo && view.getTag().equals(data)) {
                                            int previewSize = galleryFragment.getPreviewHeight();
                                            if(previewSize <= 0) {
                                                previewSize = getResources().getDimensionPixelSize(R.dimen.profileIconRadius);
                                            }
                                            final Bitmap b = ThumbnailUtils.createVideoThumbnail(f.getAbsolutePath(),
                                                    MediaStore.Video.Thumbnails.MINI_KIND);
                                            // The thumbnail is built and cropped in the callback,
                                            // then posted to the view; the uncropped bitmap is
                                            // recycled only after the cropped one is shown.
                                            final Bitmap resize = centerAndCrop(b, previewSize);
                                            view.post(new Runnable()
                                            {
                                                @Override
                                                public void run() {
                                                    if(resize != null) {
                                                        view.onBitmapLoaded(resize, null);
                                                        if(b != null) {
                                                            b.recycle();
                                                        }
                                                    }
                                                }
                                            });
                                        }
                                    }

                                    @Override
                                    public void error()
                                    {
                                        LOGV("Error loading the file %s", data.videoPath);
                                    }
                                });
                    } catch(MalformedURLException e) {
                        LOGV("ThumbnailAdapter - Bad path: " + data.videoPath);
                    }
                } else {
                    // The cache is filled on the first bind of each local video; a null thumbnail
                    // is also stored and passed on.
                    Bitmap resize = this.cacheBitmap.get(data.videoPath);
                    if(view != null) {
                        if(resize != null) {
                            view.onBitmapLoaded(resize,null);
                        } else {
                            Bitmap b = ThumbnailUtils.createVideoThumbnail(data.videoPath, MediaStore.Video.Thumbnails.MINI_KIND);
                            resize = centerAndCrop(b, previewSize);
                            this.cacheBitmap.put(data.videoPath, resize);
                            view.onBitmapLoaded(resize,null);
                            if(b != null) {
                                b.recycle();
                            }
                        }
                    }
                }
            } else {
                LOGV("NO PATHS?!");
            }
        }

        /**
         * Crops the centre square of the bitmap, scales it to previewSize and applies the rounded
         * transformation; a null bitmap gives null.
         */
        Bitmap centerAndCrop(Bitmap b, int previewSize) {
            if(b == null) return null;
            Bitmap resize;
            Matrix transform = new Matrix();
            int imgWidth = b.getWidth();
            int imgHeight = b.getHeight();
            int shortestDimen = Math.min(imgWidth, imgHeight);
            int cropBy;
            // The shorter side is scaled to previewSize. For 640 by 480 and previewSize 120 the
            // factor is 0.25, cropBy is 80, and the 480 by 480 square starting at x = 80 becomes
            // 120 by 120.
            float scaleFactor = previewSize / (float)shortestDimen;
            transform.postScale(scaleFactor, scaleFactor);
            if(imgWidth > imgHeight) {
                cropBy = (imgWidth - imgHeight) / 2;
                resize = Bitmap.createBitmap(b, cropBy, 0, shortestDimen, shortestDimen, transform, true);
            } else {
                cropBy = (imgHeight - imgWidth) / 2;
                resize = Bitmap.createBitmap(b, 0, cropBy, shortestDimen, shortestDimen, transform, true);
            }
            return displayTransformer.transform(resize);
        }
    }

}
