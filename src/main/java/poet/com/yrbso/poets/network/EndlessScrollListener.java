package poet.com.yrbso.poets.network;

import android.widget.AbsListView;

/**
 * Scroll listener for paged lists that asks the subclass for the next page when the user nears the
 * end.
 */
public abstract class EndlessScrollListener implements AbsListView.OnScrollListener {

    /**
     * Load the next page when at most this many items remain below the visible ones.
     */
    private int visibleThreshold = 1;
    private int currentPage = 0;
    /**
     * Starts at 29 so the first rise above 29 items counts as the first loaded page.
     */
    private int previousTotal = 29;
    private boolean loading = true;
    private int initialPage = 0;


    /**
     * Resets the page count when the list shrinks, counts a page each time new items arrive,
     * and calls onLoadMore() once the end of the list comes within visibleThreshold items,
     * setting loading to prevent duplicated loading.
     * @param view The corresponding list view
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // A shrunken list means the data was reset, so paging restarts from initialPage.
        if ( loading == false && totalItemCount < previousTotal ){
            this.currentPage = initialPage;
            this.previousTotal = totalItemCount;
            // An empty list is treated as a load already in progress, waiting for items to arrive.
            if ( totalItemCount == 0 ) { this.loading = true; }
        }

        // Growth past the previous total marks the pending load as finished and counts one page.
        if ( loading == true && ( totalItemCount > previousTotal )){
            loading = false;
            previousTotal = totalItemCount;
            currentPage++;
        }

        // E.g. total 30, visible 10, first visible 19: 30 - 10 = 20 <= 19 + 1, so the next page is
        // requested.
        if ( !loading && ( totalItemCount - visibleItemCount ) <= ( firstVisibleItem + visibleThreshold )){
            onLoadMore(currentPage + 1, totalItemCount);
            // Set after the call so this is not triggered again until the item count grows.
            loading = true;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    /**
     * Called with the page to fetch (current page + 1) and the item count at that time.
     */
    public abstract void onLoadMore(int page, int totalItemCount);


}
