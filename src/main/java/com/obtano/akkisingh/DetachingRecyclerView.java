package com.obtano.akkisingh;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * {@link RecyclerView} implementation that "detaches" the current adapter (by swapping in a null
 * one) when the RecyclerView is itself detached (from a Window).
 */
public class DetachingRecyclerView extends RecyclerView {
    /**
     * Drops its adapter on window detach and never sets it back on reattach, so code that
     * reattaches this view must set an adapter again.
     */
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Super runs first so the view finishes its own detach before the adapter is swapped out;
        // true also removes and recycles the views on screen.
        super.onDetachedFromWindow();

        // explicitly "detach" Adapter from RecyclerView, allowing Adapter to release view references
        swapAdapter(null, true);
    }
}
