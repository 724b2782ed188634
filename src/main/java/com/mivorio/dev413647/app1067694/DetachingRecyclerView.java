/*
 * RecyclerView subclass that clears its adapter once it is detached from the window.
 */
package com.mivorio.dev413647.app1067694;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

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
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true drops the current views along with the adapter; after reattaching, nothing
        // shows until a new adapter is set.
        swapAdapter(null, true);
    }
}
