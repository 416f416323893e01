/*
 * Stand-in for the listener of the same name of the android-pdf-viewer library (com.joanzapata.pdfview,
 * a native PDF renderer that is not served): told when the shown page changes.
 */
package com.joanzapata.pdfview.listener;

public interface OnPageChangeListener {

	/**
	 * @param page The shown page, counted from 1
	 * @param pageCount The number of pages of the document
	 */
	void onPageChanged(int page, int pageCount);
}
