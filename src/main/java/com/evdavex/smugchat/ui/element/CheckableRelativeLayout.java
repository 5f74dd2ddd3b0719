/*
 * A checked flag is set through the Checkable calls a ListView makes. A change rebuilds the
 * drawable state, and onCreateDrawableState adds state_checked to it while the flag is on. Every
 * setChecked call also copies the flag down the view tree, and toggle simply flips it through
 * setChecked.
 */
package com.evdavex.smugchat.ui.element;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.RelativeLayout;

/**
 * List row root that a ListView in a choice mode can check. The checked state shows in the
 * drawable state (state_checked) of the row and of children that duplicate the parent state, and
 * is passed on to checkable children such as a row's check box.
 */
public class CheckableRelativeLayout extends RelativeLayout implements Checkable {

	private static final int[] CHECKED_STATE_SET = { android.R.attr.state_checked };

	private boolean checked;

	public CheckableRelativeLayout(Context context) {
		super(context);
	}

	public CheckableRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CheckableRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean isChecked() {
		return checked;
	}

	@Override
	public void setChecked(boolean checked) {
		// The drawable state is refreshed only on a real change. The children are set on every
		// call, outside the check, so a recycled row's check box is updated even when this
		// layout's own flag did not change.
		if (this.checked != checked) {
			this.checked = checked;
			refreshDrawableState();
		}
		setCheckedChildren(this, checked);
	}

	@Override
	public void toggle() {
		setChecked(!checked);
	}

	@Override
	protected int[] onCreateDrawableState(int extraSpace) {
		// One extra slot is asked for so that mergeDrawableStates has room to append
		// state_checked.
		final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
		if (checked) {
			mergeDrawableStates(drawableState, CHECKED_STATE_SET);
		}
		return drawableState;
	}

	/**
	 * This walks the tree depth first. A Checkable child is set and not descended into, so any
	 * checkables inside it are left to that child. Plain view groups are searched further.
	 */
	private static void setCheckedChildren(ViewGroup group, boolean checked) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof Checkable) {
				((Checkable) child).setChecked(checked);
			} else if (child instanceof ViewGroup) {
				setCheckedChildren((ViewGroup) child, checked);
			}
		}
	}
}
