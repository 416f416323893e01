package com.zalnovio.app.views;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * A web view that tells a listener its new size, e.g. once its HTML content has been laid out.
 */
public class SizeChangedListenerWebView extends WebView {

	private OnSizeChangedListener mOnSizeChangedListener;

	public SizeChangedListenerWebView(Context context) {
		super(context);
	}

	public SizeChangedListenerWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Only one listener is kept; a new one replaces the old, and null stops the calls.
	 */
	public void setOnSizeChangedListener(OnSizeChangedListener listener) {
		mOnSizeChangedListener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int ow, int oh) {
		super.onSizeChanged(w, h, ow, oh);
		// The listener hears only the new width and height, after the web view has taken them.
		if (mOnSizeChangedListener != null) {
			mOnSizeChangedListener.onSizeChanged(w, h);
		}
	}
}
