/*
 * Auto-advances the pages of a RecyclerView. The constructor registers this object as a scroll
 * listener and attaches a PagerSnapHelper, so each scroll settles on one item. play() starts a
 * java.util.Timer whose background ticks post messages to mUiHandler. The handler moves to the
 * next page on its own thread unless hold is set or the list is being scrolled. Every programmatic
 * move goes through setCurrentItem, which clears hold and reports the target page, and the
 * listener is told the settled page again when scrolling goes idle.
 */
package com.valmelia.messagepod_display_android.util;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

import java.util.Timer;
import java.util.TimerTask;

public class PagingUtil extends RecyclerView.OnScrollListener {
    private static final String TAG = PagingUtil.class.getSimpleName();

    /**
     * 60초
     */
    private static final int DEFAULT_TIME_INTERVAL = 60000;

    public static final int STATE_PLAYING = 0;
    public static final int STATE_PAUSE = 1;

    private static final int HANDLE_MOVE_TO_LAST = 0;
    private static final int HANDLE_MOVE_TO_NEXT = 1;

    private RecyclerView mRecyclerView;

    /**
     * Defaults to 0, which is STATE_PLAYING, so isPlaying() reports true before play() or pause()
     * has ever been called.
     */
    private int mState;

    private Timer mTimer;

    private OnStateListener mListener;

    /**
     * Both the period and the initial delay, in milliseconds; 0 means DEFAULT_TIME_INTERVAL, and a
     * new value only takes effect on the next play().
     */
    private long mTimeInterval;

    /**
     * While true, timer ticks are dropped but the timer keeps running; any setCurrentItem call
     * clears it.
     */
    private boolean mIsHold;

    /**
     * When true, next() on the last page jumps back to the first page without animation.
     */
    private boolean mUseReturnBack;

    @SuppressLint("HandlerLeak")
    private Handler mUiHandler =  new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(mIsHold) {
                Log.d(TAG, "HOLD MODE!!");
                return;
            }
            switch (msg.what) {
                case HANDLE_MOVE_TO_LAST:
                    moveToLast();
                    break;
                case HANDLE_MOVE_TO_NEXT:
                    // A tick that lands during a drag or fling is skipped, not queued.
                    if(mRecyclerView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
                        next();
                    }
                    break;
            }
        }
    };

    public PagingUtil(RecyclerView recyclerView){
        mRecyclerView = recyclerView;
        mRecyclerView.addOnScrollListener(this);
        SnapHelper snapHelper = new PagerSnapHelper();
        snapHelper.attachToRecyclerView(recyclerView);
    }

    public void setLooping(boolean set){
        mUseReturnBack = set;
    }

    public boolean isLooping(){
        return mUseReturnBack;
    }

    public void play() {
        // The interval is only defaulted when none was set; the old timer is stopped first, so
        // only one timer ever runs.
        if(mTimeInterval == 0) {
            mTimeInterval = DEFAULT_TIME_INTERVAL;
        }
        stopTimer();
        startTimer();
        mState = STATE_PLAYING;
        if(mListener != null){
            mListener.onStateChanged(mState);
        }
    }

    public void setTimeInterval(long time){
        mTimeInterval = time;
    }

    public void setListener(@Nullable OnStateListener listener){
        mListener = listener;
    }

    private void startTimer(){
        // A cancelled java.util.Timer cannot be rescheduled, so each start makes a new one; the
        // first tick comes one full interval after play(), e.g. 60 s by default, and a negative
        // interval makes Timer throw IllegalArgumentException.
        mTimer = new Timer();
        mTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                Log.d(TAG, "run: HANDLE_MOVE_TO_NEXT");
                mUiHandler.sendEmptyMessage(HANDLE_MOVE_TO_NEXT);
            }
        }, mTimeInterval, mTimeInterval);
    }

    private void stopTimer(){
        if(mTimer != null){
            mTimer.cancel();
            // purge drops the cancelled task from the timer queue; a tick already posted to
            // mUiHandler still runs.
            mTimer.purge();
            mTimer = null;
        }
    }

    public void setHold(boolean set){
        mIsHold = set;
    }

    public void pause(){
        stopTimer();
        mState = STATE_PAUSE;
        if(mListener != null){
            mListener.onStateChanged(mState);
        }
    }

    public boolean isPlaying(){
        return mState == STATE_PLAYING;
    }

    public boolean hasPrev(){
        int position = getVisiblePosition();
        // Also false when nothing is laid out, as the position is then -1.
        if(position <= 0) return false;
        return true;
    }

    public boolean hasNext(){
        if(mRecyclerView.getAdapter() == null) return false;
        int position = getVisiblePosition();
        // With 5 items, position 4 is the last, so hasNext is false.
        if(position >= (mRecyclerView.getAdapter().getItemCount() - 1)) return false;
        return true;
    }

    public void prev(){
        int position = getVisiblePosition();
        if(position > 0){
            setCurrentItem(position - 1, true);
        }
    }

    public void next(){
        if(mRecyclerView.getAdapter() == null) return;
        int position = getVisiblePosition();
        // With 5 items, position 2 scrolls smoothly to 3, while position 4 wraps to 0 without
        // animation when looping is on and otherwise stays.
        if(position < (mRecyclerView.getAdapter().getItemCount() - 1)){
            setCurrentItem(position + 1, true);
        } else {
            if(mUseReturnBack) {
                if (mRecyclerView.getAdapter() != null) {
                    setCurrentItem(0, false);
                }
            }
        }
    }

    public void moveTo(int position) {
        if(mRecyclerView.getAdapter() != null) {
            setCurrentItem(position, false);
        }
    }

    public void moveToLast() {
        if(mRecyclerView.getAdapter() != null) {
            setCurrentItem(mRecyclerView.getAdapter().getItemCount() - 1, false);
        }
    }

    public int getVisiblePosition(){
        // Requires a LinearLayoutManager, as any other type fails the cast;
        // findFirstVisibleItemPosition returns -1 when nothing is laid out, and during a scroll it
        // returns the page that is leaving.
        LinearLayoutManager manager = (LinearLayoutManager)mRecyclerView.getLayoutManager();
        return manager.findFirstVisibleItemPosition();
    }

    private void setCurrentItem(int position, boolean smooth){
        Log.d(TAG, "setCurrentItem: " + position);
        // A programmatic move ends hold, so auto-advance resumes with the next tick.
        setHold(false);
        if(smooth){
            mRecyclerView.smoothScrollToPosition(position);
        } else {
            mRecyclerView.scrollToPosition(position);
        }
        // Reports the target at once, before the scroll ends; after a smooth scroll the idle
        // callback reports the settled position again, so listeners can see the same page twice.
        if(mListener != null){
            mListener.onPageChanged(position);
        }
    }

    @Override
    public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
        Log.d(TAG, "onScrollStateChanged: " + newState);
        // Fires once drags and smooth scrolls have settled on a page snapped by the
        // PagerSnapHelper.
        if(newState == RecyclerView.SCROLL_STATE_IDLE){
            if(mListener != null){
                mListener.onPageChanged(getVisiblePosition());
            }
        }
    }

    /**
     * onStateChanged receives STATE_PLAYING or STATE_PAUSE.
     */
    public interface OnStateListener{
        void onPageChanged(int position);
        void onStateChanged(int state);
    }
}
