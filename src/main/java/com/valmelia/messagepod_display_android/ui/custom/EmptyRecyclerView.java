/*
 * A RecyclerView that swaps itself with a separate empty view based on the adapter's item count,
 * and keeps its scroll position steady when its height changes. setAdapter moves a single data
 * observer from the old adapter to the new one. That observer calls checkIfEmpty on change, insert
 * and remove events only. onLayout compares each new height with the last one and scrolls by the
 * difference unless the list is already at its bottom. onScrollStateChanged records the scroll
 * state that isFling reads.
 */
package com.valmelia.messagepod_display_android.ui.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class EmptyRecyclerView extends RecyclerView {

    public static final String TAG = "EmptyRecyclerView";

    private View mEmptyView;

    /**
     * Last scroll state seen; it starts at 0, which equals SCROLL_STATE_IDLE.
     */
    private int mState;

    /**
     * Height at the previous layout. It is 0 before the first layout, so the first delta is the
     * full height.
     */
    private int oldHeight;

    final private AdapterDataObserver observer = new AdapterDataObserver() {
        
        @Override
        public void onChanged() {
            checkIfEmpty();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            checkIfEmpty();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            checkIfEmpty();
        }
    };

    public EmptyRecyclerView(Context context) {
        super(context);
    }

    public EmptyRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmptyRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }



    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        int newHeight = b - t;
        int delta = newHeight - oldHeight;
        oldHeight = newHeight;

        // The isBottom check runs after super.onLayout, so it reflects the new size. Example: a
        // shrink from 1000 to 700 gives a delta of -300, and scrollBy(0, 300) keeps the rows that
        // sat at the lower edge in view.
        if (!isBottom()) {
            scrollBy(0, -delta);
        }
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        this.mState = state;
    }

    /**
     * Nothing changes until both an empty view and an adapter are set. Setting either one does not
     * call this, so visibility updates on the next adapter event.
     */
    void checkIfEmpty() {
        if (mEmptyView != null && getAdapter() != null) {
            final boolean emptyViewVisible = getAdapter().getItemCount() == 0;
            mEmptyView.setVisibility(emptyViewVisible ? VISIBLE : GONE);
            setVisibility(emptyViewVisible ? GONE : VISIBLE);
        }
    }



    @Override
    public void setAdapter(Adapter adapter) {
        final Adapter oldAdapter = getAdapter();
        // The old adapter is unregistered so its later changes no longer toggle this view's
        // visibility.
        if (oldAdapter != null) {
            oldAdapter.unregisterAdapterDataObserver(observer);
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(observer);
        }
    }


    public void setEmptyView(View emptyView) {
        mEmptyView = emptyView;
    }

    public boolean isBottom() {
        return !canScrollVertically(1);
    }

    /**
     * This is true for any non-idle state, including a finger drag as well as a fling.
     */
    public boolean isFling() {
        return mState != SCROLL_STATE_IDLE;
    }
}
