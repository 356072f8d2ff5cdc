/*
 * Runs the store screen, a two-column grid that asks the library server for books of type 0 one
 * page at a time. onCreate calls onLoadMore for the first page, and the adapter, given this
 * activity as its listener, calls it again at the grid's end. Each JSON response goes to
 * showBooks, which turns entries into BookObjects and saves the purchased ones to the database. It
 * then either creates the adapter or appends to it. loadedPages counts the pages received and so
 * sets the next page number.
 */
package com.obdatra.app.UI.Dashboard;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.view.Menu;
import android.view.MenuItem;

import com.android.volley.Request;
import com.obdatra.app.Business.Downloader.ImageDownloadTask;
import com.obdatra.app.Business.FileHandler;
import com.obdatra.app.Business.ServerConnector.VolleyErrorHandler;
import com.obdatra.app.Business.ServerConnector.VolleyGet;
import com.obdatra.app.Model.Constants.AppConfig;
import com.obdatra.app.Model.CustomObjects.BookObject;
import com.obdatra.app.Model.CustomObjects.PurchasedBookObject;
import com.obdatra.app.Model.DatabaseAccess.PurchasedBooksDataManager;
import com.obdatra.app.R;
import com.obdatra.app.UI.MyBooks.MyBooksActivity;
import com.virtuosoitech.recyclerextended.OnLoadMoreListener;
import com.virtuosoitech.recyclerextended.RecyclerViewExtended;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;

/**
 * The store: the library's books of one type, two to a row, a page at a time.
 */
public class DashboardActivity extends AppCompatActivity implements OnLoadMoreListener {

    private static final int BOOK_TYPE = 0;

    private RecyclerViewExtended recyclerView;
    private AllBooksAdapter adapter;
    /**
     * Pages received so far. It starts at 0, so the first request asks for page 1. It rises only
     * when a response arrives, so a failed request leaves it unchanged.
     */
    private int loadedPages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        recyclerView = new RecyclerViewExtended(this);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        setContentView(recyclerView);
        // Asks for page 1 at once. The adapter is created only when that response arrives.
        onLoadMore();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(R.string.my_books).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any item opens the purchased books, because the menu holds only the one item added
        // above.
        startActivity(new Intent(this, MyBooksActivity.class));
        return true;
    }

    /** Asks the library for the next page of books. */
    @Override
    public void onLoadMore() {
        // The request carries no authorization. Success hands the array to showBooks, and errors
        // go to the shared Volley error handler with this activity as context. With two pages
        // loaded, the URL ends in page=3.
        VolleyGet.getInstance().makeJsonArrayRequestUnauthorized(Request.Method.GET, AppConfig.SERVER_URL + "books?type=" + BOOK_TYPE + "&page=" + (loadedPages + 1), null,
                response -> showBooks(response, BOOK_TYPE), error -> VolleyErrorHandler.getVolleyErrorType(error, this));
    }

    private void showBooks(JSONArray response, int type) {
        ArrayList<BookObject> books = new ArrayList<>();
        for (int i = 0; i < response.length(); i++) {
            JSONObject json = response.optJSONObject(i);
            // Missing fields fall back to the opt defaults: 0 for the id, an empty string for text
            // and false for purchased.
            BookObject book = new BookObject(json.optLong("id"), json.optString("name"), json.optString("author"), json.optString("image"), json.optBoolean("purchased"));
            books.add(book);
            if (book.isPurchased()) {
                savePurchasedBook(json);
            }
        }
        // Counted for every response, even an empty one, so the next request always moves on by
        // one page.
        loadedPages++;
        // The first response creates the adapter with its book type. Later pages are appended
        // under that same type.
        if (adapter == null) {
            adapter = new AllBooksAdapter(this, books, recyclerView, this, type);
            recyclerView.setAdapter(adapter);
        } else {
            adapter.addItems(books, type);
        }
    }

    /** Keeps a purchased book in the database, and fetches its shop icon into its folder. */
    private void savePurchasedBook(JSONObject json) {
        long serverId = json.optLong("id");
        String iconUrl = json.optString("affiliatedIcon");
        // The path stays empty when the book has no icon URL, so the stored record then holds no
        // icon path.
        String iconPath = iconUrl.isEmpty() ? "" : AppConfig.getBookPath(this, serverId) + File.separator + "affiliate.png";
        // This runs on every page load, so each visit to the store rewrites the stored record with
        // the server's name, version and link.
        PurchasedBooksDataManager.getInstance().savePurchasedBook(this, new PurchasedBookObject(serverId, json.optString("name"), json.optString("author"),
                json.optString("image"), json.optInt("version"), json.optString("affiliatedLink"), iconPath));
        // Downloads only when there is an icon URL and the file is not yet there, so reopening the
        // store does not fetch it again. The book folder is made before the download writes into
        // it.
        if (!iconUrl.isEmpty() && !new File(iconPath).exists()) {
            FileHandler.getInstance().createDirectory(AppConfig.getBookPath(this, serverId));
            new ImageDownloadTask(iconPath, -1, null).execute(iconUrl);
        }
    }
}
