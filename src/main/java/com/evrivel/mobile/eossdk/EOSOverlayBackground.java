package com.evrivel.mobile.eossdk;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Translucent dark view filling its parent, which darkens the game behind the overlay.
 */
public class EOSOverlayBackground extends View {
	public EOSOverlayBackground(Context context, ViewGroup parent) {
		super(context);

		setBackgroundColor(Color.argb(0x99, 0, 0, 0));
		parent.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		// Hidden until the page is loading.
		setVisibility(GONE);
	}

	public void showBackground() {
		setVisibility(VISIBLE);
	}

	public void destroy() {
		// Breakup the parent/child relationship
		if (getParent() != null) {
			((ViewGroup) getParent()).removeView(this);
		}
	}
}
