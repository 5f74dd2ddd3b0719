/*
 * Hosts a two-tab screen, recent chats and invite friends. A TabHost supplies the tab strip, and a
 * CustomViewPager holding InboxFragment and InviteFriendsFragment supplies the pages. The two are
 * kept in step both ways: a tab change moves the pager and a page selection moves the tab, and
 * each switch recolours the tabs and tells HomeActivity the new index. Shared images or videos in
 * the activity's Intent become attachments shown in a photo field. Resuming returns to tab 0, and
 * the menu shows search on tab 1 and the drawer toggle otherwise.
 */
package com.evdavex.smugchat.ui.frag;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TabHost;
import android.widget.TextView;

import com.evdavex.smugchat.R;
import com.evdavex.smugchat.info.obj.AttachmentInfo;
import com.evdavex.smugchat.ui.activity.HomeActivity;
import com.evdavex.smugchat.ui.adapter.SmugPagerAdapter;
import com.evdavex.smugchat.ui.element.CustomViewPager;
import com.evdavex.smugchat.ui.element.MessagePhoto;
import com.evdavex.smugchat.util.Utilities;

import java.util.ArrayList;
import java.util.Objects;

public class HomeFragment extends Fragment
						implements TabHost.OnTabChangeListener,
						ViewPager.OnPageChangeListener {

	/**
	 * Menu item ids; the current tab decides which one onCreateOptionsMenu adds.
	 */
	private static final int MENU_SEARCH = 110;
	private final static int DRAWER_TOGGLE = 220;

	private TabHost mTabHost;
	private CustomViewPager mViewPager;
	private SmugPagerAdapter mPagerAdapter;
	/**
	 * Item last added by onCreateOptionsMenu; onTabChanged toggles its visibility, and it stays
	 * null until a menu is created.
	 */
	private MenuItem mi;
	private MessagePhoto photoinsert;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.new_tab_contacts, container, false);
		String result = null;
		if (v == null) {
			return v;
		}
		Bundle bundle = this.getArguments();
		// The arguments bundle is read without a null check, so the fragment must be created with
		// arguments; a "Search Result" string in it opens the invite friends page.
		result = bundle.getString("Search Result");

		mTabHost = (TabHost) v.findViewById(R.id.tab_host);
		mTabHost.setup();
		addTab(this, mTabHost, mTabHost.newTabSpec("Tab1").setIndicator(getString(R.string.RECENT_CHATS)));
		addTab(this, mTabHost, mTabHost.newTabSpec("Tab2").setIndicator(getString(R.string.INVITE_FRIENDS)));

		// Restores the tab saved by onSaveInstanceState, though onResume resets to tab 0
		// afterwards.
		if (savedInstanceState != null) {
			mTabHost.setCurrentTabByTag(savedInstanceState.getString("tab"));
		}

		// The listener is set only after restoring, since onTabChanged uses mViewPager, which is
		// not yet assigned at this point.
		mTabHost.setOnTabChangedListener(this);
		ArrayList<Uri> urilist = new ArrayList<>();

		// When both extras are present the video list is read last and wins, and every attachment
		// also gets its URI string as a video path.
		if (this.getActivity().getIntent().hasExtra("incomingimage") || this.getActivity().getIntent().hasExtra("incomingvideo")) {
			// Media shared into the app from outside
			if (this.getActivity().getIntent().hasExtra("incomingimage")) {
				urilist = this.getActivity().getIntent().getParcelableArrayListExtra("incomingimage");
			}
			if (this.getActivity().getIntent().hasExtra("incomingvideo")) {
				urilist = this.getActivity().getIntent().getParcelableArrayListExtra("incomingvideo");
			}
			ArrayList<AttachmentInfo> attachmentinfos = new ArrayList<>();
			if (urilist != null) {
				for (Uri u : urilist) {
					AttachmentInfo tempai = new AttachmentInfo();
					tempai.setPhotoPath(new Utilities().getRealPathFromURI(this.getActivity(), u));
					// The ordinal equals the attachment's index, e.g. 0, 1, 2 for three URIs.
					tempai.setOrdinal(attachmentinfos.size());
					if (this.getActivity().getIntent().hasExtra("incomingvideo")) {
						tempai.setVideoPath(u.toString());
					}
					attachmentinfos.add(tempai);
				}
				photoinsert = (MessagePhoto) v.findViewById(R.id.photoinsertfield);
				photoinsert.setVisibility(View.VISIBLE);
				photoinsert.setSelf();
				photoinsert.setData(attachmentinfos);
				photoinsert.setShowCloseButton(true);

			}
		} else {
			// photoinsert is assigned only in the branch above, so here it is non-null only if an
			// earlier view of this fragment showed shared media.
			if (photoinsert != null) {
				photoinsert.setVisibility(View.GONE);
			}
		}

		// The pager adapter is built once per fragment instance and reused when the view is
		// recreated; page 0 is the inbox and page 1 invite friends, matching the tab order.
		if (mPagerAdapter == null) {
			mPagerAdapter = new SmugPagerAdapter(getChildFragmentManager())
					.addPage(InboxFragment.class)
					.addPage(InviteFriendsFragment.class);
		}
		mViewPager = (CustomViewPager) v.findViewById(R.id.NewTabContacts_pager);
		mViewPager.setAdapter(mPagerAdapter);
		mViewPager.setOnPageChangeListener(this);
		// Colours tab 0 as selected before a search result moves the pager to page 1.
		setupTabs(0);

		if (result != null) {
			Log.d("Fragment Search : " , result);
			mViewPager.setCurrentItem(1);
		}
		setHasOptionsMenu(true);
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Every resume goes back to tab 0, overriding a restored tab or a search-result page.
		setDefaultTab();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves the tab tag ("Tab1" or "Tab2") that onCreateView restores.
		outState.putString("tab", mTabHost.getCurrentTabTag());
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// The menu is built from the tab current when it is created: tab 1 gets the search action,
		// any other tab the drawer toggle.
		if (this.getCurrentTab() == 1) {
			mi = menu.add(0, MENU_SEARCH,10,R.string.SEARCH).setIcon(R.drawable.btn_search);
			MenuItemCompat.setShowAsAction(mi, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
			if (Build.VERSION.SDK_INT >= 11) setShowAsActionHC(mi);
		} else {
			mi = menu.add(0, DRAWER_TOGGLE,5,R.string.DRAWER_OPEN);
			mi.setIcon(R.drawable.abc_ic_menu_moreoverflow_normal_holo_light);
			MenuItemCompat.setShowAsAction(mi, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
			if (Build.VERSION.SDK_INT >= 11) setShowAsActionHC(mi);
		}
	}

	private void addTab(HomeFragment ctf, TabHost tabHost, TabHost.TabSpec tabSpec) {
		// TabFactory is an inner class, so it is created through the fragment instance;
		// requireNonNull throws NullPointerException if that instance is null.
		tabSpec.setContent(Objects.requireNonNull(ctf).new TabFactory(ctf.getActivity()));
		tabHost.addTab(tabSpec);
	}

	/**
	 * Tab content is an empty zero-size view; the visible page content comes from the pager, not
	 * the TabHost.
	 */
	class TabFactory implements TabHost.TabContentFactory {

		private final Context mContext;

		public TabFactory(Context context) {
			mContext = context;
		}

		@Override
		public View createTabContent(String tag) {
			View v = new View(mContext);
			v.setMinimumWidth(0);
			v.setMinimumHeight(0);
			return v;
		}
	}

	@Override
	public void onPageScrolled(int i, float v, int i2) {
	}

	@Override
	public void onPageSelected(int i) {
		// Mirrors a swipe onto the tab strip, which then fires onTabChanged.
		mTabHost.setCurrentTab(i);
	}

	@Override
	public void onPageScrollStateChanged(int i) {
	}

	@Override
	public void onTabChanged(String tag) {
		// Tabs and pages share the same order, so the tab index can be used directly as the pager
		// position.
		int tab = mTabHost.getCurrentTab();
		mViewPager.setCurrentItem(tab);
		((HomeActivity) this.getActivity()).setNewMenuIfApplicable(tab);
		setupTabs(tab);
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is hidden only while the view exists.
		if (this.getView() != null) {
			imm.hideSoftInputFromWindow(this.getView().getWindowToken(), 0);
		}

		// On tab 1 the menu item is shown and page 1's fragment gets a true user-visible hint; on
		// any other tab both are turned off.
		if (this.mi != null) {
			if (tab == 1) {
				this.mi.setVisible(true);
				mPagerAdapter.getItem(1).setUserVisibleHint(true);
			} else {
				this.mi.setVisible(false);
				mPagerAdapter.getItem(1).setUserVisibleHint(false);
			}
		}

	}

	public int getCurrentTab() {
		// Reports tab 0 before the view has been created.
		return (mTabHost != null)? mTabHost.getCurrentTab(): 0;
	}

	public void setCurrentTab(int which) {
		// Tab and pager move only when both exist, but the activity is told and the tabs are
		// recoloured in any case.
		if (mTabHost != null && mViewPager != null) {
			mTabHost.setCurrentTab(which);
			mViewPager.setCurrentItem(which);
		}
		if (getActivity() != null && getActivity() instanceof HomeActivity) {
			((HomeActivity) getActivity()).setNewMenuIfApplicable(which);
		}
		setupTabs(which);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	void setShowAsActionHC(MenuItem mi) {
		mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}

	public void onBackPressed() {
		// Only leaves tab 1; on tab 0 this method does nothing.
		if (this.getCurrentTab() == 1) {
			setCurrentTab(0);
		}
	}

	/**
	 * Assumes exactly two tabs. For tab 0, child 0 is green with white text and child 1 white with
	 * meta_text; for tab 1 the same children 0 and 1 get the colours swapped.
	 */
	public void setupTabs(int currentTab) {
		// Highlight the selected tab in green and the other one in white
		if (mTabHost.getTabWidget() != null) {
			if (currentTab == 0) {
				View v1 = mTabHost.getTabWidget().getChildAt(currentTab);
				View v2 = mTabHost.getTabWidget().getChildAt(currentTab + 1);
				if (v1 != null && v2 != null) {
					v1.setBackgroundColor(getResources().getColor(R.color.new_smug_green));
					TextView t = (TextView) v1.findViewById(android.R.id.title);
					t.setTextColor(getResources().getColor(android.R.color.white));
					v2.setBackgroundColor(getResources().getColor(android.R.color.white));
					t = (TextView) v2.findViewById(android.R.id.title);
					t.setTextColor(getResources().getColor(R.color.meta_text));
				}
			} else {
				View v1 = mTabHost.getTabWidget().getChildAt(currentTab - 1);
				View v2 = mTabHost.getTabWidget().getChildAt(currentTab);
				if (v1 != null && v2 != null) {
					v1.setBackgroundColor(getResources().getColor(android.R.color.white));
					TextView t = (TextView) v1.findViewById(android.R.id.title);
					t.setTextColor(getResources().getColor(R.color.meta_text));
					v2.setBackgroundColor(getResources().getColor(R.color.new_smug_green));
					t = (TextView) v2.findViewById(android.R.id.title);
					t.setTextColor(getResources().getColor(android.R.color.white));
				}
			}
		}
	}

	public void hideIncomingImages() {
		if (photoinsert != null) {
			photoinsert.setVisibility(View.GONE);
		}
	}

	public void setDefaultTab() {
		this.setCurrentTab(0);
	}
}
