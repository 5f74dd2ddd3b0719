/*
 * Shows the user's contacts as a sorted, searchable list of check boxes and passes the checked
 * contacts to the host activity to start or extend a chat. Contacts reach addUser through the
 * userAdder consumer, from the host's fetchContacts, from contact broadcasts, or from saved state.
 * addUser inserts each one into the full list smugContactsBackup and into the shown list
 * smugContacts. The adapter's filter rebuilds smugContacts from the full list as search text
 * changes. Checked rows collect in newParticipants, which drives the arrow animation and the names
 * text; tapping the arrow layer sends that list to openThread. addUser only inserts once selfInfo
 * is set, so onAttach sets selfInfo before it fetches.
 */
package com.evdavex.smugchat.ui.frag;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.view.MenuItemCompat;
import android.text.Editable;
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evdavex.smugchat.R;
import com.evdavex.smugchat.SmugApplication;
import com.evdavex.smugchat.SmugUser;
import com.evdavex.smugchat.info.BroadcastHub;
import com.evdavex.smugchat.info.InfoConsumer;
import com.evdavex.smugchat.info.obj.ContactInfo;
import com.evdavex.smugchat.info.obj.UserInfo;
import com.evdavex.smugchat.net.SmugApiConnector;
import com.evdavex.smugchat.ui.activity.AddParticipantsActivity;
import com.evdavex.smugchat.ui.activity.NewChatActivity;
import com.evdavex.smugchat.ui.adapter.SmugAdapter;
import com.evdavex.smugchat.ui.element.LoadingImage;
import com.evdavex.smugchat.ui.element.QuickScroll;
import com.evdavex.smugchat.util.Utilities;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * This class extends {@link android.support.v4.app.ListFragment} and displays the
 * SmugUser's contacts list
 * <p/>
 * From here, the SmugUser can select multiple contacts to initiate a group chat
 * thread or a singular contact to chat one on one
 */
public class ContactsFragment extends ListFragment {
    /**
     * The key under which the contacts are saved in the instance state
     * and the MENU_SEARCH, a constant for the magnifying glass
     */
    private static final String CONTACTS_SAVE = "User.contacts";
    /**
     * Item id given to the search menu item in onCreateOptionsMenu and matched again in
     * onOptionsItemSelected.
     */
    private static final int MENU_SEARCH = 110;
    /**
     * An interface that extending Activities must implement in order to provide the data structures and logic
     * necessary to display contact lists
     */
    public interface ContactListener {
        /**
         * @return the {@link com.evdavex.smugchat.SmugUser} instance associated with this SmugChat user
         */
        SmugUser getSmugUser();

        /**
         * Consume {@link com.evdavex.smugchat.info.obj.UserInfo} objects in succession
         * with a provided {@link com.evdavex.smugchat.info.InfoConsumer}
         *
         * @param userAdder the info consumer of {@link com.evdavex.smugchat.info.obj.UserInfo} objects
         */
        void fetchContacts(InfoConsumer<UserInfo> userAdder);

        /**
         * Consume found contacts in succession
         * with a provided {@link SmugApiConnector.FoundContactConsumer}
         *
         * @param foundContactConsumer the consumer of found contacts
         */
        void fetchFoundContacts(SmugApiConnector.FoundContactConsumer foundContactConsumer);

        /**
         * Start a chat thread with the the provided selected {@link com.evdavex.smugchat.info.obj.UserInfo} objects
         *
         * @param selectedUsers the selected user info objects
         */
        void selectUsers(UserInfo... selectedUsers);
    }

    /**
     * Frame animations taken from the three arrow images in setupAnimation; startAnimation and
     * stopAnimation start and stop all three together.
     */
    private AnimationDrawable arrow1Animation, arrow2Animation, arrow3Animation;
    /**
     * arrowGroup is the view that slides in; lettersList is the index sidebar whose children
     * getIndicatorForPosition recolors.
     */
    private LinearLayout arrowGroup, lettersList;
    /**
     * Shown by startAnimation and set to GONE by stopAnimation; its click listener sends the
     * selected contacts.
     */
    private RelativeLayout arrowLayer;
    /**
     * Holds the selected names or the start-chat text; it is hidden while the slide animation runs
     * and shown when it ends.
     */
    private TextView highlight;
    private ProgressBar progressBar;
    private ContactsListAdapter listAdapter;

    /**
     * Contacts currently checked, in the order they were checked. The adapter constructor clears
     * it, and the arrow click, existsSarahInParticipants and every row's check box read it.
     */
    private final List<UserInfo> newParticipants = new ArrayList<>();

    /**
     * Replaced on every options item selection, because onOptionsItemSelected inflates a fresh
     * search layout each time.
     */
    private EditText searchtext;
    /**
     * Built only while it is still null in onCreateOptionsMenu; onOptionsItemSelected attaches the
     * search view to it.
     */
    private MenuItem mi;
    private Animation slideAnimation;
    /**
     * Gate for addUser: while it is null, addUser first tries to read it from the host's SmugUser
     * and drops the contact if that also fails.
     */
    private UserInfo selfInfo;

    /**
     * Created once in onResume and reused, so the same instance is registered on resume and
     * unregistered on pause.
     */
    private BroadcastReceiver contactListener;

    /**
     * Attached to the search field; each keystroke starts an asynchronous filter pass whose
     * results replace smugContacts in publishResults.
     */
    private final TextWatcher filter = new TextWatcher() {

        @Override
        public void afterTextChanged(Editable s) {}

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // listAdapter is set in onCreateView, and this watcher is only attached from a menu
            // selection, which happens after the view exists.
            listAdapter.getFilter().filter(s.toString());
        }
    };

    /**
     * Contacts the list shows, in sort order. The adapter is built over this list and getCount
     * reads it, so the filter and addUser change what is shown by changing it.
     */
    private ArrayList<UserInfo> smugContacts = new ArrayList<>();
    /**
     * Full sorted list of accepted contacts. The filter reads from it, and the empty search
     * restores from it.
     */
    private ArrayList<UserInfo> smugContactsBackup = new ArrayList<>();

    /**
     * Id read from the application in onCreateView and compared with contact ids to hide that row
     * and to limit selection.
     */
    private String sarahBot = "";
    /**
     * False only when hosted by AddParticipantsActivity; then the row whose id equals sarahBot is
     * collapsed to one pixel in fillView.
     */
    private boolean sarahviewable = true;

    /**
     * Receives contacts from any thread, moves each to the UI thread, adds it, and hides the
     * progress bar after each one.
     */
    private final InfoConsumer<UserInfo> userAdder = new InfoConsumer<UserInfo>() {
        @Override
        public void consume(final UserInfo info) {
            // When the fragment is not attached, getActivity is null and the contact is dropped.
            if (getActivity() != null)
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        addUser(info);
                        // These checks stop the posted task from touching the progress bar after
                        // the view has been destroyed.
                        if (getView() != null && getListView() != null && progressBar != null)
                            progressBar.setVisibility(View.INVISIBLE);
                    }
                });
        }

        @Override
        public void error(String code, String message) {
            // Fetch errors are only logged, with the error code as the log tag.
            Log.d(code, message);
        }
    };

    /**
     * Instantiate the {@link ContactsFragment}'s inflated layout
     *
     * @see Fragment#onCreateView(LayoutInflater, ViewGroup, Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = null;

        // Restores the contacts saved in onSaveInstanceState. addUser still applies its selfInfo
        // gate, so entries are kept only once self info is known.
        if (savedInstanceState != null && savedInstanceState.containsKey(CONTACTS_SAVE)) {
            ArrayList<UserInfo> saved = savedInstanceState.getParcelableArrayList(CONTACTS_SAVE);
            if (saved != null)
                for (UserInfo info : saved)
                    addUser(info);
        }

        // The host type decides whether the sarahBot row is shown, and it enables the action bar
        // home button, which onOptionsItemSelected handles as android.R.id.home.
        if (getActivity() instanceof NewChatActivity) {
            sarahviewable = true;
            ((NewChatActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
            ((NewChatActivity) getActivity()).getSupportActionBar().setHomeButtonEnabled(true);
        } else if (getActivity() instanceof AddParticipantsActivity) {
            sarahviewable = false;
            ((AddParticipantsActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
            ((AddParticipantsActivity) getActivity()).getSupportActionBar().setHomeButtonEnabled(true);
        } else {
            sarahviewable = true;
        }

        sarahBot = SmugApplication.getInstance().getSarahBot();

        v = inflater.inflate(R.layout.contacts, container, false);
        if (v != null) {
            final ListView userList = (ListView) v.findViewById(android.R.id.list);
            lettersList = (LinearLayout) v.findViewById(R.id.userindexsidebar);
            progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
            highlight = (TextView) v.findViewById(R.id.userlist_arrowText);
            arrowLayer = (RelativeLayout) v.findViewById(R.id.userlist_arrowLayer);
            // getCount reads smugContacts directly, so rows follow whatever addUser and the filter
            // put there.
            listAdapter = new ContactsListAdapter(getActivity(), R.layout.contact_row, smugContacts);
            userList.setFastScrollEnabled(true);
            userList.setTextFilterEnabled(true);
            // Setting the adapter is posted to the list's message queue, so it runs after
            // onCreateView returns; the list is made visible at the same moment.
            userList.post(new Runnable() {
                @Override
                public void run() {
                    if (listAdapter != null) {
                        userList.setAdapter(listAdapter);
                        userList.setVisibility(View.VISIBLE);
                    }
                }
            });
            QuickScroll quickScroll = (QuickScroll) v.findViewById(R.id.userindexscroller);
            // The adapter is passed as the QuickScroll.Scrollable, so getIndicatorForPosition and
            // getScrollPosition below supply the scroller's letter and target row.
            quickScroll.init(1, userList, listAdapter, 0);
            quickScroll.setTextSize(1, 38); //sets the font size for QuickScroll indexer
            quickScroll.setFixedSize(1);
            quickScroll.setIndicatorColor(Color.GRAY, Color.RED, Color.WHITE);
            // Must run before any row is checked, because startAnimation and stopAnimation use the
            // views and animations it loads.
            setupAnimation(v);

            arrowLayer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Shown at once; it is hidden again on the empty case below, in onPause, or
                    // when a later contact arrives through userAdder.
                    progressBar.setVisibility(View.VISIBLE);
                    if (newParticipants.size() > 0) {
                        // The listener is removed so a second tap cannot send the same selection
                        // again; nothing in this class attaches it again.
                        arrowLayer.setOnClickListener(null);
                        // Copies the checked contacts into an array for the varargs openThread
                        // call.
                        final int size = newParticipants.size();
                        final UserInfo[] users = new UserInfo[size];

                        for (int i = 0; i < size; i++)
                            users[i] = newParticipants.get(i);

                        openThread(users);
                    } else {
                        // With nothing checked, the user is told to pick someone and the spinner
                        // is hidden again.
                        Toast.makeText(getActivity(), "Need a target to start the chat!", Toast.LENGTH_SHORT).show();
                        progressBar.setVisibility(View.INVISIBLE);
                    }
                }
            });

            // Options menu is requested only when the layout inflated, so the search item appears
            // only with a view.
            setHasOptionsMenu(true);
        }
        return v;
    }

    /**
     * Fetch the contacts of the SmugUser associated with the activity,
     * resuming the session first if the SmugUser's own info is not yet available
     *
     * @param activity the current activity context
     * @see Fragment#onAttach(Activity)
     */
    @SuppressWarnings("all")
    @Override
    public void onAttach(final Activity activity) {
        // After super.onAttach, getActivity returns this activity, which the resumeSession calls
        // below rely on.
        super.onAttach(activity);
        if (activity instanceof NewChatActivity) {
            SmugUser user = ((NewChatActivity) activity).getSmugUser();
            UserInfo selfInfo = user.getSelfInfo();
            // Self info is set before fetchContacts in both branches, so contacts delivered
            // through userAdder pass the selfInfo gate in addUser. Without a cached value, the
            // session is resumed first and the fetch runs in its callback.
            if (selfInfo != null) {
                setSelfInfo(selfInfo);
                ((NewChatActivity) activity).fetchContacts(userAdder);
            } else {
                user.resumeSession(getActivity(), new InfoConsumer<UserInfo>() {
                    @Override
                    public void consume(final UserInfo info) {
                        ContactsFragment.this.setSelfInfo(info);
                        ((NewChatActivity) activity).fetchContacts(userAdder);
                    }
                });
            }
        } else if (activity instanceof AddParticipantsActivity) {
            // Same flow as the NewChatActivity branch; any other host type gets no contacts here.
            SmugUser user = ((AddParticipantsActivity) activity).getSmugUser();
            UserInfo selfInfo = user.getSelfInfo();
            if (selfInfo != null) {
                setSelfInfo(selfInfo);
                ((AddParticipantsActivity) activity).fetchContacts(userAdder);
            } else {
                user.resumeSession(getActivity(), new InfoConsumer<UserInfo>() {
                    @Override
                    public void consume(final UserInfo info) {
                        ContactsFragment.this.setSelfInfo(info);
                        ((AddParticipantsActivity) activity).fetchContacts(userAdder);
                    }
                });
            }
        }
    }

    /**
     * Add the contacts into a persistent data structure that is not destroyed when the activity is switched
     *
     * @see Fragment#onSaveInstanceState(Bundle)
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the shown list; while a search filter is active, only the filtered subset is
        // saved.
        outState.putParcelableArrayList(CONTACTS_SAVE, smugContacts);
        super.onSaveInstanceState(outState);
    }

    /**
     * Create, if not yet done, a {@link BroadcastReceiver} that adds the SmugUser's contacts
     * when contact updates are broadcast
     *
     * @see Fragment#onResume()
     */
    @Override
    public void onResume() {
        super.onResume();
        // The receiver is created on the first resume only and then re-registered on each later
        // resume.
        if (contactListener == null)
            contactListener = BroadcastHub.createBroadcastReceiver(new BroadcastHub.SmugBroadcastReceiver<ContactInfo>() {
                @Override
                public void consumeSmugBroadcast(ArrayList<ContactInfo> data, BroadcastHub.UPDATE_TYPES updateType) {
                    // The broadcast payload is not used: the whole contact list is copied from the
                    // application's SmugUser and each entry is sent through userAdder, where
                    // addUser's duplicate check applies.
                    ArrayList<UserInfo> contactList = new ArrayList<>(SmugApplication.getInstance().getSmugUser().getContacts());
                    for (UserInfo u : contactList)
                        userAdder.consume(u);
                }
            });
        // Registered on every resume and unregistered in onPause, so updates arrive only while the
        // fragment is resumed.
        BroadcastHub.registerForUpdates(getActivity(), ContactInfo.class, contactListener);
    }

    /**
     * Unregister the active {@link BroadcastReceiver} instance so that
     * it is not used while paused
     *
     * @see Fragment#onPause()
     */
    @Override
    public void onPause() {
        super.onPause();
        // Hides any spinner left by an arrow tap before the fragment pauses.
        progressBar.setVisibility(View.INVISIBLE);
        if (contactListener != null)
            BroadcastHub.unregisterForUpdates(getActivity(), contactListener);
    }

    /**
     * Generate the magnifying glass, {@link android.support.v4.view.MenuItemCompat}, within the fragment
     *
     * @see Fragment#onCreateOptionsMenu(Menu, MenuInflater)
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // Clears items placed by the host or earlier calls before the search item is added.
        menu.clear();

        // The search item is built only on the first call, while mi is still null.
        if (mi == null) {
            mi = menu.add(Menu.NONE, MENU_SEARCH, 10, R.string.REMOVE).setIcon(R.drawable.btn_search);
            MenuItemCompat.setShowAsAction(mi, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
            // On API 11 and up the native setShowAsAction is also called; it sits in a TargetApi
            // helper so older devices never reach it.
            if (Build.VERSION.SDK_INT >= 11)
                setShowAsActionHC(mi);
        }

        super.onCreateOptionsMenu(menu, menuInflater);
    }

    /**
     * Native action-bar placement, reached only from the API 11 check above.
     */
    @TargetApi(11)
    void setShowAsActionHC(MenuItem mi) {
        mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    /**
     * Handle the search and home menu items
     *
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The search layout is inflated for every selected item, home included; its first child
        // must be the EditText.
        final LayoutInflater inflator = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final RelativeLayout rl = (RelativeLayout) inflator.inflate(R.layout.edittext_search, null, false);
        if (rl != null)
            searchtext = (EditText) rl.getChildAt(0);

        final InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
        switch (item.getItemId()) {
            case MENU_SEARCH:
                // Below API 11 the compat action view is used and the keyboard is forced open;
                // newer devices use the native setActionView helper.
                if (Build.VERSION.SDK_INT < 11) {
                    MenuItemCompat.setActionView(mi, rl);
                    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                } else {
                    setActionViewHC(mi, rl);
                }
                // The filter watcher goes on the newly inflated field, then focus and the keyboard
                // are requested for it.
                if (searchtext != null) {
                    searchtext.addTextChangedListener(filter);
                    searchtext.requestFocus();
                    inputMethodManager.showSoftInput(searchtext, InputMethodManager.SHOW_IMPLICIT);
                }
                break;
            // Home hides the keyboard for the focused view, clears the search text and finishes
            // the host activity.
            case android.R.id.home:
                if (getActivity() != null) {
                    View v = getActivity().getCurrentFocus();
                    if (v != null) {
                        if (Build.VERSION.SDK_INT < 11) {
                            View currentFocus = getActivity().getWindow().getCurrentFocus();
                            if (currentFocus != null) {
                                inputMethodManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
                            }
                        } else {
                            View vs = getActivity().getCurrentFocus();
                            inputMethodManager.hideSoftInputFromWindow(vs.getWindowToken(), 0);
                        }
                    }
                }
                // When the watcher is attached, clearing the text triggers onTextChanged with an
                // empty string, and that filter pass restores the full list.
                if (searchtext != null)
                    searchtext.setText("");

                if (getActivity() != null)
                    getActivity().finish();
                break;
            default:
                // Do nothing
        }
        // The result of the superclass is returned even for handled items.
        return super.onOptionsItemSelected(item);
    }

    @TargetApi(11)
    void setActionViewHC(MenuItem mi, RelativeLayout rl) {
        mi.setActionView(rl);
    }

    /**
     * Add a SmugChat contact to the current smugContacts list
     *
     * @param user the specific {@link UserInfo} object associated with a singular contact
     */
    public void addUser(final UserInfo user) {
        // Inserts one contact into both lists in sort order; the task runs only once selfInfo is
        // known.
        final Runnable task = new Runnable() {
            @Override
            public void run() {
                // Contacts without an id are ignored, which lets existsSarahInParticipants and
                // fillView call getId without null checks.
                if (user == null || user.getId() == null)
                    return;
                boolean isNew = true;
                int position = -1;

                // Scans the full list until it finds an equal contact or the first entry that
                // sorts after the new one. Example: the list holds Ann and Cat, and Bob is added;
                // if ALPHA_SORT puts Bob after Ann and before Cat, the scan stops at i = 1 and
                // position becomes 1.
                int size = smugContactsBackup.size();
                for (int i = 0; isNew && i < size && position < 0; i++) {
                    UserInfo contact = smugContactsBackup.get(i);

                    if (user.equals(contact)) {
                        isNew = false;
                    }

                    if (position < 0 && UserInfo.ALPHA_SORT.compare(user, contact) < 0) {
                        position = i;
                    }
                }
                // A position of -1 means no entry sorts after the new contact, so it is appended
                // at the end.
                if (isNew) {
                    // Locked on the same list that performFiltering locks while it reads, since
                    // filtering runs off the UI thread.
                    synchronized (smugContactsBackup) {
                        if (position < 0) {
                            smugContactsBackup.add(user);
                        } else {
                            smugContactsBackup.add(position, user);
                        }
                    }
                    // The shown list may be filtered, so its insert point is found separately. It
                    // goes after every entry that compares less than or equal, so ties keep
                    // arrival order.
                    int shown = 0;
                    while (shown < smugContacts.size() && UserInfo.ALPHA_SORT.compare(user, smugContacts.get(shown)) >= 0)
                        shown++;
                    smugContacts.add(shown, user);

                    // The adapter is refreshed on the UI thread.
                    if (listAdapter != null && getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                listAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                }
            }
        };

        // Without selfInfo, the task runs only if the host's SmugUser already has self info;
        // otherwise the contact is dropped and not queued.
        if (selfInfo != null) {
            task.run();
        } else {
            Activity activity = getActivity();
            if (activity instanceof NewChatActivity) {
                SmugUser smugUser = ((NewChatActivity) activity).getSmugUser();
                if (smugUser != null) {
                    final UserInfo info = smugUser.getSelfInfo();
                    if (info != null) {
                        setSelfInfo(info);
                        task.run();
                    }
                }
            } else if (activity instanceof AddParticipantsActivity) {
                SmugUser smugUser = ((AddParticipantsActivity) activity).getSmugUser();
                if (smugUser != null) {
                    final UserInfo info = smugUser.getSelfInfo();
                    if (info != null) {
                        setSelfInfo(info);
                        task.run();
                    }
                }
            }
        }
    }

    /**
     * Prepare for a new SmugChat thread
     * in the case that a singular or multiple participants have been selected
     * to chat with
     */
    private void openThread(UserInfo... info) {
        // Hands the selection to whichever supported host holds the fragment; other hosts ignore
        // it.
        Activity activity = getActivity();
        if (activity instanceof NewChatActivity)
            ((NewChatActivity) activity).selectUsers(info);
        else if (activity instanceof AddParticipantsActivity)
            ((AddParticipantsActivity) activity).selectUsers(info);
    }

    /**
     * Loads the slide-in animation and the arrow drawables that startAnimation and stopAnimation
     * use; onCreateView calls it after it finds the other views.
     */
    public void setupAnimation(View v) {
        // links and interface elements
        arrowGroup = (LinearLayout) v.findViewById(R.id.userlist_arrowGroup);
        ImageView arrow1 = (ImageView) v.findViewById(R.id.userlist_arrow1);
        ImageView arrow2 = (ImageView) v.findViewById(R.id.userlist_arrow2);
        ImageView arrow3 = (ImageView) v.findViewById(R.id.userlist_arrow3);
        // prepare slide from left
        // slide animation
        slideAnimation = AnimationUtils.loadAnimation(getActivity(), android.R.anim.slide_in_left);
        // One second long; fill-after keeps the arrow group at its end position when the slide
        // ends.
        if (slideAnimation != null) {
            slideAnimation.setDuration(1000);
            slideAnimation.setFillAfter(true);
        }
        slideAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation a) {
                // The names text stays hidden while the group is sliding.
                highlight.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation a) {
            }

            @Override
            public void onAnimationEnd(Animation a) {
                // Marks the slide as done, so later calls to startAnimation do not restart it.
                finished = true;
                highlight.setVisibility(View.VISIBLE);
            }
        });
        // arrows animation
        arrow1Animation = (AnimationDrawable) arrow1.getDrawable();
        arrow2Animation = (AnimationDrawable) arrow2.getDrawable();
        arrow3Animation = (AnimationDrawable) arrow3.getDrawable();
    }

    /**
     * Set when the slide ends and cleared by stopAnimation, so the next selection after a stop
     * slides in again.
     */
    private boolean finished = false;

    /**
     * Start up the sliding animation which aids to
     * help the user view the SmugUsers whom they have selected in the list of
     * contacts
     */
    public synchronized void startAnimation() {
        // Called on every check change while at least one contact is checked; the layers are shown
        // and the arrow frames restarted each time.
        arrowLayer.setVisibility(View.VISIBLE);
        arrowGroup.setVisibility(View.VISIBLE);
        arrow1Animation.start();
        arrow2Animation.start();
        arrow3Animation.start();

        // The slide restarts only before its first run or while it has not finished, so a finished
        // slide is not replayed on each extra check.
        if (!slideAnimation.hasStarted() || !finished)
            arrowGroup.startAnimation(slideAnimation);
    }

    /**
     * Stop the sliding animation and restore the original configuration of the chat {@link View}s.
     *
     */
    public synchronized void stopAnimation() {
        // Called when the last contact is unchecked; it resets finished and hides every layer so
        // the next selection starts from a clean state.
        finished = false;
        highlight.setVisibility(View.INVISIBLE);
        arrowGroup.setVisibility(View.INVISIBLE);
        arrowLayer.setVisibility(View.GONE);
        arrowGroup.clearAnimation();
        arrow1Animation.stop();
        arrow2Animation.stop();
        arrow3Animation.stop();
    }

    /**
     * Returns true if Sarah is among the participants
     * @return true if sarahbot is a participant and false otherwise
     */
    public boolean existsSarahInParticipants() {
        // Compares each checked contact's id with sarahBot; fillView uses the result to block
        // mixing that contact with others.
        if (newParticipants.isEmpty())
            return false;
        else {
            for (UserInfo p : newParticipants)
                if (p.getId().equals(sarahBot))
                    return true;
        }
        return false;
    }

    /**
     * Return a newly instantiated item on the {@link ListView}
     * and assign it a {@link View}
     * The logic of the SmugUser whom may be selected to participate in the thread is also accounted
     */
    @SuppressWarnings("all")
    private class ContactsListAdapter extends SmugAdapter<UserInfo> implements QuickScroll.Scrollable, Filterable {
        /**
         * Created lazily on first getFilter and then reused.
         */
        private ItemsFilter mFilter;
        private SmugApplication app = SmugApplication.getInstance();

        /**
         * @param context      the current activity context of the contacts
         * @param viewId       the view that will display when an item is rendered onscreen
         * @param listContents the list of objects that will be displayed onscreen
         */
        public ContactsListAdapter(Context context, int viewId, List<UserInfo> listContents) {
            // Building the adapter clears newParticipants, so a rebuilt view starts with nothing
            // checked.
            super(context, viewId, listContents);
            synchronized (newParticipants) {
                newParticipants.clear();
            }
        }

        @Override
        public Filter getFilter() {
            if (mFilter == null) {
                mFilter = new ItemsFilter();
            }
            return mFilter;
        }

        @Override
        public int getCount() {
            // Counts the shown list, not the full list.
            return smugContacts.size();
        }

        @Override
        public long getItemId(int position) {
            // Row ids are just positions, so they change when filtering or inserts shift rows.
            return position;
        }

        /**
         * Generate the actual View of a {@link UserInfo} list item
         */
        @Override
        protected View fillView(View blankView, final UserInfo info) {
            //Retrieve the contact's icon
            LoadingImage userIcon = (LoadingImage) blankView.findViewById(R.id.userlistRow_icon);
            // An empty or missing icon URL, or one containing the listed text, uses the default
            // contact icon.
            if (info.getIconUrl() != null && !info.getIconUrl().isEmpty() && !info.getIconUrl().contains("facebook.com/null"))
                userIcon.setImageUrl(info.getIconUrl());
            else {
                userIcon.setImageResource(R.drawable.contact_chat_icon);
            }
            //Retrieve the contact name
            ((TextView) blankView.findViewById(R.id.userlistRow_user)).setText(info.getDisplayName());
            //Smug info is either the number assigned to the contact or the email
            TextView smugInfo = (TextView) blankView.findViewById(R.id.userlistRow_contact);
            // The phone is shown when it is non-empty, present in the application's contact hash
            // and the row is not sarahBot; otherwise the email if it is in the hash; otherwise
            // nothing.
            if (info.getPhone() != null && !info.getPhone().equals("") && app.existsInContactHash(info.getPhone()) && !info.getId().equals(sarahBot))
                smugInfo.setText(info.getPhone());
            else if (app.existsInContactHash(info.getEmail()))
                smugInfo.setText((info.getEmail()));
            else
                smugInfo.setText("");

            final CheckBox checkBox = (CheckBox) blankView.findViewById(R.id.userlistRow_chat);

            // The hidden row is shrunk to one pixel rather than removed, so positions and counts
            // match smugContacts.
            if (!sarahviewable && info.getId().equals(sarahBot))
                blankView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 1));
            else
                blankView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));

            //Select the contact
            synchronized (newParticipants) {
                // The old listener is removed before setChecked, so binding a recycled row does
                // not fire the previous row's handler and change newParticipants.
                checkBox.setOnCheckedChangeListener(null);
                checkBox.setChecked(newParticipants.contains(info));
                checkBox.setBackgroundResource(checkBox.isChecked() ? R.drawable.new_check_btn : R.drawable.new_uncheck_btn);
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton arg0, boolean checked) {
                        // Unchecking removes the contact if the shown list holds a contact with
                        // the same display name, ignoring case.
                        if (!checked) {
                            checkBox.setBackgroundResource(R.drawable.new_uncheck_btn);
                            for (UserInfo smugContact : smugContacts) {
                                if (info.getDisplayName().equalsIgnoreCase(smugContact.getDisplayName())) {
                                    if (newParticipants.contains(info))
                                        newParticipants.remove(info);
                                    break;
                                }
                            }
                        } else if ((!existsSarahInParticipants() && info.getId().equals(sarahBot) && newParticipants.size() == 0) || (!existsSarahInParticipants() && !info.getId().equals(sarahBot))) {
                            checkBox.setBackgroundResource(R.drawable.new_check_btn);
                            for (UserInfo smugContact : smugContacts) {
                                if (info.getDisplayName().equalsIgnoreCase(smugContact.getDisplayName())) {
                                    if (!newParticipants.contains(info)) {
                                        newParticipants.add(info);
                                        // A toggle sound plays on each newly added participant;
                                        // the completion listener releases the player.
                                        MediaPlayer nSound = MediaPlayer.create(getActivity(), R.raw.invite_friend_toggle);
                                        nSound.start();
                                        nSound.setLooping(false);
                                        nSound.setOnCompletionListener(Utilities.RELEASE_WHEN_DONE);
                                    }
                                    break;
                                }
                            }
                        }

                        if (newParticipants.size() > 0) {
                            StringBuilder sb = new StringBuilder();
                            // One participant shows the long name; several show short names.
                            // Example: two checked contacts build ", Ann, Bob", and substring(2)
                            // gives "Ann, Bob".
                            if (newParticipants.size() == 1)
                                sb.append(", ").append(newParticipants.get(0).getLongName());
                            else
                                for (UserInfo u : newParticipants)
                                    sb.append(", ").append(u.getShortName());

                            String names;
                            // The length check is a fallback to the start-chat text if no name
                            // text was added.
                            if (sb.length() > 2)
                                names = sb.substring(2);
                            else
                                names = getString(R.string.START_NEW_CHAT);

                            highlight.setText(names);
                            startAnimation();
                        } else {
                            highlight.setText(getString(R.string.START_NEW_CHAT));
                            stopAnimation();
                        }
                        // Rebinding all rows makes every check box match newParticipants again,
                        // which also undoes refused checks.
                        ContactsListAdapter.this.notifyDataSetChanged();
                    }
                });
            }
            return blankView;
        }

        /**
         * Display the letters of the alphabet when the user begins to scroll up or down the list of chat contacts
         * quickly using a simple model of sorting
         */
        @Override
        public String getIndicatorForPosition(int childPosition, int groupPosition) {
            // Returns the upper-cased first letter of the row's display name and recolors the
            // sidebar. A letter's matching child turns green and the other letters white. A
            // non-letter turns the last child green and the rest light.
            String s;
            Locale userLocale = Locale.getDefault();
            try {
                // An empty name or an out-of-range position throws an IndexOutOfBoundsException,
                // which the outer catch turns into "*".
                s = Character.toString(smugContacts.get(childPosition).getDisplayName().charAt(0)).toUpperCase(userLocale);

                for (int i = 0; i < lettersList.getChildCount(); i++) {
                    try {
                        TextView alphabet = (TextView) lettersList.getChildAt(i);

                        if ((!alphabet.getText().toString().equalsIgnoreCase(s) && s.matches("^[A-Za-z]+$"))) {
                            alphabet.setBackgroundColor(Color.WHITE);
                            alphabet.setTextColor(getResources().getColor(R.color.meta_text));
                            alphabet.postInvalidate();


                        } else if (!s.matches("^[A-Za-z]+$")) {
                            // The last sidebar child stands for every non-letter first character.
                            TextView nonAlpha = (TextView) lettersList.getChildAt(lettersList.getChildCount() - 1);
                            nonAlpha.setBackgroundColor(getResources().getColor(R.color.smug_green));
                            nonAlpha.setTextColor(Color.WHITE);
                            nonAlpha.postInvalidate();

                            for (int j = 0; j < lettersList.getChildCount() - 1; j++) {
                                TextView rest = (TextView) lettersList.getChildAt(j);
                                rest.setBackgroundColor(getResources().getColor(R.color.light_background));
                                rest.setTextColor(getResources().getColor(R.color.meta_text));
                                rest.postInvalidate();
                            }

                        } else {
                            alphabet.setBackgroundColor(getResources().getColor(R.color.smug_green));
                            alphabet.setTextColor(Color.WHITE);
                            alphabet.postInvalidate();
                        }
                    } catch (ClassCastException e) {
                        // A sidebar child that is not a TextView is logged and skipped.
                        e.printStackTrace();
                        Log.e("Non TextView", "Class CastException");
                    }

                }
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
                s = "*";
            }

            return s;
        }

        @Override
        public int getScrollPosition(int childPosition, int groupPosition) {
            // Scroll targets map one-to-one to list rows.
            return childPosition;
        }

        /**
         * Builds the shown list from smugContactsBackup on a worker thread and publishes it on the
         * UI thread.
         */
        private class ItemsFilter extends Filter {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                FilterResults result = new FilterResults();
                ArrayList<UserInfo> tempcontacts = new ArrayList<>();

                // A non-empty search is trimmed and lower-cased, then matched as a substring of
                // first name, last name, display name, email or phone. Example: "an" keeps Ann and
                // Dan. Text of only spaces trims to empty, so every contact matches.
                if (constraint != null && constraint.toString().length() > 0) {
                    String s = constraint.toString().trim().toLowerCase();
                    synchronized (smugContactsBackup) {
                        for (UserInfo u : smugContactsBackup) {
                            if (u != null) {
                                Locale userLocale = Locale.getDefault();
                                if (!u.getFirstName().toLowerCase(userLocale).contains(s.toString().toLowerCase(userLocale)) && !u.getLastName().toLowerCase(userLocale).contains(s.toString().toLowerCase(userLocale)) && !u.getDisplayName().toLowerCase(userLocale).contains(s.toString().toLowerCase(userLocale)) && !u.getEmail().toLowerCase(userLocale).contains(s.toString().toLowerCase(userLocale)) && !u.getPhone().toLowerCase(userLocale).contains(s.toString().toLowerCase(userLocale)))
                                    continue;
                                tempcontacts.add(u);
                            }
                        }
                        // Results are built while the full list is locked, so addUser cannot
                        // insert during the scan.
                        result.values = tempcontacts;
                        result.count = tempcontacts.size();
                    }
                } else {
                    // An empty search returns the full list itself as the result.
                    synchronized (this) {
                        result.values = smugContactsBackup;
                        result.count = smugContactsBackup.size();
                    }
                }
                return result;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint,
                                          FilterResults results) {
                // The shown list is cleared before the results are copied in; with zero results it
                // stays empty and the adapter is invalidated.
                smugContacts.clear();
                if (results.count > 0) {
                    try {
                        smugContacts.addAll((ArrayList<UserInfo>) results.values);
                    } catch (ClassCastException e) {
                        // If the result is not a UserInfo list, the full list is shown instead.
                        smugContacts.addAll(smugContactsBackup);
                    }
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }

        }
    }

    /**
     * @param selfInfo the SmugUser's personal {@link UserInfo} object
     */
    public void setSelfInfo(@NotNull UserInfo selfInfo) {
        // Once set, addUser stops looking up self info from the host.
        this.selfInfo = selfInfo;
    }


}
