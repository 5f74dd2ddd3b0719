/*
 * It adds nothing to ViewPager. It only provides the constructors used from code and by XML layout
 * inflation.
 */
package com.evdavex.smugchat.ui.element;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The app's swipeable pager, used by the home tabs, the earn goals and the redeem offers. Unlike
 * NoSwipeViewPager it leaves swiping on.
 */
public class CustomViewPager extends ViewPager {

	public CustomViewPager(Context context) {
		super(context);
	}

	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
