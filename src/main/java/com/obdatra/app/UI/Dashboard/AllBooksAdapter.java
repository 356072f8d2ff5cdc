/*
 * Feeds a two-column grid of book covers, inserting an ad cell after every four books and a
 * loading row at the end for the extended recycler's fetch-more behaviour. getItemViewType decides
 * what each position holds, getItemCount adds the ad slots, and onBindViewHolder maps an adapter
 * position back to a book index before binding. Tapping a cover opens the purchased-book screen or
 * the detail screen, depending on the book's purchased flag. addItems appends a fetched page, but
 * only when that page was requested for the same list type.
 */
package com.obdatra.app.UI.Dashboard;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.android.volley.toolbox.NetworkImageView;
import com.obdatra.app.Business.GoogleAds.BannerAdManager;
import com.obdatra.app.Business.ServerConnector.VolleyGet;
import com.obdatra.app.Model.CustomObjects.BookObject;
import com.obdatra.app.Model.CustomObjects.PurchasedBookObject;
import com.obdatra.app.Model.DatabaseAccess.PurchasedBooksDataManager;
import com.obdatra.app.R;
import com.obdatra.app.UI.BookDetail.NotPurchased.BookActivity;
import com.obdatra.app.UI.BookDetail.PurchasedBooks.PurchasedBooksActivity;
import com.google.android.gms.ads.AdView;
import com.virtuosoitech.recyclerextended.OnLoadMoreListener;
import com.virtuosoitech.recyclerextended.RecyclerViewExtended;

import java.util.ArrayList;

public class AllBooksAdapter extends RecyclerViewExtended.ContinueFetchRecyclerAdapter<RecyclerView.ViewHolder> {

    /**
     * This is the same list object the caller passed in, not a copy, so addItems also grows the
     * caller's list.
     */
    private ArrayList<BookObject> bookList;
    private Context context;

    /**
     * Each ad follows four books, so ads take every fifth adapter position (4, 9, 14, ...).
     */
    private final static int AD_INTERVAL = 4;
    public static final int ITEM_TYPE_AD = 3;

    /**
     * The list kind this adapter shows; addItems ignores pages requested for any other kind.
     */
    private int type;
    private int width = 0;
    private int margin = 0;
    private boolean isLoading;

    AllBooksAdapter(Context c, ArrayList<BookObject> books, RecyclerViewExtended recycler, OnLoadMoreListener onLoadMoreListener, int type) {
        super(recycler, books.size(), 1, onLoadMoreListener);

        this.type = type;
        context = c;
        bookList = books;
        isLoading = false;

        // Half the screen width after 20dp of total side spacing. For example, a 1080px screen at
        // density 3 gives (1080 - 60) / 2 = 510px per cell.
        width = (int) ((context.getResources().getDisplayMetrics().widthPixels - (20 * context.getResources().getDisplayMetrics().density)) / 2);
        margin = (int) (5 * context.getResources().getDisplayMetrics().density);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder vHold = null;

        // 0: book cell, 1: loading row
        if (viewType == 0) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.dashboard_books_cell, parent, false);

            // Cell height is 76% of the width, so 510px wide gives 387px tall.
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, (int) (width * 0.76));
            layoutParams.setMargins(margin, margin, margin, margin);
            v.setLayoutParams(layoutParams);

            vHold = new ViewHolder(v);
        } else if (viewType == 1) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.recycler_loader, parent, false);

            vHold = new LoadingHolder(v);
        } else if (viewType == ITEM_TYPE_AD) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.cell_item_ad, parent, false);

            vHold =  new AdHolder(v);
        }

        return vHold;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder baseHolder, int i) {
        if (baseHolder instanceof ViewHolder) {
            final ViewHolder holder = ((ViewHolder) baseHolder);
            int newPosition;
            // Subtracts the ad cells before i to get the book index: i = 7 gives 7 - 7/5 = 6, and
            // i = 10 gives 10 - 2 = 8. Positions below 4 have no ad before them, and position 4 is
            // itself an ad, so it never reaches this branch.
            if (i > AD_INTERVAL) {
                newPosition = i - (i / (AD_INTERVAL +1));
            } else {
                newPosition = i;
            }
            System.out.println("Positions -" + i + "," + newPosition);
            final BookObject object = bookList.get(newPosition);
            holder.nImgCover.setDefaultImageResId(R.drawable.app_icon_default);
            holder.nImgCover.setErrorImageResId(R.drawable.app_icon_error);
            holder.nImgCover.setImageUrl(object.getBookImage(), VolleyGet.getInstance().getImageLoader());
            // The book index is stored on the view's tag, and the click handler reads the book
            // back from that tag.
            holder.nImgCover.setTag(newPosition);
            holder.nImgCover.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    BookObject bookObject = bookList.get((int) view.getTag());
                    // This lookup runs on every tap, but its result is only used when the book is
                    // purchased.
                    PurchasedBookObject purchasedBookObject = PurchasedBooksDataManager.getInstance().getBookWithChaptersById(context, bookObject.getBookId());
                    if (bookObject.isPurchased()) {

                        Intent intent = new Intent(context, PurchasedBooksActivity.class);
                        intent.putExtra("Object", purchasedBookObject);
                        context.startActivity(intent);

                    } else {
                        Intent intent = new Intent(context, BookActivity.class);
                        intent.putExtra("bookObject", bookObject);
                        context.startActivity(intent);
                    }

                }
            });

            float padding = context.getResources().getDimension(R.dimen.dashboard_activity_all_books_recycler_padding);

            // The parity of the adapter position, not the book index, picks left padding (even) or
            // right padding (odd).
            int result = i % 2;

            if (result == 0) {
                holder.view.setPadding((int) padding, 0, 0, 0);
            } else if (result == 1) {
                holder.view.setPadding(0, 0, (int) padding, 0);
            }
        } else if (baseHolder instanceof RecyclerViewExtended.ContinueFetchRecyclerAdapter.LoadingViewHolder) {
            super.bindLoadingView(baseHolder);
        } else if (baseHolder instanceof AdHolder) {
            AdHolder holder = (AdHolder) baseHolder;
            // A banner request is made on every bind of an ad cell, including when a recycled
            // holder is rebound.
            BannerAdManager.showBannerAd(context, context.getString(R.string.google_ad_application_id), holder.adView);
        }
    }

    @Override
    public int getItemCount() {
        // Adds one ad slot per four books once there are four or more. For example, 10 books
        // give 10 / 4 = 2 extra slots.
        return bookList.size() >= AD_INTERVAL ?  super.getItemCount() + (bookList.size() / AD_INTERVAL) : super.getItemCount();
    }

    @Override
    public int getItemViewType(int position) {
        // With 10 books, position 12 (10 + 10/4) is the loading row, positions 4 and 9 are ads and
        // the rest are books. With fewer than four books there are no ads in the list: every
        // position except the one equal to the list size is a book, and that position gets the ad
        // type.
        if (bookList.size() >= AD_INTERVAL) {
            if (position == bookList.size() + (bookList.size() / AD_INTERVAL)) {
                return 1;
            } else if (position == 0 || ((position + 1)  %(AD_INTERVAL + 1)) != 0) {
                return 0;
            }
        } else if (position != bookList.size()) {
            return 0;
        }
        return ITEM_TYPE_AD;
    }

    /**
     * Loading view holder
     */
    public static class LoadingHolder extends RecyclerViewExtended.ContinueFetchRecyclerAdapter.LoadingViewHolder {

        LoadingHolder(View v) {
            super(v);
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        View view;
        NetworkImageView nImgCover;

        ViewHolder(View v) {
            super(v);
            view = v;

            nImgCover = itemView.findViewById(R.id.nImgBookCell);

        }
    }

    class AdHolder extends RecyclerView.ViewHolder {

        AdView adView;

        AdHolder(View v) {
            super(v);

            adView = v.findViewById(R.id.adDashboardBanner);
        }
    }

    /**
     * Appends a fetched page, then refreshes through the extended adapter's notify, which is
     * passed the new total size.
     */
    public void addItems(ArrayList<BookObject> newBookList, int requestedType) {
        if (type == requestedType) {
            bookList.addAll(newBookList);
            notifyDataSetChanged(bookList.size());
        }

    }
}
