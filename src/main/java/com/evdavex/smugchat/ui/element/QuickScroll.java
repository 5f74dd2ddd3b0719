/*
 * init binds the list and the Scrollable and creates the indicator TextView once, attaching it to
 * the parent. Each down or move then maps the finger's height to a row, selects the position
 * getScrollPosition gives for it and places the indicator with getIndicatorForPosition's text. Up
 * or cancel hides the indicator. Before init, touches are ignored and the colour, size and text
 * setters do nothing, so those setters must be called after init.
 */
package com.evdavex.smugchat.ui.element;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Letter-index fast scroller laid over the index sidebar beside a list. Touching or dragging along
 * its height jumps the list to the row at the same fraction of the list, and shows the row's index
 * text (from the Scrollable) in an indicator box. The box is added to this view's parent, which
 * must be a RelativeLayout or FrameLayout. With TYPE_INDICATOR it follows the finger just left of
 * the scroller; with TYPE_POPUP it shows in the middle of the parent. STYLE_NONE draws no scroll
 * bar of its own.
 */
public class QuickScroll extends View {

	public static final int TYPE_POPUP = 0;
	public static final int TYPE_INDICATOR = 1;

	public static final int STYLE_NONE = 0;

	/**
	 * What the scroller asks of the list's adapter. Plain lists pass a groupposition of 0.
	 */
	public interface Scrollable {
		/**
		 * The index text shown for the row, e.g. its first letter.
		 */
		String getIndicatorForPosition(int childposition, int groupposition);

		/**
		 * The list position to jump to for the row.
		 */
		int getScrollPosition(int childposition, int groupposition);
	}

	/**
	 * Width of the touch strip when the layout leaves it to the view, the same as the sidebar.
	 */
	private static final int DEFAULT_WIDTH_DP = 20;

	private int type = TYPE_INDICATOR;
	private ListView list;
	private Scrollable scrollable;
	private TextView indicator;

	public QuickScroll(Context context) {
		super(context);
	}

	public QuickScroll(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The list's adapter may be set later; it is read at each touch. The style is accepted for
	 * STYLE_NONE only, so it is not kept.
	 */
	public void init(int type, ListView list, Scrollable scrollable, int style) {
		this.type = type;
		this.list = list;
		this.scrollable = scrollable;

		// The box is built only once. A second init call changes the list, Scrollable and type but
		// does not add another box to the parent.
		if (indicator == null) {
			indicator = new TextView(getContext());
			indicator.setGravity(Gravity.CENTER);
			indicator.setVisibility(View.INVISIBLE);
			setIndicatorColor(Color.GRAY, Color.DKGRAY, Color.WHITE);
			// If the view has no parent yet, the indicator is created but never added anywhere, so
			// it never appears. init therefore has to run after this view is in its layout.
			if (getParent() instanceof ViewGroup) {
				((ViewGroup) getParent()).addView(indicator, new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			}
		}
	}

	/**
	 * Size of the indicator text, in the given TypedValue unit (1 is dip).
	 */
	public void setTextSize(int unit, float size) {
		if (indicator != null) {
			indicator.setTextSize(unit, size);
		}
	}

	/**
	 * Makes the indicator a square this many ems wide, whatever its text.
	 */
	public void setFixedSize(int sizeEms) {
		if (indicator != null) {
			indicator.setEms(sizeEms);
			indicator.setSingleLine(true);
		}
	}

	public void setIndicatorColor(int background, int border, int text) {
		if (indicator != null) {
			GradientDrawable box = new GradientDrawable();
			box.setColor(background);
			// The border is 2 dp and the corner radius 4 dp, both converted to pixels by dp.
			box.setStroke(dp(2), border);
			box.setCornerRadius(dp(4));
			indicator.setBackgroundDrawable(box);
			indicator.setTextColor(text);
		}
	}

	private int dp(int value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// An exact width from the layout is used as given. Otherwise the width is 20 dp, reduced
		// to any AT_MOST limit by resolveSize.
		int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY
				? MeasureSpec.getSize(widthMeasureSpec)
				: resolveSize(dp(DEFAULT_WIDTH_DP), widthMeasureSpec);
		setMeasuredDimension(width, getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Nothing can be jumped to before init, with an empty list, or before layout. A height of
		// 0 would also divide by zero below, so the touch is left to other views.
		if (list == null || scrollable == null || list.getCount() == 0 || getHeight() == 0) {
			return false;
		}
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				// The finger's height is a fraction of the list: the middle of the strip is the
				// middle row.
				float y = Math.max(0, Math.min(event.getY(), getHeight() - 1));
				int count = list.getCount();
				// For example, with a height of 400, 50 rows and y of 200: 200/400*50 gives row
				// 25. At the bottom edge, y is 399, giving 49.875 and so row 49.
				int position = Math.min(count - 1, (int) (y / getHeight() * count));
				// The list jumps to whatever getScrollPosition returns for the sampled row, while
				// the indicator shows the text for the sampled row itself.
				list.setSelection(scrollable.getScrollPosition(position, 0));
				showIndicator(scrollable.getIndicatorForPosition(position, 0), y);
				// This stops ancestors from intercepting the rest of the gesture, so a drag keeps
				// scrolling the index instead of being taken by a scrolling parent.
				getParent().requestDisallowInterceptTouchEvent(true);
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (indicator != null) {
					indicator.setVisibility(View.INVISIBLE);
				}
				// Up and cancel are consumed. Any other action, such as a second pointer going
				// down, returns false.
				return true;
		}
		return false;
	}

	private void showIndicator(String text, float y) {
		if (indicator == null) {
			return;
		}
		indicator.setText(text);
		// Measuring without limits gives the size the text wants. That size is needed here because
		// the box may not have been laid out yet.
		indicator.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		int w = indicator.getMeasuredWidth();
		int h = indicator.getMeasuredHeight();
		// Positions are in the parent's coordinates; the box itself sits at its top left.
		if (type == TYPE_POPUP) {
			View parent = (View) getParent();
			indicator.setX((parent.getWidth() - w) / 2f);
			indicator.setY((parent.getHeight() - h) / 2f);
		} else {
			// The box sits 8 dp left of the scroller, its centre at the finger, clamped within the
			// scroller's height. For example, with top 100, height 400, a box 40 high and y 10:
			// 100 + max(0, min(-10, 360)) gives 100.
			indicator.setX(getLeft() - w - dp(8));
			indicator.setY(getTop() + Math.max(0, Math.min(y - h / 2f, getHeight() - h)));
		}
		indicator.setVisibility(View.VISIBLE);
		// This draws the box above its siblings in the parent, such as the list.
		indicator.bringToFront();
	}
}
