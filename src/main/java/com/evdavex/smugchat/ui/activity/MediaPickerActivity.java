/*
 * Lets the user pick images or videos from the device's MediaStore, first browsing folders
 * (buckets) and then the items inside one. Two cursor loaders feed two grids: BUCKET_LOADER fills
 * bucketGrid with one row per bucket plus its file count, and MEDIA_LOADER, restarted by
 * showBucket with a bucket name, fills grid, after which onLoadFinished makes grid the visible
 * one. Chosen paths live in mediaPaths, which is handed to MediaAdapter, saved across recreation
 * and returned by the send action through returnData. The camera and a long-press preview in
 * MediaPlayerActivity report back through onActivityResult.
 */
package com.evdavex.smugchat.ui.activity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.CursorAdapter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.evdavex.smugchat.R;
import com.evdavex.smugchat.info.obj.GalleryMediaObject;
import com.evdavex.smugchat.ui.adapter.MediaAdapter;
import com.evdavex.smugchat.ui.adapter.MediaBucketAdapter;
import com.evdavex.smugchat.ui.element.MediaThumbnailView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeSet;

public class MediaPickerActivity extends SmugActionbarActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    // Static things for intents
    /**
     * argument is a media type int: TYPE_IMAGES or TYPE_VIDEOS
     */
    public final static String ARG_MEDIA_TYPE = "mediaType";
    public final static String ARG_MEDIA_SELECTED_OBJECT = "saved";
    /**
     * an ArrayList of the selected media. If the type of the activity was images, will be images. Else,
     * will be the type we're looking for
     */
    public final static String ARG_MEDIA_SELECTED = "selected";



    /**
     * Returns an ArrayList of strings which represents the photos selected.
     */
    public final static String RET_PHOTO_SELECTED = "selected.photos";
    /**
     * Result key that carries the same path list as ARG_MEDIA_SELECTED whenever returnData is
     * called with a type other than TYPE_IMAGES.
     */
    public final static String RET_VIDEO_SELECTED = "selected.videos";

    /**
     * Alias under which the bucket query returns each bucket's COUNT of _ID values.
     */
    public final static String CURSOR_COLUMN_COUNT = "numFiles";

    /**
     * Action Bar Action Ids
     */
    private static final int ACTION_DONE = 2;
    /**
     * Request codes for startActivityForResult; ACTION_DONE and ACTION_CAMERA are also the ids of
     * the two menu items added in onCreateOptionsMenu.
     */
    private static final int ACTION_CAMERA = 3;
    /**
     * Request code for the preview started by a long press; its result is handled in
     * onActivityResult.
     */
    private static final int ACTION_VIEW = 5;

    // Types of activities for switching what type of media gets pulled.
    public static final int TYPE_VIDEOS = 0;
    /**
     * In onCreate any intent value other than these two falls back to images.
     */
    public static final int TYPE_IMAGES = 1;

    /**
     * Bundle key that carries the bucket display name into onCreateLoader; MEDIA_LOADER throws
     * IllegalArgumentException without it.
     */
    private static final String LOADER_BUCKET = "loader.bucket";
    /**
     * Loader ids let onCreateLoader and onLoadFinished tell the item query from the bucket query.
     */
    final static int MEDIA_LOADER = 4;
    private final static int BUCKET_LOADER = 6;


    /**
     * Set when the launching intent carries a "SingleImage" extra; it caps the selection at one
     * item in the grid click handler.
     */
    private boolean forProfile = false;

    /**
     * Columns queried for every item; onCreate appends the type's DATA column into
     * projectionFields.
     */
    static final String[] baseProjection = {
            MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA,
            MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE
    };

    /**
     * Appended only to the bucket query, so each grouped row carries its bucket name.
     */
    static final String[] imageBucketProjection = {
            MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME
    };

    static final String[] videoBucketProjection = {
            MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME
    };

    /**
     * grid shows the items of one bucket and bucketGrid shows the buckets; the code shows one of
     * them at a time.
     */
    GridView grid, bucketGrid;
    MediaAdapter galleryAdapter;
    MediaBucketAdapter bucketAdapter;
    /**
     * Kept so browseBuckets can restart bucket loading and abandon the item loader.
     */
    Loader<Cursor> mediaLoader, bucketLoader;

    /**
     * Both set once in onCreate from the intent; they choose the MediaStore table and the result
     * key.
     */
    private int activityType;
    private Uri contentUri;

    // Maintain a list of the selected Media, restored from the saved state. Then return it specially
    String currentView = null;
    /**
     * A TreeSet keeps the chosen paths unique and sorted, so the send action returns them in path
     * order rather than the order they were tapped.
     */
    final TreeSet<String> mediaPaths = new TreeSet<String>();
    /**
     * baseProjection plus the type's DATA column; the bucket query copies this list before adding
     * its own columns, so it is never changed after onCreate.
     */
    final ArrayList<String> projectionFields = new ArrayList<String>();

    /**
     * Records the bucket as currentView and restarts MEDIA_LOADER with its name, which drops any
     * earlier query for another bucket; the item grid only appears once onLoadFinished sees a
     * non-null currentView.
     */
    public void showBucket(final String path) {
        currentView = path;

        Bundle bd = new Bundle();
        bd.putString(LOADER_BUCKET, path);
        mediaLoader = getSupportLoaderManager().restartLoader(MEDIA_LOADER, bd, this);
        LOGV("Show the bucket %s", path);
    }

    /**
     * Returns to the bucket list: clearing currentView keeps a late item load from showing grid,
     * and the title shows the count, for example 3 paths give "3 Selected".
     */
    public void browseBuckets() {
        currentView = null;
        if (this.mediaPaths.size() > 0) {
            getSupportActionBar().setTitle(Integer.toString(mediaPaths.size()) + " Selected");
        } else {
            getSupportActionBar().setTitle(R.string.GALLERIES);
        }

        supportInvalidateOptionsMenu();

        // Restarts loading on the bucket loader created in onCreate, so this must run after
        // initLoader has set bucketLoader.
        bucketLoader.startLoading();
        if (mediaLoader != null) {
            // The item loader is abandoned and grid's cursor cleared, so the next bucket opens on
            // an empty grid instead of the previous bucket's items.
            mediaLoader.abandon();
            switchCursors(grid, null);
        }

        bucketGrid.setVisibility(View.VISIBLE);
        grid.setVisibility(View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Extra up-button setup on the platform action bar, run only on API 14 and 15.
        if (Build.VERSION.SDK_INT == 14 || Build.VERSION.SDK_INT == 15) initActionbarICS();


        setContentView(R.layout.media_picker);

        this.grid = (GridView) findViewById(R.id.mediaPicker_gallery);
        this.bucketGrid = (GridView) findViewById(R.id.mediaPicker_buckets);

        // With no ARG_MEDIA_TYPE extra, type stays 0, which is TYPE_VIDEOS; only values other than
        // 0 and 1 fall to images.
        int type = 0;
        if (getIntent() != null) {
            if (getIntent().hasExtra(ARG_MEDIA_TYPE)) {
                type = getIntent().getIntExtra(ARG_MEDIA_TYPE, 0);
            }

            if (getIntent().hasExtra("SingleImage")) {
                this.forProfile = true;
            }
        }

        this.projectionFields.addAll(Arrays.asList(baseProjection));

        switch (type) {
            case TYPE_VIDEOS:
                this.activityType = TYPE_VIDEOS;
                this.contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                this.projectionFields.add(MediaStore.Video.VideoColumns.DATA);
                break;

            case TYPE_IMAGES:
            default:
                this.activityType = TYPE_IMAGES;
                this.contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                this.projectionFields.add(MediaStore.Images.ImageColumns.DATA);
                break;
        }

        DisplayMetrics size = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(size);
        // One column per 400 pixels of screen width, at least two
        int numColumns = size.widthPixels / 400;
        if (numColumns < 2) numColumns = 2;
        // Cells are square with side width; a 1080 px screen gives 1080 / 400 = 2 columns of 540
        // px, and a 720 px screen gives 1, raised to 2, of 360 px.
        int width = size.widthPixels / (numColumns);


        // Restores the paths saved by onSaveInstanceState so a rotation keeps the selection and
        // its count in the title.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(ARG_MEDIA_SELECTED)) {
                ArrayList<String> selected = savedInstanceState.getStringArrayList(ARG_MEDIA_SELECTED);
                this.mediaPaths.addAll(selected);
                if (mediaPaths.size() > 0) {
                    getSupportActionBar().setTitle(Integer.toString(mediaPaths.size()) + " Selected");
                    supportInvalidateOptionsMenu();
                }
            }
        }

        // Starts with no cursor; BUCKET_LOADER supplies one through onLoadFinished.
        this.bucketAdapter = new MediaBucketAdapter(this, null,
                new AbsListView.LayoutParams(width, width), this.activityType, 150);

        bucketGrid.setNumColumns(numColumns);
        bucketGrid.setAdapter(bucketAdapter);

        // MediaAdapter gets the same mediaPaths set that the click handler below edits.
        this.galleryAdapter = new MediaAdapter(this, null,
                new AbsListView.LayoutParams(width, width), this.activityType, this.mediaPaths);
        grid.setNumColumns(numColumns);
        grid.setAdapter(this.galleryAdapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Tapping an item toggles its path in mediaPaths; the cap is 1 for a profile pick,
                // 5 below API 11 and 10 otherwise.
                GalleryMediaObject gmo = galleryAdapter.getGalleryObject(i);
                // Only cells that are MediaThumbnailView instances are toggled; any other view is
                // ignored.
                if (view instanceof MediaThumbnailView) {
                    MediaThumbnailView tbv = (MediaThumbnailView) view;
                    boolean alreadyHas = mediaPaths.contains(gmo.getPath());

                    // Computed from the size before this tap; at the cap an already chosen item
                    // can still be removed, but a new one is refused with a toast, so with 10
                    // chosen on API 21 an eleventh tap adds nothing.
                    boolean sysmaxed;
                    if(forProfile) {
                        sysmaxed = (mediaPaths.size()) >= 1;
                    } else {
                        if(Build.VERSION.SDK_INT < 11) {
                            sysmaxed = (mediaPaths.size()) >= 5;

                        } else {
                            sysmaxed = (mediaPaths.size()) >= 10;
                        }
                    }


                    // It's already in and needs to be removed.
                    if (alreadyHas) {
                        mediaPaths.remove(gmo.getPath());
                    } else {

                        // Check if we've hit our media limit
                        if ((!sysmaxed)) {
                            mediaPaths.add(gmo.getPath());

                        // Stop the user from adding too many items.
                        } else {

                            Toast.makeText(MediaPickerActivity.this, "Video Upload limit reached! - " + Integer.toString(mediaPaths.size()) + "/" + Integer.toString(mediaPaths.size()), Toast.LENGTH_SHORT).show();
                        }

                    }



                    // If already added or the system maxed out, checked is false.
                    tbv.setChecked((alreadyHas || sysmaxed) ? false : true);

                    // Title and menu refresh after every tap, including a refused one.
                    getSupportActionBar().setTitle(Integer.toString(mediaPaths.size()) + " Selected");
                    supportInvalidateOptionsMenu();
                    Log.d("MediaPaths Size: ", Integer.toString(mediaPaths.size()));

                }

            }

        });
        // A long press shows the item in MediaPlayerActivity, whose ADD comes back as ACTION_VIEW.
        grid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                GalleryMediaObject gmo = galleryAdapter.getGalleryObject(i);
                Intent intent = new Intent(MediaPickerActivity.this, MediaPlayerActivity.class);
                // The extra key follows the item's own kind, so MediaPlayerActivity either plays a
                // video or shows an image.
                intent.putExtra(gmo.isVideo() ? MediaPlayerActivity.ARG_VIDEO : MediaPlayerActivity.ARG_IMAGE, gmo.getPath());
                startActivityForResult(intent, ACTION_VIEW);
                // Returning true consumes the long press, so no click toggle follows it.
                return true;
            }
        });
        bucketGrid.setOnItemClickListener( new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Opening a bucket hands its display name to the item query through showBucket.
                showBucket(bucketAdapter.getBucketName(i));

            }
        });

        // initLoader reuses an existing loader with this id after recreation, then browseBuckets
        // always starts in the bucket view.
        this.bucketLoader = getSupportLoaderManager().initLoader(BUCKET_LOADER, null, this);
        browseBuckets();
    }

    @TargetApi(14)
    private void initActionbarICS() {

        // getActionBar can return null, for example when the theme has no platform action bar.
        if(getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
            getActionBar().setHomeButtonEnabled(true);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The set is copied into an ArrayList because Bundle stores string lists only as
        // ArrayList; onCreate reads it back under the same key.
        if (this.grid != null) {
            if (this.grid.getAdapter() instanceof MediaAdapter) {
                outState.putStringArrayList(ARG_MEDIA_SELECTED, new ArrayList<String>(this.mediaPaths));
            }
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // These ids are the ones onOptionsItemSelected switches on.
        final MenuItem done = menu.add(0, ACTION_DONE, 0, getString(R.string.SEND));
        done.setIcon(android.R.drawable.ic_menu_send);
        MenuItemCompat.setShowAsAction(done, MenuItem.SHOW_AS_ACTION_IF_ROOM);
        final MenuItem camera = menu.add(0, ACTION_CAMERA, 0, getString(R.string.CAMERA));
        camera.setIcon(android.R.drawable.ic_menu_camera);
        MenuItemCompat.setShowAsAction(camera, MenuItem.SHOW_AS_ACTION_IF_ROOM);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            // Up acts like back: from the item grid it returns to the buckets, and from the bucket
            // list it cancels and finishes.
            case android.R.id.home:

                if (this.grid != null) {
                    if (this.grid.isShown()) {
                        browseBuckets();
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setResult(RESULT_CANCELED);
                                finish();
                            }
                        });
                    }
                }
                break;

            case ACTION_CAMERA:
                Intent intent = new Intent(this, CameraActivity.class);
                startActivityForResult(intent, ACTION_CAMERA);
                break;

            // Send does nothing with an empty selection; otherwise the paths go out in TreeSet
            // order under ARG_MEDIA_SELECTED and the type's result key.
            case ACTION_DONE:
                if (this.mediaPaths.size() > 0) {
                    String[] array = new String[this.mediaPaths.size()];
                    this.mediaPaths.toArray(array);
                    setResult(RESULT_OK, returnData(this.activityType, array));
                    finish();
                }
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A camera result of the other kind, a photo while picking videos or a video while picking
        // images, finishes at once and returns just that path under its own type's key; a result
        // of the picker's own kind is only logged.
        if (ACTION_CAMERA == requestCode) {
            if (RESULT_OK == resultCode && data != null) {
                LOGV("Got camera result: [%s]", data.getDataString());
                if (data.hasExtra("Image.JpegData")) {
                    if (this.activityType != TYPE_IMAGES) {
                        setResult(RESULT_OK, returnData(TYPE_IMAGES, data.getStringExtra("Image.JpegData")));
                        finish();
                    } else {
                        LOGV("Gotta add the picture %s", data.getStringExtra("Image.JpegData"));
                    }
                } else if (data.hasExtra("Video.MpegData")) {
                    if (this.activityType != TYPE_VIDEOS) {
                        setResult(RESULT_OK, returnData(TYPE_VIDEOS, data.getStringExtra("Video.MpegData")));
                        finish();
                    } else {
                        LOGV("Got a video: [%s]", data.getStringExtra("Video.MpegData"));
                    }
                }
            }
        } else if (ACTION_VIEW == requestCode) {
            // The preview's ADD returns the path under "path"; the grid is redrawn only when
            // addSelectedMedia returns true.
            if (data != null && resultCode == RESULT_OK) {
                if (data.hasExtra("path")) {
                    String mediaPath = data.getStringExtra("path");
                    // If it selected another set of media
                    if (this.grid != null) {
                        if (this.grid.getAdapter() instanceof MediaAdapter) {

                            final MediaAdapter adapter = (MediaAdapter) this.grid.getAdapter();
                            if (adapter.addSelectedMedia(mediaPath)) {
                                // just dataSetChanged for it
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        adapter.notifyDataSetChanged();
                                    }
                                });
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back from the item grid returns to the bucket list instead of leaving the activity.
        if (this.grid != null && this.grid.isShown()) {
            browseBuckets();
        } else {

            super.onBackPressed();
        }
    }

    /**
     * Wraps the paths in one ArrayList stored under two keys; returnData(TYPE_VIDEOS, "a.mp4")
     * puts ["a.mp4"] under both "selected" and "selected.videos".
     */
    private Intent returnData(int returnType, String... data) {
        Intent returnMe = new Intent();
        ArrayList<String> out = new ArrayList<String>(Arrays.asList(data));
        returnMe.putExtra(ARG_MEDIA_SELECTED, out);
        returnMe.putExtra((returnType == TYPE_IMAGES) ? RET_PHOTO_SELECTED : RET_VIDEO_SELECTED, out);
        return returnMe;
    }

    // LOADERS

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        // Unknown ids fall through both cases and return null.
        CursorLoader loader = null;
        switch (i) {

            case MEDIA_LOADER: {

                // The selection "column=?" binds the bucket name as an argument; results are
                // ordered by DATE_ADDED on API 11 and up, else by _ID, newest first either way.
                String bucket_name = (this.activityType == TYPE_IMAGES) ? MediaStore.Images.Media.BUCKET_DISPLAY_NAME : MediaStore.Video.Media.BUCKET_DISPLAY_NAME;
                if (bundle == null) {
                    throw new IllegalArgumentException("Need to set the LOADER_BUCKET for all media loaders");
                }
                if (!bundle.containsKey(LOADER_BUCKET)) {
                    throw new IllegalArgumentException("Need to set the LOADER_BUCKET for all media loaders");
                }
                String[] pass = new String[this.projectionFields.size()];
                this.projectionFields.toArray(pass);
                loader = new CursorLoader(this, this.contentUri, pass, String.format("%s=?", bucket_name), new String[]{bundle.getString(LOADER_BUCKET)}, (Build.VERSION.SDK_INT >= 11) ? getOrderStrHC() : getOrderStr());
                break;

            }
            case BUCKET_LOADER: {


                // The query
                ArrayList<String> projectFields = new ArrayList<String>(this.projectionFields);
                String groupField = "";

                if (this.activityType == TYPE_VIDEOS) {
                    projectFields.addAll(Arrays.asList(videoBucketProjection));
                    groupField = MediaStore.Video.Media.BUCKET_DISPLAY_NAME;
                } else {
                    projectFields.addAll(Arrays.asList(imageBucketProjection));
                    groupField = MediaStore.Images.Media.BUCKET_DISPLAY_NAME;
                }

                // Adds the image count column
                projectFields.add(String.format("COUNT(%s) as %s", MediaStore.Images.Media._ID, CURSOR_COLUMN_COUNT));

                // With the selection text the provider's clause reads WHERE (1) GROUP BY (bucket
                // column), one row per bucket, sorted by each bucket's newest DATE_ADDED.
                String[] pass = new String[projectFields.size()];
                projectFields.toArray(pass);
                // The selection closes the WHERE clause early to append a GROUP BY per bucket
                loader = new CursorLoader(this, this.contentUri, pass, String.format("1) GROUP BY (%s", groupField), null, String.format("MAX(%s) DESC", MediaStore.Images.Media.DATE_ADDED));
                // Creating the bucket loader also resets and drops any item loader, releasing the
                // previous bucket's cursor.
                if (mediaLoader != null) {
                    mediaLoader.reset();
                    mediaLoader = null;
                }

            }
            break;

        }
        return loader;
    }

    /**
     * Pre-API 11 ordering: newest rows first by _ID.
     */
    String getOrderStr() {
        return MediaStore.Images.Media._ID + " DESC";
    }

    @TargetApi(11)
    String getOrderStrHC() {
        return MediaStore.Images.Media.DATE_ADDED + " DESC";
    }

    @TargetApi(11)
    void switchCursorsHC(GridView intoMe, Cursor init) {
        // swapCursor hands back the old cursor without closing it and leaves closing to the
        // caller, unlike changeCursor below.
        if (intoMe.getAdapter() instanceof CursorAdapter) {
            ((CursorAdapter) intoMe.getAdapter()).swapCursor(init);
            ((CursorAdapter) intoMe.getAdapter()).notifyDataSetChanged();
        }
    }

    @SuppressWarnings("deprecation")
    @TargetApi(9)
    void switchCursorsGB(GridView intoMe, Cursor init) {
        // changeCursor closes the old cursor before installing the new one.
        if (intoMe.getAdapter() instanceof CursorAdapter) {
            ((CursorAdapter) intoMe.getAdapter()).changeCursor(init);
            ((CursorAdapter) intoMe.getAdapter()).notifyDataSetChanged();
        }
    }

    /**
     * Picks the cursor replacement by API level; grids whose adapter is not a CursorAdapter are
     * left unchanged.
     */
    void switchCursors(GridView intoMe, Cursor init) {
        if (Build.VERSION.SDK_INT <= 11) {
            switchCursorsGB(intoMe, init);
        } else {
            switchCursorsHC(intoMe, init);
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {

        // The loader id tells which grid receives the cursor.
        switch (cursorLoader.getId()) {
            case MEDIA_LOADER:
                switchCursors(this.grid, cursor);
                // After browseBuckets currentView is null, so a late item result still fills grid
                // but leaves the bucket list showing.
                if (this.currentView != null) {
                    // Loading finished, means we opened a specific bucket, so go show it.
                    bucketGrid.setVisibility(View.GONE);
                    grid.setVisibility(View.VISIBLE);
                }

                break;

            case BUCKET_LOADER:
                switchCursors(this.bucketGrid, cursor);
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        // A reset delivers a null cursor, which empties the matching grid.
        onLoadFinished(cursorLoader, null);
    }

}
