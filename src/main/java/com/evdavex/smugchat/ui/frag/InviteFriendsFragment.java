package com.evdavex.smugchat.ui.frag;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.ResourceCursorAdapter;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AlphabetIndexer;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evdavex.smugchat.R;
import com.evdavex.smugchat.SmugApplication;
import com.evdavex.smugchat.SmugUser;
import com.evdavex.smugchat.info.BroadcastHub;
import com.evdavex.smugchat.info.obj.SmugPhoneNumber;
import com.evdavex.smugchat.info.obj.UserInfo;
import com.evdavex.smugchat.info.provider.ContactCursorProvider;
import com.evdavex.smugchat.info.provider.ContactReader;
import com.evdavex.smugchat.net.SmugApiConnector;
import com.evdavex.smugchat.net.ThreadFetchingService;
import com.evdavex.smugchat.ui.activity.HomeActivity;
import com.evdavex.smugchat.ui.element.CheckableRelativeLayout;
import com.evdavex.smugchat.ui.element.LoadingImage;
import com.evdavex.smugchat.ui.element.QuickScroll;
import com.evdavex.smugchat.util.ComputeMD5;
import com.evdavex.smugchat.util.Utilities;
import com.google.i18n.phonenumbers.NumberParseException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

/**
 * Implements Loader.OnLoadCompleteListener so that an activity which is a ContactCursorProvider
 * can push contact cursors straight to onLoadComplete after registering the fragment in onAttach.
 */
public class InviteFriendsFragment extends ListFragment implements Loader.OnLoadCompleteListener<Cursor> {

    /**
     * Callbacks the hosting activity provides to actually deliver invitations; the arrow-layer
     * click handler checks getActivity() against this interface and sends nothing if the activity
     * does not implement it.
     */
    public interface PhoneContactsHost {
        /**
         * The click handler fills contacts with normalized phone numbers and contactsInfo with the
         * display name of every selected contact, so contactsInfo can be longer than contacts.
         */
        public void sendGroupSms(ArrayList<String> contacts, ArrayList<String> contactsInfo);

        /**
         * Receives the email list built by the arrow-layer click handler together with the same
         * full list of selected names passed to sendGroupSms.
         */
        public void sendEmail(ArrayList<String> contacts, ArrayList<String> contactsInfo);

        /**
         * Called with the same email list that sendEmail receives, immediately before sendEmail.
         */
        public void sendInvite(ArrayList<String> hashedEmails);

        public void sendInviteNoSMS(ArrayList<String> hashedEmails);
    }

    /**
     * Item id that onOptionsItemSelected treats as the search action, which opens an inline search
     * field.
     */
    private static final int MENU_SEARCH = 110;
    private static final String TAG = InviteFriendsFragment.class.getSimpleName();
    /**
     * Bundle key for the list of found app users, written in onSaveInstanceState and replayed
     * through checkNewUser in onCreateView.
     */
    private static final String CONTACTS_SAVE = "User.contacts";
    /**
     * Created lazily by getApi and reused for the fragment's lifetime once it exists.
     */
    private SmugApiConnector api;
    private LocalBroadcastManager manager;
    private View loading;
    private LoadedReceiver loaded_receiver;
    private UserUpdatedReceiver newuser_receiver;
    private TextView points;
    private LinearLayout lettersList;
    private EditText searchtext;
    private RelativeLayout arrowLayer;
    private FriendsContactsAdapter adapter;
    /**
     * Cursor the adapter was last built or switched with; applyFilter's query provider also
     * overwrites it with each filtered query, so later adapter rebuilds start from the filtered
     * result.
     */
    private Cursor mCurrentCursor;
    /**
     * Created by the adapter's getCursorIndices for every non-null cursor; getIndicatorForPosition
     * reads it to map a list position to a section letter.
     */
    private AlphabetIndexer mAlphabetIndexer;
    /**
     * Must be set before checkNewUser accepts any user; onAttach sets it directly or after a
     * session resume.
     */
    private UserInfo selfInfo;
    /**
     * Map from the MD5 of a normalized phone number to the points string offered for inviting that
     * number; copied from SmugApplication in setContactValues and read in bindView. While it is
     * still null, bindView assigns no points to any contact.
     */
    private Map<String, String> phoneHashList;
    /**
     * Receives app users that were found among the device contacts, possibly off the UI thread,
     * and hands each to checkNewUser on the UI thread. Catching NullPointerException covers
     * getActivity() returning null after detach, in which case that user is dropped.
     */
    private final SmugApiConnector.FoundContactConsumer contactChecker = new SmugApiConnector.FoundContactConsumer() {

        @Override
        public void consume(UserInfo user) {
            try {
                InviteFriendsFragment.this.getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        checkNewUser(user);
                    }
                });
            } catch (NullPointerException e) {
            }

        }

        // Only logs; completion does not trigger a list refresh.
        @Override
        public void completed(Boolean success) {
            Log.i(TAG, "Completed checking contacts.");
        }
    };

    /**
     * Contacts the user has ticked for invitation. Membership follows PhoneContacts.equals (name
     * and contact info, ignoring case), and because the adapter hands back its cached instances,
     * clicking the same row again finds and removes the same entry. Click and send paths
     * synchronize on this set.
     */
    private final HashSet<PhoneContacts> referralSet = new HashSet<PhoneContacts>();
    private BroadcastReceiver userReceiver;
    /**
     * Set on each click: true only when that click added a contact with a valid phone number,
     * which is the case in which startAnimation pulses the points label.
     */
    private boolean adding;
    /**
     * Compiled in onCreate; isEmailValid dereferences it, so onCreate has to run before any row is
     * bound.
     */
    private Pattern pattern;
    /**
     * Wired to the search field in onOptionsItemSelected; each text change passes the full current
     * text to the adapter's Filter, which calls the FilterQueryProvider installed by applyFilter.
     */
    private final TextWatcher filter = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            // The Filter batches requests and runs the query on a worker thread, then swaps in the
            // resulting cursor on the UI thread.
            InviteFriendsFragment.this.adapter.getFilter().filter(charSequence.toString());
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) { /* Empty Method */ }

        @Override
        public void afterTextChanged(Editable editable) { /* Empty Method */ }
    };
    /**
     * Created in onCreate on the main thread, so every runnable posted through it runs on the UI
     * thread.
     */
    private Handler handler;

    /**
     * Handle for the periodic contact reload scheduled in onAttach; onDetach cancels it without
     * interrupting a reload already in progress and then clears it.
     */
    private ScheduledFuture<?> contactUpdateFuture;

    /**
     * Runs on the application thread pool, first one minute after attach and then every two
     * minutes, asking ThreadFetchingService to reload contacts for the current activity.
     */
    private final Runnable contactUpdateRunner = new Runnable() {
        public void run() {
            ThreadFetchingService.loadContact(getActivity());
        }
    };

    /**
     * Always posted right after removeCallbacks on the same runnable, so several triggers within
     * one pass of the main loop collapse into a single setContactValues call.
     */
    private final Runnable setContactValuesRunnable = new Runnable() {
        public void run() {
            setContactValues();
        }
    };

    LinearLayout arrowGroup;
    private Animation slideAnimation;
    Animation scaleAnimation;
    private AnimationDrawable arrow1Animation;
    private AnimationDrawable arrow2Animation;
    private AnimationDrawable arrow3Animation;

    /**
     * Counts getPointByCountry calls made while allowRunnable is true; it is only used in a log
     * message.
     */
    int time = 0;
    /**
     * Sum of the points of every entry in referralSet, recomputed by showPoints; the slide
     * animation's end listener pulses the label only when this is above zero.
     */
    private int totalPoints;

    /**
     * State derived for one contact row: name, phone or email string, whether it is ticked,
     * whether it matches an app user, validity flags and the points it would earn. The adapter
     * creates one per distinct contact info and caches it in usercontacts.
     */
    private class PhoneContacts {
        private int position = -1;
        private String photoUrl;
        private String contactName;
        private String contactInfo;
        private boolean checked;
        private boolean smugUser;
        private boolean isValidContact;
        private UserInfo userInfo;
        private boolean isValidPhone;
        private boolean isValidEmail;
        private String pointstype;
        private int points;


        public PhoneContacts(String contactName, String contactInfo) {
            // Every new instance therefore starts at position 0; onListItemClick stores the real
            // list row, which is later used to restore check marks.
            position++;
            this.photoUrl = "";
            this.contactName = contactName;
            this.contactInfo = contactInfo;
            this.checked = false;
            this.smugUser = false;
            this.isValidContact = false;
            this.userInfo = null;
            this.isValidPhone = false;
            this.isValidEmail = false;
            this.pointstype = "";
            this.points = 0;
        }

        /**
         * Two entries are equal when both the name and the contact info match, ignoring case, so a
         * lookup with a differently cased copy still finds the cached entry.
         */
        @Override
        public boolean equals(Object o) {
            return o instanceof PhoneContacts &&
                    contactName.equalsIgnoreCase(((PhoneContacts) o).contactName) &&
                    contactInfo.equalsIgnoreCase(((PhoneContacts) o).contactInfo);
        }

        @Override
        public int hashCode() {
            // Lowercasing with Locale.ROOT keeps this consistent with equals: ("Ann", "X") and
            // ("ANN", "x") lower to the same strings and hash alike.
            return 31 * contactName.toLowerCase(Locale.ROOT).hashCode()
                    + contactInfo.toLowerCase(Locale.ROOT).hashCode();
        }

        public boolean getIsValidPhoneNumber() {
            return this.isValidPhone;
        }

        public void setIsValidPhoneNumber(boolean valid) {
            this.isValidPhone = valid;
        }

        public boolean getIsValidEmail() {
            return this.isValidEmail;
        }

        public void setIsValidEmail(boolean valid) {
            this.isValidEmail = valid;
        }

        public int getPosition() {
            return this.position;
        }

        public void setPosition(int position) {
            this.position = position;
        }

        public String getPointstype() {
            return this.pointstype;
        }

        public void setPointsType(String pt) {
            this.pointstype = pt;
        }

        public int getPoints() {
            return this.points;
        }

        public void setPoints(int num) {
            this.points = num;
        }

        public UserInfo getUserInfo() {
            return this.userInfo;
        }

        public void setUserInfo(UserInfo ui) {
            this.userInfo = ui;
        }

        public boolean getIsValidContact() {
            return this.isValidContact;
        }

        public void setIsValidContact(boolean isValid) {
            this.isValidContact = isValid;
        }

        public String getPhotoUrl() {
            return this.photoUrl;
        }

        public void setPhotoUrl(String photoUrl) {
            this.photoUrl = photoUrl;
        }

        public String getContactName() {
            return this.contactName;
        }

        public String getContactInfo() {
            return this.contactInfo;
        }

        public boolean isChecked() {
            return checked;
        }

        public void setChecked(boolean checked) {
            this.checked = checked;
        }

        public boolean isSmugUser() {
            return smugUser;
        }

        public void setSmugUser(boolean smugUser) {
            this.smugUser = smugUser;
        }
    }

    /**
     * App users found among the contacts, kept in UserInfo.ALPHA_SORT order without duplicates by
     * checkNewUser, and saved across re-creation in onSaveInstanceState.
     */
    private List<UserInfo> smugUserCurrentList = new ArrayList<UserInfo>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // On re-creation, replays the saved users through checkNewUser to rebuild the sorted list,
        // then requests point values. checkNewUser only accepts them if onAttach already set
        // selfInfo.
        if (savedInstanceState != null && savedInstanceState.containsKey(CONTACTS_SAVE)) {
            ArrayList<UserInfo> saved = savedInstanceState.getParcelableArrayList(CONTACTS_SAVE);
            if (saved != null) {
                for (UserInfo info : saved) {
                    this.checkNewUser(info);
                }

                getPointByCountry();
            }
        }
        // The inflated layout has to contain the ids looked up below; the casts throw if a view
        // has a different type.
        View v = inflater.inflate(R.layout.invite_friend_list, container, false);
        if (v != null) {
            this.loading = v.findViewById(R.id.friends_loading);
            ListView cList = (ListView) v.findViewById(android.R.id.list);
            // Removes the list's dividers.
            cList.setDivider(null);
            points = (TextView) v.findViewById(R.id.friendlist_points);
            lettersList = (LinearLayout) v.findViewById(R.id.friendindexsidebar);
            arrowLayer = (RelativeLayout) v.findViewById(R.id.friendlist_arrowLayer);

            ((TextView) v.findViewById(android.R.id.empty)).setText(getString(R.string.CONTACT_NOT_FOUND));

            // The adapter outlives view re-creation and is only built here if neither
            // onLoadComplete nor setContactValues made one yet; with a null cursor it starts empty
            // and reads no column indices.
            if (this.adapter == null) {
                this.adapter = new FriendsContactsAdapter(this.getActivity(),
                        mCurrentCursor,
                        SmugApplication.getInstance().getSmugUser().getSelfInfo(),
                        SmugApplication.getInstance().getSmugUser().getContacts());
                applyFilter();
            }
            QuickScroll quickScroll;
            quickScroll = (QuickScroll) v.findViewById(R.id.friendindexscroller);
            // The adapter implements QuickScroll.Scrollable, which supplies the section letter and
            // scroll position for the fast-scroll indicator.
            quickScroll.init(1, cList, this.adapter, 0);
            quickScroll.setTextSize(1, 38.0F);
            quickScroll.setFixedSize(1);
            quickScroll.setIndicatorColor(Color.GRAY, Color.RED, Color.WHITE);
            setupAnimation(v);

            // The send arrow is shown only when the list comes to rest, something is selected and
            // selected is true; any other scroll state hides it.
            cList.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && referralSet.size() > 0 && selected) {
                        arrowLayer.setVisibility(View.VISIBLE);
                    } else {
                        arrowLayer.setVisibility(View.INVISIBLE);
                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem,
                                     int visibleItemCount, int totalItemCount) {
                }
            });
            // Sends invitations for the current selection, plays a confirmation sound, and then
            // clears every check mark and the selection.
            arrowLayer.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    if (referralSet.size() > 0) {

                        ArrayList<String> emails = new ArrayList<String>();
                        ArrayList<String> phones = new ArrayList<String>();
                        ArrayList<String> names = new ArrayList<String>();

                        // Locks referralSet while iterating so a concurrent onListItemClick cannot
                        // change it mid-loop.
                        synchronized (referralSet) {
                            for (PhoneContacts s : referralSet) {
                                // Entries flagged as valid phone numbers are parsed again with the
                                // app's country to get the normalized number; if that parse
                                // throws, the raw string goes into the email list instead. Every
                                // entry not flagged as a phone goes into the email list, whether
                                // or not it is a valid email.
                                if (s.getIsValidPhoneNumber()) {
                                    try {
                                        SmugPhoneNumber spn = new SmugPhoneNumber(s.getContactInfo(),
                                                SmugApplication.getInstance().getCountry());
                                        phones.add(spn.getNumber());
                                    } catch (NumberParseException nex) {
                                        emails.add(s.getContactInfo());
                                    }
                                } else {
                                    emails.add(s.getContactInfo());
                                }
                                // Names are added for every entry, whichever list its contact info
                                // went into.
                                names.add(s.getContactName());
                            }
                        }

                        // Sending happens only if the activity implements PhoneContactsHost; the
                        // sound and the clearing below still run when it does not.
                        if (getActivity() instanceof PhoneContactsHost) {
                            ((PhoneContactsHost) getActivity()).sendInvite(emails);
                            ((PhoneContactsHost) getActivity()).sendEmail(emails, names);
                            TelephonyManager manager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
                            // Either phone type leads to the same sendGroupSms call with the same
                            // arguments.
                            if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                                ((PhoneContactsHost) getActivity()).sendGroupSms(phones, names);
                            } else {
                                ((PhoneContactsHost) getActivity()).sendGroupSms(phones, names);
                            }
                        }
                    }

                    // Played only when the "sound" preference is on, which defaults to true; the
                    // player gets Utilities.RELEASE_WHEN_DONE as its completion listener.
                    if (SmugApplication.getInstance().getApplicationPreferences().getBoolean("sound", true)) {
                        MediaPlayer nSound = MediaPlayer.create(getActivity(), R.raw.invitation_sent);
                        nSound.setOnCompletionListener(Utilities.RELEASE_WHEN_DONE);
                        nSound.start();
                        nSound.setLooping(false);
                    }

                    // Clears checks through the ListView; once referralSet is cleared below,
                    // bindView's referralSet.contains test also leaves rebound rows unchecked.
                    if (adapter != null) {
                        for (int i = 0; i < adapter.getCount(); i++) {
                            getListView().setItemChecked(i, false);
                        }
                    }

                    arrowLayer.setVisibility(View.INVISIBLE);
                    selected = false;
                    referralSet.clear();
                }
            });

            setHasOptionsMenu(true);

        }

        return v;
    }

    /**
     * Gate for getPointByCountry, checkNewUser and setContactValues: false between onPause and
     * onResume, so receivers and callbacks that fire while the fragment is paused do nothing.
     */
    private boolean allowRunnable = true;



    public void setAllowRunnable(boolean status) {
        this.allowRunnable = status;
    }

    /**
     * Creates the connector once and reuses it. If getActivity() is null, the NullPointerException
     * is caught and null is returned, with api left null so a later call tries again; callers have
     * to cope with a null result.
     */
    protected SmugApiConnector getApi() {
        try {
            this.api = this.api != null ? this.api : new SmugApiConnector(this.getActivity(), ((SmugApplication) getActivity().getApplication()).getNetworkSpool());
        } catch (NullPointerException ex) {
            this.api = null;
        }
        return this.api;
    }

    /**
     * With cached contact hash values, posts setContactValues directly. Otherwise asks the API for
     * per-country point values, replaces the cache on success, and posts setContactValues if the
     * fragment is still attached. On failure nothing is posted from here. A NullPointerException
     * from a null connector is caught and the request is skipped.
     */
    public void getPointByCountry() {
        if (allowRunnable) {
            final SmugApplication app = SmugApplication.getInstance();
            time++;
            if (app.hasContactHashValues()) {
                handler.removeCallbacks(setContactValuesRunnable);
                handler.post(setContactValuesRunnable);
            } else {
                Log.d("Calling GetPointByCountry ", Integer.toString(time) + " Time");
                try {
                    getApi().getPointByCountry(new SmugApiConnector.PointsHandler() {
                        @Override
                        public void handleGivenPoints(String maxPoints, Boolean success) { /* Empty Method */ }

                        @Override
                        public void handlePoints(String redeemablePoints, String maxPoints) { /* Empty Method */ }

                        @Override
                        public void handleCountryUser(HashMap<String, String> values, Boolean success) {
                            Activity act = InviteFriendsFragment.this.getActivity();
                            if (success) {
                                // Clearing before adding means numbers missing from the new
                                // response lose their old points instead of keeping stale values.
                                app.clearContactValues();
                                app.addContactValues(values);
                                if (act != null) {
                                    handler.removeCallbacks(setContactValuesRunnable);
                                    handler.post(setContactValuesRunnable);
                                }
                            }
                        }
                    });
                } catch (NullPointerException ex) {
                }
            }
        }
    }

    /**
     * Rebuilds the adapter from the current cursor and the latest app-user contacts, so users who
     * joined since the last build get hidden. On the UI thread it then installs the adapter and
     * re-checks rows whose recorded position is still selected. It needs a cursor, an activity and
     * self info; otherwise it does nothing and newInvite stays true, so the next UserInfo
     * broadcast retries.
     */
    public void updateContactList() {
        if (this.mCurrentCursor != null && this.getActivity() != null && SmugApplication.getInstance().getSmugUser().getSelfInfo() != null) {
            this.adapter = new FriendsContactsAdapter(this.getActivity(), this.mCurrentCursor,
                    SmugApplication.getInstance().getSmugUser().getSelfInfo(),
                    SmugApplication.getInstance().getSmugUser().getContacts());
            applyFilter();
            this.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A fresh adapter also means fresh usercontacts and contacts maps, so every
                    // row is evaluated again when it is bound.
                    InviteFriendsFragment.this.setListAdapter(adapter);

                    if (!referralSet.isEmpty()) {
                        List<PhoneContacts> selectedList = new ArrayList<PhoneContacts>();
                        for (Iterator<PhoneContacts> iterator = referralSet.iterator(); iterator.hasNext(); ) {
                            selectedList.add(iterator.next());
                        }

                        // Restores checks by the row position recorded at click time, so it only
                        // matches the right rows if the order has not changed since then; the
                        // inner break stops at the first matching entry for each row.
                        for (int i = 0; i < getListView().getCount(); i++) {
                            for (PhoneContacts con : selectedList)
                                if (con.getPosition() == i && con.isChecked()) {
                                    getListView().setItemChecked(i, true);
                                    break;
                                }
                        }
                    }

                    adapter.notifyDataSetChanged();

                }
            });

            this.newInvite = false;

        }
    }

    public void setSelfInfo(@NotNull UserInfo selfInfo) {
        this.selfInfo = selfInfo;
    }

    /**
     * Saves the found app users so that onCreateView can replay them; the raw cast is needed
     * because the field is declared as a List.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelableArrayList(CONTACTS_SAVE, (ArrayList) this.smugUserCurrentList);
        super.onSaveInstanceState(outState);
    }

    /**
     * Undoes what onAttach set up: the three broadcast receivers and the periodic contact reload,
     * which is removed from the pool's queue and its future cancelled.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        if (this.userReceiver != null) {
            BroadcastHub.unregisterForUpdates(this.getActivity(), this.userReceiver);
        }

        this.manager.unregisterReceiver(loaded_receiver);
        this.manager.unregisterReceiver(newuser_receiver);
        SmugApplication.getInstance().getThreadPool().remove(contactUpdateRunner);
        if (contactUpdateFuture != null) {
            contactUpdateFuture.cancel(false);
            contactUpdateFuture = null;
        }
    }

    /**
     * Re-enables background updates after onPause and reinstalls the filter provider on whatever
     * adapter exists.
     */
    @Override
    public void onResume() {
        super.onResume();
        this.setAllowRunnable(true);
        applyFilter();
    }

    /**
     * Registers for contact cursors, starts the lookup of app users among the contacts, registers
     * three receivers and schedules the contact reload. Everything registered here has a matching
     * unregister or cancel in onDetach.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        this.manager = LocalBroadcastManager.getInstance(this.getActivity());
        this.loaded_receiver = new LoadedReceiver();
        this.newuser_receiver = new UserUpdatedReceiver();

        if (activity instanceof ContactCursorProvider) {
            ((ContactCursorProvider) activity).registerContactCursorConsumer(this);
        }
        // With self info already available, the found-contact lookup starts at once; otherwise the
        // session is resumed first.
        if (activity instanceof HomeActivity) {
            SmugUser user = ((HomeActivity) activity).getSmugUser();
            final Activity act = activity;
            UserInfo selfInfo = user.getSelfInfo();
            if (selfInfo != null) {
                this.setSelfInfo(selfInfo);
                ((HomeActivity) activity).fetchFoundContacts(contactChecker);
            } else {
                // The resumed session delivers the user's own info through consume, and only then
                // is the found-contact lookup started, so checkNewUser already has selfInfo when
                // users arrive.
                user.resumeSession(this.getActivity(), new SmugApiConnector.FoundContactConsumer() {
                    @Override
                    public void completed(Boolean success) {
                        InviteFriendsFragment.this.contactChecker.completed(success);
                    }

                    @Override
                    public void consume(UserInfo info) {
                        InviteFriendsFragment.this.setSelfInfo(info);
                        ((HomeActivity) act).fetchFoundContacts(InviteFriendsFragment.this.contactChecker);
                    }
                });
            }
        }

        // UserInfo updates rerun the known contacts through contactChecker; the points-updated
        // action posts setContactValues; the new-user action refreshes contacts. The action
        // strings have to match the ones the senders use.
        BroadcastHub.registerForUpdates(this.getActivity(), UserInfo.class, this.getUsersBroadcastReceiver());
        manager.registerReceiver(loaded_receiver, new IntentFilter("GetInvitecountryPointsService.pointsUpdated"));
        manager.registerReceiver(newuser_receiver, new IntentFilter("com.evdavex.smugchat.NEWUSER_JOINED"));

        // contact updater
        contactUpdateFuture = SmugApplication.getInstance().getThreadPool().scheduleAtFixedRate(contactUpdateRunner, 1, 2, TimeUnit.MINUTES);
    }

    // Starts to update the user list in the list view
    BroadcastReceiver getUsersBroadcastReceiver() {
        // Created once and cached so that onDetach unregisters the same instance. Each UserInfo
        // broadcast ignores its payload and reruns every known contact through contactChecker,
        // then rebuilds the adapter if a new-user broadcast arrived since the last rebuild.
        if (this.userReceiver == null) {
            this.userReceiver = BroadcastHub.createBroadcastReceiver(new BroadcastHub.SmugBroadcastReceiver<UserInfo>() {

                @Override
                public void consumeSmugBroadcast(ArrayList<UserInfo> data, BroadcastHub.UPDATE_TYPES updateType) {
                    // Works on a copy of the contacts so that changes to the user's collection
                    // during the loop do not affect the iteration.
                    ArrayList<UserInfo> smugUserUpdateList = new ArrayList<UserInfo>(SmugApplication.getInstance().getSmugUser().getContacts());

                    synchronized (smugUserUpdateList) {
                        for (UserInfo u : smugUserUpdateList) {
                            contactChecker.consume(u);
                        }
                    }

                    if (InviteFriendsFragment.this.newInvite) {
                        InviteFriendsFragment.this.updateContactList();
                    }
                }
            });
        }
        return this.userReceiver;
    }

    /**
     * Inserts a user into smugUserCurrentList in alphabetical position unless an equal entry is
     * already there, then refreshes the adapter on the UI thread. Ignored while paused, before
     * selfInfo is set, or for a null user or one without an id. The Runnable is run inline on the
     * calling thread.
     */
    public void checkNewUser(UserInfo user) {
        if (allowRunnable) {
            final UserInfo userAdd = user;
            Runnable task = new Runnable() {
                public void run() {
                    if (userAdd != null && userAdd.getId() != null) {
                        boolean isNew = true;
                        int position = -1;
                        // The loop stops early once a duplicate is found. position records the
                        // first element that sorts after the new user: with [Ann, Cal] and a new
                        // Bob whom ALPHA_SORT places between them, i=0 leaves it at -1, i=1 sets
                        // it to 1, and the insert gives [Ann, Bob, Cal]. If nothing sorts after
                        // the new user, position stays -1 and the user is appended.
                        for (int i = 0, size = smugUserCurrentList.size(); isNew && i < size; i++) {
                            UserInfo contact = smugUserCurrentList.get(i);
                            if (userAdd.equals(contact)) {
                                isNew = false;
                            }
                            /*
                             * The list needs to be sorted alphabetically, so
                             * find the first insertion point that is correct
                             */
                            if (position < 0 && UserInfo.ALPHA_SORT.compare(userAdd, contact) < 0) {
                                position = i;
                            }
                        }

                        if (isNew) {
                            if (position < 0) {
                                smugUserCurrentList.add(userAdd);
                            } else {
                                smugUserCurrentList.add(position, userAdd);
                            }
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            });
                        }
                    }
                }
            };
            if (selfInfo != null) {
                task.run();
            }
        }
    }

    // Check phone number and email validity
    public boolean isPhoneNumberValid(String phone) {
        // Valid when SmugPhoneNumber parses the string without a country argument and gives a
        // non-null number; a parse exception means invalid. Unlike bindView's hashing and the send
        // path, no country is passed here.
        boolean isValid = false;
        try {
            SmugPhoneNumber formattedNumber = new SmugPhoneNumber(phone);
            String number = formattedNumber.getNumber();
            if (number != null) isValid = true;
        } catch (NumberParseException nex) {
        }

        return isValid;
    }

    public boolean isEmailValid(String email) {
        // Null is invalid; otherwise the trimmed string has to match the whole pattern: a local
        // part of word characters, dots, plus signs or hyphens, then "@", one or more labels each
        // ending in a dot, and a final run of two or more letters, case-insensitive. A domain with
        // no dot after the @ fails.
        boolean isValid = false;
        if (email == null) return isValid;
        CharSequence inputStr = email.trim();
        Matcher matcher = pattern.matcher(inputStr);
        isValid = matcher.matches();
        return isValid;
    }

    // Animation for arrow and points
    private boolean selected = false;
    /**
     * Set by UserUpdatedReceiver and cleared by a successful updateContactList; it tells the
     * UserInfo broadcast receiver to rebuild the adapter.
     */
    private boolean newInvite = false;

    /**
     * Starts the three arrow frame animations. Slides the arrow group in when exactly one contact
     * is selected and the layer is hidden, or pulses the points label when the layer is already
     * visible and the last click added a phone contact. Then shows the layer.
     */
    public synchronized void startAnimation() {
        arrow1Animation.start();
        arrow2Animation.start();
        arrow3Animation.start();
        if (referralSet.size() == 1 && arrowLayer.getVisibility() == View.INVISIBLE) {
            arrowGroup.startAnimation(slideAnimation);
        } else if (arrowLayer.getVisibility() == View.VISIBLE && adding) {
            points.startAnimation(scaleAnimation);
        }
        arrowLayer.setVisibility(View.VISIBLE);
    }

    /**
     * Reverses startAnimation: clears view animations, stops the frame animations and hides the
     * layer.
     */
    public synchronized void stopAnimation() {
        arrowGroup.clearAnimation();
        points.clearAnimation();
        arrow1Animation.stop();
        arrow2Animation.stop();
        arrow3Animation.stop();
        arrowLayer.setVisibility(View.INVISIBLE);
    }

    /**
     * The three arrow ImageViews must hold AnimationDrawable drawables, or the casts below throw
     * ClassCastException.
     */
    public void setupAnimation(View v) {
        arrowGroup = (LinearLayout) v.findViewById(R.id.friendlist_arrowGroup);
        ImageView arrow1 = (ImageView) v.findViewById(R.id.friendlist_arrow1);
        ImageView arrow2 = (ImageView) v.findViewById(R.id.friendlist_arrow2);
        ImageView arrow3 = (ImageView) v.findViewById(R.id.friendlist_arrow3);

        slideAnimation = AnimationUtils.loadAnimation(getActivity(), android.R.anim.slide_in_left);
        scaleAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.scale_up_down);

        if (slideAnimation != null) {
            // One-second slide; setFillAfter keeps the group at its end position instead of
            // snapping back.
            slideAnimation.setDuration(1000);
            slideAnimation.setFillAfter(true);
        }

        // Hides the points label while the arrows slide in and shows it when they finish, pulsing
        // it only if some selected contact earns points.
        slideAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation arg0) {
                points.setVisibility(View.VISIBLE);
                if (totalPoints > 0) {
                    points.startAnimation(scaleAnimation);
                }
            }

            @Override
            public void onAnimationRepeat(Animation arg0) { /* Empty Method */ }

            @Override
            public void onAnimationStart(Animation arg0) {
                points.setVisibility(View.INVISIBLE);
                points.clearAnimation();
            }
        });

        arrow1Animation = (AnimationDrawable) arrow1.getDrawable();
        arrow2Animation = (AnimationDrawable) arrow2.getDrawable();
        arrow3Animation = (AnimationDrawable) arrow3.getDrawable();

    }

    /**
     * Next three functions change cursor based on API level.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    void switchCursorsHC(Cursor c) {
        // swapCursor hands back the old cursor without closing it, while changeCursor closes it;
        // both overrides re-read the column indices and rebuild the alphabet indexer first.
        adapter.swapCursor(c);
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    void switchCursorsGB(Cursor c) {
        adapter.changeCursor(c);
    }

    void switchCursors(Cursor c) {
        mCurrentCursor = c;
        // API level 11 and below take the swapCursor branch; level 12 and above use changeCursor.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB) {
            switchCursorsHC(c);
        } else {
            switchCursorsGB(c);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Listen for query results from the loader passed in to the constructor.
     */
    @Override
    public void onLoadComplete(Loader<Cursor> cursorLoader, Cursor cursor) {
        // On the first cursor the adapter is only built here, and setContactValues installs it
        // into the list later; later cursors are switched into the existing adapter. Either way
        // the point request that follows ends by posting setContactValues.
        if (adapter == null) {
            // if adapter is null, this is first time loading the cursor, no
            // need to swap out cursor.
            mCurrentCursor = cursor;
            adapter = new FriendsContactsAdapter(this.getActivity(),
                    mCurrentCursor,
                    SmugApplication.getInstance().getSmugUser().getSelfInfo(),
                    SmugApplication.getInstance().getSmugUser().getContacts());
        } else {
            switchCursors(cursor);
        }
        applyFilter();

        getPointByCountry();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Looks up the contact info and the PhoneContacts cached by bindView under this row id; a
        // row that has never been bound has no entry and toggles nothing, though points, animation
        // and sound still update.
        super.onListItemClick(l, v, position, id);
        String contactStr = adapter.getContactData(Long.toString(id));
        PhoneContacts pcont = adapter.getPhoneContact(Long.toString(id));

        if (contactStr != null) {
            synchronized (referralSet) {
                if (!referralSet.contains(pcont)) {
                    // The row position is stored so that check marks can be restored after the
                    // adapter is replaced.
                    pcont.setPosition(position);
                    pcont.setChecked(true);
                    referralSet.add(pcont);
                    // Only additions with a valid phone number count as adding, because only those
                    // earn points.
                    adding = pcont.isValidPhone;
                } else {
                    pcont.setChecked(false);
                    referralSet.remove(pcont);
                    adding = false;
                }
            }
        }

        // Points are recomputed before the animation so that totalPoints is current when the slide
        // end listener reads it.
        showPoints();

        if (referralSet.size() > 0) {
            startAnimation();
            selected = true;
        } else {
            stopAnimation();
            selected = false;
        }

        MediaPlayer nSound = MediaPlayer.create(getActivity(), R.raw.invite_friend_toggle);
        nSound.setOnCompletionListener(Utilities.RELEASE_WHEN_DONE);
        nSound.start();
        nSound.setLooping(false);
    }

    public void showPoints() {
        // This placeholder is overwritten by every iteration and never read on its own.
        PhoneContacts pcs = new PhoneContacts("", "");
        Iterator<PhoneContacts> it = referralSet.iterator();
        totalPoints = 0;

        // Sum over the selection: for example, two phone contacts worth 5 each plus an email
        // contact worth 0 give 10.
        while (it.hasNext()) {
            pcs = it.next();
            totalPoints += pcs.getPoints();
        }

        // Above zero the label uses the highlight color; otherwise it is black with the same text.
        if (totalPoints > 0) {
            points.setTextColor(Color.parseColor("#FFE87C"));
            points.setText(Integer.toString(totalPoints) + " " +
                    getResources().getString(R.string.REDEEM_POINTS));
        } else {
            points.setTextColor(Color.BLACK);
            points.setText(Integer.toString(totalPoints) + " " +
                    getResources().getString(R.string.REDEEM_POINTS));
        }

        // An empty selection uses GONE rather than INVISIBLE, so the layer takes up no layout
        // space.
        if (referralSet.size() > 0) {
            arrowLayer.setVisibility(View.VISIBLE);
        } else {
            arrowLayer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Bound to the main thread's looper because onCreate runs there.
        handler = new Handler();
        pattern = Pattern.compile("^[\\w\\.+-]+@([\\w\\-]+\\.)+[A-Z]{2,}$", Pattern.CASE_INSENSITIVE);
    }

    /**
     * This overrides onCreateOptionsMenu, which is in the super class
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    void setShowAsActionHC(MenuItem mi) {
        // Called only on API 11 and above, where MenuItem.setShowAsAction exists.
        mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A fresh search layout is inflated on every selection; its first child has to be an
        // EditText.
        LayoutInflater li = (LayoutInflater) this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        RelativeLayout rl = (RelativeLayout) li.inflate(R.layout.edittext_search, null);

        if (rl != null) {
            searchtext = (EditText) rl.getChildAt(0);
        }

        final InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        switch (item.getItemId()) {
            case MENU_SEARCH:
                // API 11 and above set the action view directly; older devices go through
                // MenuItemCompat and also force the soft keyboard open.
                if (Build.VERSION.SDK_INT >= 11) {
                    setActionViewHC(item, rl);
                } else {
                    MenuItemCompat.setActionView(item, rl);
                    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                }
                if (searchtext != null) {
                    // Each time the search item is selected, the watcher is attached to a newly
                    // inflated field.
                    searchtext.addTextChangedListener(filter);
                    searchtext.requestFocus();
                    inputMethodManager.showSoftInput(searchtext, InputMethodManager.SHOW_IMPLICIT);
                }
                return true;
            // Home hides the keyboard for whichever view has focus, clears the search text (which
            // requeries the full list through the watcher), and finishes the activity.
            case android.R.id.home:
                View focus;
                if (Build.VERSION.SDK_INT < 11) {
                    focus = getActivity().getWindow().getCurrentFocus();
                } else {
                    focus = getActivity().getCurrentFocus();
                }
                if (focus != null) {
                    inputMethodManager.hideSoftInputFromWindow(focus.getWindowToken(), 0);
                }
                if (searchtext != null) {
                    searchtext.setText("");
                }
                getActivity().finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        /*
         * If user scrolls away from search bar, kill search
         */
        if (!isVisibleToUser) {
            // Clearing the text fires the filter watcher, which requeries the unfiltered contact
            // list.
            if (searchtext != null) {
                searchtext.setText("");
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    void setActionViewHC(MenuItem mi, RelativeLayout rl) {
        mi.setActionView(rl);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Blocks background updates until onResume sets the flag again.
        this.setAllowRunnable(false);
    }

    /**
     * Installs a FilterQueryProvider that requeries contacts for the typed text, and points the
     * alphabet indexer at the current cursor. Does nothing while the adapter is null, which is why
     * callers invoke it again after building an adapter.
     */
    public void applyFilter() {

        if (adapter != null) {
            adapter.setFilterQueryProvider(new FilterQueryProvider() {
                @Override
                public Cursor runQuery(CharSequence charSequence) {
                    // Wraps the text in percent wildcards for a substring match: typing "an"
                    // queries "%an%". Empty text uses the full joined cursor instead.
                    String search_text = "%" + charSequence.toString() + "%";

                    if (charSequence != null && charSequence.length() != 0) {
                        mCurrentCursor = new ContactReader(getActivity().getContentResolver()).getJoinedCursorFilter(search_text);
                    } else {
                        mCurrentCursor = new ContactReader(getActivity().getContentResolver()).getJoinedCursor();
                    }

                    return mCurrentCursor;
                }
            });
            if (mAlphabetIndexer != null) {
                mAlphabetIndexer.setCursor(mCurrentCursor);
            }
        }
    }

    /**
     * Runs on the main thread after point values change or contacts finish loading: copies the
     * points map, installs the adapter (creating one if needed), reapplies the filter, restores
     * check marks, hides the loading view and broadcasts that contacts are loaded. Does nothing
     * while paused or detached.
     */
    void setContactValues() {

        if (allowRunnable) {
            phoneHashList = SmugApplication.getInstance().getContactValues();
            Log.d("Phone Hash List: ", Integer.toString(phoneHashList.size()));
            if (this.getActivity() != null) {
                if (this.adapter == null) {
                    /*
                     * Use the current cursor so nothing weird happens when we
                     * swap cursors
                     */
                    this.adapter = new FriendsContactsAdapter(this.getActivity(),
                            mCurrentCursor,
                            SmugApplication.getInstance().getSmugUser().getSelfInfo(),
                            SmugApplication.getInstance().getSmugUser().getContacts());
                    // Both branches install the adapter, because onLoadComplete builds it without
                    // installing it.
                    this.setListAdapter(adapter);
                } else {
                    this.setListAdapter(adapter);
                }
                applyFilter();

                if (!referralSet.isEmpty()) {
                    List<PhoneContacts> selectedList = new ArrayList<PhoneContacts>();

                    synchronized (referralSet) {
                        for (Iterator<PhoneContacts> iterator = referralSet.iterator(); iterator.hasNext(); ) {
                            selectedList.add(iterator.next());
                        }
                    }

                    if (getListView() != null) {
                        synchronized (getListView()) {
                            // Restores checks by recorded position, as in updateContactList, here
                            // while holding the ListView's monitor.
                            for (int i = 0; i < getListView().getCount(); i++) {
                                for (PhoneContacts con : selectedList)
                                    if (con.getPosition() == i && con.isChecked()) {
                                        getListView().setItemChecked(i, true);
                                        break;
                                    }
                            }
                        }
                    }
                    // The layer is hidden even though the selection stays; selected is still true,
                    // so the next idle scroll shows it again.
                    arrowLayer.setVisibility(View.GONE);
                }

                this.adapter.notifyDataSetChanged();
                this.loading.setVisibility(View.GONE);
                // Called on every run, including runs triggered by points updates rather than a
                // new contact load.
                SmugApplication.getInstance().broadcastContactsLoaded();
            }
        }
    }

    /**
     * Binds each contact cursor row to a cached PhoneContacts entry. Rows that match app users,
     * the user's own profile, invalid contacts, or an email whose name also has a valid phone row
     * are shrunk to one pixel; the rest show points. Also supplies section letters to QuickScroll
     * through the AlphabetIndexer.
     */
    private class FriendsContactsAdapter extends ResourceCursorAdapter implements QuickScroll.Scrollable {
        /**
         * Row views kept in the view's tag so bindView avoids repeated findViewById calls.
         */
        private class FriendsContactRowHolder {
            final LoadingImage icon;
            final TextView contactName;
            final TextView contactInfo;
            final TextView contactPoint;
            final CheckBox addContact;
            final CheckableRelativeLayout checkableRelativeLayout;

            FriendsContactRowHolder(LoadingImage icon, TextView contactName,
                                    TextView contactInfo, TextView contactPoint, CheckBox addContact,
                                    CheckableRelativeLayout checkableRelativeLayout) {
                super();
                this.icon = icon;
                this.contactName = contactName;
                this.contactInfo = contactInfo;
                this.contactPoint = contactPoint;
                this.addContact = addContact;
                this.checkableRelativeLayout = checkableRelativeLayout;
            }
        }

        /**
         * Maps each known app user's phone hash, or their email hash if the phone hash is missing
         * or empty, to that user; a user with both is keyed only by phone hash.
         */
        private final HashMap<String, UserInfo> contactHash = new HashMap<String, UserInfo>();
        /**
         * Row id to contact info, filled in bindView and read by onListItemClick through
         * getContactData and getPhoneContact.
         */
        private Map<String, String> contacts = Collections.synchronizedMap(new HashMap<String, String>());
        /**
         * Contact info to the points label chosen in bindView.
         */
        private HashMap<String, String> pointstype = new HashMap<String, String>();
        /**
         * Contact info to its cached PhoneContacts; the cache keeps evaluation results and lasts
         * as long as this adapter.
         */
        private LinkedHashMap<String, PhoneContacts> usercontacts = new LinkedHashMap<String, PhoneContacts>();
        /**
         * A hidden row keeps its place in the list but is one pixel tall, so list positions and
         * counts do not change when rows are hidden.
         */
        private AbsListView.LayoutParams show;
        private AbsListView.LayoutParams hide;
        private int indexName;
        private int indexData;
        private int indexPhotoId;
        private final UserInfo self;
        private String givenPoint;

        /**
         * Display name to the distinct PhoneContacts entries bound under it so far, used to hide
         * an email row when the same name already has a valid phone row.
         */
        private HashMap<String, ArrayList<PhoneContacts>> multiaccountusers = new HashMap<String, ArrayList<PhoneContacts>>();

        /**
         * Per-row scratch values that bindView resets at the start of each bind.
         */
        private String number_hash = "";
        private String email_hash = "";
        /**
         * Row id of the most recently created entry, used as its key in contacts.
         */
        private long id;

        FriendsContactsAdapter(Context context, Cursor cursor, UserInfo self, Collection<UserInfo> contacts) {
            super(context, R.layout.invite_friend_list_row, cursor, 0);
            this.self = self;

            synchronized (SmugApplication.getInstance().getSmugUser().getRawContacts()) {
                // Users with neither hash are left out, so they can never match a contact row.
                for (UserInfo u : contacts) {
                    if (u.getPhoneHash() == null || u.isphoneHashEmpty()) {
                        if (u.getEmailHash() != null && !u.isEmailHashEmpty()) {
                            this.contactHash.put(u.getEmailHash(), u);
                        }
                    } else {
                        this.contactHash.put(u.getPhoneHash(), u);
                    }
                }
            }

            this.show = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                    AbsListView.LayoutParams.MATCH_PARENT);
            this.hide = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 1);

            getCursorIndices(cursor);
        }

        void getCursorIndices(Cursor cursor) {
            if (cursor != null) {
                // Column names as in Android's contacts provider; a missing column gives -1, and
                // reading it in bindView would fail.
                indexName = cursor.getColumnIndex("display_name");
                indexData = cursor.getColumnIndex("data1");
                indexPhotoId = cursor.getColumnIndex("contact_id");
                // A new indexer over the name column replaces the old one every time the cursor
                // changes.
                mAlphabetIndexer = new AlphabetIndexer(cursor, indexName, ALPHABET);
            }
        }

        @Override
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public Cursor swapCursor(Cursor c) {
            getCursorIndices(c);
            return super.swapCursor(c);
        }

        @Override
        public void changeCursor(Cursor c) {
            getCursorIndices(c);
            super.changeCursor(c);
        }

        @Override
        public View newView(Context context, Cursor c, ViewGroup parent) {
            View v = LayoutInflater.from(context).inflate(R.layout.invite_friend_list_row, parent, false);
            if (v != null) {
                // Holder fields are looked up once per inflated row and reused whenever the row is
                // recycled.
                FriendsContactRowHolder holder = new FriendsContactRowHolder((LoadingImage) v
                        .findViewById(R.id.friendlistRow_icon),
                        (TextView) v.findViewById(R.id.friendlistRow_user),
                        (TextView) v.findViewById(R.id.friendlistRow_phone),
                        (TextView) v.findViewById(R.id.friendlistRow_redeempoint),
                        (CheckBox) v.findViewById(R.id.friendlistRow_invite),
                        (CheckableRelativeLayout) v.findViewById(R.id.friendlistRow_root));
                v.setTag(holder);
            } else {
                v = null;
            }

            return v;
        }

        public int pointsPerInvite() {
            // givenPoint holds the points string matched for the current row's phone hash; with no
            // match it stays null and this returns 0.
            return this.givenPoint != null ? Integer.valueOf(this.givenPoint) : 0;

        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // A NullPointerException anywhere in binding is caught, and the rest of that row's
            // binding is skipped.
            try {

                this.number_hash = "";
                this.email_hash = "";
                this.givenPoint = null;
                FriendsContactsAdapter.FriendsContactRowHolder holder = (FriendsContactsAdapter.FriendsContactRowHolder) view
                        .getTag();

                String name = cursor.getString(indexName);
                String data = cursor.getString(indexData);
                String photoContactId = cursor.getString(indexPhotoId);
                Uri photouri = ContactReader.getContactPhotoUri(photoContactId);

                String emailaddress = "";
                if (data != null) {
                    // Strings with "@" that pass the email check are hashed as email, and their
                    // info text is hidden for now. Everything else is parsed as a phone number
                    // with the app's country, the normalized number is hashed, and any points for
                    // that hash are kept: if phoneHashList maps it to "5", pointsPerInvite later
                    // returns 5.
                    if (data.contains("@") && isEmailValid(data)) {
                        this.email_hash = ComputeMD5.compute(data);
                        holder.contactInfo.setVisibility(View.INVISIBLE);
                    } else {
                        try {
                            SmugPhoneNumber formattedNumber = new SmugPhoneNumber(data,
                                    SmugApplication.getInstance().getCountry());
                            this.number_hash = ComputeMD5.compute(formattedNumber.getNumber());
                            if (phoneHashList != null && phoneHashList.get(this.number_hash) != null) {
                                this.givenPoint = phoneHashList.get(this.number_hash);
                            }

                            holder.contactInfo.setVisibility(View.VISIBLE);

                        } catch (NumberParseException nex) {
                            // Do nothing
                        }
                    }
                }
                PhoneContacts newContacts = new PhoneContacts("", "");

                // Non-empty data becomes the displayed info and the cache key; a hit in
                // usercontacts skips all the evaluation below.
                if (!"".equals(data)) {
                    emailaddress = data;
                    holder.contactInfo.setText(emailaddress);
                    newContacts = usercontacts.get(emailaddress);
                }

                // Evaluation happens only when there is no cached entry; its results stay in
                // usercontacts for this adapter's life, and a new adapter starts with empty
                // caches.
                if (newContacts == null) {
                    if (holder.contactInfo.getText() != null) {
                        newContacts = new PhoneContacts(name, holder.contactInfo.getText().toString());

                        if (usercontacts.get(newContacts.getContactInfo()) == null) {
                            usercontacts.put(newContacts.getContactInfo(), newContacts);
                        }
                        // Records this entry under its display name unless an equal entry is
                        // already listed.
                        if (multiaccountusers.get(newContacts.getContactName()) == null) {
                            ArrayList<PhoneContacts> accountlist = new ArrayList<PhoneContacts>();
                            accountlist.add(newContacts);
                            multiaccountusers.put(newContacts.getContactName(), accountlist);
                        } else if (!multiaccountusers.get(newContacts.getContactName()).contains(newContacts)) {
                            multiaccountusers.get(newContacts.getContactName()).add(newContacts);
                        }

                        // The row id is only refreshed when a new entry is created, and this is
                        // the id the entry is filed under in contacts.
                        this.id = this.getItemId(cursor.getPosition());
                    }
                    // A phone-hash match takes precedence over an email-hash match.
                    if (!TextUtils.isEmpty(this.number_hash) && this.contactHash.get(this.number_hash) != null) {
                        newContacts.setUserInfo(this.contactHash.get(this.number_hash));
                        newContacts.setSmugUser(true);
                        newContacts.setPhotoUrl(newContacts.getUserInfo().getIconUrl());
                    } else if (!TextUtils.isEmpty(this.email_hash) && this.contactHash.get(this.email_hash) != null) {
                        newContacts.setUserInfo(this.contactHash.get(this.email_hash));
                        newContacts.setSmugUser(true);
                        newContacts.setPhotoUrl(newContacts.getUserInfo().getIconUrl());
                    } else {
                        newContacts.setSmugUser(false);
                    }
                    newContacts.setIsValidPhoneNumber(isPhoneNumberValid(newContacts.getContactInfo()));
                    newContacts.setIsValidEmail(isEmailValid(newContacts.getContactInfo()));
                    // Replaces any app-user icon URL set just above with the device contact's
                    // photo URI.
                    newContacts.setPhotoUrl(photouri == null ? null : photouri.toString());

                    if (!newContacts.getIsValidEmail() && !newContacts.getIsValidPhoneNumber()) {
                        newContacts.setIsValidContact(false);
                    } else {
                        newContacts.setIsValidContact(true);
                    }
                    // Valid phone numbers earn pointsPerInvite, valid emails and invalid contacts
                    // earn 0 and differ only in their label; validity here is checked without the
                    // app's country.
                    if (newContacts.getIsValidPhoneNumber()) {
                        newContacts.setPointsType(getString(R.string.POINT_PHONE));
                        int points_phone = this.pointsPerInvite();
                        newContacts.setPoints(points_phone);

                    } else if (newContacts.getIsValidEmail()) {
                        newContacts.setPointsType(getString(R.string.NO_POINTS_EMAIL));
                        newContacts.setPoints(0);
                    } else {
                        newContacts.setPointsType(getString(R.string.NO_POINTS));
                        newContacts.setPoints(0);
                    }

                    usercontacts.put(newContacts.getContactInfo(), newContacts);
                    contacts.put(Long.toString(id), newContacts.getContactInfo());
                    pointstype.put(newContacts.getContactInfo(), newContacts.getPointstype());
                }

                // Starts visible; the checks below may hide the row.
                view.setLayoutParams(this.show);

                // An entry equal to the own profile's email or phone is shown with the self label
                // and then hidden.
                if (newContacts.getIsValidContact()) {
                    if ((this.self.getEmail() != null
                            || this.self.getPhone() != null)
                            && (newContacts.getContactInfo().equals(this.self.getEmail()) || newContacts
                            .getContactInfo().equals(this.self.getPhone()))) {
                        holder.contactName
                                .setText(String.format(getString(R.string.USER_SELF), self.getDisplayName()));
                        newContacts.setSmugUser(true);
                        view.setLayoutParams(this.hide);
                    }
                }

                // Checked state comes from referralSet membership, not from the entry's checked
                // flag.
                holder.checkableRelativeLayout.setChecked(referralSet.contains(newContacts));
                holder.contactName.setText(newContacts.getContactName());

                // Only non-app-users get a points line: bold when phone points are above zero,
                // plain when phone points are zero, and just the label for emails or invalid
                // contacts.
                if (newContacts.isSmugUser() == false) {
                    if (usercontacts.get(newContacts.getContactInfo()).getPoints() != 0 && pointstype.get(newContacts.getContactInfo()).contains(getResources().getString(R.string.POINT_PHONE))) {
                        holder.contactPoint.setText(Html.fromHtml("<B>" + String.valueOf(usercontacts.get(newContacts.getContactInfo()).getPoints()) + " " + getResources().getString(R.string.POINTS) + "</B>&nbsp;" + pointstype.get(newContacts.getContactInfo())));
                    } else if (usercontacts.get(newContacts.getContactInfo()).getPoints() == 0 && pointstype.get(newContacts.getContactInfo()).contains(getResources().getString(R.string.POINT_PHONE))) {
                        holder.contactPoint.setText(String.valueOf(usercontacts.get(newContacts.getContactInfo()).getPoints()) + " " + getResources().getString(R.string.POINTS) + " " + pointstype.get(newContacts.getContactInfo()));
                    } else {
                        holder.contactPoint.setText(pointstype.get(newContacts.getContactInfo()));
                    }
                }

                holder.icon.setImageUrl(photouri, R.drawable.contact_chat_icon);

                // Final visibility: only valid contacts that do not match an app user stay shown,
                // and an entry whose matched user equals the user's own profile is hidden too.
                if (newContacts.isValidContact && !newContacts.isSmugUser()) {
                    view.setLayoutParams(this.show);
                } else {
                    view.setLayoutParams(this.hide);
                }

                if (newContacts.getIsValidContact() && newContacts.getUserInfo() != null) {
                    if (newContacts.getUserInfo().equals(this.self)) {
                        view.setLayoutParams(this.hide);
                    }
                }

                boolean hasPhone = false;

                // Checks whether any entry bound so far under this display name is a valid phone,
                // so the result depends on the order rows are bound: once Ann's phone row is
                // bound, her email row is hidden.
                if (multiaccountusers.get(newContacts.getContactName()) != null) {
                    for (Iterator<PhoneContacts> accountIterator = multiaccountusers.get(newContacts
                            .getContactName()).iterator(); accountIterator.hasNext(); ) {
                        PhoneContacts p = accountIterator.next();
                        if (p.getIsValidPhoneNumber()) {
                            hasPhone = true;
                            break;
                        }
                    }
                }

                if (!hasPhone && data.contains("@") && isEmailValid(data)) {
                    holder.contactInfo.setVisibility(View.VISIBLE);
                } else if (hasPhone && data.contains("@") && isEmailValid(data)) {
                    view.setLayoutParams(this.hide);
                }
            } catch (NullPointerException ex) {
            }
        }

        /**
         * Section letters for AlphabetIndexer: 26 letters followed by "#", so the section index
         * maps straight to a character.
         */
        static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ#";

        @Override
        public String getIndicatorForPosition(int childposition, int groupposition) {
            // Returns the section letter for a list position and recolors the sidebar as a side
            // effect. A letter highlights the matching sidebar entry and resets the others; a
            // non-letter section highlights the last entry and resets the rest. Out-of-range
            // sections fall back to "#". The group position is ignored.
            Resources res = getResources();
            Locale.getDefault();
            String s;
            try {
                // Section 0 gives "A" and section 26 gives "#".
                s = String.valueOf(ALPHABET.charAt(mAlphabetIndexer.getSectionForPosition(childposition)));
                for (int i = 0; i < lettersList.getChildCount(); i++) {
                    try {
                        TextView alphabet = (TextView) lettersList.getChildAt(i);
                        String alphabetString = null;
                        if (alphabet != null && alphabet.getText() != null)
                            alphabetString = alphabet.getText().toString();
                        // With a letter section, every non-matching entry (the "#" entry included)
                        // gets normal text on white.
                        if (!s.equalsIgnoreCase(alphabetString) && s.matches("^[A-Za-z]+$")) {
                            if (alphabet != null) {
                                if (res != null) alphabet.setTextColor(res.getColor(R.color.meta_text));
                                alphabet.setBackgroundColor(Color.WHITE);
                                alphabet.postInvalidate();
                            }
                        } else if (!s.matches("^[A-Za-z]+$")) {
                            // The last sidebar child is treated as the "#" entry.
                            TextView nonAlpha = (TextView) lettersList.getChildAt(lettersList.getChildCount() - 1);
                            if (nonAlpha != null) {
                                if (res != null) {
                                    nonAlpha.setBackgroundColor(res.getColor(R.color.smug_green));
                                }
                                nonAlpha.setTextColor(Color.WHITE);
                                nonAlpha.postInvalidate();
                            }

                            for (int j = 0; j < lettersList.getChildCount() - 1; j++) {
                                TextView rest = (TextView) lettersList.getChildAt(j);
                                if (rest != null) {
                                    if (res != null) {
                                        rest.setBackgroundColor(res.getColor(R.color.light_background));
                                        rest.setTextColor(res.getColor(R.color.meta_text));
                                    }
                                    rest.postInvalidate();
                                }
                            }

                        } else {
                            if (alphabet != null) {
                                if (res != null) alphabet.setBackgroundColor(res.getColor(R.color.smug_green));
                                alphabet.setTextColor(Color.WHITE);
                                alphabet.postInvalidate();
                            }
                        }

                    } catch (ClassCastException e) {
                        // A non-TextView sidebar child is skipped after logging the exception.
                        e.printStackTrace();
                    }
                }

            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
                s = "#";
            }
            return s;
        }

        @Override
        public int getScrollPosition(int childposition, int groupposition) {
            // The list has no groups, so the child position is used directly as the scroll target.
            return childposition;
        }

        public String getContactData(String id) {
            // Returns null for row ids that have not been bound yet.
            return contacts.containsKey(id) ? contacts.get(id) : null;
        }

        public PhoneContacts getPhoneContact(String id) {
            // Two-step lookup: row id to contact info, then contact info to the cached entry.
            return contacts.containsKey(id) ? usercontacts.get(contacts.get(id)) : null;
        }
    }

    /**
     * Handles the points-updated broadcast by posting one setContactValues run while the fragment
     * is attached.
     */
    private class LoadedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Activity act = InviteFriendsFragment.this.getActivity();
            Log.d("Loaded Receiver receiver Update info", "Refresh the contact list!");
            if (act != null) {
                handler.removeCallbacks(setContactValuesRunnable);
                handler.post(setContactValuesRunnable);
            }
        }
    }

    /**
     * Handles the new-user broadcast: refreshes the user's contacts, feeding found users through
     * contactChecker, and sets newInvite so that the next UserInfo broadcast rebuilds the adapter.
     */
    private class UserUpdatedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("Update User Receiver receiver Update info", "Refresh the contact list!");
            Activity act = InviteFriendsFragment.this.getActivity();
            if (act != null) {
                // Found users reach checkNewUser through contactChecker, which inserts them into
                // the sorted list and refreshes the adapter.
                SmugUser.getInstance(act).updateContacts(InviteFriendsFragment.this.getActivity(), contactChecker);
                Log.d("Update Smug User List: ", Integer.toString(SmugUser.getInstance(act).getContacts().size()));
                newInvite = true;
            }
        }
    }
}
