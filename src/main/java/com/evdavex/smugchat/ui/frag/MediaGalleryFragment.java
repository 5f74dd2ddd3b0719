/*
 * Shows media as a ViewPager of panes above a horizontal HListView of thumbnails, and keeps both
 * on the same position. Adapters and listeners can be set before or after the view exists: the
 * setters store them in fields, and onViewCreated attaches whatever was stored and restores the
 * last position. Tapping a thumbnail and swiping to a page both go through scrollTo, which
 * notifies the focus listener, moves both widgets, pauses playback in the pane adapter and records
 * the position. The add button is visible only while an add listener is set.
 */
package com.evdavex.smugchat.ui.frag;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.evdavex.smugchat.R;
import com.evdavex.smugchat.ui.adapter.MediaPaneAdapter;
import com.evdavex.smugchat.ui.adapter.MediaThumbnailAdapter;
import com.squareup.picasso.Picasso;

import it.sephiroth.android.library.widget.AdapterView;
import it.sephiroth.android.library.widget.HListView;

public class MediaGalleryFragment extends Fragment {

	private PagerAdapter mPagerAdapter;
	private BaseAdapter mBaseAdapter;

	/**
	 * Last position passed to scrollTo; onViewCreated replays it, so a position chosen before the
	 * view existed still takes effect.
	 */
	private int scrollHere = 0;
	private HListView scroller;
	private ImageView adder;
	private ViewPager pager;

	private OnPageFocusedListener mOnPageSelectedListener;
	private OnAddClickedListener mOnAddClickedListener;

	/**
	 * The tag is the runtime class's simple name, and the message is built with String.format, so
	 * logThis must be a format string matching the arguments.
	 */
	void LOGV(String logThis, Object... stuff) {
		String key = this.getClass().getSimpleName();
		Log.v(key, String.format(logThis, stuff));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.media_gallery, container, false);
	}

	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);
		this.pager = (ViewPager) v.findViewById(R.id.mediaGallery_pager);
		this.scroller = (HListView) v.findViewById(R.id.mediaGallery_previews);
		this.adder = (ImageView) v.findViewById(R.id.mediaGallery_addMore);

		this.adder.setBackgroundColor(Color.TRANSPARENT);
		// Keeps up to ten pages on each side of the current one alive instead of destroying them
		// when they go off screen.
		pager.setOffscreenPageLimit(10);

		if (mOnAddClickedListener != null) {
			adder.setVisibility(View.VISIBLE);
		} else {
			adder.setVisibility(View.GONE);
		}

		scroller.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View view, int position, long id) {
				scrollTo(position);
			}
		});

		adder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mOnAddClickedListener != null) {
					mOnAddClickedListener.onAddClicked(MediaGalleryFragment.this);
				}
			}
		});

		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int i, float v, int i2) {
			}

			@Override
			public void onPageSelected(int i) {
				scrollTo(i);
			}

			@Override
			public void onPageScrollStateChanged(int i) {
			}
		});

		if (mBaseAdapter != null) {
			scroller.setAdapter(mBaseAdapter);
		}
		if (mPagerAdapter != null) {
			pager.setAdapter(mPagerAdapter);
		}

		// Runs after both adapters are attached so the replayed position can be applied; on a
		// first start this is position 0.
		this.scrollTo(scrollHere);

		Picasso.with(getActivity())
				.load(R.drawable.ic_add_image)
				.resize(260, 260)
				.centerCrop()
				.into(adder);
	}

	/**
	 * The single path for changing position. The null checks let it run before the view exists, in
	 * which case only the listener, the pause and scrollHere take effect.
	 */
	public void scrollTo(int position) {
		if (mOnPageSelectedListener != null) {
			mOnPageSelectedListener.onPageFocused(position);
		}
		if (pager != null) {
			pager.setCurrentItem(position, true);
		}
		if (scroller != null) {
			scroller.smoothScrollToPosition(position);
		}
		// mPagerAdapter is assigned only by setPaneAdapter, which takes a MediaPaneAdapter, so
		// this cast holds.
		if (mPagerAdapter != null) {
			((MediaPaneAdapter) mPagerAdapter).pauseCurrentPlay();
		}

		this.scrollHere = position;
	}

	/**
	 * Reads the pager directly, so this needs onViewCreated to have run; getCurrentPosition
	 * returns the same value.
	 */
	public int getCurrentItemPosition() {
		return pager.getCurrentItem();
	}

	/**
	 * Zero until the thumbnail strip has been laid out.
	 */
	public int getPreviewHeight() {
		return scroller.getHeight();
	}

	/**
	 * Stored even without a view so that onViewCreated can attach it later.
	 */
	public void setPreviewAdapter(MediaThumbnailAdapter adapter) {
		if (scroller != null) scroller.setAdapter(adapter);
		mBaseAdapter = adapter;
	}

	public void setPaneAdapter(MediaPaneAdapter adapter) {
		if (pager != null) pager.setAdapter(adapter);
		mPagerAdapter = adapter;
	}

	public void setOnAddClickedListener(OnAddClickedListener l) {
		this.mOnAddClickedListener = l;

		if (adder != null) {
			if (l == null) {
				adder.setVisibility(View.GONE);
			} else {
				adder.setVisibility(View.VISIBLE);
			}
		}
	}

	public void setOnPageFocusedListener(OnPageFocusedListener l) {
		this.mOnPageSelectedListener = l;
	}

	public int getCurrentPosition() {
		return pager.getCurrentItem();
	}

	public interface OnAddClickedListener {
		public void onAddClicked(MediaGalleryFragment frag);
	}

	public interface OnPageFocusedListener {
		public void onPageFocused(int position);
	}
}
