package com.brameto.laguslamterbaikoffline;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A derivative of {@link android.support.v7.widget.GridLayoutManager} that picks the span count
 * whose column width comes closest to the column width implied by the initial span count,
 * and stores the span count in {@link #spanCount}.
 */
public class ColumnGridLayoutManager extends GridLayoutManager
{
    /**
     * Held weakly so the manager does not keep a detached RecyclerView alive.
     */
    protected WeakReference<RecyclerView> recyclerView;
    protected int spanCount;
    private final int initialSpanCount;
    
    public ColumnGridLayoutManager(Context context, int spanCount)
    {
        super(context, spanCount);
        this.recyclerView = new WeakReference<>(null);
        this.initialSpanCount = spanCount;
    }

    /**
     * Computes and returns the best span count
     *
     * @param initialSpanCount The initial span count
     *
     * @return The best span count
     */
    protected final int computeSpanCount(int initialSpanCount)
    {
        RecyclerView recyclerView = this.recyclerView.get();
        if (recyclerView == null) return initialSpanCount;
        // A width of 0 means no layout yet. The listener recomputes once the width is known.
        if (recyclerView.getWidth() == 0) {
            //  The RecyclerView has not been laid out. Wait until it is.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanUpdateListener(recyclerView));
            //  In the meantime, return the initial value.
            return initialSpanCount;
        }

        Context context = recyclerView.getContext();
        int newSpanCount = initialSpanCount;
        
        // Candidates run from initialSpanCount to initialSpanCount + 8, so the result is never
        // below the initial count.
        int numPoints = 9;
        if (ScreenUtils.isLargeScreen(context)) {
            int layoutWidth = recyclerView.getWidth();
            int maxUsableWidth = ScreenUtils.getUsableScreenWidth(context);
            // For example, 1200 px usable width and an initial span of 3 give a target of 400. On
            // a 1600 px layout, 3 gives 533 (off by 133) and 4 gives 400 (off by 0). Then 5 gives
            // 320, which moves away, so 4 is kept. initialSpanCount must be at least 1.
            int targetColumnWidth = maxUsableWidth / initialSpanCount;

            int bestSpanCount = initialSpanCount;
            int smallestDifference = Integer.MAX_VALUE;
            int lastDifference = Integer.MAX_VALUE;

            for (int i=0; i<numPoints; i++) {
                int candidateSpanCount = initialSpanCount + i;
                int candidateColumnWidth = layoutWidth / candidateSpanCount;
                int candidateDifference = Math.abs(candidateColumnWidth - targetColumnWidth);

                if (candidateDifference < smallestDifference) {
                    bestSpanCount = candidateSpanCount;
                    smallestDifference = candidateDifference;
                }

                //  Done when we start getting farther away from the target
                else if (candidateDifference > lastDifference) break;

                lastDifference = candidateDifference;
            }

            newSpanCount = bestSpanCount;

        }

        return newSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView)
    {
        super.onAttachedToWindow(recyclerView);
        this.recyclerView = new WeakReference<>(recyclerView);

        //  Set the span count to the best value when the view becomes known
        int newSpanCount = computeSpanCount(initialSpanCount);
        setSpanCount(newSpanCount);
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler)
    {
        super.onDetachedFromWindow(recyclerView, recycler);
        this.recyclerView = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount)
    {
        super.setSpanCount(spanCount);
        // Mirrors the current count. Recomputations start from the initial count, so a reattach
        // gives the same count again.
        this.spanCount = spanCount;
    }

    protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener
    {
        private RecyclerView recyclerView;

        public SpanUpdateListener(RecyclerView recyclerView)
        {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout()
        {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // The listener removes itself first so it fires only once. Below API 16 only the
                // older method name exists.
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            // This goes through setSpanCount, which also updates the spanCount field. It assumes
            // the attached manager is a GridLayoutManager.
            layoutManager.setSpanCount(computeSpanCount(initialSpanCount));
        }
    }
}
