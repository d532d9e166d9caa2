/*
 * Serves as the base for pager adapters that show a list of items one page at a time. It holds the
 * item list, the current page position, the display settings and one ExoPlayer owned by the
 * adapter. The player's state changes are turned into start and end callbacks on the listener.
 * Lifecycle queries are delegated to the owner passed to the constructor, so the adapter itself
 * can act as a LifecycleOwner.
 */
package com.valmelia.messagepod_display_android.ui.main.adapter;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;

import java.util.ArrayList;
import java.util.List;

public abstract class PagerAdapterAbstract<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder>
                                                                   implements LifecycleOwner {

    private static final String TAG = "PagerAdapterAbstract";
    
    /**
     * Backs getItemCount and getItem. Subclasses fill it directly, and any change must be followed
     * by a notify call to take effect.
     */
    protected List<T> mDataList = new ArrayList<>();
    
    private Context mContext;
    private LifecycleOwner mLifeCycleOwner;
    protected OnPagerAdapterListener mListener;

    protected float mTextSize;
    protected int mTextColor;
    protected int mBgColor;
    protected int mScaleType;
    /**
     * Page that is allowed to play; it starts at 0 until setCurPosition is called.
     */
    protected int mCurPos;

    protected SimpleExoPlayer player;

    @NonNull
    public Lifecycle getLifecycle() {
        // Has no lifecycle of its own: it reports the state of whatever owner the constructor
        // received.
        return mLifeCycleOwner.getLifecycle();
    }

    public LifecycleOwner getLifeCycleOwner() {
        return mLifeCycleOwner;
    }

    public PagerAdapterAbstract(Context context, LifecycleOwner lifeCycleOwner) {
        mContext = context;
        mLifeCycleOwner = lifeCycleOwner;
    }

    public Context getContext() {
        return mContext;
    }

    @Override
    public int getItemCount() {
        return mDataList.size();
    }
    
    /**
     * True only for the current page, e.g. with mCurPos 2, position 2 gives true and position 1
     * gives false.
     */
    protected boolean shouldAutoPlay(int position) {
        return mCurPos == position;
    }
    
    public int getItemIndex(T item) {
        // Matches with equals and returns -1 when the item is not in the list.
        return mDataList.indexOf(item); 
    }
    
    public int getCurPosition() {
        return mCurPos;
    }

    /**
     * Only swaps the value and hands back the previous one, e.g. moving from 1 to 3 returns 1. No
     * notify is sent here, so any rebinding is left to the caller.
     */
    public int setCurPosition(int newPos) {
        int oldPos = mCurPos;
        mCurPos = newPos;
        return oldPos;
    }

    public T getItem(int position) {
        // An index outside 0..size-1 throws IndexOutOfBoundsException.
        return mDataList.get(position);
    }

    public void setListener(OnPagerAdapterListener mListener) {
        this.mListener = mListener;
    }

    public void setSettings(float textSize, int txtColor, int bgColor, int scaleType) {
        this.mTextSize = textSize;
        this.mTextColor = txtColor;
        this.mBgColor = bgColor;
        this.mScaleType = scaleType;
        // Rebinds every item so pages already on screen pick up the new text size, colours and
        // scale type.
        notifyDataSetChanged();
    }

    /**
     * Each call releases the previous player before building a new one, so the adapter keeps at
     * most one. A player returned by an earlier call is released once this is called again.
     */
    protected SimpleExoPlayer getMediaPlayer(Context context) {
        if (player != null) {
            player.release();
            player = null;
        }

        player = new SimpleExoPlayer.Builder(context).build();
        player.addListener(new Player.EventListener() {
            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int state) {
                Log.d(TAG, "onPlayerStateChanged: " + state);
                // READY maps to onMediaStart and ENDED to onMediaEnd, while IDLE and BUFFERING
                // fall through to the default and are ignored. READY is entered again after a
                // buffering pause, so onMediaStart can fire more than once for one item.
                switch (state) {
                    case Player.STATE_READY:
                        if (mListener != null) {
                            mListener.onMediaStart();
                        }
                        break;
                    case Player.STATE_ENDED:
                        if (mListener != null) {
                            mListener.onMediaEnd();
                        }
                        break;
                    case Player.STATE_IDLE:

                    case Player.STATE_BUFFERING:

                    default:
                        break;
                }
            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
                // A file that can't be played ends like a finished one, so paging that waits for
                // the end goes on.
                Log.e("ExoPlayer", "onPlayerError: ", error);
                if (mListener != null) {
                    mListener.onMediaEnd();
                }
            }
        });
        return player;
    }

    /**
     * Lets the host follow playback of the current page; errors are reported through onMediaEnd as
     * well.
     */
    public interface OnPagerAdapterListener {
        void onMediaStart();
        void onMediaEnd();
    }
}
