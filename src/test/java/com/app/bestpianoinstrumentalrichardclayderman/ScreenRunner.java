/*
 * Binds the cache service before setting up the chosen activity. It then keeps laying the window
 * out at 480 by 800 while StartedServices delivers started services and idles the main looper,
 * until the tracks list has children. Only then does it print the visible content and draw the
 * window to a PNG.
 */
package com.app.bestpianoinstrumentalrichardclayderman;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Not a test: starts a launcher screen (the system property "screen", Audioplayer by default) under
 * Robolectric, prints what it shows and saves a screenshot to target/screenshot.png. Run it with the
 * README's command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenRunner {

    /**
     * Prints visible views only, quoting a TextView's text. A hidden or gone group is skipped with
     * its whole subtree, and each level of children is indented two more spaces.
     */
    private static void print(View view, String indent) {
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        if (view.getVisibility() == View.VISIBLE) System.out.println(indent + view.getClass().getSimpleName() + text);
        if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent + "  ");
        }
    }

    @Test
    public void showLauncherScreen() throws Exception {
        StartedServices services = new StartedServices(RuntimeEnvironment.getApplication());
        // Must come before activity setup, so a bindService call made while the activity starts
        // reaches this cache.
        services.bindableCache();
        // A missing class throws ClassNotFoundException, and a class that is not an Audioplayer
        // throws ClassCastException.
        Class<? extends Audioplayer> screen = Class.forName(getClass().getPackage().getName() + "."
                + System.getProperty("screen", "Audioplayer")).asSubclass(Audioplayer.class);
        Audioplayer activity = Robolectric.buildActivity(screen).setup().get();
        View root = activity.getWindow().getDecorView();
        RecyclerView grid = activity.findViewById(R.id.tracks);
        // Layout is redone each round because RecyclerView adds item views during layout. After
        // 400 rounds with 20 ms pauses, it fails naming the playlist.
        services.until(() -> {
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
            return grid.getChildCount() > 0;
        }, "the playlist");
        System.out.println(activity.getClass().getSimpleName());
        print(activity.findViewById(android.R.id.content), "");
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Throws if the target directory does not exist.
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
    }
}
