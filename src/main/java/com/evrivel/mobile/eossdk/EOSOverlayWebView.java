/*
 * Passes touch input to the web view only when the point lands inside the hit box from the display
 * settings and the view is enabled and clickable. Until SetDisplaySettings is called, every touch
 * is refused. With settings that have no hit box, every touch goes through.
 */
package com.evrivel.mobile.eossdk;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

public class EOSOverlayWebView extends WebView {
	final EOSOverlayId OverlayId;

	private final float Density;
	private EOSOverlayWebviewDisplaySettings DisplaySettings;

	public EOSOverlayWebView(Context context, EOSOverlayId overlayId) {
		super(context);
		OverlayId = overlayId;
		Density = context.getResources().getDisplayMetrics().density;
	}

	public boolean SetDisplaySettings(EOSOverlayWebviewDisplaySettings displaySettings) {
		DisplaySettings = displaySettings;
		return true;
	}

	private boolean isWithinDisplaySettingsHitBox(float x, float y) {
		if (DisplaySettings == null) {
			return false;
		}

		if (!DisplaySettings.bHitBox) {
			// Hit box is not specified in webViewDisplaySettings
			// x and y should be in point scale and not in pixels
			return true;
		}

		// Edges are inclusive: a box at HitBoxX 10 with width 100 accepts x from 10 to 110.
		return x >= DisplaySettings.HitBoxX && x <= DisplaySettings.HitBoxX + DisplaySettings.HitBoxWidth
				&& y >= DisplaySettings.HitBoxY && y <= DisplaySettings.HitBoxY + DisplaySettings.HitBoxHeight;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Pixels are converted to dp and rounded to a whole number to match the hit box units: 301
		// px at density 2.0 gives 150.5 + 0.5, truncated to 151.
		float x = (int) ((ev.getX() / Density) + 0.5f);
		float y = (int) ((ev.getY() / Density) + 0.5f);
		boolean isWithinHitBox = isWithinDisplaySettingsHitBox(x, y);
		EOSLog.OverlayInternal.VeryVerbose(OverlayId + " onTouchEvent, isWithinHitBox: " + isWithinHitBox + ", isEnabled: " + this.isEnabled() + ", isClickable: " + this.isClickable() + ", X: " + x + ", Y: " + y + ", Density: " + Density);
		// Refused touches return false without reaching WebView handling, leaving them to the
		// views behind.
		return isWithinHitBox && this.isEnabled() && this.isClickable() ? super.onTouchEvent(ev) : false;
	}

	@Override
	public boolean performClick() {
		EOSLog.OverlayInternal.VeryVerbose(OverlayId + " performClick, isEnabled: " + this.isEnabled() + ", isClickable: " + this.isClickable());
		return this.isEnabled() && this.isClickable() ? super.performClick() : false;
	}

	@Override
	public void destroy() {
		// The view is removed from its parent first and then torn down.
		if (getParent() != null) {
			((ViewGroup) getParent()).removeView(this);
		}
		// Detached first so the destroyed web view no longer sits in the layout.
		super.destroy();
	}
}
