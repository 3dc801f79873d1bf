package com.ixmelio.util;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;

import java.util.Arrays;

/**
 * Calls onLoadMore once each time the edge being watched comes within visibleThreshold items. It
 * then stays quiet until the item count grows or reset() is called.
 */
public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {
    private static final String TAG = LogTags.tag("EndlessRVScrollListener");
    // The current offset index of data you have loaded
    private int currentPage = 0;
    // The total number of items in the data set after the last load
    private int previousTotalItemCount = 0;
    // True if we are still waiting for the last set of data to load.
    private boolean loading = true;
    // Sets the starting page index
    private int startingPageIndex = 0;
    // The minimum amount of items to have below your current scroll position
    // before loading more.
    private int visibleThreshold;

    /**
     * reverse picks which visible edge position is measured, and whether only dy >= 0 or only dy
     * <= 0 scrolls are handled.
     */
    private boolean reverse;
    /**
     * invert swaps which check fires a load: the one that looks near position 0 or the one that
     * looks near the end of the data.
     */
    private boolean invert;

    private RecyclerView.LayoutManager layoutManager;

    /**
     * The threshold is in rows, e.g. span count 3 and factor 2 give 6 items.
     */
    public EndlessScrollListener(GridLayoutManager layoutManager, int visibleThresholdFactor, boolean reverse, boolean invert) {
        this.layoutManager = layoutManager;
        this.reverse = reverse;
        this.invert = invert;
        this.visibleThreshold = layoutManager.getSpanCount() * visibleThresholdFactor;
    }

    public EndlessScrollListener(LinearLayoutManager layoutManager, int visibleThreshold, boolean reverse, boolean invert) {
        this.layoutManager = layoutManager;
        this.reverse = reverse;
        this.invert = invert;
        this.visibleThreshold = visibleThreshold;
    }

    public EndlessScrollListener(StaggeredGridLayoutManager layoutManager, int visibleThreshold, boolean reverse,  boolean invert) {
        this.layoutManager = layoutManager;
        this.reverse = reverse;
        this.invert = invert;
        // Here too the threshold argument counts rows and is multiplied by the span count.
        this.visibleThreshold = layoutManager.getSpanCount() * visibleThreshold;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        // Without reverse only dy <= 0 passes; with reverse only dy >= 0 passes. dy == 0 passes in
        // both cases.
        if ((dy <= 0 || reverse) && (dy >= 0 || !reverse)) {
            int firstVisibleItemPosition = 0;
            int totalItemCount = layoutManager.getItemCount();
            if (layoutManager instanceof StaggeredGridLayoutManager) {
                int[] lastVisibleItemPositions;
                StaggeredGridLayoutManager layoutManager = (StaggeredGridLayoutManager)this.layoutManager;
                if (reverse)
                    lastVisibleItemPositions = layoutManager.findLastVisibleItemPositions(null);
                else
                    lastVisibleItemPositions = layoutManager.findFirstVisibleItemPositions(null);
                // Each span reports its own position, so sort them to get the smallest at index 0.
                // A span reporting -1 makes index 0 equal -1, and this pass is skipped.
                Arrays.sort(lastVisibleItemPositions);
                firstVisibleItemPosition = lastVisibleItemPositions[0];
            } else if (layoutManager instanceof LinearLayoutManager) {
                LinearLayoutManager layoutManager = (LinearLayoutManager)this.layoutManager;
                if (reverse)
                    firstVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
                else
                    firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
            }

            // Ignore No items visible case.
            if (firstVisibleItemPosition != -1) {
                // If the total item count is smaller than the previous one, assume the
                // list is invalidated and should be reset back to initial state
                if (totalItemCount < previousTotalItemCount) {
                    // A shrunk count means the data was replaced. The page restarts, and an empty
                    // list forces loading so that nothing fires until items arrive again.
                    this.currentPage = this.startingPageIndex;
                    this.previousTotalItemCount = totalItemCount;
                    if (totalItemCount == 0) {
                        this.loading = true;
                    }
                }
                // If it’s still loading, we check to see if the dataset count has
                // changed, if so we conclude it has finished loading and update the total item count.
                if (loading && (totalItemCount > previousTotalItemCount)) {
                    // Any growth while loading counts as the load finishing. A load that adds no
                    // items leaves loading true, so nothing fires again until the count changes or
                    // reset() is called.
                    loading = false;
                    previousTotalItemCount = totalItemCount;
                }

                // Check for bottom
                boolean isBottom =  firstVisibleItemPosition + visibleThreshold >= totalItemCount;
                // Check for top
                boolean isTopInvertBottom = firstVisibleItemPosition - visibleThreshold < 0;

                // If it isn’t currently loading, we check to see if we have breached
                // the visibleThreshold and need to reload more data.
                // If we do need to reload some more data, we execute onLoadMore to fetch the data.
                if (!loading) {
                    // Near-start check when reverse equals invert; near-end check otherwise.
                    // Example near end: position 45, threshold 6, total 50 gives 51 >= 50.
                    if (reverse) {
                        if(invert){
                            if (isTopInvertBottom){
                                // The page is incremented first, so the first call gets
                                // startingPageIndex + 1. loading is set after the call and blocks
                                // repeats until the count grows.
                                currentPage++;
                                onLoadMore(currentPage, totalItemCount, recyclerView);
                                loading = true;
                            }
                        } else {
                            if (isBottom) {
                                currentPage++;
                                onLoadMore(currentPage, totalItemCount, recyclerView);
                                loading = true;
                            }
                        }
                    } else {
                        if(invert){
                            if (isBottom){
                                currentPage++;
                                onLoadMore(currentPage, totalItemCount, recyclerView);
                                loading = true;
                            }
                        } else {
                            if (isTopInvertBottom) {
                                currentPage++;
                                onLoadMore(currentPage, totalItemCount, recyclerView);
                                loading = true;
                            }
                        }
                    }
                }
            }
        }
    }

    // Call this method whenever performing new searches
    public void reset() {
        // previousTotalItemCount 0 lets any non-empty result of the new search count as a finished
        // load.
        this.currentPage = this.startingPageIndex;
        this.previousTotalItemCount = 0;
        this.loading = true;
    }

    // Defines the process for the loading of new data to be implemented by the parent.
    public abstract void onLoadMore(int page, int totalItemsCount, RecyclerView view);
}
