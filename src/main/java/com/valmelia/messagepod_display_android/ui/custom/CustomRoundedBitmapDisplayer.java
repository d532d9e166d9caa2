/*
 * Shows a loaded bitmap in an ImageView with rounded corners by wrapping it in a drawable that
 * paints the bitmap through a shader. display passes the bitmap, radius, margin and scale type to
 * a new RoundedDrawable. Each time the view sets the drawable's bounds, onBoundsChange rebuilds
 * the shader matrix that maps the bitmap onto those bounds. draw then fills a rounded rectangle
 * with that shader. CENTER_CROP gets its own handling; any other scale type, or none, stretches
 * the bitmap to fill.
 */
package com.valmelia.messagepod_display_android.ui.custom;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

public class CustomRoundedBitmapDisplayer implements BitmapDisplayer {
	protected final int cornerRadius;
	protected final int margin;
	/**
	 * Only the scale-type constructor sets this; the margin constructor leaves it null, and the
	 * drawable then takes the stretch-to-fill branch.
	 */
	protected ImageView.ScaleType scaleType;

	public CustomRoundedBitmapDisplayer(int cornerRadius, ImageView.ScaleType scaleType) {
		// This path always uses a margin of 0.
		this(cornerRadius, 0);
		this.scaleType = scaleType;
	}

	public CustomRoundedBitmapDisplayer(int cornerRadius, int margin) {
		this.cornerRadius = cornerRadius;
		this.margin = margin;
	}

	@Override
	public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
		// Only a view-backed target is accepted; any other ImageAware gets an exception instead of
		// the drawable.
		if (!(imageAware instanceof ImageViewAware)) {
			throw new IllegalArgumentException("ImageAware should wrap ImageView. ImageViewAware is expected.");
		}

		imageAware.setImageDrawable(new RoundedDrawable(bitmap, cornerRadius, margin, scaleType));
	}

	public static class RoundedDrawable extends Drawable {
		protected final float cornerRadius;
		protected final int margin;
		/**
		 * Destination area, recomputed on every bounds change; it stays empty until the first one,
		 * so draw paints nothing before the drawable has bounds.
		 */
		protected final RectF mRect = new RectF();
		/**
		 * Source area: the bitmap minus the margin on each side, fixed for the drawable's
		 * lifetime.
		 */
		protected final RectF mBitmapRect;
		protected final BitmapShader bitmapShader;
		protected final Paint paint;
		private ImageView.ScaleType scaleType;

		public RoundedDrawable(Bitmap bitmap, int cornerRadius, int margin, ImageView.ScaleType type) {
			this.cornerRadius = cornerRadius;
			this.margin = margin;
			scaleType = type;

			// CLAMP repeats the edge pixels wherever the painted area reaches past the scaled
			// bitmap.
			bitmapShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

			mBitmapRect = new RectF(margin, margin, bitmap.getWidth() - margin, bitmap.getHeight() - margin);

			paint = new Paint();
			paint.setAntiAlias(true);
			paint.setShader(bitmapShader);
			paint.setFilterBitmap(true);
			paint.setDither(true);
		}

		@Override
		protected void onBoundsChange(Rect bounds) {
			super.onBoundsChange(bounds);
			Matrix shaderMatrix = new Matrix();

			if (scaleType == ImageView.ScaleType.CENTER_CROP) {
				mRect.set(margin, margin, bounds.width() - margin, bounds.height() - margin);
				ScaleState scaleState = getScaleMultiple(mBitmapRect, mRect);
				// The larger factor makes the bitmap cover both axes. For example, a 100x50 bitmap
				// in an 80x80 rect gives factors 0.8 and 1.6, so the scale is 1.6.
				float scale = Math.max(scaleState.widthSaleMultiple, scaleState.heightSaleMultiple);
				shaderMatrix.setScale(scale, scale);

				// The overflowing axis is centred. In the same example the scaled width is 160, so
				// x shifts by (80 - 160) / 2 = -40.
				if (scaleState.widthSaleMultiple < scaleState.heightSaleMultiple) {
					shaderMatrix.postTranslate((mRect.width() - mBitmapRect.width() * scale) / 2, 0);
				} else {
					shaderMatrix.postTranslate(0, (mRect.height() - mBitmapRect.height() * scale) / 2);
				}

				bitmapShader.setLocalMatrix(shaderMatrix);

			} else {
				mRect.set(margin, margin, bounds.width() - margin, bounds.height() - margin);
				// FILL scales width and height independently, so the bitmap's aspect ratio may
				// change.
				shaderMatrix.setRectToRect(mBitmapRect, mRect, Matrix.ScaleToFit.FILL);
				bitmapShader.setLocalMatrix(shaderMatrix);
			}
		}

		static class ScaleState {
			float widthSaleMultiple = 1.0f;
			float heightSaleMultiple = 1.0f;
		}

		/**
		 * Each factor is the target size divided by the source size on one axis.
		 */
		private static ScaleState getScaleMultiple(RectF mBitmapRect, RectF mRect) {
			ScaleState scaleState = new ScaleState();

			scaleState.widthSaleMultiple = mRect.width() / mBitmapRect.width();
			scaleState.heightSaleMultiple = mRect.height() / mBitmapRect.height();

			return scaleState;
		}

		@Override
		public void draw(Canvas canvas) {
			canvas.drawRoundRect(mRect, cornerRadius, cornerRadius, paint);
		}

		@Override
		public int getOpacity() {
			// Pixels outside the rounded corners are never painted, so the drawable always reports
			// translucency.
			return PixelFormat.TRANSLUCENT;
		}

		@Override
		public void setAlpha(int alpha) {
			// Alpha and color filter go on the shared paint and take effect on the next draw.
			paint.setAlpha(alpha);
		}

		@Override
		public void setColorFilter(ColorFilter cf) {
			paint.setColorFilter(cf);
		}
	}
}
