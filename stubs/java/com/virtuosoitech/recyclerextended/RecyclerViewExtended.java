// Stand-in for the outside recyclerextended library: written from its callers in this app.
package com.virtuosoitech.recyclerextended;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/** A RecyclerView whose ContinueFetchRecyclerAdapter asks for more items at the end of the list. */
public class RecyclerViewExtended extends RecyclerView {

    public RecyclerViewExtended(Context context) {
        super(context);
    }

    /**
     * Counts itemCount items and a loading row after them. onLoadMore is called once when the last
     * visibleThreshold rows come into view, and again only after notifyDataSetChanged(int) has
     * grown the list.
     */
    public abstract static class ContinueFetchRecyclerAdapter<VH extends ViewHolder> extends Adapter<VH> {

        private int itemCount;
        private boolean loading;

        public ContinueFetchRecyclerAdapter(RecyclerViewExtended recyclerView, int itemCount, int visibleThreshold, final OnLoadMoreListener onLoadMoreListener) {
            this.itemCount = itemCount;
            recyclerView.addOnScrollListener(new OnScrollListener() {
                @Override
                public void onScrolled(@NonNull RecyclerView view, int dx, int dy) {
                    int last = ((LinearLayoutManager) view.getLayoutManager()).findLastVisibleItemPosition();
                    if (!loading && last >= 0 && last >= getItemCount() - visibleThreshold) {
                        loading = true;
                        onLoadMoreListener.onLoadMore();
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return itemCount + 1;
        }

        public void notifyDataSetChanged(int itemCount) {
            if (itemCount > this.itemCount) {
                loading = false;
            }
            this.itemCount = itemCount;
            notifyDataSetChanged();
        }

        /** The loading row shows its indeterminate spinner as inflated: there is nothing to bind. */
        public void bindLoadingView(ViewHolder holder) {
        }

        public static class LoadingViewHolder extends ViewHolder {
            public LoadingViewHolder(View itemView) {
                super(itemView);
            }
        }
    }
}
