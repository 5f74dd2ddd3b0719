/*
 * A pager page fragment that shows one of three layouts, chosen by the argument it was built with:
 * an earn goal, a redeem offer, or, with neither, a plain store page. onCreate reads the info
 * object from the arguments and then from saved state, so it survives recreation, and onCreateView
 * picks the layout from whichever field is set. While resumed, the fragment listens for a local
 * points-update broadcast. On each one it saves points through the application, refreshes the
 * points label through an asynchronous API call, and rebroadcasts a redeem-info update. Goal pages
 * also start three arrow frame animations and send footer taps to the home activity's invite
 * screen.
 */
package com.evdavex.smugchat.ui.frag;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evdavex.smugchat.R;
import com.evdavex.smugchat.SmugApplication;
import com.evdavex.smugchat.info.obj.EarnInfo;
import com.evdavex.smugchat.info.obj.RedeemInfo;
import com.evdavex.smugchat.net.SmugApiConnector;
import com.evdavex.smugchat.net.SmugApiConnector.PointsHandler;
import com.evdavex.smugchat.ui.activity.HomeActivity;
import com.evdavex.smugchat.ui.frag.RedeemFragment.RedeemFragmentListener;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

public class ScreenSlidePageFragment extends Fragment {

	/**
	 * A single receiver instance is kept so the object registered in onResume is the same one
	 * unregistered in onPause.
	 */
	private PointsReceiver pointsReceiver = new PointsReceiver();
	private AnimationDrawable arrow1Animation;
	private AnimationDrawable arrow2Animation;
	private AnimationDrawable arrow3Animation;
	private EarnInfo earnInfo;
	private RedeemInfo redeemInfo;
	/**
	 * Assigned only in setRedeemViews, so it stays null on goal and store pages; the points
	 * callback relies on that to do nothing there.
	 */
	private TextView userPoints;
	public static final String ARG_REDEEM_INFO = "RedeemInfo";
	public static final String ARG_EARN_INFO = "EarnInfo";

	/**
	 * Only the redeem key is put in the arguments, so onCreate fills redeemInfo and onCreateView
	 * picks the redeem layout.
	 */
	public static ScreenSlidePageFragment getRedeemInstance(RedeemInfo info) {
		Bundle args = new Bundle();
		args.putParcelable(ARG_REDEEM_INFO, info);
		ScreenSlidePageFragment fragment = new ScreenSlidePageFragment();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * With no arguments both info fields stay null, and onCreateView falls through to the store
	 * layout.
	 */
	public static ScreenSlidePageFragment getStoreInstance() {
		return new ScreenSlidePageFragment();
	}

	/**
	 * Factory method for this fragment class. Constructs a new fragment showing
	 * the given earn goal.
	 */
	public static ScreenSlidePageFragment getEarnInstance(EarnInfo info) {
		Bundle bundle = new Bundle();
		bundle.putParcelable(ARG_EARN_INFO, info);
		ScreenSlidePageFragment fragment = new ScreenSlidePageFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			// Because of the else-if, a bundle holding both keys would load only the earn info.
			if (args.containsKey(ARG_EARN_INFO)) {
				earnInfo = args.getParcelable(ARG_EARN_INFO);
			} else if (args.containsKey(ARG_REDEEM_INFO)) {
				redeemInfo = args.getParcelable(ARG_REDEEM_INFO);
			}
		}

		// Saved state is read after the arguments, so its values override them;
		// onSaveInstanceState writes the same two keys.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey(ARG_EARN_INFO))
				earnInfo = savedInstanceState.getParcelable(ARG_EARN_INFO);
			if (savedInstanceState.containsKey(ARG_REDEEM_INFO))
				redeemInfo = savedInstanceState.getParcelable(ARG_REDEEM_INFO);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Earn is checked first, then redeem, then store. For example, a fragment from
		// getStoreInstance has both fields null and inflates store_fragment.
		return earnInfo != null ? setGoalViews(inflater, container)
				: redeemInfo != null ? setRedeemViews(inflater, container)
						: setStoreView(inflater, container);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The receiver is registered here and removed in onPause, so points broadcasts reach this
		// page only while it is resumed.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				pointsReceiver,
				new IntentFilter("com.evdavex.smugchat.UPDATE_POINTS"));
	}

	@Override
	public void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(getActivity())
				.unregisterReceiver(pointsReceiver);
	}

	private ViewGroup setGoalViews(LayoutInflater inflater, ViewGroup container) {
		ViewGroup rootView = (ViewGroup) inflater.inflate(
				R.layout.featured_goals, container, false);
		if (rootView != null) {
			((TextView) rootView.findViewById(R.id.goal_title))
					.setText(earnInfo.getTitle());
			((TextView) rootView.findViewById(R.id.goal_description))
					.setText(earnInfo.getDescription());
			((TextView) rootView.findViewById(R.id.goal_progress))
					.setText(earnInfo.getProgress());
			((TextView) rootView.findViewById(R.id.points))
					.setText(earnInfo.getPointsLabel());
			((TextView) rootView.findViewById(R.id.goal_points))
					.setText(earnInfo.getPointsValue());
			// setupAnimation must run before startAnimation, because it fills the three drawable
			// fields that startAnimation starts.
			setupAnimation(rootView);
			startAnimation();
		}
		return rootView;
	}

	private ViewGroup setRedeemViews(LayoutInflater inflater,
			ViewGroup container) {
		ViewGroup rootView = (ViewGroup) inflater.inflate(
				R.layout.redeem_fragment, container, false);
		if (rootView != null) {
			userPoints = (TextView) rootView
					.findViewById(R.id.redeem_user_points);
			// Called after userPoints is assigned, so the asynchronous callback has a label to
			// write into.
			updatePoints();
			((TextView) rootView.findViewById(R.id.redeem_value))
					.setText(redeemInfo.getCashValue());
			((TextView) rootView.findViewById(R.id.redeem_name))
					.setText(redeemInfo.getOfferName());
			((TextView) rootView.findViewById(R.id.redeem_description))
					.setText(redeemInfo.getOfferDescription());
			((TextView) rootView.findViewById(R.id.redeem_points_amount))
					.setText(redeemInfo.getPoints());
			ImageView offerImage = (ImageView) rootView
					.findViewById(R.id.redeem_logo);
			// Only image strings containing "http" are handed to Picasso; otherwise the logo view
			// is left as inflated.
			if (redeemInfo.getOfferImage() != null
					&& redeemInfo.getOfferImage().contains("http"))
				Picasso.with(getActivity())
						.load(redeemInfo.getOfferImage()).into(offerImage);
			rootView.findViewById(R.id.redeem_button).setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							// The tap is forwarded only when the host activity implements
							// RedeemFragmentListener; otherwise it does nothing.
							if (getActivity() instanceof RedeemFragmentListener)
								((RedeemFragmentListener) getActivity())
										.offerAlert(redeemInfo);
						}
					});
		}
		return rootView;
	}

	private ViewGroup setStoreView(LayoutInflater inflater, ViewGroup container) {
		ViewGroup rootView = (ViewGroup) inflater.inflate(
				R.layout.store_fragment, container, false);
		return rootView;
	}

	/**
	 * Does nothing while detached. Otherwise it builds a connector on the application's network
	 * spool and requests the user's points; only the handlePoints callback does any work.
	 */
	public void updatePoints() {
		if (getActivity() != null) {
			SmugApiConnector connector = new SmugApiConnector(getActivity(),
					((SmugApplication) getActivity().getApplication())
							.getNetworkSpool());
			connector.getUserPoints(new PointsHandler() {
				@Override
				public void handleCountryUser(HashMap<String, String> hash,
						Boolean success) {
				}
				@Override
				public void handleGivenPoints(String maxPoint,
						Boolean success) {
				}
				@Override
				public void handlePoints(final String points, String totalPoints) {
					// Only redeem pages have a points label
					if (userPoints == null)
						return;
					// Posting to the label runs the update on the UI thread. The activity is
					// checked again inside because getString needs an attached fragment by the
					// time the runnable runs.
					userPoints.post(new Runnable() {
						@Override
						public void run() {
							if (getActivity() != null)
								userPoints.setText(String.format(
										getString(R.string.YOUR_POINTS), points));
						}
					});
				}
			});
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Only non-null info is written, so the containsKey checks in onCreate restore just what
		// was present.
		if (redeemInfo != null)
			outState.putParcelable(ARG_REDEEM_INFO, redeemInfo);
		if (earnInfo != null)
			outState.putParcelable(ARG_EARN_INFO, earnInfo);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Requires setupAnimation to have filled the three fields first.
	 */
	public void startAnimation() {
		arrow1Animation.start();
		arrow2Animation.start();
		arrow3Animation.start();
	}

	public void setupAnimation(View v) {
		RelativeLayout footer = (RelativeLayout) v
				.findViewById(R.id.goals_footer);
		ImageView arrow1 = (ImageView) v.findViewById(R.id.goals_arrow1);
		ImageView arrow2 = (ImageView) v.findViewById(R.id.goals_arrow2);
		ImageView arrow3 = (ImageView) v.findViewById(R.id.goals_arrow3);
		// The casts require each arrow ImageView's drawable to be an AnimationDrawable.
		arrow1Animation = (AnimationDrawable) arrow1.getDrawable();
		arrow2Animation = (AnimationDrawable) arrow2.getDrawable();
		arrow3Animation = (AnimationDrawable) arrow3.getDrawable();
		// The footer opens the invite screen only when the host is a HomeActivity.
		footer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Activity act = getActivity();
				if (act instanceof HomeActivity)
					((HomeActivity) getActivity()).goToInvite();
			}
		});
	}

	private class PointsReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				Bundle bundle = intent.getExtras();
				// Only the presence of the "points" extra matters; its value is never read. The
				// order is: save points, refresh the label, then notify UPDATE_REDEEM_INFO
				// listeners.
				if (bundle != null && bundle.containsKey("points")) {
					((SmugApplication) getActivity().getApplication())
							.saveSmugPoints();
					updatePoints();
					LocalBroadcastManager
							.getInstance(getActivity())
							.sendBroadcast(
									new Intent(
											"com.evdavex.smugchat.UPDATE_REDEEM_INFO"));
				}
			}
		}
	}
}
