/*
 * Holds one Volley request queue and an ImageLoader that runs on top of it. init must run before
 * either is used, since both fields stay null until then.
 */
package com.obdatra.app.Business.ServerConnector;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;

import org.json.JSONArray;

import java.io.File;

/**
 * The app's one Volley request queue, and the image loader that shares it.
 */
public class VolleyGet {

    private static final VolleyGet instance = new VolleyGet();

    private RequestQueue requestQueue;
    private ImageLoader imageLoader;

    public static VolleyGet getInstance() {
        return instance;
    }

    /** Called once as the app starts. */
    public void init(Context context) {
        // On a second init, the old queue's dispatcher threads are stopped before the queue is
        // replaced.
        if (requestQueue != null) {
            requestQueue.stop();
        }
        // Responses are cached on disk in a folder named volley under the app's cache folder. A
        // queue built by hand like this starts no threads until start is called.
        requestQueue = new RequestQueue(new DiskBasedCache(new File(context.getCacheDir(), "volley")), new BasicNetwork(new HurlStack()));
        requestQueue.start();
        // LruCache counts entries when sizeOf is not overridden, so this keeps the 40 most
        // recently used bitmaps, whatever their size.
        final LruCache<String, Bitmap> cache = new LruCache<>(40);
        imageLoader = new ImageLoader(requestQueue, new ImageLoader.ImageCache() {
            @Override
            public Bitmap getBitmap(String url) {
                return cache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                cache.put(url, bitmap);
            }
        });
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    /** Queues a JSON array request that carries no credentials. */
    public void makeJsonArrayRequestUnauthorized(int method, String url, JSONArray body, Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
        requestQueue.add(new JsonArrayRequest(method, url, body, listener, errorListener));
    }
}
