/*
 * Shows one chat thread and keeps it current. The thread comes from an intent extra, from saved
 * state, or from a database lookup by id. Once it is known, three loaders (messages, members,
 * photos) fill a ThreadAdapter that the ThreadFragment displays. BroadcastHub observers check
 * whether each broadcast concerns this thread and, if so, refresh the loader they are bound to.
 * While the activity is in the foreground, a repeating task polls for new messages, records the
 * view time and asks again for gaps in the message sequence numbers. Database work runs as DbSpool
 * tasks and view changes are posted back with runOnUiThread. Sending goes to MailmanService by
 * intent, and media shared into the app is forwarded to MediaPreviewActivity.
 */
package com.evdavex.smugchat.ui.activity;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteConstraintException;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

import com.evdavex.smugchat.R;
import com.evdavex.smugchat.gcm.NotificationService;
import com.evdavex.smugchat.info.BroadcastHub;
import com.evdavex.smugchat.info.InfoConsumer;
import com.evdavex.smugchat.info.MessagePollingService;
import com.evdavex.smugchat.info.PassFailCallback;
import com.evdavex.smugchat.info.SortedMergeIterator;
import com.evdavex.smugchat.info.db.DbHelper;
import com.evdavex.smugchat.info.db.DbSpool;
import com.evdavex.smugchat.info.obj.AdInfo;
import com.evdavex.smugchat.info.obj.AttachmentInfo;
import com.evdavex.smugchat.info.obj.MessageInfo;
import com.evdavex.smugchat.info.obj.ReadReceipts;
import com.evdavex.smugchat.info.obj.ThreadInfo;
import com.evdavex.smugchat.info.obj.UserInfo;
import com.evdavex.smugchat.info.obj.linked.EagerThreadInfo;
import com.evdavex.smugchat.info.obj.relation.ThreadUser;
import com.evdavex.smugchat.info.provider.ThreadIteratorLoader;
import com.evdavex.smugchat.info.provider.ThreadPhotoLoader;
import com.evdavex.smugchat.info.provider.ThreadUserListLoader;
import com.evdavex.smugchat.mailman.MailmanService;
import com.evdavex.smugchat.mailman.UploadUpdateListener;
import com.evdavex.smugchat.net.ReadReceiptsService;
import com.evdavex.smugchat.net.SmugApiConnector;
import com.evdavex.smugchat.ui.adapter.ThreadAdapter;
import com.evdavex.smugchat.ui.element.Badge;
import com.evdavex.smugchat.ui.element.MessageAudio;
import com.evdavex.smugchat.ui.frag.ThreadFragment;
import com.evdavex.smugchat.util.Utilities;
import com.google.common.collect.Range;
import com.google.common.collect.Ranges;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.rockerhieu.emojicon.EmojiconEditText;
import com.rockerhieu.emojicon.EmojiconGridFragment;
import com.rockerhieu.emojicon.EmojiconsFragment;
import com.rockerhieu.emojicon.emoji.Emojicon;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

/**
 * Besides being the screen, this class is the ThreadFragment's host, which receives text, audio,
 * typing and delete requests. It is also the audio listener that pauses polling during playback,
 * the sort listener that refreshes the adapter, and the target of the emoji keyboard's key
 * presses.
 */
public class ThreadActivity extends SmugActionbarActivity implements ThreadFragment.ThreadFragmentHost, MessageAudio.OnAudioPlayListener, SortedMergeIterator.OnIteratorSortUpdatedListener<MessageInfo>, EmojiconGridFragment.OnEmojiconClickedListener,
        EmojiconsFragment.OnEmojiconBackspaceClickedListener {

    /**
     * Key for the parcelable thread, used in the incoming intent, in saved state and in the extra
     * passed to ParticipantsActivity.
     */
    public static final String THREAD_ARG = "Thread.info";
    /**
     * String thread id used when no parcelable thread is supplied; onCreate then looks the thread
     * up in the database.
     */
    public static final String THREAD_ID = "Thread.id";
    /**
     * Saved-state key for the first cached ad, so a recreated activity can reuse it instead of
     * fetching a new one.
     */
    private static final String SAVE_AD_INFO = "Ad.save";
    /**
     * Preference flag written on the first onCreate, so the microphone hint is armed only once for
     * this activity's preferences.
     */
    private static final String PREF_TOLD_ABOUT_VOICE = "PREF_TOLD_ABOUT_VOICE";
    /**
     * Members of the thread mapped to the Long values that the user loader produces and that are
     * passed to ThreadAdapter and setViewTimes. The same map object is handed to every adapter, so
     * clear and putAll here change what the adapter reads. Writers synchronize on it.
     */
    private final Map<UserInfo, Long> usersList = new HashMap<UserInfo, Long>();
    /**
     * Latest photo list, replaced as a whole under its own lock by setPhotos and handed to a new
     * adapter in onCreate when it is not empty.
     */
    private final ArrayList<AttachmentInfo> photosList = new ArrayList<AttachmentInfo>();
    /**
     * Single runnable instance scheduled by startUpdatePolling. Keeping one instance lets onPause
     * and onDestroy name the same object when they remove it from the pool.
     */
    private final Runnable threadUpdateRunner = new Runnable() {
        public void run() {
            threadUpdatingLogic();
        }
    };
    /**
     * Newest message for this thread seen in a broadcast that the message loader has not yet
     * shown. onLoadFinished compares it with the loader's latest message to detect a missed
     * reload, and clears it once the loader has caught up.
     */
    private MessageInfo mLatestBroadcastMessage;
    /**
     * Oldest message of the same broadcast batch. It is set together with the newest one and
     * cleared when a message is deleted.
     */
    private MessageInfo mOldestBroadcastMessage;
    private ThreadFragment threadFragment;
    private BroadcastReceiver messageReceiver;
    private BroadcastReceiver threadUsersReceiver;
    private BroadcastReceiver mUsersReceiver;
    private BroadcastReceiver mReadReceiptsReceiver;
    private BroadcastReceiver mPhotosReceiver;
    private BroadcastReceiver mUploadProgressReceiver;

    /**
     * Iterator last delivered by the message loader; it is null before the first load and after a
     * reset. setUsers reads it when it builds a new adapter.
     */
    private CloseableIterator<MessageInfo> messageIterator;
    private ThreadAdapter adapter;
    private Handler handler;
    /**
     * Handle to the running poll. It is cancelled in onPause and onDestroy.
     */
    private ScheduledFuture<?> mPollingTaskFuture;
    /**
     * Menu set by onCreateOptionsMenu; until it exists, updateUserCount does nothing.
     */
    private Menu optionsMenu;
    private ThreadInfo threadInfo;
    /**
     * Count shown in the participants badge: non-self alive members in setUsers, or the database
     * count in updateUserCount.
     */
    private int userNum;
    /**
     * User id read from the application. setUsers disables the participants button when a member
     * has this id.
     */
    private String sarahBot = "";
    /**
     * Ad cache whose first element is the one shown and saved; every new ad is inserted at index
     * 0.
     */
    private LinkedList<AdInfo> ads = new LinkedList<AdInfo>();
    /**
     * Start time passed to the next poll. Because onCreate sets it to the current time, onResume
     * normally starts polling at once instead of first querying the newest stored sent_ts.
     */
    private Long lastUpdate = 0L;
    /**
     * Registered in onResume and unregistered in onPause and onDestroy, so toasts appear only
     * while the activity is in the foreground.
     */
    private BroadcastReceiver mToastReceiver = new ToastReceiver();
    /**
     * Emoji text field reported by the fragment through emojiClicker; the emoji keyboard callbacks
     * write into it, so it must be set before a key is pressed.
     */
    private EmojiconEditText emoEdit;
    /**
     * Copy of the last non-null photo load, reapplied after each member load because setUsers can
     * replace the adapter.
     */
    private List<AttachmentInfo> localAttachmentInfos;
    /**
     * Photo loader callbacks. A non-null result is copied and pushed to the adapter. A null result
     * or a reset shows an empty list.
     */
    private final LoaderManager.LoaderCallbacks<List<AttachmentInfo>> mPhotoListCallback = new LoaderManager.LoaderCallbacks<List<AttachmentInfo>>() {
        public Loader<List<AttachmentInfo>> onCreateLoader(int id, Bundle args) {
            return new ThreadPhotoLoader(ThreadActivity.this, getSmugApplication().getDbSpool(), threadInfo);
        }

        public void onLoadFinished(Loader<List<AttachmentInfo>> loader, List<AttachmentInfo> data) {

            if (data != null) {
                // Copying decouples the kept list from the list object the loader delivered.
                localAttachmentInfos = new ArrayList<AttachmentInfo>(data);
                setPhotos(data);
            } else {
                setPhotos(new ArrayList<AttachmentInfo>());
            }
            adapter.notifyDataSetChanged();
        }

        public void onLoaderReset(Loader<List<AttachmentInfo>> loader) {
            setPhotos(new ArrayList<AttachmentInfo>());
            adapter.notifyDataSetChanged();
        }
    };
    /**
     * Member loader callbacks. Each result replaces usersList and then reapplies photos and the ad
     * to whatever adapter setUsers left in place.
     */
    private final LoaderManager.LoaderCallbacks<Map<UserInfo, Long>> mUserListCallback = new LoaderManager.LoaderCallbacks<Map<UserInfo, Long>>() {
        public Loader<Map<UserInfo, Long>> onCreateLoader(int id, Bundle args) {
            return new ThreadUserListLoader(ThreadActivity.this, getSmugApplication().getDbSpool(), threadInfo);
        }

        public void onLoadFinished(Loader<Map<UserInfo, Long>> loader, Map<UserInfo, Long> data) {

            // setUsers runs first because it may build a new ThreadAdapter that has no image data
            // or ad. The photo and ad calls below give that new adapter what the old one had.
            setUsers(data);
            if (localAttachmentInfos != null)
                setPhotos(localAttachmentInfos);

            try {
                // An ad is fetched only when none is cached; otherwise the cached first ad is set
                // on the current adapter.
                if (ads.isEmpty()) {


                    getApi().getAd(ThreadActivity.this, new InfoConsumer<AdInfo>() {
                        @Override
                        public void consume(final AdInfo info) {
                            // The ad is cached right away, but the adapter is changed only inside
                            // runOnUiThread, because this consumer may run off the main thread.
                            ads.add(0, info);
                            if (adapter != null) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        adapter.setAdInfo(info);
                                        adapter.notifyDataSetChanged();
                                    }
                                });
                            }

                        }
                    });
                } else {
                    if (adapter != null) {
                        adapter.setAdInfo(ads.getFirst());
                    }

                }
            } catch (NoSuchElementException e) {

            }
        }

        // A reset is handled like a finished load with no data, so setUsers clears usersList and
        // the title falls back to the default chat string.
        public void onLoaderReset(Loader<Map<UserInfo, Long>> loader) {
            onLoadFinished(loader, null);
        }
    };
    /**
     * Set when a tracked HOME key-up arrives. onPause then unregisters the broadcast receivers.
     */
    private boolean dontStopUpdater = false;
    /**
     * Cleared while audio is playing; threadUpdatingLogic does nothing while it is false.
     */
    private boolean canRunThreadUpdater = true;
    /**
     * True after the message loader delivers. It is reset when the loader is created and when
     * setUsers rebuilds the adapter, so each message load allows at most one rebuild.
     */
    private boolean hasGottenMessages = false;
    // Read receipt broadcasts for this thread that setUsers has not consumed yet
    private int readreceiptctr = 0;
    /**
     * Set once any member's id matches sarahBot. From then on, clicks on the participants badge
     * are ignored.
     */
    private boolean disableGroup = false;

    /**
     * Armed only on the first run that writes PREF_TOLD_ABOUT_VOICE, and cleared once showMicHint
     * displays the dialog.
     */
    private boolean showMicHint = false;
    /**
     * Message loader callbacks. They hand the iterator to the adapter, keep it for later adapter
     * rebuilds, and force a reload when a broadcast was missed.
     */
    private final LoaderManager.LoaderCallbacks<CloseableIterator<MessageInfo>> mMessageIteratorCallback = new LoaderManager.LoaderCallbacks<CloseableIterator<MessageInfo>>() {
        public Loader<CloseableIterator<MessageInfo>> onCreateLoader(int id, Bundle args) {
            hasGottenMessages = false;
            return new ThreadIteratorLoader(ThreadActivity.this, getSmugApplication().getDbSpool(), threadInfo);
        }

        public void onLoadFinished(Loader<CloseableIterator<MessageInfo>> loader, CloseableIterator<MessageInfo> data) {

            if (adapter != null) {
                adapter.setIterator(data);
                // the below code must be run after `adapter.setIterator`.
                adapter.notifyDataSetChanged();
            }

            // Kept so that setUsers can build a new adapter over the same iterator.
            messageIterator = data;

            // Example: the last broadcast carried a message sent at 1500, but the loaded
            // iterator's latest is 1200. The loader is told its content changed and loads again.
            // At 1500 or later the marker is cleared.
            if (loader instanceof ThreadIteratorLoader) {
                MessageInfo latest = ((ThreadIteratorLoader) loader).getLatestMessage();
                if (latest != null && mLatestBroadcastMessage != null && latest.getSentTs() < mLatestBroadcastMessage.getSentTs()) {
                    /// There is newer message available in the database.
                    /// A broadcast update must have been ignored because the loader was paused.
                    /// Update the loader again.
                    loader.onContentChanged();
                } else {
                    mLatestBroadcastMessage = null;
                }
            }

            // Marks that messages are ready, so the next member load may rebuild the adapter in
            // setUsers.
            hasGottenMessages = true;
        }


        // A reset removes the iterator from both the adapter and the field, so neither keeps
        // reading it.
        public void onLoaderReset(Loader<CloseableIterator<MessageInfo>> loader) {

            if (adapter != null) {
                adapter.setIterator(null);
                adapter.notifyDataSetChanged();
            }

            messageIterator = null;
        }
    };
    /**
     * Posted to the main-thread handler so that initializeThread runs there once threadInfo is
     * known, including after the database lookup in onCreate.
     */
    private Runnable initializeThreadRunnable = new Runnable() {

        @Override
        public void run() {
            initializeThread();
        }
    };

    /**
     * The ordinals 0, 1 and 2 serve as loader ids in createReceivers.
     */
    enum DataLoaders {
        ThreadLoader, UserLoader, PhotoLoader
    }

    /**
     * Resolves the thread and the ad, builds the adapter, arms the mic hint, and forwards shared
     * content. Loaders and receivers start later, in initializeThread, once threadInfo is set.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created on the main thread, so runnables posted to it run there even when they are
        // posted from a database task.
        handler = new Handler();

        setContentView(R.layout.thread_act);

        // The field keeps the value cached in the application at this moment; the API call after
        // it does not assign the field.
        sarahBot = getSmugApplication().getSarahBot();
        getApi().getSarahBot();


        // Saved state is read after the intent, so a thread saved in onSaveInstanceState replaces
        // the one from the intent.
        if (getIntent().hasExtra(THREAD_ARG)) {
            threadInfo = getIntent().getParcelableExtra(THREAD_ARG);
        }

        final String threadID = getIntent().getStringExtra(THREAD_ID);
        // A non-zero start time makes onResume skip the MAX(sent_ts) query and start polling right
        // away.
        lastUpdate = System.currentTimeMillis();


        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(THREAD_ARG)) {
                threadInfo = savedInstanceState.getParcelable(THREAD_ARG);
            }
            if (savedInstanceState.containsKey(SAVE_AD_INFO)) {
                AdInfo savedAd = savedInstanceState.getParcelable(SAVE_AD_INFO);
                // Putting the restored ad first means the ad request below is skipped.
                ads.add(0, savedAd);
            }
        }

        threadFragment = (ThreadFragment) getSupportFragmentManager().findFragmentById(R.id.threadAct_frag);
        // Without a signed-in user with self info, the activity finishes and opens SplashActivity,
        // and adapter stays null.
        if (getSmugApplication() != null && getSmugApplication().getSmugUser() != null && getSmugApplication().getSmugUser().getSelfInfo() != null) {
            // messageIterator is still null here because no loader has started; the loader later
            // passes the iterator in through setIterator.
            adapter = new ThreadAdapter(this, getSmugApplication().getSmugUser().getSelfInfo().getId(), usersList, messageIterator);
        } else {
            finish();
            startActivity(new Intent(this, SplashActivity.class));
        }
        if (!photosList.isEmpty()) {
            adapter.setImageData(photosList);
        }
        // The fragment receives this adapter now; setUsers may hand it a replacement later.
        threadFragment.setAdapter(adapter);
        if (ads.isEmpty()) {
            getApi().getAd(this, new InfoConsumer<AdInfo>() {
                @Override
                public void consume(final AdInfo info) {
                    ads.add(0, info);
                    if (adapter != null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                adapter.setAdInfo(info);
                                adapter.notifyDataSetChanged();
                            }
                        });
                    }
                }
            });
        } else {
            if (adapter != null) {
                adapter.setAdInfo(ads.getFirst());
            }

        }


        getSupportActionBar().setTitle("");
        initActionBar();


        // With a thread object, initialization is only posted. With just an id, the thread is
        // first read on the priority database queue. With neither, initializeThread does not run.
        if (threadInfo != null) {

            handler.post(initializeThreadRunnable);
        } else if (!TextUtils.isEmpty(threadID)) {
            getSmugApplication().getDbSpool().enqueuePriority(new DbSpool.DbTask() {
                @Override
                public void executeDbTask(DbHelper db) {
                    try {
                        threadInfo = db.getThreadDao().queryForId(threadID);

                        // Posting only after the query means initializeThread sees the loaded
                        // threadInfo. If the query throws, nothing is posted.
                        handler.post(initializeThreadRunnable);


                    } catch (SQLException e) {
                        e.printStackTrace();
                    }

                }
            });
        }

        // Rebuilds the menu so the badge and click handler reflect the current state.
        supportInvalidateOptionsMenu();

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        // The flag is written immediately with commit, so later launches find it set and leave
        // showMicHint false.
        if (!prefs.getBoolean(PREF_TOLD_ABOUT_VOICE, false)) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(PREF_TOLD_ABOUT_VOICE, true);
            editor.commit();
            showMicHint = true;
        }

        // Content shared into the app arrives as one of three extras. Media goes to
        // MediaPreviewActivity for immediate sending; text is sent directly through the fragment.
        if (getIntent().hasExtra("incomingimage") || getIntent().hasExtra("incomingvideo") || getIntent().hasExtra("incomingtext")) {

            Intent i = new Intent(this, MediaPreviewActivity.class);

            i.putExtra(MediaPreviewActivity.ARG_PURPOSE, MediaPreviewActivity.ACT_IMMEDIATE_SEND);
            ArrayList<Uri> items = new ArrayList<Uri>();

            if (getIntent().hasExtra("incomingimage")) {
                items = getIntent().getParcelableArrayListExtra("incomingimage");
                i.putExtra(MediaPreviewActivity.ARG_PREVIEW_TYPE, MediaPreviewActivity.TYPE_STILL);
            }
            // Video is checked after image, so if both extras are present, the video list and
            // camcorder preview type win.
            if (getIntent().hasExtra("incomingvideo")) {
                items = getIntent().getParcelableArrayListExtra("incomingvideo");
                i.putExtra(MediaPreviewActivity.ARG_PREVIEW_TYPE, MediaPreviewActivity.TYPE_CAMCORDER);
            }

            ArrayList<AttachmentInfo> ai = new ArrayList<AttachmentInfo>();
            String sendingstring = "";
            HashMap<String, String> sharemap = new HashMap<String, String>();
            // items can be null when the extra holds no list; media is forwarded only when there
            // is at least one item.
            if (items != null && items.size() > 0) {
                for (Uri u : items) {
                    AttachmentInfo temp = new AttachmentInfo();
                    if (getIntent().hasExtra("incomingimage")) {
                        temp.setPhotoPath(new Utilities().getRealPathFromURI(this, u));
                        sendingstring = "share";

                        sharemap.put("item", "image");
                    }

                    if (getIntent().hasExtra("incomingvideo")) {
                        temp.setVideoPath(new Utilities().getRealPathFromURI(this, u));
                        sendingstring = "share";

                        sharemap.put("item", "video");
                    }


                    // The ordinal is the item's position in the list: 0 for the first, 1 for the
                    // second, and so on.
                    temp.setOrdinal(ai.size());
                    ai.add(temp);


                    // Images stop at 10 and videos at 3. For example, when 12 images are shared,
                    // the loop breaks once the tenth is added, so 10 are forwarded.
                    if ((getIntent().hasExtra("incomingimage") && ai.size() > 9) || (getIntent().hasExtra("incomingvideo") && ai.size() > 2)) {
                        break;
                    }
                }
                i.putExtra("GalleryMedia", ai);
                i.putExtra("ThreadInfo.Send", threadInfo);
                // Removing the extras means later reads of this activity's intent do not forward
                // the same media again.
                getIntent().removeExtra("incomingvideo");
                getIntent().removeExtra("incomingimage");
                startActivity(i);
            } else if (getIntent().hasExtra("incomingtext")) {
                String extraText = getIntent().getStringExtra("incomingtext");
                getIntent().removeExtra("incomingtext");

                if (extraText != null && !extraText.equals("")) {
                    threadFragment.sendExtraMessage(extraText);
                }
                sendingstring = "share";
                sharemap.put("item", "text");
            }
            // Reports which kind of item was shared. The result and error callbacks are empty, so
            // the outcome does not affect this screen.
            SmugApiConnector api = new SmugApiConnector(this, getSmugApplication().getNetworkSpool());

            api.postArrayAnalytics(sharemap, sendingstring, "event",
                    new SmugApiConnector.ApiConsumer() {

                        @Override
                        public void consume(JSONObject result) {

                        }

                        @Override
                        public void error(String error_code, String error_message) {
                        }

                    });
        }


    }

    /**
     * Re-registers receivers, records the view, starts polling, refreshes the member badge count
     * and listens for toasts from other threads.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // The receivers are registered once: a registration kept through the pause is replaced.
        if (messageReceiver != null) unregisterUpdaters();
        // registerUpdaters does nothing until initializeThread has created the receivers.
        registerUpdaters();

        updateThreadViewTime();
        // When the start time is zero, polling begins only after the newest stored sent_ts for the
        // thread has been read, so the first poll starts from there. Without a thread, polling
        // does not start in that branch.
        if (lastUpdate == 0) {
            getSmugApplication().getDbSpool().enqueue(new DbSpool.DbTask() {
                @Override
                public void executeDbTask(DbHelper db) {
                    if (threadInfo != null) {
                        try {


                            // The raw query takes the thread id as its only bound argument.
                            lastUpdate = db.getMessageDao().queryRawValue("SELECT MAX(sent_ts)  FROM message WHERE thread_id=?", threadInfo.getId());


                            startUpdatePolling();

                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                    }


                }
            });
        } else {
            startUpdatePolling();
        }
        // Counts the other members who are still active: the thread's member rows minus self minus
        // every user whose read receipt is marked inactive.
        getSmugApplication().getDbSpool().enqueue(new DbSpool.DbTask() {
            @Override
            public void executeDbTask(DbHelper db) {
                if (threadInfo != null) {
                    try {

                        Dao<ThreadUser, Integer> dao = db.getThreadUserDao();
                        List<ReadReceipts> receipts = db.getReadReceiptsDao().query(db.getReadReceiptsDao().queryBuilder().where().eq("thread_id", threadInfo.getId()).prepare());
                        ArrayList<String> usersInactiveList = new ArrayList<String>();

                        for (ReadReceipts rr : receipts) {
                            if (rr.getInactiveUser()) {
                                usersInactiveList.add(rr.getUserId());
                            }
                        }
                        long users = dao.countOf(dao.queryBuilder().setCountOf(true).where()
                                .eq("thread_id", threadInfo.getId()).and()
                                .ne("user_id", getSmugApplication().getSmugUser().getSelfInfo().getId()).and()
                                .notIn("user_id", usersInactiveList).prepare());

                        // The long count is narrowed to int for the badge.
                        updateUserCount((int) users);


                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }


            }
        });
        // Listens for new-message toasts; ToastReceiver shows them only for other threads.
        LocalBroadcastManager.getInstance(this).registerReceiver(mToastReceiver, new IntentFilter("com.evdavex.smugchat.NewMessageToast"));
    }

    /**
     * Stops polling and removes every receiver before the activity goes away, and records a final
     * view time.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        updateThreadViewTime();
        // The runnable is removed from the pool and the future is cancelled; both steps are also
        // taken in onPause.
        getSmugApplication().getThreadPool().remove(threadUpdateRunner);
        if (mPollingTaskFuture != null) {
            mPollingTaskFuture.cancel(true);
        }

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mToastReceiver);
        // A null messageReceiver means createReceivers never ran, so there is nothing to
        // unregister.
        if (messageReceiver != null) unregisterUpdaters();

        MessageAudio.clearPlaying();


    }

    /**
     * Builds the participants badge from userNum. Every supportInvalidateOptionsMenu call runs
     * this again, which is how count changes and the disableGroup flag show up.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu items for use in the action bar
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.thread_actions, menu);

        optionsMenu = menu;

        MenuItem menuItem = menu.findItem(R.id.participants_view);


        RelativeLayout b = (RelativeLayout) MenuItemCompat.getActionView(menuItem);
        Badge B = (Badge) b.findViewById(R.id.usernumbadge);

        B.setBadgeType(1);
        B.setIndicatorNum(userNum);


        // The click handler is set on the action view rather than through onOptionsItemSelected,
        // so it opens ParticipantsActivity for this thread directly, unless disableGroup is set.
        MenuItemCompat.getActionView(menuItem).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (!disableGroup) {

                    Intent intent = new Intent(getSmugApplication(), ParticipantsActivity.class);
                    intent.putExtra(THREAD_ARG, threadInfo);
                    startActivity(intent);
                }


            }
        });


        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Up navigation returns to HomeActivity with CLEAR_TOP and finishes this activity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                Intent intent = new Intent(this, HomeActivity.class);
                intent.putExtra("comingfrom", "");
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                return true;
            default:
                // If we got here, the user's action was not recognized.
                // Invoke the superclass to handle it.
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, @NotNull KeyEvent event) {
        // A tracked, uncancelled BACK behaves like Up. A tracked HOME only sets dontStopUpdater.
        // Any other key goes to the superclass.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.isTracking() && !event.isCanceled()) {
            Intent intent = new Intent(this, HomeActivity.class);
            intent.putExtra("comingfrom", "");
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } else if (keyCode == KeyEvent.KEYCODE_HOME && event.isTracking() && !event.isCanceled()) {
            dontStopUpdater = true;
        } else {
            return super.onKeyUp(keyCode, event);
        }
        return true;
    }

    /**
     * Runs on the main thread once threadInfo is set. It creates the loaders and receivers,
     * registers the receivers, gives the fragment the thread, and seeds usersList from the
     * thread's own user list.
     */
    private void initializeThread() {

        createReceivers();
        registerUpdaters();
        threadFragment.setThread(threadInfo);

        if (threadInfo.getUsers() != null) {
            // Prepopulate the users list, it will be updated as more recent
            // information becomes available
            HashMap<UserInfo, Long> map = new HashMap<UserInfo, Long>();
            for (UserInfo u : threadInfo.getUsers()) {
                // Every seeded member starts with 0L until the member loader delivers real values.
                map.put(u, 0L);
            }
            getRogueUsers(map);
            setUsers(map);


        }

    }


    /**
     * Playback turns the poll tick into a no-op; stopping playback allows it again.
     */
    @Override
    public void OnAudioPlaying(boolean isPlaying) {

        canRunThreadUpdater = !isPlaying;
    }


    /**
     * Runs on the database queue. It copies the given map, queries the thread's messages ordered
     * newest first and grouped by sender_id, and keeps the first message seen for each sender id.
     */
    public void getRogueUsers(final HashMap<UserInfo, Long> map) {
        getSmugApplication().getDbSpool().enqueue(new DbSpool.DbTask() {
            @Override
            public void executeDbTask(DbHelper db) {

                try {
                    HashMap<UserInfo, Long> mips = new HashMap<UserInfo, Long>();

                    mips.putAll(map);

                    List<MessageInfo> messages = db.getMessageDao().query(db.getMessageDao().queryBuilder().orderBy("sent_ts", false).groupBy("sender_id").where().eq("thread_id", threadInfo.getId()).prepare());


                    HashMap<String, MessageInfo> messageBySender = new HashMap<String, MessageInfo>();
                    for (MessageInfo m : messages) {
                        if (messageBySender.get(m.getSenderId()) == null) {
                            messageBySender.put(m.getSenderId(), m);
                        }

                    }

                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * Shows the hold-the-mic dialog at most once, and only when the hint is armed and the fragment
     * reports audio as available.
     */
    public void showMicHint() {
        if (showMicHint && threadFragment != null && threadFragment.audioAvailable()) {
            new AlertDialog.Builder(this).setPositiveButton(R.string.OKAY, null).setMessage(R.string.HOLD_MIC).show();
            showMicHint = false;
        }
    }

    /**
     * On API 14 and 15 the platform action bar gets the Up settings; on other versions the support
     * action bar does.
     */
    @TargetApi(14)
    private void initActionBarICS() {
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
            getActionBar().setHomeButtonEnabled(true);
        }
    }

    private void initActionBar() {
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH || Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            initActionBarICS();
        } else {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
    }

    /**
     * Does nothing before the menu exists, not even storing the count. The menu is invalidated on
     * the main thread because this runs from a database task.
     */
    private void updateUserCount(int num) {
        if (optionsMenu != null) {
            userNum = num;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    supportInvalidateOptionsMenu();
                }
            });

        }
    }

    /**
     * Saves the thread and the first cached ad, which onCreate reads back.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putParcelable(THREAD_ARG, threadInfo);
        if (!ads.isEmpty()) {
            outState.putParcelable(SAVE_AD_INFO, ads.get(0));
        }

        super.onSaveInstanceState(outState);
    }

    /**
     * Replaces photosList under its lock. The adapter receives the photos argument itself, on the
     * main thread.
     */
    void setPhotos(final List<AttachmentInfo> photos) {
        synchronized (photosList) {
            photosList.clear();
            if (photos != null) {
                photosList.addAll(photos);
            }
        }
        if (adapter != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.setImageData(photos);
                    adapter.notifyDataSetChanged();
                }
            });

        }
    }


    /**
     * Replaces usersList, then decides whether to rebuild the adapter, gives the fragment the
     * adapter and members, recounts userNum and sets the title from the alive members other than
     * self.
     */
    void setUsers(Map<UserInfo, Long> users) {
        synchronized (usersList) {
            usersList.clear();
            if (users != null) {
                usersList.putAll(users);
            }
        }




        if (messageIterator != null) {
            // Recreate the adapter only once messages have loaded and no read receipt
            // update is pending; otherwise just refresh the view times.
            if (readreceiptctr == 0 && hasGottenMessages) {
                adapter = new ThreadAdapter(ThreadActivity.this, getSmugApplication().getSmugUser().getSelfInfo().getId(), usersList, messageIterator);
                hasGottenMessages = false;
            } else {
                // Example: two relevant read-receipt broadcasts raise the counter to 2. The next
                // two member loads only refresh view times, bringing it to 0. After that, a member
                // load that follows a message load rebuilds the adapter. The counter is clamped so
                // it cannot go below 0.
                adapter.setViewTimes(usersList);
                adapter.notifyDataSetChanged();
                readreceiptctr--;
                if (readreceiptctr < 0) {
                    readreceiptctr = 0;
                }

            }
        } else {
            // Before messages load, a new adapter over the null iterator replaces an existing one,
            // and hasGottenMessages is reset.
            if (usersList != null) {
                if (adapter != null) {
                    adapter = new ThreadAdapter(ThreadActivity.this, getSmugApplication().getSmugUser().getSelfInfo().getId(), usersList, messageIterator);
                }

            }
            hasGottenMessages = false;

        }

        if (threadFragment != null) {
            threadFragment.setAdapter(adapter);
        }


        // The fragment gets the live key set of usersList, not a copy.
        threadFragment.setUsers(usersList.keySet());

        // Names are joined with ", " and the leading separator is cut off below. For example, with
        // self and two alive members X and Y, the size is 3, so short names are used and the title
        // is "X, Y". With one other member, the long name is used.
        StringBuilder sb = new StringBuilder();
        UserInfo self = getSmugApplication().getSmugUser().getSelfInfo();
        userNum = 0;
        synchronized (usersList) {
            for (UserInfo u : usersList.keySet()) {
                if (!u.equals(self)) {
                    if (u.getAlive()) {
                        if (usersList.size() > 2) {
                            sb.append(", ").append(u.getShortName());
                        } else {
                            sb.append(", ").append(u.getLongName());
                        }
                        userNum++;
                    }
                }
                // This check runs for every member, including self and members who are not alive.
                if (u.getId().equals(sarahBot)) {
                    disableGroup = true;
                    supportInvalidateOptionsMenu();
                }
            }
        }

        // With no alive members other than self, the title falls back to the CHAT string.
        final CharSequence charSequence = (sb.length() > 0) ? sb.substring(2) : getString(R.string.CHAT);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getSupportActionBar().setTitle(charSequence);
                supportInvalidateOptionsMenu();

            }
        });
    }

    /**
     * Each receiver is created only while its field is null, so repeated calls reuse what already
     * exists. initLoader starts or reconnects the loader with the DataLoaders ordinal, and each
     * observer is bound to the loader it refreshes.
     */
    void createReceivers() {

        if (messageReceiver == null) {

            Loader<CloseableIterator<MessageInfo>> mMessageLoader = getSupportLoaderManager().initLoader(DataLoaders.ThreadLoader.ordinal(), null, mMessageIteratorCallback);

            BroadcastHub.SmugBroadcastObserver<MessageInfo> messageObserver = new BroadcastHub.SmugBroadcastObserver<MessageInfo>(mMessageLoader) {
                @Override
                public boolean broadcastIsRelevant(ArrayList<MessageInfo> data, BroadcastHub.UPDATE_TYPES updateType) {
                    boolean updateThread = false;
                    MessageInfo newest = null;
                    MessageInfo oldest = null;
                    if (data != null && threadInfo != null) {
                        for (MessageInfo m : data) {
                            if (threadInfo.getId().equals(m.getThreadId())) {
                                updateThread = true;
                                if (newest == null || newest.getSentTs() < m.getSentTs()) {
                                    newest = m;
                                }
                                if (oldest == null || oldest.getSentTs() > m.getSentTs()) {
                                    oldest = m;
                                }
                            }

                        }
                    }
                    // Only non-delete broadcasts whose newest message is newer than the current
                    // marker advance it. They also record a view time, since this open thread now
                    // shows those messages.
                    if (updateType != BroadcastHub.UPDATE_TYPES.DELETE && newest != null && (mLatestBroadcastMessage == null || mLatestBroadcastMessage.getSentTs() < newest.getSentTs())) {
                        // New messages are likely available
                        mLatestBroadcastMessage = newest;
                        mOldestBroadcastMessage = oldest;
                        updateThreadViewTime();
                    }
                    return updateThread;
                }
            };
            messageReceiver = BroadcastHub.createBroadcastReceiver(messageObserver);
        }

        if (threadUsersReceiver == null) {

            // The member loader serves three observers: thread-membership rows, user records and
            // read receipts.
            Loader<Map<UserInfo, Long>> mUsersLoader = getSupportLoaderManager().initLoader(DataLoaders.UserLoader.ordinal(), null, mUserListCallback);
            BroadcastHub.SmugBroadcastObserver<ThreadUser> threadUserObserver = new BroadcastHub.SmugBroadcastObserver<ThreadUser>(mUsersLoader) {
                @Override
                public boolean broadcastIsRelevant(ArrayList<ThreadUser> data, BroadcastHub.UPDATE_TYPES updateType) {
                    if (threadInfo != null) {
                        for (ThreadUser tu : data) {
                            if (threadInfo.equals(tu.getThread())) {
                                return true;
                            }
                        }
                    }
                    return false;
                }
            };
            threadUsersReceiver = BroadcastHub.createBroadcastReceiver(threadUserObserver);

            // compareUserList runs on every non-null user broadcast before relevance is checked. A
            // user counts only when it is already a member and its thread id is this thread's.
            BroadcastHub.SmugBroadcastObserver<UserInfo> userListObserver = new BroadcastHub.SmugBroadcastObserver<UserInfo>(mUsersLoader) {
                @Override
                public boolean broadcastIsRelevant(ArrayList<UserInfo> data, BroadcastHub.UPDATE_TYPES updateType) {
                    if (data != null) {
                        compareUserList(data);
                        for (UserInfo u : data) {
                            synchronized (usersList) {
                                for (UserInfo uu : usersList.keySet()) {
                                    if (u != null && u.equals(uu) && u.getThreadId().equals(threadInfo.getId())) {
                                        return true;
                                    }
                                }
                            }
                        }
                    }
                    return false;
                }
            };
            mUsersReceiver = BroadcastHub.createBroadcastReceiver(userListObserver);
            // This block sits inside the membership branch, so the read-receipt observer is
            // created in the same pass and bound to the same member loader.
            if (mReadReceiptsReceiver == null) {


                BroadcastHub.SmugBroadcastObserver<ReadReceipts> receiptsObserver = new BroadcastHub.SmugBroadcastObserver<ReadReceipts>(mUsersLoader) {
                    @Override
                    public boolean broadcastIsRelevant(ArrayList<ReadReceipts> data, BroadcastHub.UPDATE_TYPES updateType) {
                        boolean z = false;
                        // At most one increment per broadcast because of the break. The counter
                        // makes the following setUsers calls refresh view times instead of
                        // rebuilding the adapter.
                        for (ReadReceipts rr : data) {
                            if (threadInfo != null && threadInfo.getId() != null && threadInfo.getId().equals(rr.getThreadId())) {
                                z = true;


                                readreceiptctr++;
                                break;
                            }
                        }
                        return z;
                    }
                };
                mReadReceiptsReceiver = BroadcastHub.createBroadcastReceiver(receiptsObserver);
            }


        }

        if (mPhotosReceiver == null) {

            Loader<List<AttachmentInfo>> mPhotoLoader = getSupportLoaderManager().initLoader(DataLoaders.PhotoLoader.ordinal(), null, mPhotoListCallback);
            // Relevant when any attachment in the broadcast belongs to this thread.
            BroadcastHub.SmugBroadcastObserver<AttachmentInfo> photoObserver = new BroadcastHub.SmugBroadcastObserver<AttachmentInfo>(mPhotoLoader) {
                @Override
                public boolean broadcastIsRelevant(ArrayList<AttachmentInfo> data, BroadcastHub.UPDATE_TYPES ut) {
                    if (data != null) {
                        for (AttachmentInfo p : data) {
                            if (threadInfo.getId().equals(p.getThreadId())) {
                                return true;
                            }
                        }
                    }
                    return false;
                }
            };
            mPhotosReceiver = BroadcastHub.createBroadcastReceiver(photoObserver);
        }

        if (mUploadProgressReceiver == null) {


            mUploadProgressReceiver = getUploadProgressReceiver();
        }
    }

    /**
     * Created lazily and cached. When an upload update for an attachment in this thread arrives,
     * the adapter is refreshed on the main thread.
     */
    BroadcastReceiver getUploadProgressReceiver() {
        if (mUploadProgressReceiver == null) {
            mUploadProgressReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (threadInfo != null) {
                        final AttachmentInfo updated = intent.getParcelableExtra("MediaUploadTracker.BroadcastArgument.AttachmentInfo");

                        if (updated != null && threadInfo.getId().equals(updated.getThreadId())) {

                            if (adapter != null) {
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
            };
        }
        return mUploadProgressReceiver;
    }

    /**
     * Only registers once createReceivers has run. It registers the five BroadcastHub types and
     * the local upload-progress broadcast.
     */
    void registerUpdaters() {
        if (messageReceiver != null) {
            BroadcastHub.registerForUpdates(this, MessageInfo.class, messageReceiver);
            BroadcastHub.registerForUpdates(this, UserInfo.class, mUsersReceiver);
            BroadcastHub.registerForUpdates(this, AttachmentInfo.class, mPhotosReceiver);
            BroadcastHub.registerForUpdates(this, ThreadUser.class, threadUsersReceiver);
            BroadcastHub.registerForUpdates(this, ReadReceipts.class, mReadReceiptsReceiver);

            LocalBroadcastManager.getInstance(this).registerReceiver(getUploadProgressReceiver(), new IntentFilter("MediaUploadService.MediaUploadTracker.Broadcast.MediaUpdated"));
        }
    }


    /**
     * Unregisters the same receivers that registerUpdaters registers; the upload receiver is
     * skipped while it is null.
     */
    void unregisterUpdaters() {
        BroadcastHub.unregisterForUpdates(this, messageReceiver);
        BroadcastHub.unregisterForUpdates(this, threadUsersReceiver);
        BroadcastHub.unregisterForUpdates(this, mUsersReceiver);
        BroadcastHub.unregisterForUpdates(this, mPhotosReceiver);
        BroadcastHub.unregisterForUpdates(this, mReadReceiptsReceiver);
        if (mUploadProgressReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mUploadProgressReceiver);
        }
    }


    /**
     * The first run comes after 1 second, then one every 30 seconds. Each call schedules a new
     * task and replaces the stored future.
     */
    void startUpdatePolling() {
        mPollingTaskFuture = getSmugApplication().getThreadPool().scheduleAtFixedRate(threadUpdateRunner, 1, 30L, TimeUnit.SECONDS);
    }


    /**
     * Uses a user broadcast to split the current members into staying and removed users by id.
     * Their read_receipts rows are then marked inactive or active, and their alive flags are set
     * on the database queue. If the broadcast holds no user for this thread, nothing changes.
     * Example: members 1, 2 and 3 with a broadcast listing 1 and 3 for this thread keeps 1 and 3
     * and marks 2 inactive.
     */
    private void compareUserList(ArrayList<UserInfo> data) {

        ArrayList<String> foundUsers = new ArrayList<String>();
        for (final UserInfo ui : data) {
            if (ui.getThreadId().equals(threadInfo.getId())) {
                foundUsers.add(ui.getId());
            }
        }
        if (foundUsers.size() >= 1) {
            final ArrayList<UserInfo> stayingUsers = new ArrayList<UserInfo>();
            final ArrayList<UserInfo> removingUsers = new ArrayList<UserInfo>();
            for (final UserInfo u : usersList.keySet()) {
                synchronized (usersList) {

                    boolean founduser = false;
                    for (String idstring : foundUsers) {
                        if (idstring.equals(u.getId())) {
                            founduser = true;
                            stayingUsers.add(u);
                        }
                    }
                    if (!founduser) {
                        removingUsers.add(u);
                    }
                }
            }
            getSmugApplication().getDbSpool().enqueue(new DbSpool.DbTask() {
                @Override
                public void executeDbTask(DbHelper db) {
                    // A removed user's existing active receipt is updated with timestamp 0 and
                    // marked inactive; a missing receipt is inserted that way. A constraint
                    // failure on insert is ignored.
                    for (UserInfo u : removingUsers) {
                        List<ReadReceipts> receipts = new ArrayList<ReadReceipts>();
                        try {
                            receipts = db.getReadReceiptsDao().query(db.getReadReceiptsDao().queryBuilder().where().eq("thread_id", threadInfo.getId()).and().eq("user_id", u.getId()).prepare());
                        } catch (SQLException e) {}
                        if (receipts != null && receipts.size() != 0) {
                            ReadReceipts rr = receipts.get(0);
                            if (!rr.getInactiveUser()) {
                                ContentValues vals = new ContentValues();
                                vals.put("timestamp", 0);
                                vals.put("inactive_user", true);
                                String[] whereArgs = new String[2];
                                whereArgs[0] = threadInfo.getId();
                                whereArgs[1] = u.getId();
                                if (db.getWritableDatabase() != null) {
                                    db.getWritableDatabase().update("read_receipts", vals, "thread_id = ? AND user_id = ?", whereArgs);
                                }
                            }
                        } else {
                            try {

                                ContentValues vals = new ContentValues();
                                vals.put("user_id", u.getId());
                                vals.put("thread_id", threadInfo.getId());
                                vals.put("timestamp", 0);
                                vals.put("inactive_user", true);
                                if (db.getWritableDatabase() != null) {
                                    db.getWritableDatabase().insertOrThrow("read_receipts", null, vals);
                                }
                            } catch (SQLiteConstraintException e) {
                            }
                        }
                        // The alive flag feeds the title and userNum in the next setUsers.
                        u.setAlive(false);
                    }
                }
            });
            getSmugApplication().getDbSpool().enqueue(new DbSpool.DbTask() {
                @Override
                public void executeDbTask(DbHelper db) {
                    // A staying user's inactive receipt is switched back to active. A missing
                    // receipt is inserted as active with timestamp 0.
                    for (UserInfo u : stayingUsers) {
                        List<ReadReceipts> receipts = new ArrayList<ReadReceipts>();
                        try {
                            receipts = db.getReadReceiptsDao().query(db.getReadReceiptsDao().queryBuilder().where().eq("thread_id", threadInfo.getId()).and().eq("user_id", u.getId()).prepare());
                        } catch (SQLException e) {


                        }
                        if (receipts != null && receipts.size() != 0) {

                            ReadReceipts rr = receipts.get(0);

                            if (rr.getInactiveUser()) {
                                ContentValues vals = new ContentValues();

                                vals.put("inactive_user", false);
                                String[] whereArgs = new String[2];
                                whereArgs[0] = threadInfo.getId();
                                whereArgs[1] = u.getId();
                                if (db.getWritableDatabase() != null) {
                                    db.getWritableDatabase().update("read_receipts", vals, "thread_id = ? AND user_id = ?", whereArgs);
                                }

                            }
                        } else {


                            try {

                                ContentValues vals = new ContentValues();
                                vals.put("user_id", u.getId());
                                vals.put("thread_id", threadInfo.getId());
                                vals.put("timestamp", 0);
                                vals.put("inactive_user", false);
                                if (db.getWritableDatabase() != null) {

                                    db.getWritableDatabase().insertOrThrow("read_receipts", null, vals);
                                }
                            } catch (SQLiteConstraintException e) {
                            }
                        }
                        u.setAlive(true);
                    }
                }
            });

        }
    }

    /**
     * Stops polling and hides the keyboard. Receivers stay registered through an ordinary pause;
     * onResume replaces them anyway.
     */
    @Override
    protected void onPause() {
        super.onPause();

        updateThreadViewTime();
        getSmugApplication().getThreadPool().remove(threadUpdateRunner);
        if (mPollingTaskFuture != null) {
            mPollingTaskFuture.cancel(true);
        }

        if (dontStopUpdater) {
            unregisterUpdaters();
        }

        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mToastReceiver);


    }

    /**
     * The timestamp is taken when this is called, not when the queued task runs. The task writes
     * latest_view_ts for the thread and broadcasts the thread; read receipts are sent right away.
     */
    void updateThreadViewTime() {
        if (threadInfo != null) {
            final Long now = System.currentTimeMillis();
            getSmugApplication().getDbSpool().enqueue(new DbSpool.DbTask() {
                @Override
                public void executeDbTask(DbHelper db) {
                    try {

                        Dao<EagerThreadInfo, Long> dao = db.getDao(EagerThreadInfo.class);
                        UpdateBuilder<EagerThreadInfo, Long> updater = dao.updateBuilder();
                        updater.updateColumnValue("latest_view_ts", now);
                        updater.where().idEq(Long.valueOf(threadInfo.getId()));
                        dao.update(updater.prepare());
                        // Need to update this thread so it stays in the proper sort order
                        BroadcastHub.broadcastUpdate(ThreadInfo.class, threadInfo);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            });

            ReadReceiptsService.updateReadReceipts(this, threadInfo.getId());

        }
    }

    /**
     * Asks the polling service for this thread's messages from the given timestamp on.
     */
    void updateThread(long timestamp) {

        MessagePollingService.updateThread(this, threadInfo, timestamp);
    }

    /**
     * Sending is handed to MailmanService with the Message.send action, the sender, the thread and
     * the body.
     */
    @Override
    public void postMessage(String body, ThreadFragment fragment) {
        Intent sendingIntent = new Intent(this, MailmanService.class);
        sendingIntent.setAction("Message.send");
        sendingIntent.putExtra("Arg.senderInfo", getSmugApplication().getSmugUser().getSelfInfo());
        sendingIntent.putExtra("Arg.threadInfo", threadInfo);
        sendingIntent.putExtra("Arg.messageBody", body);

        startService(sendingIntent);

    }

    @Override
    public void postTypingNotification(boolean isOn, final ThreadInfo thread, ThreadFragment holdThis) {

        getApi().postTypingNotification(thread, isOn);
        Log.d("ThreadActivity.postTypingNotification()", "Started typing? " + isOn);


    }

    /**
     * Same action as a text message, but the extra is the audio file path instead of a body.
     */
    @Override
    public void postAudioMessage(String audioFile, ThreadFragment fragment) {
        Intent sendingIntent = new Intent(this, MailmanService.class);
        sendingIntent.setAction("Message.send");
        sendingIntent.putExtra("Arg.senderInfo", getSmugApplication().getSmugUser().getSelfInfo());
        sendingIntent.putExtra("Arg.threadInfo", threadInfo);
        sendingIntent.putExtra("Arg.audioFiles", audioFile);

        startService(sendingIntent);
    }


    /**
     * One poll tick, skipped while audio plays. It clears this thread's notification, polls from
     * lastUpdate and records the view. It then queues a check for gaps in the sequence numbers of
     * the newest 20 stored messages.
     */
    private void threadUpdatingLogic() {
        if (canRunThreadUpdater) {

            // Numeric thread ids are used as the notification id; other ids use the thread's hash
            // code. For example, "42" gives 42.
            NotificationService.cancelNotification(this, (TextUtils.isDigitsOnly(threadInfo.getId()) ? Integer.parseInt(threadInfo.getId()) : threadInfo.hashCode()));

            // Check for users each time to see if we've opened some more pages
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.evdavex.smugchat.NEWUSER_JOINED"));

            // The poll uses the previous start time before it is overwritten with the current
            // time.
            updateThread(lastUpdate);
            lastUpdate = System.currentTimeMillis();
            updateThreadViewTime();

            if (getSmugApplication() != null && threadInfo != null) {
                final ThreadInfo thread = threadInfo;
                final Context app = getSmugApplication();
                getSmugApplication().getDbSpool().enqueue(new DbSpool.DbTask() {
                    // A new map for each tick's task, filled and read only by that task.
                    final HashMap<String, Range<Long>> missingIds = new HashMap<String, Range<Long>>();

                    @Override
                    public void executeDbTask(DbHelper db) {
                        try {
                            Dao<MessageInfo, String> messageDao = db.getMessageDao();
                            // The newest 20 messages of the thread, with pending and failed ones
                            // excluded.
                            PreparedQuery<MessageInfo> query = db.getMessageDao().queryBuilder()
                                    .orderBy("sent_ts", false)
                                    .limit(20L)
                                    .where()
                                    .eq("thread_id", thread.getId()).and()
                                    .ne("pending", true).and()
                                    .ne("failed", true).prepare();
                            List<MessageInfo> messages = messageDao.query(query);
                            ArrayList<String> ids = new ArrayList<String>(messages.size());
                            final HashMap<String, MessageInfo> messageMap = new HashMap<String, MessageInfo>();

                            for (MessageInfo m : messages) {
                                if (m != null && m.getId() != null) {
                                    ids.add(m.getId());
                                    messageMap.put(m.getId(), m);
                                }
                            }

                            // Sorted by the number after the first colon, so "a:9" comes before
                            // "a:10". Ids without a colon sort as 0.
                            Collections.sort(ids, new Comparator<String>() {
                                @Override
                                public int compare(String s1, String s2) {
                                    int seq1 = (s1.contains(":") ? Integer.parseInt(s1.substring(s1.indexOf(':') + 1)) : 0);
                                    int seq2 = (s2.contains(":") ? Integer.parseInt(s2.substring(s2.indexOf(':') + 1)) : 0);
                                    return seq1 - seq2;
                                }
                            });

                            // Walks adjacent pairs from the highest number down; any step other
                            // than 1 between neighbours is a gap.
                            for (int l = ids.size() - 1; l > 0; l--) {
                                String current = ids.get(l);
                                String prev = ids.get(l - 1);
                                int currentColon = current.indexOf(':');
                                int prevColon = prev.indexOf(':');
                                if (currentColon >= 0 && prevColon >= 0) {
                                    int currentNum = Integer.parseInt(current.substring(currentColon + 1).trim());
                                    int prevNum = Integer.parseInt(prev.substring(prevColon + 1).trim());
                                    if (currentNum - prevNum != 1) {
                                        String prefix = current.substring(0, currentColon + 1);
                                        synchronized (missingIds) {
                                            // Example: neighbours "a:5" and "a:8" add "a:7" and
                                            // "a:6". Each gets the open range between their sent
                                            // times, but only when "a:5" was sent earlier. The
                                            // prefix comes from the later id.
                                            for (int d = currentNum - 1; d > prevNum; d--) {
                                                // Open range between the sent times of the neighbouring messages
                                                if (messageMap.get(prev).getSentTs() < messageMap.get(current).getSentTs()) {
                                                    missingIds.put(prefix + d,
                                                            Ranges.open(messageMap.get(prev).getSentTs(),
                                                                    messageMap.get(current).getSentTs()));
                                                }
                                            }
                                        }
                                    }
                                }

                            }

                            // All gaps are merged into one window. earliest starts at the current
                            // time and latest at 0, and the window is used only when it is
                            // non-empty.
                            if (!missingIds.isEmpty()) {
                                long earliest = System.currentTimeMillis();
                                long latest = 0;

                                for (Range<Long> r : missingIds.values()) {
                                    earliest = Math.min(r.lowerEndpoint(), earliest);
                                    latest = Math.max(r.upperEndpoint(), latest);
                                }

                                if (earliest < latest) {

                                    StringBuilder searchString = new StringBuilder();
                                    searchString.append(earliest);
                                    searchString.append(',');
                                    searchString.append(latest);
                                    String search = searchString.toString();
                                    // The window string "earliest,latest" is recorded, so each
                                    // window is requested from the polling service at most once
                                    // per activity instance.
                                    if (!searchedMissingRanges.contains(search)) {
                                        searchedMissingRanges.add(search);
                                        MessagePollingService.updateThread(app, thread, earliest, latest);
                                    }


                                }
                            }
                        } catch (SQLException e) {

                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    }

    /**
     * Windows already requested by threadUpdatingLogic, in the form "earliest,latest".
     */
    private HashSet<String> searchedMissingRanges = new HashSet<String>();


    /**
     * Deletes through the API first. On success, the database task removes the message, clears the
     * broadcast markers so onLoadFinished does not force a reload, and recounts the thread. If no
     * messages remain, it deletes the whole thread and finishes.
     */
    @Override
    public void deleteMessage(final MessageInfo message) {
        getApi().deleteMessage(message, new PassFailCallback() {
            @Override
            public void pass() {
                // Delete from database
                getSmugApplication().getDbSpool().enqueue(new DbSpool.DbTask() {
                    @Override
                    public void executeDbTask(DbHelper db) {
                        try {
                            Dao<MessageInfo, String> messageDao = db.getMessageDao();

                            mLatestBroadcastMessage = mOldestBroadcastMessage = null;

                            getSmugApplication().getDbSpool().getMessageWriter().delete(message);
                            messageDao.delete(message);
                            long messages = messageDao.countOf(messageDao.queryBuilder().setCountOf(true).where()
                                    .eq("thread_id", message.getThreadId()).prepare());
                            final long msgcount = messages;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (adapter != null) {
                                        // Example: if 10 messages remain and the list is at
                                        // position 12, the selection moves to 7.
                                        if ((int) msgcount <= threadFragment.getItemPosition()) {
                                            threadFragment.setSelection((int) msgcount - 3);
                                        }
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            });
                            if (messages == 0) {
                                deleteThread(message.getThreadId());
                                finish();
                            }

                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            @Override
            public void fail() {
                LOGV("Failed to delete message");
            }
        });

    }

    /**
     * Remembers the fragment's emoji text field for the keyboard callbacks below.
     */
    @Override
    public void emojiClicker(EmojiconEditText emoji) {
        emoEdit = emoji;

    }


    /**
     * Deletes the thread through the API. Only when the returned thread's id matches is it removed
     * locally and the activity finished.
     */
    void deleteThread(final String threadId) {
        getApi().deleteThread(threadId, new InfoConsumer<ThreadInfo>() {
            @Override
            public void consume(ThreadInfo info) {
                if (threadId.equals(info.getId())) {
                    getSmugApplication().getDbSpool().getThreadWriter().delete(info);
                    finish();
                }
            }
        });
    }

    /**
     * The merge iterator reordered its items; the adapter is refreshed on the main thread.
     */
    @Override
    public void onIteratorSortUpdated(SortedMergeIterator<MessageInfo> iterator) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Backspace and emoji input act on emoEdit, the field last passed to emojiClicker.
     */
    @Override
    public void onEmojiconBackspaceClicked(View v) {
        EmojiconsFragment.backspace(emoEdit);
    }

    @Override
    public void onEmojiconClicked(Emojicon emojicon) {
        EmojiconsFragment.input(emoEdit, emojicon);
    }

    /**
     * Shows a toast for a new message only when the broadcast names both a thread and a sender,
     * and the thread is not the one on screen.
     */
    private class ToastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            if (bundle != null && bundle.containsKey("Thread") && bundle.containsKey("Sender")) {
                ThreadInfo thread = bundle.getParcelable("Thread");
                String userName = bundle.getString("Sender");
                if (thread != null && !thread.getId().equals(threadInfo.getId())) {
                    showToast(getString(R.string.MESSAGE_FROM) + " " + userName);
                }
            }
        }
    }

}
