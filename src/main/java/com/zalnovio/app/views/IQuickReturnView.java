package com.zalnovio.app.views;

/**
 * A scrolling view that reports its scrolls, so a bar above it can hide while the content goes up
 * and come back when it goes down.
 */
public interface IQuickReturnView {

	/**
	 * The listener is told of this view's scrolls by offset and direction.
	 */
	void setQuickReturnListener(QuickReturnListener listener);

	public interface QuickReturnListener {
		/**
		 * @param offset distance scrolled since the direction last changed, in pixels
		 * @param listGoesUp true while the content moves up
		 */
		void onScroll(float offset, boolean listGoesUp);

		/**
		 * Called when the scroll changes direction.
		 */
		void onScrollDown();
	}
}
