/*
 * Shows the user's redeem offers in a swipeable pager, one page per RedeemInfo, and keeps them
 * current. refreshRedeemList asks SmugApiConnector for the offers and merges each one into
 * redeemList on the UI thread. The adapter reads redeemList directly, so every merge is followed
 * by notifyDataSetChanged. A local broadcast received while the fragment is resumed refetches the
 * list and swaps in a fresh adapter. The list is fetched and the pager is built only when the host
 * activity implements RedeemFragmentListener.
 */
package com.evdavex.smugchat.ui.frag;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.evdavex.smugchat.R;
import com.evdavex.smugchat.SmugApplication;
import com.evdavex.smugchat.info.InfoConsumer;
import com.evdavex.smugchat.info.obj.RedeemInfo;
import com.evdavex.smugchat.net.SmugApiConnector;
import com.evdavex.smugchat.ui.activity.SmugActionbarActivity;
import com.evdavex.smugchat.ui.element.CustomViewPager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class RedeemFragment extends Fragment {
	
	/**
	 * Only used here as a type check on the host activity, which gates both the fetch and the
	 * pager setup; offerAlert is not called in this class.
	 */
	public interface RedeemFragmentListener {
		public void offerAlert(RedeemInfo info);
	}
	
	/**
	 * Menu item id for the overflow-style action; it is added with order 5 and always shown in the
	 * action bar.
	 */
	private static final int DRAWER_TOGGLE = 220;
	
	/**
	 * Backing data for the pager adapter; entries equal to an incoming offer are replaced in
	 * place, so the list holds at most one entry per equal RedeemInfo.
	 */
	private final List<RedeemInfo> redeemList = new ArrayList<RedeemInfo>();
	private CustomViewPager pager;
	private PagerAdapter mPagerAdapter;
	private MenuItem mi;
	private RedeemReceiver redeemReceiver = new RedeemReceiver();
	
	public RedeemFragment() {
		super();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// Starts the fetch before any view exists, so results may arrive before onCreateView has
		// created mPagerAdapter.
		refreshRedeemList();
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View v = inflater.inflate(R.layout.redeem, container, false);
		
		if (v != null) {
			Activity act = getActivity();
			// Without the listener the layout is returned with no adapter and pager stays null,
			// which RedeemReceiver checks before rebuilding.
			if (act instanceof RedeemFragmentListener) {
				pager = (CustomViewPager) v.findViewById(R.id.pager_redeem);
				mPagerAdapter = new ScreenSlidePagerAdapter(getChildFragmentManager());
				pager.setAdapter(mPagerAdapter);
			}
		}
		
		return v;
		
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		mi = menu.add(Menu.NONE, DRAWER_TOGGLE, 5, R.string.DRAWER_OPEN);
		mi.setIcon(R.drawable.abc_ic_menu_moreoverflow_normal_holo_light);

		MenuItemCompat.setShowAsAction(mi, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);

		// On Honeycomb and later the native MenuItem call is made as well as the compat call; the
		// TargetApi method keeps that call out of the pre-Honeycomb path.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			setShowAsActionHC(mi);
		}
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	void setShowAsActionHC(MenuItem mi) {
		mi.setShowAsAction(MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Registered only while resumed and removed in onPause, so update broadcasts sent while
		// paused are not seen by this fragment.
		LocalBroadcastManager.getInstance(getActivity())
		.registerReceiver(redeemReceiver, new IntentFilter("com.evdavex.smugchat.UPDATE_REDEEM_INFO"));
		
		SmugApiConnector api = new SmugApiConnector(getActivity(), SmugApplication.getInstance().getNetworkSpool());
		// Logs a view event on every resume; both the result and any error are ignored.
		api.postAnalytics("enter_redeem_fragment", "view_event", new SmugApiConnector.ApiConsumer() {
			
			@Override
			public void error(String code, String message) {
				// Just a tracking, so don't worry about it
			}
			
			@Override
			public void consume(JSONObject response) {
			}
		});
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		LocalBroadcastManager.getInstance(getActivity())
		.unregisterReceiver(redeemReceiver);
	}
	
	public void refreshRedeemList() {
		
		// Guards the call from onCreate and from the receiver: nothing is fetched when detached or
		// when the host lacks the listener.
		if (isAdded() && getActivity() instanceof RedeemFragmentListener) {
			
			SmugApiConnector api = new SmugApiConnector(getActivity(), SmugApplication.getInstance().getNetworkSpool());
			api.getRedeemList(new InfoConsumer<RedeemInfo>() {

				@Override
				public void consume(final RedeemInfo info) {
					if (getActivity() != null) {
						// The list and the adapter are changed on the UI thread; a result arriving
						// after the fragment lost its activity is dropped.
						getActivity().runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								synchronized(redeemList) {
									// Relies on RedeemInfo.equals: with [A, B] and an incoming B'
									// equal to B, indexOf gives 1 and B' replaces B at that
									// position instead of appending.
									if (redeemList.contains(info)) {
										redeemList.set(redeemList.indexOf(info), info);
									}
									else {
										redeemList.add(info);
									}
								}
								// Because getItemPosition returns POSITION_NONE, this call
								// rebuilds every page, so replaced offers show their new data.
								mPagerAdapter.notifyDataSetChanged();
							}
						});
					}
				}

				@Override
				public void error(String code, String message) {
					Log.e(code, message);
					// The error toast appears only when nothing has loaded yet; errors after a
					// partial load are only logged.
					if (redeemList.isEmpty() && getActivity() instanceof SmugActionbarActivity) {
						((SmugActionbarActivity) getActivity()).showToast(getString(R.string.REDEEM_EMPTY_LIST));
					}
				}
				
			});
			
		}
		
	}
	
	private class RedeemReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The refetch runs asynchronously, so the new adapter is installed at once over the
			// current list, and later results notify that new adapter through mPagerAdapter.
			RedeemFragment.this.refreshRedeemList();
			if (pager != null) {
				RedeemFragment.this.mPagerAdapter = new ScreenSlidePagerAdapter(getChildFragmentManager());
				pager.setAdapter(mPagerAdapter);
			}
		}
		
	}
	
    /**
     * Pager adapter with one {@link ScreenSlidePageFragment} per redeem offer.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
    	
        public ScreenSlidePagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            // Builds a new page fragment for the offer at this position; position must be below
            // getCount, which is the current list size.
            return ScreenSlidePageFragment.getRedeemInstance(redeemList.get(position));
        }

        @Override
        public int getCount() {
            return redeemList.size();
        }
        
        @Override
        public int getItemPosition(Object object) {
        	// Reports every page as gone, so FragmentStatePagerAdapter destroys and recreates all
        	// pages on each data change rather than keeping stale ones.
        	return POSITION_NONE;
        }
        
        @Override
        public CharSequence getPageTitle(int position) {
        	// Tab title is the offer name of the entry at that position.
        	return redeemList.get(position).getOfferName();
        }
    }

}
