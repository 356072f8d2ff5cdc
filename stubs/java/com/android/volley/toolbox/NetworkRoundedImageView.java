// Stand-in for an outside NetworkImageView subclass: written from its callers in this app.
package com.android.volley.toolbox;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.util.AttributeSet;

/** A NetworkImageView that can also show a local bitmap, rounded. */
public class NetworkRoundedImageView extends NetworkImageView {

    private boolean showsLocalImage;

    public NetworkRoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLocalImageBitmap(Bitmap bitmap) {
        RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(getResources(), bitmap);
        drawable.setCircular(true);
        showsLocalImage = true;
        setImageDrawable(drawable);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Without a URL NetworkImageView puts its default image back on layout: keep the local one.
        if (!showsLocalImage) {
            super.onLayout(changed, left, top, right, bottom);
        }
    }
}
