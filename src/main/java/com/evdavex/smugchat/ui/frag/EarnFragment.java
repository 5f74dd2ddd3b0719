/*
 * Builds the earn-points screen: a pager of featured top goals, and a list holding two fixed
 * entries (watch a video, invite friends) followed by bottom goals. The host activity must
 * implement EarnFragmentListener. onCreateView builds the adapters over the shared topList and
 * bottomList. refresh runs on every resume: it asks the activity for goal info and refills both
 * lists on the UI thread. Tapping a list row either requests an ad or switches the HomeActivity
 * page.
 */
package com.evdavex.smugchat.ui.frag;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.ListFragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.evdavex.smugchat.R;
import com.evdavex.smugchat.SmugApplication;
import com.evdavex.smugchat.info.InfoConsumer;
import com.evdavex.smugchat.info.obj.AppInfo;
import com.evdavex.smugchat.info.obj.EarnInfo;
import com.evdavex.smugchat.net.SmugApiConnector;
import com.evdavex.smugchat.ui.activity.HomeActivity;
import com.evdavex.smugchat.ui.adapter.SmugAdapter;
import com.evdavex.smugchat.ui.element.CustomViewPager;
import com.evdavex.smugchat.ui.element.FeaturedGoalsInfo;
import com.evdavex.smugchat.util.AdManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class EarnFragment extends ListFragment {
	/**
	 * Menu item id for the drawer-open action added in onCreateOptionsMenu; HomeFragment uses the
	 * same value.
	 */
	private static final int DRAWER_TOGGLE = 220;

	/**
	 * Entries shown as pager pages. The pager adapter holds this same list object, not a copy, so
	 * its page count follows the list's size.
	 */
	private final List<EarnInfo> topList = new ArrayList<>();
	/**
	 * Rows of the ListView: the two fixed entries added in refresh, then the bottom goals.
	 */
	private final List<EarnInfo> bottomList = new ArrayList<>();

	private EarnListAdapter topAdapter;
	private EarnListAdapter bottomAdapter;
	private CustomViewPager viewPager;
    protected AppInfo appInfo;
	/**
	 * Latest featured-goals result from the activity, stored on each callback before the adapters
	 * are checked.
	 */
	private FeaturedGoalsInfo fga;
	private PagerAdapter mPagerAdapter;

    private AdManager adMan = null;
    private SmugApplication app = SmugApplication.getInstance();

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
        // The ad manager comes from the application singleton and is given the current activity
        // before ads are updated; onListItemClick later calls showAd on it.
        adMan = this.app.getAdManager();
        adMan.registerActivity(getActivity());
        adMan.updateAds();

		Bundle bun = getActivity().getIntent().getExtras();

		// The fragment cannot run without the calling Intent's extras, so a missing bundle stops
		// creation with an exception.
		if (bun == null) {
			throw new RuntimeException("Missing bundled activity from calling Intent");
		}

		this.appInfo = bun.getParcelable("appsDetailActivity.appInfo");

	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.earn, container, false);

		if (v == null) return v;

		if (isAdded()) {
			Activity act = getActivity();
			if (act == null) return v;

			// Without an EarnFragmentListener host no adapters are built, and refresh returns
			// early for the same reason, so the view stays empty.
			if (!(act instanceof EarnFragmentListener)) {
				return v;
			}
			topAdapter = new EarnListAdapter(act, R.layout.earn_row, topList);
			bottomAdapter = new EarnListAdapter(act, R.layout.earn_row, bottomList);

			viewPager = (CustomViewPager) v.findViewById(R.id.pagers);
			// The pager adapter wraps topList itself, so pages follow whatever refresh puts there.
			mPagerAdapter = new ScreenSlidePagerAdapter(getChildFragmentManager(), topList);

			ListView lv = (ListView) v.findViewById(android.R.id.list);

			if (bottomAdapter != null) {
				lv.setAdapter(bottomAdapter);
			}

			if (mPagerAdapter != null) {
				viewPager.setAdapter(mPagerAdapter);
			}

			topAdapter.notifyDataSetChanged();
			bottomAdapter.notifyDataSetChanged();
			mPagerAdapter.notifyDataSetChanged();

		}

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Both analytics callbacks are empty, so refresh runs whatever the outcome of the post.
		SmugApiConnector api = new SmugApiConnector(getActivity(), app.getNetworkSpool());
            api.postAnalytics("enter_earn_points_fragment", "view_event", new SmugApiConnector.ApiConsumer() {
                @Override
                public void consume(JSONObject jso) {

                }

                @Override
                public void error(String errorCode, String errorMessage) {

                }
            });

		refresh();
	}

	public static interface EarnFragmentListener {
		public void getGoalInfo(InfoConsumer<EarnInfo> callback);
	}

	@Override
	public void onListItemClick(ListView lv, View v, int position, long id) {
		super.onListItemClick(lv, v, position, id);
		// A position beyond the adapter's count is only logged.
		if (position < lv.getCount()) {
			EarnInfo selected = (EarnInfo) lv.getAdapter().getItem(position);
			@SuppressWarnings("unused")
			String what = selected.getTitle();
                // Row ids come from refresh: "100000" is the fixed video row, "100001" the invite
                // row, and any other id is a featured goal. The invite row moves the HomeActivity
                // pager to page 1 and goal rows to page 0, so the host must be a HomeActivity
                // here.
                if (selected.getId().equals("100000")) {
                    // Watch a video ad to earn a point
                    if(!adMan.showAd(559)) {
                        // When showAd returns false the tap only writes this log line.
                        Log.e("Oh well", "No more ads for now.  Come back later!");
                    }
                } else if(selected.getId().equals("100001")) {
                    Log.e("INVITE YOUR FRIENDS!!", "YAY");
                    ((HomeActivity) getActivity()).setPageItem(1);

                } else {
                    ((HomeActivity) getActivity()).setPageItem(0);
                }
		} else {
			Log.e("EarnFragment.onListItemClick()", "Tried to access an invalid listItem (" + position + ") from list with size " + lv.getCount());
		}
	}

	public void refreshView() {
		refresh();
	}

	/**
	 * Fetches goal info through the host activity and rebuilds both lists from it; it does nothing
	 * unless the fragment is attached to an EarnFragmentListener.
	 */
	private void refresh() {
		if (isAdded()) {
			Activity act = getActivity();
			if (act == null) return;

			if (!(act instanceof EarnFragmentListener)) {
				return;
			}

            EarnFragmentListener actTemp = (EarnFragmentListener) act;
            actTemp.getGoalInfo(new InfoConsumer<EarnInfo>() {
                @Override
                public void consume(EarnInfo earn) {
                    EarnFragment.this.fga = earn.getFeaturedGoalsInfo();
                    // The featured info is kept even before the view exists, but updating the
                    // lists needs the adapters from onCreateView and an attached activity.
                    if (topAdapter == null 	|| getActivity() == null) {
                        return;
                    }

                    // List and adapter changes run on the UI thread, and the fragment is checked
                    // again there because it may have been detached in between.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!isAdded() || getActivity() == null) {
                                return;
                            }
                            synchronized(topList) {
                                // Both lists are rebuilt from scratch. Example: with 3 top goals
                                // and 2 bottom goals, topList ends with 3 entries and bottomList
                                // with 4, the video and invite rows at positions 0 and 1.
                                topList.clear();
                                bottomList.clear();
                                EarnInfo temp;
                                    temp = new EarnInfo("100000", getResources().getString(R.string.INVITE_VIDEO), "1 " + getResources().getString(R.string.GOALS_POINTS_LABEL), "1", "1 point", "");
                                bottomList.add(temp);
                                    temp = new EarnInfo("100001", getResources().getString(R.string.INVITE_FRIENDS), "100+ " + getResources().getString(R.string.GOALS_POINTS_LABEL), "", "", "");
                                bottomList.add(temp);
                                // Adapters are notified once after the fixed rows and again after
                                // the goals are appended.
                                topAdapter.notifyDataSetChanged();
                                bottomAdapter.notifyDataSetChanged();
                                mPagerAdapter.notifyDataSetChanged();

                                    ArrayList<EarnInfo> ei_t = EarnFragment.this.fga.getTopGoals();
                                    ArrayList<EarnInfo> ei_b = EarnFragment.this.fga.getBottomGoals();

                                    ArrayList<EarnInfo> ei1 = new ArrayList<>();
                                    ArrayList<EarnInfo> ei2 = new ArrayList<>();

                                    for (EarnInfo etinfo : ei_t) {
                                        ei1.add(etinfo);
                                    }
                                    for (EarnInfo ebinfo : ei_b) {
                                        ei2.add(ebinfo);

                                    }
                                    topList.addAll(ei1);
                                    bottomList.addAll(ei2);
                                topAdapter.notifyDataSetChanged();
                                bottomAdapter.notifyDataSetChanged();
                                mPagerAdapter.notifyDataSetChanged();

                                }

					// A new pager adapter over the same topList replaces the old one, so every
					// page is rebuilt from the refilled list.
					mPagerAdapter = new ScreenSlidePagerAdapter(getChildFragmentManager(), topList);

                    viewPager.setAdapter(mPagerAdapter);
                    topAdapter.notifyDataSetChanged();
                            }
                    });
                }

                @Override
                public void error(String errorCode, String errorMessage) {
                    // On failure the lists keep their previous contents and only a log line is
                    // written.
                    Log.e("Connection Error","Failed to fetch the Redeem JSON");
                }
            });
            }
    }


	/**
	 * Binds one EarnInfo to an earn_row view for the top and bottom list adapters.
	 */
	private static class EarnListAdapter extends SmugAdapter<EarnInfo> {
		private Context context;

		public EarnListAdapter(Context context, int textViewResourceId, List<EarnInfo> objects) {
			super(context, textViewResourceId, objects);
			this.context = context;

		}

		@Override
		protected View fillView(View view, EarnInfo earnInfo) {
			// Rows are filled only when the adapter's context is an EarnFragmentListener;
			// otherwise the view is returned unchanged.
			if (view == null || earnInfo == null || !(this.context instanceof EarnFragment.EarnFragmentListener)) {
				return view;
			}

            ((TextView) view.findViewById(R.id.goal_title)).setText(earnInfo.getTitle());
            ((TextView) view.findViewById(R.id.goal_description)).setText(earnInfo.getDescription());

            ((TextView) view.findViewById(R.id.redeemListRow_points_icon_text)).setText(earnInfo.getDescription());


            // The points icon shows only when the description is non-empty.
            if (earnInfo.getDescription().isEmpty()) {
                (view.findViewById(R.id.redeem_button_icon)).setVisibility(View.GONE);
            } else {
                (view.findViewById(R.id.redeem_button_icon)).setVisibility(View.VISIBLE);
            }
			return view;
		}
	}
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		MenuItem mi;
		// Adds the drawer-open action as an always-shown icon with order 5.
		mi = menu.add(0, DRAWER_TOGGLE,5,R.string.DRAWER_OPEN);
		mi.setIcon(R.drawable.abc_ic_menu_moreoverflow_normal_holo_light);
		MenuItemCompat.setShowAsAction(mi, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
		// MenuItem.setShowAsAction exists only from API 11, so the call sits in a
		// Honeycomb-targeted method behind this SDK check.
		if (Build.VERSION.SDK_INT >= 11) setShowAsActionHC(mi);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	void setShowAsActionHC(MenuItem mi) {
		mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}

	/**
	 * Turns each topList entry into a page fragment. Returning POSITION_NONE makes the pager drop
	 * and recreate every page on each notify.
	 */
	private static class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
		private List<EarnInfo> earnInfoList;

		public ScreenSlidePagerAdapter(FragmentManager fm, List<EarnInfo> list) {
			super(fm);
			earnInfoList = list;
		}

		@Override
		public int getCount() {
			return earnInfoList.size();
		}

		@Override
		public Fragment getItem(int position) {
			// The pager requests only positions below getCount, so the index stays within the
			// shared list's current size.
			return ScreenSlidePageFragment.getEarnInstance(earnInfoList.get(position));
		}

		@Override
		public int getItemPosition(Object object) {
			// Always recreate pages so refreshed goals are shown
			return FragmentStatePagerAdapter.POSITION_NONE;
		}
	}
}
