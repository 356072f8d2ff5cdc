/*
 * Launches the app's launcher activity under Robolectric with native graphics, waits for the store
 * grid to fill and the covers to arrive, then prints what is visible. It also saves a screenshot
 * to target/store.png. read walks the view tree depth first, counting book cells, ad views and
 * progress bars and collecting the text of the other text views. The test asserts nothing; its
 * printed summary and image are for a person to inspect.
 */
package com.obdatra.app;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** The README's start: the launcher screen against the running library server stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /**
     * Filled by read. The fields belong to the test instance, so each run's counts start at zero.
     */
    private final List<String> texts = new ArrayList<>();
    private int cells;
    private int ads;
    private int loaders;

    private void read(View view) {
        // A view that is not visible is skipped together with all its children, so only what is on
        // screen is counted.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // The checks run in order and stop at the first match, so a view is counted once. A
        // ViewGroup still has its children read below, whatever it matched.
        if (view.getId() == R.id.nImgBookCell) {
            cells++;
        } else if (view instanceof AdView) {
            ads++;
        } else if (view instanceof ProgressBar) {
            loaders++;
        } else if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                read(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        // Going through the launch intent follows whichever activity the manifest marks as
        // launcher, rather than naming one.
        Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        Activity activity = Robolectric.buildActivity((Class<Activity>) Class.forName(launch.getComponent().getClassName()), launch).setup().get();
        // The content view's first child is taken as the grid, because the store sets a
        // RecyclerView as its whole content.
        RecyclerView grid = (RecyclerView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        TestLibrary.idleUntil(() -> grid.getAdapter() != null);
        // idleUntil keeps running the main looper until two seconds of wall-clock time have
        // passed, which gives cover images time to arrive.
        long coversLoaded = System.currentTimeMillis() + 2000;
        TestLibrary.idleUntil(() -> System.currentTimeMillis() > coversLoaded);
        View screen = activity.getWindow().getDecorView();
        read(screen);
        System.out.println("Store: texts " + texts + "; " + cells + " book cells, " + ads + " ad cells, " + loaders + " loading rows on screen");
        // Draws the decor view into a bitmap of its own size. Native graphics mode makes this
        // produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/store.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
