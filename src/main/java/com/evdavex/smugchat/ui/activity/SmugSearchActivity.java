/*
 * Lets the user search the device contacts, tick the ones to invite, and send them invitations. A
 * search intent reaches handleIntent, and doSearch builds a new SearchContactsAdapter over a
 * ContactReader cursor. As rows are bound, the adapter builds a PhoneContacts entry for each one
 * and records which row id maps to which contact info. Clicking a row toggles that contact in
 * referralSet, an instance shared between the activity and every adapter it creates, and refreshes
 * the points footer and arrow animation. Clicking the arrows splits the selection into phone
 * numbers and email addresses and sends invites through the API, an email chooser and a group SMS.
 */
package com.evdavex.smugchat.ui.activity;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.ResourceCursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evdavex.smugchat.R;
import com.evdavex.smugchat.SmugApplication;
import com.evdavex.smugchat.SmugUser;
import com.evdavex.smugchat.info.obj.SmugPhoneNumber;
import com.evdavex.smugchat.info.obj.UserInfo;
import com.evdavex.smugchat.info.provider.ContactReader;
import com.evdavex.smugchat.net.SmugApiConnector;
import com.evdavex.smugchat.ui.element.CheckableRelativeLayout;
import com.evdavex.smugchat.ui.element.LoadingImage;
import com.evdavex.smugchat.util.Utilities;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmugSearchActivity extends ListActivity {
	
	/**
	 * Sum of the points of the selected contacts, recomputed by showPoints; the slide animation's
	 * end listener reads it to decide whether the points label pulses.
	 */
	private int totalPoints;
	private RelativeLayout footer;

	private LinearLayout arrowGroup;
	private LinearLayout arrowLayer;
	private Animation  slideAnimation;
	private Animation scaleAnimation;
	private AnimationDrawable arrow1Animation;
	private AnimationDrawable arrow2Animation;
	private AnimationDrawable arrow3Animation;
	private Cursor mCurrentCursor;
	private SearchContactsAdapter adapter;
	private ListView cList;
	private TextView points;

	/**
	 * Created lazily on the first onResume and reused afterwards; it is registered on each resume
	 * and unregistered on each pause.
	 */
	private BroadcastReceiver mPopupReceiver;
	private AlertDialog mPopupDialog;

	private ContactReader contactReader;
	private static final int REQUEST_INVITE = 1;
	/**
	 * Contacts chosen for invitation. The same instance is passed to every adapter, so a new
	 * search keeps the current selection. Membership uses PhoneContacts equality, which compares
	 * name and contact info ignoring case.
	 */
	final HashSet<PhoneContacts> referralSet = new HashSet<PhoneContacts>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_act);
		points = (TextView) findViewById(R.id.searchlist_points);
		cList = (ListView) findViewById(android.R.id.list);
		SmugUser su = SmugApplication.getInstance().getSmugUser();

		footer = (RelativeLayout) findViewById(R.id.searchlist_footer);
		footer.setVisibility(View.GONE);

		// The adapter is built before handleIntent, so a launching search intent can replace it
		// through doSearch; setListAdapter then installs whichever adapter the field holds at that
		// point.
		if (adapter == null)
			adapter = new SearchContactsAdapter(this, mCurrentCursor,
					su.getSelfInfo(), su.getContacts(), referralSet);
		handleIntent(getIntent());
		setListAdapter(adapter);
		
		findViewById(R.id.searchlist_searchButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSearchRequested();
			}});

		findViewById(R.id.searchlist_clearHistory).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog();
			}});
			
		// Must run before arrowLayer and arrowGroup are used below, because it is the only place
		// those fields are assigned; it also assigns footer again.
		setupAnimation(findViewById(android.R.id.content));

		if (referralSet.size() == 0) {
			arrowLayer.setVisibility(View.INVISIBLE);
		} else {
			arrowLayer.setVisibility(View.VISIBLE);
		}

		arrowGroup.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(referralSet.size() > 0) {
					ArrayList<String> emails = new ArrayList<String>();
					ArrayList<String> phones = new ArrayList<String>();
					// Locks on the same set as onListItemClick and startAnimation, so the set
					// cannot change while it is being split.
					synchronized (referralSet) {
						for (PhoneContacts s : referralSet) {
							// A contact flagged as a valid phone is parsed again to get its
							// normalised number; if parsing fails, its info goes to the email list
							// instead.
							if (s.getIsValidPhoneNumber()) {
								try {
									SmugPhoneNumber spn = new SmugPhoneNumber(s.getContactInfo());
									phones.add(spn.getNumber());
								} catch (NumberParseException e) {
									// Not a phone number?
									// Add to emails list
									emails.add(s.getContactInfo());
								}
							} else {
								emails.add(s.getContactInfo());
							}
						}
					}

					// Both lists go to the API first, then to the email chooser, then to the SMS
					// app. sendEmail is called even when emails is empty, while sendGroupSms does
					// nothing for an empty list.
					sendInvite(emails, phones);
					sendEmail(emails);
					sendGroupSms(phones);
				}

				// Play sounds if sounds are on...
				if (getSmugApplication().getApplicationPreferences().getBoolean("sound", true)) {
					MediaPlayer nSound = MediaPlayer.create(SmugSearchActivity.this, R.raw.invitation_sent);
					nSound.setOnCompletionListener(Utilities.RELEASE_WHEN_DONE);
					nSound.start();
					nSound.setLooping(false);
				}
			}

		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		if (mPopupReceiver == null) {
			// The receiver holds the activity only weakly, so a broadcast that arrives after the
			// activity has been collected does nothing.
			final WeakReference<SmugSearchActivity> parentRef =
				new WeakReference<SmugSearchActivity>(this);
	
			mPopupReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					SmugSearchActivity parentAct = parentRef.get();
					if (parentAct != null) {
						// The dialog is kept in a field so onStop can dismiss it. Its title and
						// message come from the broadcast's "Dialog.title" and "Dialog.message"
						// extras.
						parentAct.mPopupDialog = new AlertDialog.Builder(parentAct)
							.setTitle(intent.getStringExtra("Dialog.title"))
							.setMessage(intent.getStringExtra("Dialog.message"))
							.show();
					}
				}
			};
		}

		// Pairs with the unregister in onPause, so popups are shown only while the activity is in
		// the foreground.
		LocalBroadcastManager.getInstance(this).registerReceiver(
				mPopupReceiver, new IntentFilter("Dialog.broadcast"));
	}

	@Override
	protected void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				mPopupReceiver);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Dismisses any popup still open when the activity stops, so it does not stay attached to
		// a hidden window.
		if (mPopupDialog != null) {
			mPopupDialog.dismiss();
			mPopupDialog = null;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes only the cursor of the current adapter, which is the one from the latest search.
		if (adapter.getCursor() != null) {
			adapter.getCursor().close();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleIntent(intent);
	}

	@Override
	public boolean onSearchRequested() {
		// Opens the search UI with "Search Content" pre-filled and selected, with no app data and
		// as a local rather than global search.
		startSearch("Search Content", true, null, false);
		return true;
	}

	private SmugApplication getSmugApplication() {
		return (SmugApplication) getApplication();
	}

	/**
	 * Runs a search for a submitted query, or for the contact of a
	 * clicked search suggestion.
	 */
	public void handleIntent(Intent intent) {

		// handles a submitted search query and saves it as a recent suggestion
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			// "query" is the extra key the platform search dialog uses for the submitted text. The
			// authority and mode 3 must match how the suggestion provider is configured, or saving
			// fails.
			String query = intent.getStringExtra("query");
			SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this,
					"com.evdavex.smugchat.SuggestionProvider", 3);
			suggestions.saveRecentQuery(query, null);
			doSearch(query);
		}
		else if ("android.provider.Contacts.SEARCH_SUGGESTION_CLICKED".equals(intent.getAction())) {
			// handles a click on a search suggestion and searches for the selected contact
			String name = getDisplayNameForContact(intent);
			// The name is null when the suggestion intent carries no data URI, and that null is
			// passed to doSearch.
			doSearch(name);
		}
	}

	/**
	 * Clear suggestion search history
	 */
	public void clearHistory() {
		// Uses the same authority and mode as handleIntent so it clears the same history table.
		SearchRecentSuggestions suggestions = new SearchRecentSuggestions( this,
				"com.evdavex.smugchat.SuggestionProvider", 3 );
		suggestions.clearHistory();
	}


	/**
	 * Queries the data URI of a clicked suggestion and reads display_name from its first row,
	 * closing the cursor afterwards; returns null when the intent has no data.
	 */
	private String getDisplayNameForContact(Intent intent) {
		Cursor phoneCursor = null;

		if(intent.getData() != null) {
			phoneCursor = getContentResolver().query(intent.getData(), null, null, null, null);
		}

		String name = null;
		if (phoneCursor != null) {
			phoneCursor.moveToFirst();
			int idDisplayName = phoneCursor.getColumnIndex("display_name");
			name = phoneCursor.getString(idDisplayName);
			phoneCursor.close();
		}
		return name;
	}

	/**
	 * Asks for confirmation; only the positive button clears the history, and Cancel just closes
	 * the dialog.
	 */
	void showDialog() {
		new AlertDialog.Builder(this)
		.setIcon(R.drawable.smug_logo)
		.setTitle(getString(R.string.CLEAR_HISTORY))
		.setMessage(getString(R.string.CONFIRM_CLEAR_HISTORY))
		.setPositiveButton(R.string.OKAY, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int whichButton) {
				clearHistory();
			}
		})
		.setNegativeButton(R.string.CANCEL, null)
		.show();
	}

	/**
	 * Each search builds a fresh adapter, so its row caches start empty while referralSet carries
	 * over. The field is replaced as well, so onListItemClick and onDestroy work on the newest
	 * adapter.
	 */
	public void doSearch(String queryStr) {
		SmugUser su = SmugApplication.getInstance().getSmugUser();
		Cursor cursor = getContactReader().getJoinedCursorFilter(queryStr);

		adapter = new SearchContactsAdapter(this, cursor,
				su.getSelfInfo(), su.getContacts(), referralSet);
		cList.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Lazy init contact reader.
	 * It is created the first time it is needed.
	 */
	private ContactReader getContactReader() {
		ContactReader cr;

		if (contactReader != null) {
			cr = this.contactReader;
		} else {
			cr = new ContactReader(getContentResolver());
			contactReader = cr;
		}

		return cr;
	}

	/**
	 * Parses with the application's country as the default region, so a number written without a
	 * country code is read as local. A parse failure returns false; otherwise the result is
	 * libphonenumber's validity check.
	 */
	public static boolean isPhoneNumberValid(String phone) {
		PhoneNumberUtil pu = PhoneNumberUtil.getInstance();
		Phonenumber.PhoneNumber ph = null;
		boolean valid = false;

		try {
			String locale = SmugApplication.getInstance().getCountry();
			ph = pu.parse(phone, locale);
		} catch (NumberParseException e) {
			return valid;
		}

		valid = pu.isValidNumber(ph);
		return valid;
	}

	public static boolean isEmailValid(String email)
	{
		boolean valid = false;
		if (email == null)
		{
			valid = false;
		} else {
			String expression = "^[\\w\\.+-]+@([\\w\\-]+\\.)+[A-Z]{2,}$";
			CharSequence inputStr = email.trim();
			Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
			Matcher matcher = pattern.matcher(inputStr);
			valid = matcher.matches();
		}    	
		return valid;
	}


	/**
	 * Joins the localized numbers with ";" separators, each prefixed, so two numbers A and B build
	 * ";A;B". substring(1) then drops the leading separator to give "A;B" for the sms: URI.
	 * Numbers that fail to parse are skipped.
	 */
	public void sendGroupSms(ArrayList<String> smsList) {
		StringBuilder phonesBuilder = new  StringBuilder();
		// The invitation text is the GET_SMUG string with the sign-up address formatted into it;
		// sendEmail builds the same body.
		String messageBody = String.format(getResources().getString(R.string.GET_SMUG), "https://m.app.example/user/try");

		if(!smsList.isEmpty()) {
			for (String number : smsList) {
				try {
					SmugPhoneNumber smugNumber = new SmugPhoneNumber(number);
					phonesBuilder.append(";").append(smugNumber.getLocalizedNumber());
				} catch (NumberParseException e) {
					// TODO: We shouldn't have garbage in our contact list,
					// but handle this case properly anyway.
					e.printStackTrace();
				}
			}
			String phones = phonesBuilder.substring(1);

			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", phones, null));
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
			// "sms_body" is the extra that messaging apps read to pre-fill the message text.
			intent.putExtra("sms_body", messageBody);

			startActivityForResult(intent, REQUEST_INVITE);
		}
	}

	/**
	 * The message/rfc822 type limits the chooser to mail-capable apps. If no activity can handle
	 * the chooser intent, a toast is shown instead of crashing.
	 */
	public void sendEmail(ArrayList<String> email) {
		final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		final String messageBody = String.format(getResources().getString(R.string.GET_SMUG), "https://m.app.example/user/try");

		intent.setType("message/rfc822");
		// EXTRA_EMAIL expects a String array, so the list is copied into one of exactly its size.
		intent.putExtra(android.content.Intent.EXTRA_EMAIL, email
				.toArray(new String[email.size()]));
		intent.putExtra(android.content.Intent.EXTRA_SUBJECT,
				getResources().getString(R.string.INVITATION_FROM_SMUG));
		intent.putExtra(android.content.Intent.EXTRA_TEXT, messageBody);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

		try {
			startActivityForResult(
					Intent.createChooser(intent, getResources().getString(R.string.SENDING_MAIL)),
					REQUEST_INVITE);
		} catch (android.content.ActivityNotFoundException e) {
			Toast.makeText(
					this,
					getResources().getString(R.string.NO_EMAIL_CLIENT),
					Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Sending non sms invites using SMUG API
	 *
	 * @param sms - Phone numbers to invite
	 */
	public void sendInviteNoSMS (ArrayList<String> sms) {

		// Each call creates a new connector on the application's network spool; an empty list
		// sends nothing.
		SmugApiConnector api = new SmugApiConnector(this, SmugApplication.getInstance().getNetworkSpool());
		if (sms.size() > 0) {
			api.inviteNoSMS(sms);
		}
	}

	/**
	 * Sending invites using SMUG API
	 *
	 * @param email - Email addresses to invite
	 * @param sms - Phone numbers to invite
	 */
	public void sendInvite(ArrayList<String> email, ArrayList<String> sms)  {
		// Emails and phone numbers are sent as two separate getNewInvite calls, and an empty list
		// is skipped.
		SmugApiConnector api = new SmugApiConnector(this, SmugApplication.getInstance().getNetworkSpool());
		if (email.size() > 0) {
			api.getNewInvite(email);
		}
		if (sms.size() > 0) {
			api.getNewInvite(sms);
		}
	}

	/**
	 * This method is triggered when a list item is clicked.
	 * 
	 * It toggles the clicked contact in the referral set, then updates
	 * the points and the invite animation.
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// The row id is resolved through the maps that bindView fills. A row that has not been
		// bound yet gives null, and then the selection is left unchanged.
		String contactStr = adapter.getContactData(Long.toString(id));
		PhoneContacts pcont = adapter.getPhoneContact(Long.toString(id));

		if (contactStr != null) {
			synchronized (referralSet) {
				// Toggle: a contact not yet selected is added, and one already selected is
				// removed.
				if(!referralSet.contains(pcont)) {
					referralSet.add(pcont);

				} else {
					referralSet.remove(pcont);
				}                    
			}
		}

		// The footer, points and animation are refreshed even when nothing was toggled.
		showPoints();                
		
		// Any selection keeps the arrows animating; an empty selection stops them and hides the
		// layer.
		if(referralSet.size() > 0) {
			startAnimation();
		} else {
			stopAnimation();
		}

		// Play sounds if sounds are on...
		if (getSmugApplication().getApplicationPreferences().getBoolean("sound", true)) {
			MediaPlayer nSound = MediaPlayer.create(this, R.raw.invite_friend_toggle);
			nSound.setOnCompletionListener(Utilities.RELEASE_WHEN_DONE);
			nSound.start();
			nSound.setLooping(false);
		}

		// Rebinding the rows updates every checkbox from the new state of referralSet.
		adapter.notifyDataSetChanged();
	}

	/**
	 * Turns the footer green and starts the three arrow frame animations.
	 */
	public void startAnimation() {
		footer.setBackgroundColor(getResources().getColor(R.color.new_smug_green));
		arrow1Animation.start();
		arrow2Animation.start();
		arrow3Animation.start();
		
		// Show the arrows
		synchronized (referralSet) {
			// The slide-in plays only on the move from no selection to one, while the arrow layer
			// is still hidden, so later selections do not replay it.
			if((referralSet.size() == 1) && (arrowLayer.getVisibility() == View.INVISIBLE)) {
				arrowGroup.startAnimation(slideAnimation);
			}
		}
		
		arrowLayer.setVisibility(View.VISIBLE);            
	}

	/**
	 * Undoes startAnimation: restores the footer colour, clears any view animations, stops the
	 * arrow frames and hides the layer.
	 */
	public void stopAnimation() {
		footer.setBackgroundColor(getResources().getColor(R.color.trans_silver));
		arrowGroup.clearAnimation();
		points.clearAnimation();
		arrow1Animation.stop();
		arrow2Animation.stop();
		arrow3Animation.stop();
		arrowLayer.setVisibility(View.INVISIBLE);
	}

	/**
	 * Looks up the views inside the given root. Each arrow ImageView's drawable must be an
	 * AnimationDrawable for the casts at the end to succeed.
	 */
	public void setupAnimation(View v) {
		ImageView arrow1;
		ImageView arrow2;
		ImageView arrow3;

		arrowGroup = (LinearLayout) v.findViewById(R.id.searchlist_arrowGroup);
		arrowLayer = (LinearLayout) v.findViewById(R.id.searchlist_arrowLayer);
		footer = (RelativeLayout) v.findViewById(R.id.searchlist_footer);
		arrow1 = (ImageView) v.findViewById(R.id.searchlist_arrow1);
		arrow2 = (ImageView) v.findViewById(R.id.searchlist_arrow2);
		arrow3 = (ImageView) v.findViewById(R.id.searchlist_arrow3);


		slideAnimation  = AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left);
		scaleAnimation = AnimationUtils.loadAnimation(this, R.anim.scale_up_down);

		if (slideAnimation != null) {
			// The slide takes 1000 ms, and fillAfter keeps the arrows at their final position
			// instead of snapping back.
			slideAnimation.setDuration(1000);
			slideAnimation.setFillAfter(true);
		}

		// The points label is hidden while the arrows slide in. At the end it reappears and pulses
		// only when totalPoints is above zero; for example, selecting only email contacts gives 0
		// points and no pulse.
		slideAnimation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
				points.setVisibility(View.INVISIBLE);
				points.clearAnimation();
			}
			public void onAnimationEnd(Animation animation) {
				points.setVisibility(View.VISIBLE);
				if (totalPoints > 0) {
					points.startAnimation(scaleAnimation);
				}
			}
			public void onAnimationRepeat(Animation animation) {}
		});

		arrow1Animation = (AnimationDrawable) arrow1.getDrawable();
		arrow2Animation = (AnimationDrawable) arrow2.getDrawable();
		arrow3Animation = (AnimationDrawable) arrow3.getDrawable();
	}

	/**
	 * Recomputes totalPoints from every selected contact. For example, two valid phone contacts
	 * worth 50 each plus one email contact worth 0 show "100 points". The footer is visible
	 * exactly when something is selected.
	 */
	public void showPoints() {
		PhoneContacts pcs = new PhoneContacts("", "");
		Iterator<PhoneContacts> it = referralSet.iterator();
		totalPoints = 0;

		while (it.hasNext()) {
			pcs = it.next();
			totalPoints = totalPoints+pcs.getPoints();
		}        

		if(totalPoints > 0) {
			points.setTextColor(Color.parseColor("#FFE87C"));
			points.setText(Integer.toString(totalPoints) + " points");
		} else {
			points.setTextColor(Color.BLACK);
			points.setText(Integer.toString(totalPoints) + " points");
		}

		if (referralSet.size() != 0) {
			footer.setVisibility(View.VISIBLE);
		} else {
			footer.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Binds contact cursor rows to invite rows. It caches one PhoneContacts per contact info
	 * string and records which row id maps to which contact info, so the activity can resolve
	 * clicks. It also reads the shared referralSet to set the checkboxes.
	 */
	private static class SearchContactsAdapter extends ResourceCursorAdapter {

		private final UserInfo self;
		/**
		 * Known users keyed by UserInfo.getPhone(); bindView looks them up by
		 * SmugPhoneNumber.getNumber(), so both must produce the same format for a match.
		 */
		private final HashMap<String, UserInfo> contactHash = new HashMap<String, UserInfo>();
		private final ArrayList<PhoneContacts> contactList = new ArrayList<PhoneContacts>();
		/**
		 * Maps a row id, as a string, to the contact info of the entry created when that row was
		 * first bound; onListItemClick reads it through getContactData and getPhoneContact.
		 */
		private HashMap<String, String> contacts = new HashMap<String, String>();
		private HashMap<String, String> pointstype = new HashMap<String, String>();
		private int indexName;
		private int indexNumber;
		private int indexEmail;
		private int indexPhotoId;
		/**
		 * Cache of entries keyed by contact info, kept in insertion order; a hit lets bindView
		 * skip rebuilding the entry.
		 */
		private LinkedHashMap<String, PhoneContacts> usercontacts = new LinkedHashMap<String, PhoneContacts>();
		final HashSet<PhoneContacts> referralSet;
		/**
		 * The id of the row whose entry was most recently created; it keys the contacts map.
		 */
		private long id;

		private SearchContactsAdapter(Context context, Cursor cursor,
				UserInfo self, Collection<UserInfo> contacts, HashSet<PhoneContacts> parentReferralSet) {

			// Flags 0 turns off auto-requery and content observation, so the cursor is not
			// refreshed on its own.
			super(context, R.layout.invite_friend_list_row, cursor, 0);
			this.self = self;

			for (UserInfo u : contacts) {
				contactHash.put(u.getPhone(), u);
			}

			contactList.clear();
			this.contacts.clear();
			// Column indices are read once from the constructor's cursor; doSearch builds a new
			// adapter for each new cursor, which keeps them matching.
			getCursorIndices(cursor);
			referralSet = parentReferralSet;
		}

		void getCursorIndices(Cursor cursor) {
			if (cursor != null) {
				indexName = cursor.getColumnIndex("display_name");
				// Number and email both read data1: in a contacts Data row that column holds the
				// phone number for phone rows and the address for email rows.
				indexNumber = cursor.getColumnIndex("data1");
				indexEmail = cursor.getColumnIndex("data1");
				// The contact id is used only to build the contact's photo URI.
				indexPhotoId = cursor.getColumnIndex("contact_id");
			}
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// The holder is stored in the tag so bindView can reach the row's views without
			// looking them up again.
			View v = LayoutInflater.from(context).inflate(R.layout.invite_friend_list_row, parent, false);

			if(v != null) {
				FriendsContactRowHolder holder = new FriendsContactRowHolder(
						(LoadingImage)v.findViewById(R.id.friendlistRow_icon),
						(TextView)v.findViewById(R.id.friendlistRow_user),
						(TextView)v.findViewById(R.id.friendlistRow_phone),
						(TextView)v.findViewById(R.id.friendlistRow_redeempoint),
						(CheckBox)v.findViewById(R.id.friendlistRow_invite),
						(CheckableRelativeLayout)v.findViewById(R.id.friendlistRow_root));
				v.setTag(holder);
			}            
			return v;
		}        

		private class FriendsContactRowHolder {
			final LoadingImage icon;
			final TextView contactName;
			final TextView contactInfo;
			final TextView contactPoint;
			final CheckBox addContact;
			final CheckableRelativeLayout checkableRelativeLayout;

			FriendsContactRowHolder(LoadingImage icon, TextView contactName, TextView contactInfo, TextView contactPoint, CheckBox addContact, CheckableRelativeLayout checkableRelativeLayout) {
				this.icon				= icon;
				this.contactName 		= contactName;
				this.contactInfo 		= contactInfo;
				this.contactPoint 		= contactPoint;
				this.addContact 		= addContact;
				this.checkableRelativeLayout = checkableRelativeLayout;
			}
		}

		/**
		 * Flat number of points for each contact that is a valid phone number; email and other
		 * contacts get 0.
		 */
		public int pointsPerInvite() {                	
			return 50;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {

			// On a cache miss, bindView builds and classifies a PhoneContacts entry and caches it.
			// It then shows or collapses the row and sets its checkbox, name, points label and
			// photo from that entry.
			FriendsContactRowHolder holder = (FriendsContactRowHolder) view.getTag();            
			String name = cursor.getString(indexName);
			String number = cursor.getString(indexNumber);
			String email = cursor.getString(indexEmail);            
			String photoContactId = cursor.getString(indexPhotoId);
			Uri photoUri = ContactReader.getContactPhotoUri(photoContactId);

			String newPhotoUrl = photoUri.toString();
			PhoneContacts newContacts = new PhoneContacts("", "");
			holder.icon.setImageResource(R.drawable.contact_chat_icon);

			Log.d("Search Email: ", email);

			// The row's data1 value becomes the cache key; an empty or null number takes the email
			// branch, which reads the same column.
			if ((number != null) && (!number.equals(""))) {
				holder.contactInfo.setText(number);
				newContacts = usercontacts.get(number);
			} else {
				holder.contactInfo.setText(email);
				newContacts = usercontacts.get(email);
			}

			// If hash is null, then get the fields from the cursor and
			// add them to the hash
			if (newContacts == null) {
				// The contact info just written to the view becomes the new entry's key, so the
				// cache, the id map and later lookups all share one string.
				if (holder.contactInfo.getText() != null) {
					newContacts = new PhoneContacts(name, holder.contactInfo.getText().toString());

					// Make sure no duplicates
					if (usercontacts.get(newContacts.getContactInfo()) == null) {
						usercontacts.put(newContacts.getContactInfo(), newContacts);
					}

					// Also add the contact to the end of the list
					if (!contactList.contains(newContacts)) {
						// Add this new contact to the end of the array
						newContacts.setPosition(contactList.size());
						contactList.add(newContacts);
					}
					// getItemId returns the row's _id, the same id that onListItemClick later
					// receives.
					id = getItemId(cursor.getPosition());                    	
				}
				
				// Set initial values
				newContacts.setIsValidPhoneNumber(isPhoneNumberValid(newContacts.getContactInfo()));   
				newContacts.setIsValidEmail(isEmailValid(newContacts.getContactInfo())); 

				// Now do the following:
				//  1. Check if the user is a Smug user
				//  2. Set the photoUrl appropriately
				//  3. Set isValidContact according to:
				//        1. If the number parses as a phone number, then Yes
				//        2. If it doesn't parse and contactInfo is neither a
				//           valid phone number nor a valid email address, then No
				//
				try {
					// A value that parses as a phone number marks the contact valid and is looked
					// up among known users. A match uses that user's icon as the photo; otherwise
					// the contact photo URI is used.
					SmugPhoneNumber formattedNumber = new SmugPhoneNumber(number);
					newContacts.setUserInfo(contactHash.get(formattedNumber.getNumber()));
					newContacts.setIsValidContact(true);

					if (newContacts.getUserInfo() != null) {
						Log.v("PhoneContacts", "Found SMUG contact");
						newContacts.setSmugUser(true);
						newContacts.setPhotoUrl(newContacts.getUserInfo().getIconUrl());
					} else {
						newContacts.setSmugUser(false);
						newContacts.setPhotoUrl(newPhotoUrl);
					}

					newContacts.setPosition(contactList.size());
				} catch (NumberParseException e) {
					// A value that cannot be parsed is marked invalid when it is neither a valid
					// email nor a valid phone number.
					Log.d("PhoneContacts", "Bad number " + number);                		
					// Not a phone number?

					// Don't show if it's not a valid email address
					if((newContacts.getIsValidEmail() == false) &&
							(newContacts.getIsValidPhoneNumber() == false)) {
						newContacts.setIsValidContact(false);
					}
				}

				// A valid phone earns pointsPerInvite() points with a formatted label; a valid
				// email and anything else earn 0, each with its own label.
				if(newContacts.getIsValidPhoneNumber()) {
					newContacts.setPointsType(String.format(context.getString(R.string.POINT_AMOUNT), pointsPerInvite()));
					newContacts.setPoints(pointsPerInvite());
				} else if(newContacts.getIsValidEmail()) {
					newContacts.setPointsType(context.getString(R.string.NO_POINTS_EMAIL));
					newContacts.setPoints(0);
				} else {
					newContacts.setPointsType(context.getString(R.string.NO_POINTS));
					newContacts.setPoints(0);
				}

				// Store info hash
				usercontacts.put(newContacts.getContactInfo(), newContacts);
				contacts.put(Long.toString(id), newContacts.getContactInfo());
			}

			// Invalid rows are kept in the list but collapsed to 1 pixel high. The row matching
			// the signed-in user is hidden entirely.
			if(newContacts.getIsValidContact()) {
				view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

				if (newContacts.getUserInfo() != null && newContacts.getUserInfo().equals(self)) {
					Log.v("PhoneContacts", "Found self");
					holder.addContact.setVisibility(View.GONE);
					holder.contactName.setText(String.format(context.getString(R.string.USER_SELF), self.getDisplayName()));
					view.setVisibility(View.GONE);
				}

			} else {
				view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
			}

			// The checkbox reflects membership in the shared selection, which uses the
			// case-insensitive equality of PhoneContacts.
			if (referralSet.contains(newContacts) || referralSet.contains(newContacts)) {
				holder.addContact.setChecked(true);                    	
			} else {
				holder.addContact.setChecked(false);
			}

			holder.contactName.setText(newContacts.getContactName());

			if (holder.addContact.isChecked()) {
				holder.addContact.setBackgroundResource(R.drawable.new_check_btn);
			} else {
				holder.addContact.setBackgroundResource(R.drawable.new_uncheck_btn);
			}

			// Rows for contacts who are already known users are collapsed to 1 pixel, so only
			// non-users can be invited. Other rows show the points label and the checkbox.
			if(newContacts.isSmugUser() == true) {
				view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
			} else {
				holder.checkableRelativeLayout.setVisibility(View.VISIBLE);
				view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				holder.contactPoint.setVisibility(View.VISIBLE);
				holder.contactPoint.setText(newContacts.getPointstype());                                 
				holder.addContact.setVisibility(View.VISIBLE);
				holder.addContact.setChecked(newContacts.checked);                    	
			}

			if (newContacts.getPhotoUrl() != null) {
				holder.icon.setImageUrl(newContacts.getPhotoUrl());
			}
			// Only the name is displayed; the contact info text exists in the row but stays
			// hidden.
			holder.contactInfo.setVisibility(View.GONE);
		}

		// Return the best contact information for the contact list entry at
		// position; try phone numbers first, and then email addresses. If
		// both are null (and they shouldn't be), return null. 
		public String getContactInfo(int position) {
			String result;        	
			Cursor c = getCursor();

			if(c.move(position)) {
				result = c.getString(indexNumber);

				if ((result == null) || (!isPhoneNumberValid(result))) {
					result = c.getString(indexEmail);
				}
			} else {
				result = null;
			}

			return result;
		}

		/**
		 * Returns null for a row id that has not been bound yet.
		 */
		public String getContactData(String id) {
			if(contacts.containsKey(id)) {
				return contacts.get(id);
			} else {
				return null;
			}
		}

		/**
		 * Resolves the row id to contact info and then to the cached entry, so both maps must
		 * agree for a click to find the same object that bindView cached.
		 */
		public PhoneContacts getPhoneContact(String id) {
			if(contacts.containsKey(id)) {
				return usercontacts.get(contacts.get(id));
			} else {
				return null;
			}
		}      
	}

	/**
	 * One row's contact as shown in the invite list. Equality and hashing use the name and contact
	 * info ignoring case, so it can be used as a key in referralSet and the adapter caches.
	 */
	private static class PhoneContacts {

		private int position = -1;
		private String pointstype;
		private String photoUrl;
		private String contactName;
		private String contactInfo;
		private int points;
		private boolean isValidContact;
		private boolean isValidPhone;
		private boolean isValidEmail;
		/**
		 * Per-contact check flag; it starts false and setChecked changes it.
		 */
		private boolean checked;
		/**
		 * True when the contact's number matched a known user, which hides the row from inviting.
		 */
		private boolean smugUser;
		private UserInfo userInfo;

		public PhoneContacts(String contact_name, String contact_info) {
			// Moves position from its initial -1 to 0.
			position++;
			photoUrl = null;
			contactName = contact_name;
			contactInfo = contact_info;
			checked = false;
			smugUser = false;
		}

		@Override
		public boolean equals(Object object) {
			// Both the name and the contact info must match ignoring case; every other field is
			// ignored.
			return(object instanceof PhoneContacts &&
					contactName.equalsIgnoreCase(((PhoneContacts) object).contactName) &&
					contactInfo.equalsIgnoreCase(((PhoneContacts) object).contactInfo));
		}

		// Consistent with the case-insensitive equals, so equal contacts
		// are found in hash based collections
		@Override
		public int hashCode() {
			return 31 * ignoreCaseHash(contactName) + ignoreCaseHash(contactInfo);
		}

		/**
		 * Upper- then lower-casing each character matches the character comparison used by
		 * equalsIgnoreCase, so strings equal ignoring case hash alike; for example, "Ann" and
		 * "ANN" both hash as "ann". A null string hashes to 0.
		 */
		private static int ignoreCaseHash(String s) {
			if (s == null) {
				return 0;
			}
			int h = 0;
			for (int i = 0; i < s.length(); i++) {
				h = 31 * h + Character.toLowerCase(Character.toUpperCase(s.charAt(i)));
			}
			return h;
		}

		public boolean getIsValidPhoneNumber() {
			return isValidPhone;
		}

		public void setIsValidPhoneNumber(boolean valid) {
			isValidPhone = valid;
		}

		public boolean getIsValidEmail() {
			return isValidEmail;
		}

		public void setIsValidEmail(boolean valid) {
			isValidEmail = valid;
		}

		public int getPosition() {
			return position;
		}

		public void setPosition(int position) {
			this.position = position;
		}

		public String getPointstype() {
			return pointstype;
		}

		public void setPointsType(String type) {
			pointstype = type;
		}

		public void setPoints(int value) {
			points = value;
		}

		public int getPoints() {
			return points;
		}

		public UserInfo getUserInfo() {
			return userInfo;
		}

		public void setUserInfo(UserInfo info) {
			userInfo = info;
		}

		public boolean getIsValidContact() {
			return isValidContact;
		}

		public void setIsValidContact(boolean valid) {
			isValidContact = valid;
		}        

		public String getPhotoUrl() {
			return photoUrl;
		}

		public void setPhotoUrl(String photoUrl) {
			this.photoUrl = photoUrl;
		}

		public String getContactName() {
			return contactName;
		}

		public String getContactInfo() {
			return contactInfo;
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
}
