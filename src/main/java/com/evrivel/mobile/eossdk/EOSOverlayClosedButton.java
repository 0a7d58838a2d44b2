/*
 * Draws a draggable, outlined white cross near the top-right of a transparent view that fills its
 * parent, and closes the overlay browser when the cross is tapped. onSizeChanged picks margins
 * from the orientation and clears any drag offset. GetOriginX and GetOriginY combine the width,
 * margins and offset into the cross position that both drawing and hit testing use. onTouch claims
 * only gestures that start on the cross, moves the offset during a drag and turns a short press
 * into performClick. The view starts hidden until showCloseButton is called.
 */
package com.evrivel.mobile.eossdk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class EOSOverlayClosedButton extends View implements View.OnTouchListener {

	final float Radius = 25.0f;

	/**
	 * Half the cross size in pixels: the cross fills a 2 * Size = 30 px square whose top-left
	 * corner is the origin.
	 */
	final float Size = 15.0f;

	final float OutlineSize = 2.0f;

	/**
	 * Margins are in dp. Landscape puts LargeMargin on the right and ShortMargin on top, and
	 * portrait does the reverse.
	 */
	final float ShortMargin = 27.0f;

	final float LargeMargin = 48.0f;

	private final RectF ViewRect = new RectF();

	float RectWidth = 0.0f;
	float SafeSpaceWidth = 0.0f;
	float SafeSpaceHeight = 0.0f;

	private boolean StartedTouchInside = false;

	private EOSOverlayBrowser OverlayBrowser;

	private final Paint BackgroundPaint;
	private final Paint CrossPaint;
	private final Paint CrossOutlinePaint;

	public float pixelsFromDp(final float dp) {
		return dp * getContext().getResources().getDisplayMetrics().density;
	}

	private void setLandscapeMode() {
		SafeSpaceWidth = pixelsFromDp(LargeMargin);
		SafeSpaceHeight = pixelsFromDp(ShortMargin);
	}

	private void setPortraitMode() {
		SafeSpaceWidth = pixelsFromDp(ShortMargin);
		SafeSpaceHeight = pixelsFromDp(LargeMargin);
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		// A new size drops any drag offset, so the cross returns to its default corner.
		xDisplacement=0.0f;
		yDisplacement=0.0f;
		ViewRect.set(0.0f, 0.0f, w, h);
		RectWidth = ViewRect.width();

		// Should always be zero, just our first time through
		if (oldw == 0 && oldh == 0) {
			if (w > h) {
				setLandscapeMode();
			} else {
				setPortraitMode();
			}
		} else {
			// Screen is going from landscape to portrait
			if (w < oldw && h > oldh) {
				setPortraitMode();
			} else
				// Screen is going from portrait to landscape
				if (w == oldh && h == oldw) {
					// Example: 2340x1080 after 1080x2340 is an exact swap and selects landscape,
					// while the reverse passes the check above as portrait. Any other resize keeps
					// the current margins.
					setLandscapeMode();
				}
		}
	}

	public EOSOverlayClosedButton(Context context, ViewGroup parent, EOSOverlayBrowser overlayBrowser) {
		super(context);

		OverlayBrowser = overlayBrowser;

		BackgroundPaint = new Paint();
		BackgroundPaint.setColor(Color.argb(0x14, 0x14, 0x14, 0x14));

		CrossPaint = new Paint();
		CrossPaint.setColor(Color.WHITE);
		CrossPaint.setStrokeWidth(5.0f);

		CrossOutlinePaint = new Paint();
		CrossOutlinePaint.setColor(Color.BLACK);
		// The outline stroke is twice as wide as the white one, so 2.5 px of black shows on each
		// side of every white line.
		CrossOutlinePaint.setStrokeWidth(10.0f);

		// We always want the cancel button to draw (above) the webview
		parent.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		setOnTouchListener(this);

		hideCloseButton();

		setOutlineProvider(null);
		invalidate();
	}

	public void destroy() {
		// Remove the onTouchListener
		setOnTouchListener(null);

		// Breakup the parent/child relationship
		if (getParent() != null) {
			((ViewGroup) getParent()).removeView(this);
		}
	}

	/**
	 * Example: at width 1080 px, density 2.0, portrait and no drag, X is 1080 - 54 - 15 = 1011, so
	 * the cross spans x 1011 to 1041. Y is 96 - 15 = 81.
	 */
	public float GetOriginX() {
		return (RectWidth - SafeSpaceWidth - Size) + xDisplacement;
	}

	public float GetOriginY() {
		return (SafeSpaceHeight - Size) + yDisplacement;
	}


	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);

		final float originX = GetOriginX();
		final float originY = GetOriginY();

		// The outline lines are drawn first so the narrower white lines cover their centres.
		canvas.drawLine(originX - OutlineSize, originY - OutlineSize, originX + OutlineSize + (Size * 2.0f), originY + OutlineSize + (Size * 2.0f), CrossOutlinePaint);
		canvas.drawLine(originX - OutlineSize, originY + OutlineSize + (Size * 2.0f), originX + OutlineSize + (Size * 2.0f), originY - OutlineSize, CrossOutlinePaint);

		canvas.drawLine(originX, originY, originX + (Size * 2.0f), originY + (Size * 2.0f), CrossPaint);
		canvas.drawLine(originX, originY + (Size * 2.0f), originX + (Size * 2.0f), originY, CrossPaint);

		// onTouch changes the offset without invalidating, so this redraw on every frame is what
		// makes a drag visible.
		invalidate();
	}

	public void showCloseButton() {
		// Show the Window
		setVisibility(VISIBLE);
	}

	public void hideCloseButton() {
		// Hide the Window
		setVisibility(GONE);
	}

	public boolean IsTouchInside(final float x, final float y) {
		final float originX = GetOriginX();
		final float originY = GetOriginY();

		// Pads the 30 px cross by Size / 2 = 7.5 px on every side. With origin (1011, 81) it
		// covers x 1003.5 to 1048.5 and y 73.5 to 118.5.
		final RectF rectWithinButtonToShowTouch = new RectF(originX - Size / 2, originY - Size / 2, originX + Size / 2 + Size * 2, originY + Size / 2 + Size * 2);

		return rectWithinButtonToShowTouch.contains(x, y);
	}

	private static final float CLICK_DRAG_TOLERANCE = 10f; // Movement below this many pixels between press and release counts as a click rather than a drag
	private float downRawX, downRawY;
	private float xDisplacement, yDisplacement;
	/**
	 * Holds the press point minus the offset at that moment, so the raw position minus it gives
	 * the old offset plus finger travel. For example, offset (0, 0), press (1020, 90) and a move
	 * to (1000, 120) give offset (-20, 30).
	 */
	private float downDisplacementX, downDisplacementY;

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		final boolean isTouchInside = IsTouchInside(event.getX(), event.getY());
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				downRawX = event.getRawX();
				downRawY = event.getRawY();
				downDisplacementX = downRawX - xDisplacement;
				downDisplacementY = downRawY - yDisplacement;

				if(isTouchInside) {
					StartedTouchInside = true;
					return true; // Consumed
				}
				// A press off the cross is left to the views beneath, and this view then normally
				// gets no further events from that gesture.
				return false;

			case MotionEvent.ACTION_UP:
				float upRawX = event.getRawX();
				float upRawY = event.getRawY();

				float upDX = upRawX - downRawX;
				float upDY = upRawY - downRawY;

				StartedTouchInside = false;
				// Example: a release 6 px right and 4 px down from the press is a tap, while 12 px
				// on either axis is a drag.
				if (Math.abs(upDX) < CLICK_DRAG_TOLERANCE && Math.abs(upDY) < CLICK_DRAG_TOLERANCE) //A click
				{
					return performClick();
				}
				else
				{ //A drag
					return true; // Consumed
				}

			case MotionEvent.ACTION_MOVE:
				ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();

				float originalOriginX = GetOriginX() - xDisplacement;
				float originalOriginY = GetOriginY() - yDisplacement;

				float deltaDX = event.getRawX() - downDisplacementX;
				float deltaDY = event.getRawY() - downDisplacementY;
				float hypotheticalX = originalOriginX + deltaDX;
				float hypotheticalY = originalOriginY + deltaDY;
				int screenWidth		= view.getWidth();
				int screenHeight	= view.getHeight();

				// Pixel guards: x must stay strictly between leftMargin + 30 and width -
				// rightMargin - 45, which is 30 to 1035 on a 1080 px view with zero margins. When
				// a move goes outside, both axes keep their last accepted offset.
				float distanceFromInnerRadiusGuard = 30.0f;
				float distanceFromOuterRadiusGuard = 45.0f;

				if ((hypotheticalX > (layoutParams.leftMargin + distanceFromInnerRadiusGuard)) &&
					(hypotheticalX < (screenWidth - layoutParams.rightMargin - distanceFromOuterRadiusGuard)) &&
					(hypotheticalY > (layoutParams.topMargin + distanceFromInnerRadiusGuard)) &&
					(hypotheticalY < (screenHeight - layoutParams.bottomMargin - distanceFromOuterRadiusGuard)))
				{
					// The x and y displacement are the displacement from the origin
					xDisplacement = deltaDX;
					yDisplacement = deltaDY;
				}
				else
				{
					//disregard the change in position for draging outside of the threshold
				}

				return true; // Consumed
			default:
				break;
		}
		return false;
	}

	@Override
	public boolean performClick (){
		// A tap ends the overlay browser before the standard click handling runs.
		OverlayBrowser.EndWebview(false);
		return super.performClick();
	}
}
