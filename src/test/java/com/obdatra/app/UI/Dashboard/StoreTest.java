/*
 * Tests the store grid against the library server with book 1 purchased. It covers paging with ad
 * rows, taps that lead to the purchased or the store screen, and AllBooksAdapter's appending and
 * position mapping on their own. Setup starts the server, buys book 1 and opens DashboardActivity.
 * It then waits until the adapter exists and position 4 has a holder, which means the first page
 * is laid out.
 */
package com.obdatra.app.UI.Dashboard;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdView;
import com.obdatra.app.Model.Constants.AppConfig;
import com.obdatra.app.Model.CustomObjects.BookObject;
import com.obdatra.app.Model.CustomObjects.PurchasedBookObject;
import com.obdatra.app.R;
import com.obdatra.app.TestLibrary;
import com.obdatra.app.UI.BookDetail.NotPurchased.BookActivity;
import com.obdatra.app.UI.BookDetail.PurchasedBooks.PurchasedBooksActivity;
import com.virtuosoitech.recyclerextended.RecyclerViewExtended;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {

    private DashboardActivity activity;
    private RecyclerView grid;

    @Before
    public void openStore() throws Exception {
        TestLibrary.start();
        // The purchase comes before the store opens, so the first page already marks book 1 as
        // purchased and the activity saves it together with its shop icon.
        TestLibrary.purchase(1);
        activity = Robolectric.setupActivity(DashboardActivity.class);
        grid = (RecyclerView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        TestLibrary.idleUntil(() -> grid.getAdapter() != null && grid.findViewHolderForAdapterPosition(4) != null);
    }

    /**
     * Finds the cover inside the holder at an adapter position. It fails if that row is not laid
     * out.
     */
    private View cover(int position) {
        return grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.nImgBookCell);
    }

    @Test
    public void gridShowsAPageWithAdsAndLoadsTheNextAtTheEnd() throws Exception {
        // 10 books, an ad after every 4, and the loading row.
        assertEquals(13, grid.getAdapter().getItemCount());
        assertTrue(cover(0).isShown());
        // Position 4 is the first ad row, and it holds one ad view child.
        assertEquals(1, ((AdView) grid.findViewHolderForAdapterPosition(4).itemView).getChildCount());
        // View type 1 at the last position is the loading row.
        assertEquals(1, grid.getAdapter().getItemViewType(12));

        // Scrolling to the loading row makes the adapter ask for page 2. Its two books bring the
        // count to 12 books, 3 ads and the loading row, which is 16.
        grid.scrollToPosition(12);
        TestLibrary.idleUntil(() -> grid.getAdapter().getItemCount() == 16);
    }

    @Test
    public void aTapOpensThePurchasedOrTheStoreScreenOfTheBook() throws Exception {
        // Book 1 was purchased in setup, so its cover opens the purchased screen with the book
        // under the extra Object.
        cover(0).performClick();
        Intent purchased = shadowOf(activity).getNextStartedActivity();
        assertEquals(PurchasedBooksActivity.class.getName(), purchased.getComponent().getClassName());
        assertEquals("Book 1", ((PurchasedBookObject) purchased.getSerializableExtra("Object")).getBookName());
        // The purchased book's shop icon is fetched into its folder.
        TestLibrary.idleUntil(() -> new File(AppConfig.getBookPath(activity, 1), "affiliate.png").exists());

        // Book 2 is not purchased, so its cover opens the store screen with the book's id in
        // bookObject.
        cover(1).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(BookActivity.class.getName(), store.getComponent().getClassName());
        assertEquals(2, ((BookObject) store.getSerializableExtra("bookObject")).getBookId());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void addItemsKeepsItsOwnTypeAndPositionsSkipTheAds() {
        ArrayList<BookObject> books = new ArrayList<>();
        for (int id = 0; id < 12; id++) {
            books.add(new BookObject(id, "", "", "", false));
        }
        // Four books give 6 items: 4 cells, one ad after the fourth, and the loading row.
        AllBooksAdapter adapter = new AllBooksAdapter(activity, new ArrayList<>(books.subList(0, 4)), new RecyclerViewExtended(activity), () -> { }, 0);
        assertEquals(6, adapter.getItemCount());
        // Items of type 1 are ignored by an adapter made for type 0, so the count stays at 6.
        adapter.addItems(new ArrayList<>(books.subList(4, 12)), 1);
        assertEquals(6, adapter.getItemCount());
        // Eight more books of type 0 make 12 books, 3 ads and the loading row, which is 16.
        adapter.addItems(new ArrayList<>(books.subList(4, 12)), 0);
        assertEquals(16, adapter.getItemCount());

        // Each pair is an adapter position and the expected book id. An ad takes every fifth
        // position, so the book is the position minus position/5; for example 13 gives 13 - 2 =
        // 11, and 5 gives 4.
        for (int[] positionAndBook : new int[][]{{3, 3}, {5, 4}, {8, 7}, {10, 8}, {13, 11}}) {
            // A plain FrameLayout serves as the parent, because the holder is created and bound by
            // hand, outside any list.
            RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(activity), 0);
            adapter.onBindViewHolder(holder, positionAndBook[0]);
            assertEquals(positionAndBook[1], holder.itemView.findViewById(R.id.nImgBookCell).getTag());
            // At the xhdpi density set above, the cell's left and right padding add up to 4
            // pixels.
            assertEquals(4, holder.itemView.getPaddingLeft() + holder.itemView.getPaddingRight());
        }
    }
}
