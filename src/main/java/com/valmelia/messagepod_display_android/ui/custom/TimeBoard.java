/*
 * A clock panel that shows the current date and time and refreshes once a minute. init inflates
 * the layout and calls play, which updates the display at once. play then schedules a daemon Timer
 * whose ticks fall on minute boundaries and post to a UI-thread Handler. That Handler redraws both
 * texts and tells the listener whether the tick is midnight or an ordinary minute. When the board
 * is registered as a lifecycle observer, ON_PAUSE stops the timer and ON_RESUME starts a new one.
 */
package com.valmelia.messagepod_display_android.ui.custom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.valmelia.messagepod_display_android.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class TimeBoard extends LinearLayout implements LifecycleObserver {

    private static final String TAG = TimeBoard.class.getSimpleName();

    @BindView(R.id.tv_date)
    public TextView tvDate;

    @BindView(R.id.tv_time)
    public TextView tvTime;

    /**
     * The pattern is the weekday in parentheses, then month, day and year, formatted in the
     * default locale.
     */
    private SimpleDateFormat mDateFormat = new SimpleDateFormat("(E)MM dd,yyyy");

    /**
     * The time uses a 12-hour clock with an AM/PM marker.
     */
    private SimpleDateFormat mTimeFormat = new SimpleDateFormat( "hh:mm a");

    private TimeBoardListener mListener;

    public interface TimeBoardListener {
        void alarmMidnight();

        void alarmEveryMinute();
    }

    public TimeBoard(Context context) {
        super(context);
        init();
    }

    public TimeBoard(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TimeBoard(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public TimeBoard(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public void setListener(TimeBoardListener listener) {
        mListener = listener;
    }

    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext()
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.layout_time_board, this, false);

        addView(v);

        ButterKnife.bind(this, v);

        play();
    }

    private Timer mTimer;

    private void play() {
        // A running timer already ticks (the constructor starts one before the first ON_RESUME),
        // so only a stopped board starts a new one.
        if (mTimer != null) {
            return;
        }
        // A daemon timer thread does not keep the process alive by itself.
        mTimer = new Timer(true);
        // The time shows at once; the ticks then fall on the minute boundaries.
        mUiHandler.sendEmptyMessage(0);
        long minute = TimeUnit.MINUTES.toMillis(1);
        mTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                mUiHandler.sendEmptyMessage(0);
            }
        }, minute - System.currentTimeMillis() % minute, minute);
    }

    private void stop() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer.purge();
            // Clearing the field lets a later play start a fresh timer.
            mTimer = null;
        }
    }

    public void show() {
        animate()
            .alpha(1.0f)
            .translationY(0.0f)
            .setInterpolator(new DecelerateInterpolator())
            .start();
    }

    public void hide() {
        animate()
            .alpha(0.0f)
            .translationY(this.getBottom())
            .setInterpolator(new AccelerateInterpolator())
            .start();
    }

    @SuppressLint("HandlerLeak")
    private Handler mUiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            final Calendar calendar = Calendar.getInstance();
            tvDate.setText(mDateFormat.format(calendar.getTime()));
            tvTime.setText(mTimeFormat.format(calendar.getTime()));
            Log.d(TAG, "refreshTime: " + tvTime.getText());

            // Only the tick at 00:00 is midnight; every other tick is an ordinary minute.
            if (calendar.get(Calendar.HOUR_OF_DAY) == 0 && calendar.get(Calendar.MINUTE) == 0) {
                if (mListener != null) {
                    mListener.alarmMidnight();
                }
            } else {
                if (mListener != null) {
                    mListener.alarmEveryMinute();
                }
            }
        }
    };

    /**
     * These lifecycle callbacks run only after the board is added as an observer to a Lifecycle.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    void resume() {
        play();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    void pause() {
        stop();
    }
}
