/*
 * Pairs a full-size media pager with a horizontal strip of previews, each fed by an adapter the
 * caller supplies. Tapping a preview moves the pager to the same position and scrolls the strip to
 * it, so both adapters must list the items in the same order.
 */
package com.evdavex.smugchat.ui.element;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

import com.evdavex.smugchat.R;

import it.sephiroth.android.library.widget.AdapterView;
import it.sephiroth.android.library.widget.HListView;

public class MediaGallery extends RelativeLayout {

	final ViewPager pager;
	final HListView previews;

	public MediaGallery(Context ctx) {
		this(ctx, null);
	}

	public MediaGallery(Context ctx, AttributeSet attr) {
		super(ctx, attr);
		LayoutInflater.from(ctx).inflate(R.layout.elem_media_gallery, this);

		pager = (ViewPager) findViewById(R.id.mediaGallery_pager);
		previews = (HListView) findViewById(R.id.mediaGallery_previews);

        previews.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                pager.setCurrentItem(position);
                previews.smoothScrollToPosition(position);
            }
        });
	}

	/**
	 * The index comes straight from the pager; setCurrentIndex moves only the pager and does not
	 * scroll the preview strip to match.
	 */
	public int getCurrentIndex() {
		return pager.getCurrentItem();
	}

	public void setCurrentIndex(int idx) {
		pager.setCurrentItem(idx);
	}

	public void setPreviewAdapter(BaseAdapter b) {
		previews.setAdapter(b);
	}

	public void setGalleryAdapter(PagerAdapter p) {
		pager.setAdapter(p);
	}
}
