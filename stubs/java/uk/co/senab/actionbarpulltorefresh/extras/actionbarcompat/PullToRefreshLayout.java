/*
 * Stand-in for ActionBar-PullToRefresh's PullToRefreshLayout: a FrameLayout that starts a refresh
 * when its pullable children are scrolled to the top and are pulled down far enough, and shows a
 * progress bar along its top edge until setRefreshComplete().
 */
package uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.util.List;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class PullToRefreshLayout extends FrameLayout {

	/** How far, in dp, a pull must go to start a refresh. */
	private static final int PULL_DISTANCE_DP = 64;

	private final int touchSlop;
	private final float pullDistance;

	private List<View> pullable;
	private OnRefreshListener listener;
	private ProgressBar progress;

	private boolean refreshing;
	/** Where the pull being followed began, or -1 when no pull is followed. */
	private float startY = -1;

	public PullToRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		pullDistance = PULL_DISTANCE_DP * context.getResources().getDisplayMetrics().density;
	}

	/** Called by ActionBarPullToRefresh.SetupWizard.setup. */
	public void setup(Context context, List<View> pullable, OnRefreshListener listener) {
		this.pullable = pullable;
		this.listener = listener;
		progress = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		progress.setIndeterminate(true);
		progress.setVisibility(View.GONE);
		addView(progress, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
	}

	public void setRefreshComplete() {
		refreshing = false;
		if (progress != null) {
			progress.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			beginPull(event);
			return false;
		}
		return startY >= 0 && event.getY() - startY > touchSlop;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				beginPull(event);
				return startY >= 0;
			case MotionEvent.ACTION_UP:
				if (startY >= 0 && event.getY() - startY >= pullDistance) {
					startRefresh();
				}
				startY = -1;
				return true;
			case MotionEvent.ACTION_CANCEL:
				startY = -1;
				return true;
			default:
				return startY >= 0;
		}
	}

	/**
	 * A pull is followed only when set up with pullable children, not refreshing, and none of
	 * them can scroll up.
	 */
	private void beginPull(MotionEvent event) {
		startY = -1;
		if (pullable == null || pullable.isEmpty() || refreshing) {
			return;
		}
		for (View child : pullable) {
			if (child.canScrollVertically(-1)) {
				return;
			}
		}
		startY = event.getY();
	}

	private void startRefresh() {
		refreshing = true;
		progress.setVisibility(View.VISIBLE);
		listener.onRefreshStarted(this);
	}
}
