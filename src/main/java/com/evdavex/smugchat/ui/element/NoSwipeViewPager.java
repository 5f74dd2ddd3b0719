/*
 * Both touch hooks are overridden to return false. The pager therefore never intercepts a drag
 * from its pages and never consumes a touch itself.
 */
package com.evdavex.smugchat.ui.element;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Pager that ignores touch swipes, so its pages change only through setCurrentItem (the
 * registration steps).
 */
public class NoSwipeViewPager extends ViewPager {

	public NoSwipeViewPager(Context context) {
		super(context);
	}

	public NoSwipeViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Never taking the touch leaves it to the page's own views.
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false also hands a touch on the pager's own area back to its parent.
		return false;
	}
}
