package com.zalnovio.app.views;

/**
 * Told when a view gets a new size, after its layout.
 */
public interface OnSizeChangedListener {
	/**
	 * w and h are the new width and height in pixels.
	 */
	void onSizeChanged(int w, int h);
}
