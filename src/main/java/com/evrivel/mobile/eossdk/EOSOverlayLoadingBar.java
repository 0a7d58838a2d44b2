/*
 * Animates an indeterminate loading sweep in a strip 4 dp tall across the parent's width. The
 * right edge runs to the middle, then both edges race right with the left one faster, until the
 * bar vanishes and restarts from zero. Each draw measures the time since the previous frame,
 * advances the edges by it, paints and requests another frame. showLoadingBar and size changes
 * reset the edges together with the frame clock.
 */
package com.evrivel.mobile.eossdk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class EOSOverlayLoadingBar extends View {
	/* How fast the loading bar will grow to the center. In pixels per second. */
	private static float GLoadingBarAnimationRate = 612;
	/* When the Right of the loading bar reaches the half-way point, its Left will grow by GLoadingBarAnimationRate * GLoadingBarLeftCatchupRate pixels per second. */
	private static final float GLoadingBarLeftCatchupRate = 1.5f;

	/**
	 * Reset together with the edges so the first frame after showing does not count hidden time;
	 * 10 s hidden would otherwise jump 6120 px.
	 */
	private long LastRenderMs = 0;

	private final RectF ViewRect = new RectF();

	private float BarLeft = 0;
	private float BarRight = 0;

	private final Paint BarPaint = new Paint();

	public EOSOverlayLoadingBar(Context context, ViewGroup parent) {
		super(context);

		BarPaint.setARGB(255, 0, 140, 255);

		// Example: density 2.625 gives 10.5, which is rounded up to 11 px.
		final float BarTallPx = (float)Math.ceil(4 * context.getResources().getDisplayMetrics().density);	// 4 density-independent pixels
		parent.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)BarTallPx));

		hideLoadingBar();

		invalidate();
	}

	public void destroy() {
		// Breakup the parent/child relationship
		if (getParent() != null) {
			((ViewGroup) getParent()).removeView(this);
		}
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		ViewRect.set(0.0f, 0.0f, w, h);
		resetProgress();
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);

		final long TimeMs = SystemClock.uptimeMillis();
		final long DeltaMs = TimeMs - LastRenderMs;
		LastRenderMs = TimeMs;

		updateProgress(DeltaMs / 1000.0f);

		canvas.drawRect(BarLeft, 0, BarRight, ViewRect.height(), BarPaint);

		invalidate();
	}

	public void showLoadingBar() {
		resetProgress();
		setVisibility(VISIBLE);
	}

	public void hideLoadingBar() {
		setVisibility(GONE);
	}

	private void resetProgress() {
		LastRenderMs = SystemClock.uptimeMillis();
		BarLeft = 0;
		BarRight = 0;
	}

	private void updateProgress(final float TimeDeltaSeconds) {
		float DeltaPixels = TimeDeltaSeconds * GLoadingBarAnimationRate;

		if (BarRight < ViewRect.width() / 2) {
			BarRight += DeltaPixels;
			if (BarRight > ViewRect.width() / 2) {
				// Right has reached the halfway point
				final float LeftDeltaPixels = (BarRight - (ViewRect.width() / 2)) * GLoadingBarLeftCatchupRate;
				BarLeft += LeftDeltaPixels;
			}
		} else {
			BarRight = Math.min(ViewRect.width(), BarRight + DeltaPixels);
			BarLeft = Math.min(ViewRect.width(), BarLeft + (GLoadingBarLeftCatchupRate * DeltaPixels));

			// Once the left edge is within half a pixel of the width the bar is empty, and the
			// sweep restarts.
			if (BarLeft >= ViewRect.width() - 0.5) {
				BarLeft = 0;
				BarRight = 0;
			}
		}
	}
}
