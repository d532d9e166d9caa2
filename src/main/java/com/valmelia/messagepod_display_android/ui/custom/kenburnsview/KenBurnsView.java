package com.valmelia.messagepod_display_android.ui.custom.kenburnsview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that slowly zooms and pans its image while the scale type is MATRIX and the motion is
 * not paused. Any other scale type draws as a plain ImageView, so FIT_CENTER shows the whole image.
 */
public class KenBurnsView extends ImageView {

    /**
     * One sweep, in milliseconds. The motion goes in and back out, so a full cycle takes twice this.
     */
    private static final long SWEEP_DURATION = 15000;
    private static final float MAX_EXTRA_ZOOM = 0.2f;

    private final Matrix mMatrix = new Matrix();
    private boolean mPaused;
    private long mElapsed;
    private long mLastFrameTime;

    public KenBurnsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Stops the motion; the image keeps the frame it has.
     */
    public void pause() {
        mPaused = true;
        mLastFrameTime = 0;
    }

    /**
     * Continues the motion where it stopped.
     */
    public void resume() {
        mPaused = false;
        mLastFrameTime = 0;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable d = getDrawable();
        boolean moving = !mPaused && getScaleType() == ScaleType.MATRIX && d != null
                && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0
                && getWidth() > 0 && getHeight() > 0;
        if (moving) {
            long now = SystemClock.uptimeMillis();
            if (mLastFrameTime != 0) {
                mElapsed += now - mLastFrameTime;
            }
            mLastFrameTime = now;

            // t runs 0 -> 1 -> 0, so the zoom and the pan go forth and back without a jump.
            float t = (mElapsed % (2 * SWEEP_DURATION)) / (float) SWEEP_DURATION;
            if (t > 1f) {
                t = 2f - t;
            }
            float dw = d.getIntrinsicWidth();
            float dh = d.getIntrinsicHeight();
            // Fills the view at t = 0 and zooms in by MAX_EXTRA_ZOOM at t = 1, while the visible
            // part moves from the top-left corner to the bottom-right one.
            float scale = Math.max(getWidth() / dw, getHeight() / dh) * (1f + MAX_EXTRA_ZOOM * t);
            mMatrix.setScale(scale, scale);
            mMatrix.postTranslate((getWidth() - dw * scale) * t, (getHeight() - dh * scale) * t);
            setImageMatrix(mMatrix);
        } else {
            mLastFrameTime = 0;
        }
        super.onDraw(canvas);
        if (moving) {
            postInvalidateOnAnimation();
        }
    }
}
