/*
 * Callbacks for scroll state changes, a page settling, and a page being scrolled by the user or
 * otherwise.
 */
package com.rennemex.bmoji.view;

public interface PageScrollListener {
    /**
     * @param scrollState the current ScrollState
     */
    void onScrollStateChanged(ScrollState scrollState);

    void onPageSettled();

    void onPageScrolled(int scrollingPageIndex, boolean isScrollingByUser, boolean isTopPageVisible);
}
