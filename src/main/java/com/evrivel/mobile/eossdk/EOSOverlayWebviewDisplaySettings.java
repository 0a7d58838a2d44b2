/*
 * Mutable holder of display options for an overlay web view, with their defaults.
 * EOSOverlayWebView reads the hit box fields to filter touches, and toString prints every field
 * for logs.
 */
package com.evrivel.mobile.eossdk;

public class EOSOverlayWebviewDisplaySettings {
	public int ZIndex = 0;
	public boolean bHasCloseButton = true;
	public boolean bHasDarkenedBackground = true;
	public boolean bIsVisible = true;
	public boolean bEnableExclusiveInputMode = true;
	/**
	 * When false, the hit box fields are ignored and touches anywhere in the view pass.
	 */
	public boolean bHitBox = false;
	/**
	 * Measured in dp from the view's top-left corner, the units EOSOverlayWebView converts touches
	 * to before comparing.
	 */
	public float HitBoxX = 0.0f;
	public float HitBoxY = 0.0f;
	public float HitBoxWidth = 0.0f;
	public float HitBoxHeight = 0.0f;
	public boolean bUseSafeArea = false;

	@Override
	public String toString() {
		return "EOSOverlayWebviewDisplaySettings{" +
				"ZIndex=" + ZIndex +
				", bHasCloseButton=" + bHasCloseButton +
				", bHasDarkenedBackground=" + bHasDarkenedBackground +
				", bIsVisible=" + bIsVisible +
				", bEnableExclusiveInputMode=" + bEnableExclusiveInputMode +
				", bHitBox=" + bHitBox +
				", HitBoxX=" + HitBoxX +
				", HitBoxY=" + HitBoxY +
				", HitBoxWidth=" + HitBoxWidth +
				", HitBoxHeight=" + HitBoxHeight +
				", bUseSafeArea=" + bUseSafeArea +
				'}';
	}
}
