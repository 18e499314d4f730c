/*
 * Extends GridLayoutManager so that on large screens the column count is recomputed from the
 * RecyclerView's real width, aiming for columns about as wide as the screen width divided by the
 * requested count. The count is computed when the view attaches; if the view has no width yet, a
 * one-shot layout listener recomputes it after layout. Otherwise the requested count is kept.
 */
package com.app.bestpianoinstrumentalrichardclayderman;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Weak so the manager does not keep a detached RecyclerView alive; reset to empty on detach.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    /**
     * Mirrors the last value passed to setSpanCount and is the base for each recompute.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Tries spanCount up to spanCount+8 and keeps the count whose column width is nearest the
     * target, stopping at the first count that moves farther away; an equal difference neither
     * wins nor stops. Example: screen 1200 and count 3 give a target of 400; a 2000-wide view
     * gives widths 666, 500, 400, 333, differences 266, 100, 0, 67, so the result is 5.
     */
    protected final int computeSpanCount(int spanCount) {
        int computedSpanCount = spanCount;
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView != null) {
            int recyclerViewWidth = recyclerView.getWidth();
            // Width 0 means the view is not laid out yet; the input is returned unchanged and
            // SpanCountUpdater retries later.
            if (recyclerViewWidth == 0) {
                recyclerView.getViewTreeObserver()
                        .addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
            } else {
                Context context = recyclerView.getContext();
                if (DisplayUtils.isLargeScreen(context)) {
                    int minSpanDiff = Integer.MAX_VALUE;
                    int screenWidth = DisplayUtils.getScreenWidth(context);
                    int previewTileWidth = screenWidth / computedSpanCount;
                    int previewSpanCount = spanCount;
                    for (int i = 0; i < 9; i++) {
                        previewSpanCount = spanCount + i;
                        int previewSpanWidth = recyclerViewWidth / previewSpanCount;
                        int spanDiff = Math.abs(previewSpanWidth - previewTileWidth);
                        if (spanDiff < minSpanDiff) {
                            computedSpanCount = previewSpanCount;
                            minSpanDiff = spanDiff;
                        } else if (spanDiff > minSpanDiff) {
                            // Breaking on increase
                            break;
                        }
                    }
                }
            }
        }
        return computedSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<>(view);
        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            RecyclerView recyclerView = this.recyclerView;
            int apiVersion = Build.VERSION.SDK_INT;
            if (apiVersion < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            layoutManager.setSpanCount(computeSpanCount(spanCount));
        }
    }
}
