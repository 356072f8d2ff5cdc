// Stand-in for the outside recyclerextended library: written from its callers in this app.
package com.virtuosoitech.recyclerextended;

/** Told when a RecyclerViewExtended list is scrolled to its end. */
public interface OnLoadMoreListener {
    void onLoadMore();
}
