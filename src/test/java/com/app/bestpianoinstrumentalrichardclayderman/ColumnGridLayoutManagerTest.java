package com.app.bestpianoinstrumentalrichardclayderman;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    /** Lays out a grid of the given width with two spans and returns the span count it ends with. */
    private int spanCountAtWidth(int width) {
        Activity activity = Robolectric.setupActivity(Activity.class);
        RecyclerView grid = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        grid.setLayoutManager(manager);
        activity.setContentView(grid, new FrameLayout.LayoutParams(width, 100));
        grid.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, width, 100);
        grid.getViewTreeObserver().dispatchOnGlobalLayout();
        return manager.getSpanCount();
    }

    @Test
    public void spanCountFollowsTheScreenOnlyOnALargeOne() {
        RuntimeEnvironment.setQualifiers("large");
        int screenWidth = DisplayUtils.getScreenWidth(RuntimeEnvironment.getApplication());
        // The target column is half the screen; a grid twice the screen wide gets it with 4 columns.
        assertEquals(4, spanCountAtWidth(2 * screenWidth));

        RuntimeEnvironment.setQualifiers("normal");
        assertEquals(2, spanCountAtWidth(2 * screenWidth));
    }
}
