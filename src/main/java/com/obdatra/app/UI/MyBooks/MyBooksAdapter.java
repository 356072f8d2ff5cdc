/*
 * Feeds a RecyclerView with the user's purchased books and places a banner ad row after every four
 * books. Each book row gets buttons to open details, download, update, delete, play and visit an
 * affiliated shop link. Adapter positions are turned into list indexes in onBindViewHolder and
 * back in makeRequestForChapters, and each button stores the list index as its tag so click
 * handlers read the book from purchasedBooksList. Download and update go through
 * makeRequestForChapters, which fetches the chapter list and passes the book to
 * initializeDownload; that starts a cover image task and DownloadManager's chapter download. The
 * cover task reports back through onImageDownload, and updateDownloadProgress writes
 * DownloadManager's counters into the progress label of the row bound to the downloading book.
 */
package com.obdatra.app.UI.MyBooks;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.NetworkRoundedImageView;
import com.obdatra.app.Business.Downloader.DownloadManager;
import com.obdatra.app.Business.Downloader.ImageDownloadCallback;
import com.obdatra.app.Business.Downloader.ImageDownloadTask;
import com.obdatra.app.Business.FileHandler;
import com.obdatra.app.Business.GoogleAds.BannerAdManager;
import com.obdatra.app.Business.ImageHandling.ImageModifier;
import com.obdatra.app.Business.ServerConnector.VolleyErrorHandler;
import com.obdatra.app.Business.ServerConnector.VolleyGet;
import com.obdatra.app.Business.Service.MediaPlaybackServiceManager;
import com.obdatra.app.Model.Constants.AppConfig;
import com.obdatra.app.Model.CustomObjects.ChapterObject;
import com.obdatra.app.Model.CustomObjects.PurchasedBookObject;
import com.obdatra.app.Model.DatabaseAccess.PurchasedBooksDataManager;
import com.obdatra.app.Model.SharedPreferenceAccess.SharedPreferenceManager;
import com.obdatra.app.R;
import com.obdatra.app.UI.BookDetail.PurchasedBooks.PurchasedBooksActivity;
import com.obdatra.app.UI.Player.PlayerActivity;
import com.obdatra.app.Utils.DeviceUtils;
import com.obdatra.app.Utils.ToastUtils;
import com.google.android.gms.ads.AdView;
import com.virtuosoitech.logger.Business.Logger;
import com.virtuosoitech.recyclerextended.RecyclerViewExtended;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements ImageDownloadCallback so a cover image task started by initializeDownload can report
 * back with the list index it was given.
 */
public class MyBooksAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ImageDownloadCallback {


    /**
     * Number of books between banner ads; once the list holds at least four books, adapter
     * positions 4, 9, 14 and so on are ads.
     */
    private static final int AD_INTERVAL = 4;
    private Context context;
    /**
     * Backing list; indexes here are list indexes, not adapter positions, and updateList swaps the
     * whole list.
     */
    private ArrayList<PurchasedBookObject> purchasedBooksList;
    /**
     * Progress label of the row most recently bound to the downloading book. It is null until such
     * a row is bound and is cleared again by updateList; updateDownloadProgress writes nothing
     * while it is null.
     */
    private TextView txtDownloadProgress;
    /**
     * View type values returned by getItemViewType and matched in onCreateViewHolder.
     */
    public static final int TYPE_ITEM = 1;
    public static final int TYPE_AD = 2;

    MyBooksAdapter(Context context, ArrayList<PurchasedBookObject> purchasedBookList, RecyclerViewExtended recyclerView){
        this.context = context;
        this.purchasedBooksList = purchasedBookList;
        txtDownloadProgress = null;
    }

    @Override
    public int getItemViewType(int position) {
        int type=TYPE_AD;
        // With at least four books, position 0 and every position whose successor is not a
        // multiple of five is a book, so positions 4, 9, 14 are ads; with 10 books, rows 0-3, 5-8
        // and 10-11 are books.
        if(purchasedBooksList.size() >= AD_INTERVAL){
            if(position == 0 || (position + 1) % (AD_INTERVAL + 1) != 0){
                type = TYPE_ITEM;
                System.out.println("Items :: Item - " + position);
            }else{
                System.out.println("Items :: AD - " + position);
            }
        }else{
            // Shorter lists get a single ad after the last book: with three books, positions 0 to
            // 2 are books and position 3 is the ad.
            if(position == purchasedBooksList.size()){
                type=TYPE_AD;
            }else{
                type=TYPE_ITEM;
            }
        }

        return type;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh = null;
        View itemView;
        // getItemViewType yields only TYPE_ITEM and TYPE_AD, and each inflates its own layout and
        // holder.
        if (viewType == TYPE_ITEM) {
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.my_books_cell, parent, false);
            vh = new ViewHolder(itemView);
        } else if (viewType == TYPE_AD) {
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_item_ad, parent, false);
            vh = new AdHolder(itemView);
        }
        return vh;

    }

    @Override
    public int getItemCount() {
        // An empty list shows no rows, not even an ad. Up to four books adds one trailing ad. More
        // than four adds one ad per full group of four, so 10 books give 10 + 10/4 = 12 rows and
        // 12 books give 15, matching the ad slots at 4, 9 and 14.
        return (purchasedBooksList.size() > 0) ? (purchasedBooksList.size() > AD_INTERVAL) ?  purchasedBooksList.size() + (purchasedBooksList.size() / AD_INTERVAL) : purchasedBooksList.size() + 1 : 0;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder baseHolder, int i) {

        if(getItemViewType(i) == TYPE_ITEM){

            final ViewHolder holder = (ViewHolder)baseHolder;
            // Turns the adapter position into a list index by removing the ads above it, one per
            // five rows: position 5 maps to 4, 8 to 7 and 10 to 8. Positions up to four need no
            // change because the first ad sits at position 4.
            if (i > AD_INTERVAL) {
                i = i - i / 5;
            }

            final PurchasedBookObject purchasedBookObject = purchasedBooksList.get(i);

            holder.txtBookName.setText(purchasedBookObject.getBookName());
            holder.txtAuthorName.setText("By " + purchasedBookObject.getAuthorName());
            // Tints the indeterminate download spinner white.
            holder.progressDownload.getIndeterminateDrawable()
                    .setColorFilter(ContextCompat.getColor(context, R.color.white),
                            PorterDuff.Mode.SRC_IN);
            holder.nImgBook.setDefaultImageResId(R.drawable.app_icon_default);
            // A cover saved by the image download task is preferred. It is decoded from the local
            // path, downscaled to 200, into the plain ImageView while the network view is hidden.
            File imgFile = new  File(purchasedBookObject.getLocalImageUrl());
            if(imgFile.exists()){
                try {
                    holder.nImgBook.setVisibility(View.GONE);
                    holder.imgBook.setVisibility(View.VISIBLE);
                    Log.d("pos",purchasedBookObject.getBookName() + " Local Url=" + purchasedBookObject.getLocalImageUrl());
                    Bitmap bitmap = ImageModifier.DownscaleBitmap(context, Uri.parse("file://" + purchasedBookObject.getLocalImageUrl()), 200);
                    holder.imgBook.setImageBitmap(bitmap);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    Logger.getInstance().write(Logger.LogLevel.Error, "MyBooksAdapter", "onBindViewHolder", e.getMessage(), e.getStackTrace());
                    holder.nImgBook.setVisibility(View.VISIBLE);
                    holder.imgBook.setVisibility(View.GONE);
                    holder.nImgBook.setDefaultImageResId(R.drawable.app_icon_default);
                    holder.nImgBook.setErrorImageResId(R.drawable.app_icon_error);
                    holder.nImgBook.setImageUrl(purchasedBookObject.getServerImageUrl(), VolleyGet.getInstance().getImageLoader());
                }

            }else{
                // No local cover: show the network view and load the image from the server URL.
                holder.nImgBook.setVisibility(View.VISIBLE);
                holder.imgBook.setVisibility(View.GONE);
                Log.d("pos",purchasedBookObject.getBookName() + " Server Url=" + purchasedBookObject.getServerImageUrl());
                holder.nImgBook.setDefaultImageResId(R.drawable.app_icon_default);
                holder.nImgBook.setErrorImageResId(R.drawable.app_icon_error);
                holder.nImgBook.setImageUrl(purchasedBookObject.getServerImageUrl(), VolleyGet.getInstance().getImageLoader());
            }
            // The card carries the book object itself, so a click opens the detail activity with
            // that book as an extra.
            holder.cardMyBook.setTag(purchasedBookObject);
            holder.cardMyBook.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PurchasedBookObject book = (PurchasedBookObject) view.getTag();
                    Intent purchased = new Intent(context, PurchasedBooksActivity.class);
                    purchased.putExtra("Object", book);
                    context.startActivity(purchased);
                }
            });
            // List index, not adapter position, stored on each button so handlers look the book up
            // in purchasedBooksList.
            final int calcPosition = i;
            holder.imgDownload.setTag(calcPosition);
            holder.imgDownload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final int position = (Integer) view.getTag();
                    // Download needs a connection and no download flagged in shared preferences.
                    // It creates the book's folder, then fetches chapters with callFrom 2 so the
                    // response starts the download.
                    if(DeviceUtils.isOnline(context)){
                        if(!SharedPreferenceManager.getInstance().isDownloading(context)){
                            PurchasedBookObject bookObject=purchasedBooksList.get(position);
                            FileHandler.getInstance().createDirectory(AppConfig.getBookPath(context,bookObject.getServerId()));
                            makeRequestForChapters(position,2);
                        }else{
                            ToastUtils.showToastCenter(context, context.getString(R.string.purchased_activity_download_progress));
                        }
                    }else{
                        ToastUtils.showToastCenter(context, context.getString(R.string.download_unable));
                    }
                }
            });

            holder.imgUpdate.setTag(calcPosition);
            holder.imgUpdate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final int position = (Integer) view.getTag();
                    // Update checks the download flag before connectivity, and refuses while the
                    // playback service holds this same book, matched by server id; otherwise it
                    // takes the same path as download.
                    if(!SharedPreferenceManager.getInstance().isDownloading(context)){
                        if(DeviceUtils.isOnline(context)){
                            if(MediaPlaybackServiceManager.getInstance().getCurrentBook(context) != null && MediaPlaybackServiceManager.getInstance().getCurrentBook(context).getServerId() == purchasedBooksList.get(position).getServerId()){
                                ToastUtils.showToastCenter(context, context.getString(R.string.purchased_book_cant_update));
                            }else{
                                PurchasedBookObject bookObject=purchasedBooksList.get(position);
                                FileHandler.getInstance().createDirectory(AppConfig.getBookPath(context,bookObject.getServerId()));
                                makeRequestForChapters(position,2);
                            }
                        }else{
                            ToastUtils.showToastCenter(context, context.getString(R.string.update_unable));
                        }

                    }else{
                        ToastUtils.showToastCenter(context, context.getString(R.string.purchased_activity_download_progress));
                    }
                }
            });

            holder.imgDelete.setTag(calcPosition);
            holder.imgDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final int position = (Integer) v.getTag();

                    // Deleting the book the playback service holds is refused before any dialog is
                    // shown.
                    if(MediaPlaybackServiceManager.getInstance().getCurrentBook(context) != null && MediaPlaybackServiceManager.getInstance().getCurrentBook(context).getServerId() == purchasedBooksList.get(position).getServerId()){
                        ToastUtils.showToastCenter(context, context.getString(R.string.purchased_book_cant_delete));
                    }else{
                        new AlertDialog.Builder(context)
                                .setTitle(context.getString(R.string.mybooks_delete_title))
                                .setMessage(context.getString(R.string.mybooks_delete_message))
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        PurchasedBookObject bookObject=purchasedBooksList.get(position);
                                        // Checked again when the user confirms, so the book
                                        // DownloadManager is downloading at that moment keeps its
                                        // files.
                                        if(DownloadManager.getInstance().getDownloadingBookId() != bookObject.getServerId()){
                                            // Removes the book's folder and its chapter rows, then
                                            // marks the object not downloaded so the rebind shows
                                            // the download button and hides play.
                                            FileHandler.getInstance().deleteDirectory(AppConfig.getBookPath(context, bookObject.getServerId()));
                                            PurchasedBooksDataManager.getInstance().deleteChaptersForBook(context,bookObject.getServerId());
                                            ToastUtils.showToastCenter(context, context.getString(R.string.MyBooks_remove_success));
                                            bookObject.setDownloaded(false);
                                            notifyDataSetChanged();
                                        }else{
                                            ToastUtils.showToastCenter(context, context.getString(R.string.purchased_activity_download_progress));
                                        }
                                    }
                                })
                                .setNegativeButton(android.R.string.no, null).show();
                    }

                }
            });

            // The download button shows only for books not yet downloaded; the downloading check
            // below may hide it again.
            if(purchasedBookObject.isDownloaded()){
                holder.imgDownload.setVisibility(View.GONE);
            }else{
                holder.imgDownload.setVisibility(View.VISIBLE);
            }

            // The row for the book DownloadManager is fetching shows the spinner and progress
            // label instead of the download button.
            if(DownloadManager.getInstance().getDownloadingBookId() == purchasedBookObject.getServerId()){
                holder.progressDownload.setVisibility(View.VISIBLE);
                holder.imgDownload.setVisibility(View.GONE);
                holder.txtDownloadProgress.setVisibility(View.VISIBLE);
                // The row last bound to the downloading book is the progress target.
                if(txtDownloadProgress != holder.txtDownloadProgress){
                    txtDownloadProgress = holder.txtDownloadProgress;
                    // Filled right away from DownloadManager's current counters rather than left
                    // blank until the next updateDownloadProgress call.
                    updateDownloadProgress();
                }
            }else{
                holder.progressDownload.setVisibility(View.GONE);
                holder.txtDownloadProgress.setVisibility(View.GONE);
            }




            holder.imgPlay.setTag(calcPosition);
            holder.imgPlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final int position = (Integer) v.getTag();
                    // The book is reloaded from the database by server id, with its chapters, so
                    // play works from stored state rather than the row's object.
                    final long bookServerId = purchasedBooksList.get(position).getServerId();
                    PurchasedBookObject purchasedBookObject = PurchasedBooksDataManager.getInstance().getBookWithChaptersById(context,bookServerId);

                    if(DownloadManager.getInstance().getDownloadingBookId() != purchasedBookObject.getServerId()){
                        if(purchasedBookObject.isDownloaded()){
                            // A book other than the one saved as current in shared preferences
                            // opens the player with reset and the book; the current book opens the
                            // player with no extras.
                            if(purchasedBookObject.getServerId() !=  SharedPreferenceManager.getInstance().getCurrentBook(context)){
                                Intent intent = new Intent(context, PlayerActivity.class);
                                intent.putExtra("reset", true);
                                intent.putExtra("book", purchasedBookObject);
                                context.startActivity(intent);
                            }else{
                                Intent intent = new Intent(context, PlayerActivity.class);
                                context.startActivity(intent);
                            }
                        }else{
                            // Not downloaded: fetch chapters with callFrom 1, which opens the
                            // player with the fetched chapters instead of downloading.
                            makeRequestForChapters(position, 1);
                        }
                    }else{
                        ToastUtils.showToastCenter(context, context.getString(R.string.purchased_activity_book_downloading));
                    }


                }
            });

            showAffiliatedIcon(holder.nImgShop, purchasedBookObject);

            holder.nImgShop.setTag(calcPosition);
            holder.nImgShop.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = (Integer) v.getTag();
                    final PurchasedBookObject purchasedBookObject = purchasedBooksList.get(position);
                    // Opens the affiliated link only if it is a well-formed URL and some installed
                    // app can handle the view intent; otherwise a toast explains why.
                    if (URLUtil.isValidUrl(purchasedBookObject.getAffiliatedLink())) {
                        Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(purchasedBookObject.getAffiliatedLink()));
                        if(intent.resolveActivity(context.getPackageManager()) != null){
                            context.startActivity(intent);
                        } else {
                            ToastUtils.showToastCenter(context, context.getString(R.string.handle_no_application));
                        }

                    } else {
                        ToastUtils.showToastCenter(context,context.getString(R.string.url_not_valid));
                    }
                }
            });

            /**
             * Handling for Play icon visibility
             */
            if (purchasedBookObject.isDownloaded()) {
                // Play shows only for downloaded books.
                holder.imgPlay.setVisibility(View.VISIBLE);
            } else {
                holder.imgPlay.setVisibility(View.GONE);
            }

        }else{

            AdHolder adViewHolder = (AdHolder) baseHolder;

            // Each ad row loads its banner on every bind, passing the ad application id string
            // from resources.
            BannerAdManager.showBannerAd(context,context.getString(R.string.google_ad_application_id),adViewHolder.adView);

        }
    }

    /**
     * Hides the shop icon when the book's affiliated details are not valid. Otherwise it shows a
     * placeholder, then the locally stored icon downscaled to 200, and hides the icon again if
     * that file cannot be opened.
     */
    private void showAffiliatedIcon(NetworkRoundedImageView nImgShop, PurchasedBookObject purchasedBookObject) {
        if (!purchasedBookObject.hasValidAffiliatedDetails()) {
            nImgShop.setVisibility(View.GONE);
        } else {
            nImgShop.setVisibility(View.VISIBLE);
            nImgShop.setDefaultImageResId(R.drawable.my_books_shop_progress);
            try {
                Bitmap bitmap = ImageModifier.DownscaleBitmap(context, Uri.parse("file://" + purchasedBookObject.getAffiliatedIconLocalUrl()), 200);
                nImgShop.setLocalImageBitmap(bitmap);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                nImgShop.setVisibility(View.GONE);
                Logger.getInstance().write(Logger.LogLevel.Error, "MyBooksAdapter", "showAffiliatedIcon", e.getMessage(), e.getStackTrace());
            }
        }
    }

    @Override
    public void onImageDownload(long requestId) {
        // requestId is the list index that initializeDownload got from indexOf, so -1 means the
        // book was not in the list and nothing is updated.
        if (requestId != -1) {
            PurchasedBookObject purchasedBookObject = purchasedBooksList.get((int) requestId);
            // The cover path is the book folder plus the server id and .png, the same path
            // initializeDownload gave the task. It is written to the database, to the list entry
            // and, if that book is playing, to the playback service's copy.
            PurchasedBooksDataManager.getInstance().updateBookLocalImageUrl(context, purchasedBookObject.getServerId(), AppConfig.getBookPath(context, purchasedBookObject.getServerId()) + File.separator + purchasedBookObject.getServerId() + ".png");
            purchasedBookObject.setLocalImageUrl(AppConfig.getBookPath(context, purchasedBookObject.getServerId()) + File.separator + purchasedBookObject.getServerId() + ".png");
            purchasedBooksList.get((int) requestId).setLocalImageUrl(purchasedBookObject.getLocalImageUrl());

            if (MediaPlaybackServiceManager.getInstance().getCurrentBook(context) != null && MediaPlaybackServiceManager.getInstance().getCurrentBook(context).getServerId() == purchasedBookObject.getServerId()) {
                MediaPlaybackServiceManager.getInstance().getCurrentBook(context).setLocalImageUrl(AppConfig.getBookPath(context, purchasedBookObject.getServerId()) + File.separator + purchasedBookObject.getServerId() + ".png");
            }
        }

    }



    class ViewHolder extends RecyclerView.ViewHolder{

        /**
         * Field initializers run after super(itemView), so itemView is already assigned when each
         * lookup runs; each holder finds its views once.
         */
        TextView txtBookName = itemView.findViewById(R.id.txtMyBooksBookName);
        TextView txtAuthorName = itemView.findViewById(R.id.txtMyBooksAuthorName);
        LinearLayout linLayActions = itemView.findViewById(R.id.linLayActions);
        NetworkImageView nImgBook = itemView.findViewById(R.id.nImgMyBook);
        ImageView imgBook = itemView.findViewById(R.id.imgMyBook);
        ImageView imgPlay = itemView.findViewById(R.id.circleImgPlay);
        ImageView imgDownload = itemView.findViewById(R.id.circleImgDownload);
        ImageView imgDelete = itemView.findViewById(R.id.circleImgDelete);
        ImageView imgUpdate = itemView.findViewById(R.id.circleImgUpdate);
        CardView cardMyBook = itemView.findViewById(R.id.cardMyBooks);
        NetworkRoundedImageView nImgShop = itemView.findViewById(R.id.circleImgShop);
        ProgressBar progressDownload = itemView.findViewById(R.id.progressDownload);
        TextView txtDownloadProgress = itemView.findViewById(R.id.txtMyBooksDownloadProgress);

        ViewHolder(View itemView){
            super(itemView);
        }

    }

    class AdHolder extends RecyclerView.ViewHolder {
        /**
         * Banner view that onBindViewHolder fills through BannerAdManager.
         */
        AdView adView;

        AdHolder(View itemView) {
            super(itemView);
            adView = itemView.findViewById(R.id.adDashboardBanner);
        }
    }

    /**
     * callFrom chooses what happens after chapters arrive: 2 starts the download, any other value
     * opens the player. A progress dialog stays up until the response or error listener hides it.
     * The book is taken from the list at call time, so both listeners act on that object.
     */
    private void makeRequestForChapters(final int position,final int callFrom){
        final ProgressDialog progressDialog = new ProgressDialog(context);
        ToastUtils.showProgress(progressDialog,false);
        final PurchasedBookObject purchasedBookObject=purchasedBooksList.get(position);
        Response.Listener<JSONArray> jsonHandler = new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                ToastUtils.hideProgress(progressDialog);
                ArrayList<ChapterObject> chapterList = new ArrayList<>();
                // A null response only hides the progress dialog.
                if(response!=null){
                    // Empty chapter list: a plain download reports that there are no chapters. A
                    // book flagged as updated is cleared, stored with its server version, and its
                    // row is refreshed.
                    if(response.length()==0){
                        if(!purchasedBookObject.isUpdated()){
                            ToastUtils.showToastCenter(context, context.getString(R.string.purchased_books_download_no_chapters));
                        }else{
                            ToastUtils.showToastCenter(context, context.getString(R.string.purchased_books_update_no_chapters));
                            purchasedBookObject.setUpdated(false);
                            PurchasedBooksDataManager.getInstance().updateBookVersion(context,purchasedBookObject.getServerId(),purchasedBookObject.getServerVersion());
                            // Turns the list index back into an adapter position by adding the ads
                            // above it: index 4 maps to row 5 and index 8 to row 10.
                            notifyItemChanged(position + position / AD_INTERVAL);
                        }
                    }else{
                        for (int i = 0; i < response.length(); i++) {
                            // Entries that are not JSON objects are skipped; missing keys fall
                            // back to org.json defaults of 0 or an empty string.
                            JSONObject jsonChapter = response.optJSONObject(i);
                            if (jsonChapter != null) {
                                ChapterObject chapterObject = new ChapterObject();
                                chapterObject.setServerId(jsonChapter.optLong("id"));
                                chapterObject.setChapterName(jsonChapter.optString("name"));
                                chapterObject.setVersion(jsonChapter.optInt("fileVersion"));
                                chapterObject.setOrder(jsonChapter.optInt("order"));
                                chapterObject.setBookServerId(purchasedBookObject.getServerId());
                                chapterList.add(chapterObject);
                            }
                        }

                        // The fetched chapters replace the book's chapter list before either
                        // branch uses it.
                        purchasedBookObject.setChapterList(chapterList);
                        if (callFrom == 2) {
                            initializeDownload(purchasedBookObject);
                        } else {
                            Intent intent = new Intent(context, PlayerActivity.class);
                            intent.putExtra("reset", true);
                            intent.putExtra("book", purchasedBookObject);
                            context.startActivity(intent);
                        }

                    }
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ToastUtils.hideProgress(progressDialog);
                // Clears the object's in-progress flag; the error is logged with its message or a
                // fixed fallback, then passed to VolleyErrorHandler.
                purchasedBookObject.setDownloadInProgress(false);
                if (error.getMessage() != null) {
                    Logger.getInstance().write(Logger.LogLevel.Error, "MyBooksAdapter", "makeRequestForChapters", "Api Error Response" + error.getMessage(), null);
                } else {
                    Logger.getInstance().write(Logger.LogLevel.Error, "MyBooksAdapter", "makeRequestForChapters", "Api Error ResponseUnknown Error", null);
                }
                VolleyErrorHandler.getVolleyErrorType(error, context);
                error.printStackTrace();
            }
        };
        Logger.getInstance().write(Logger.LogLevel.Info, "MyBooksAdapter", "makeRequestForChapters", "Getting chapters list");
        // Chapter list request keyed by the book's server id, sent through VolleyGet's
        // unauthorized JSON array request.
        VolleyGet.getInstance().makeJsonArrayRequestUnauthorized(Request.Method.GET, "http://library.example/api/media/" + purchasedBookObject.getServerId() , null,jsonHandler, errorListener);

    }

    private void initializeDownload(PurchasedBookObject purchasedBookObject){
        // The cover is saved in the book folder as the server id plus .png, with the book's list
        // index as request id so onImageDownload can find it. The image task and the chapter
        // download are started one after the other.
        ImageDownloadTask imageDownloadTask = new ImageDownloadTask(AppConfig.getBookPath(context,purchasedBookObject.getServerId()) + File.separator + purchasedBookObject.getServerId() + ".png", purchasedBooksList.indexOf(purchasedBookObject), this);
        imageDownloadTask.execute(purchasedBookObject.getServerImageUrl());
        DownloadManager.getInstance().downloadChapters(context,purchasedBookObject);
    }

    public void updateDownloadProgress(){
        DownloadManager downloadManager = DownloadManager.getInstance();
        // The index is zero based, so adding one gives the chapter number shown; an index of -1
        // gives 0, which shows the initializing text.
        int downloadCount = downloadManager.getCurrentDownloadingIndex()+1;
        int progress = (int)downloadManager.getCurrentProgress();

        if(txtDownloadProgress!=null){
            if(downloadCount == 0){
                txtDownloadProgress.setText(context.getString(R.string.download_init));
            }else{
                // At zero percent the label shows processing, e.g. processing 3/5. Otherwise it
                // reads like download 3/5 - 40% for index 2, five items and 40 percent.
                if(progress==0){
                    txtDownloadProgress.setText(context.getString(R.string.processing_chapter) + " " + downloadCount + "/" + DownloadManager.getInstance().getNumberOfItemsForDownload());
                }else{
                    txtDownloadProgress.setText(context.getString(R.string.download_chapter) + " " + downloadCount + "/" + DownloadManager.getInstance().getNumberOfItemsForDownload() + " - " + progress + "%");
                }
            }
        }
    }

    public void updateList(ArrayList<PurchasedBookObject> purchasedBookObjects){
        // Drops the progress target because the old row views may now show other books; the next
        // bind of the downloading book's row sets it again.
        this.purchasedBooksList=purchasedBookObjects;
        txtDownloadProgress = null;
        notifyDataSetChanged();
    }
}
