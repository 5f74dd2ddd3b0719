/*
 * A ListView that asks registered handlers for the next page when scrolling nears the end of the
 * list. Its scroll listener holds a loading flag: after a request, it waits until the item count
 * grows before it allows another. Each growth advances the page counter by one. If the count never
 * grows after a request, no further requests are made.
 */
package com.evdavex.smugchat.ui.element;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;

public class EndlessScrollView extends ListView {
    final private ArrayList<EndlessScrollHandler> scrollHandlers;

    public EndlessScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);

        scrollHandlers = new ArrayList<EndlessScrollHandler>();

        // Reads attribute index 0 as the threshold unless it is a framework attribute, defaulting
        // to 5. attrs must be non-null.
        int scrollItems = (attrs.getAttributeNameResource(0) >>> 24) == 0x01
                ? 5 : attrs.getAttributeIntValue(0, 5);

        setOnScrollListener(new EndlessScrollListener(this, scrollItems));
    }

    public void registerEndlessScrollListener(EndlessScrollHandler hand) {
        scrollHandlers.add(hand);
    }

    public void unregisterEndlessScrollListener(EndlessScrollHandler hand) {
        if (scrollHandlers.contains(hand)) {
            scrollHandlers.remove(hand);
        }
    }

    /**
     * Every handler gets this list's adapter and the same page number, in the order the handlers
     * were registered.
     */
    protected void fetchPage(int pageNum) {
        for (EndlessScrollHandler hand : scrollHandlers) {
            hand.loadPage(getAdapter(), pageNum);
        }
    }

    private static class EndlessScrollListener implements AbsListView.OnScrollListener {

        private int visibleThreshold = 5;
        private int currentPage = 0;
        private int previousTotal = 0;
        private boolean loading = true;

        private final EndlessScrollView scrollView;
        public EndlessScrollListener(EndlessScrollView scroll, int visibleThreshold) {
            this.visibleThreshold = visibleThreshold;
            scrollView = scroll;
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {

            // The flag starts true, so the first growth in item count (for example, from 0 to 20)
            // clears it and counts as page 1 without a request.
            if (loading) {
                if (previousTotal < totalItemCount) {
                    loading = false;
                    previousTotal = totalItemCount;
                    currentPage++;
                }
            }
            // Fires when the last item is within the threshold. For example, with 20 items, 8
            // visible and a threshold of 5, it asks for page 2 once firstVisibleItem reaches 7.
            if (!loading && (totalItemCount - visibleItemCount)<=(firstVisibleItem + visibleThreshold) &&
                totalItemCount >= visibleItemCount) {
                Log.d("EndlessScroll", "Trying to call the EndlessScrollListener thingy");
                loadPage(currentPage+1);
                loading = true;
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

        protected void loadPage(int page) {
            scrollView.fetchPage(page);
        }
    }

    public interface EndlessScrollHandler {
       void loadPage(ListAdapter adapter, int pageNum);
    }

}
