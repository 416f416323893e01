/*
 * Stand-in for the listener of the same name of the android-pdf-viewer library (com.joanzapata.pdfview,
 * a native PDF renderer that is not served): told when a document is loaded.
 */
package com.joanzapata.pdfview.listener;

public interface OnLoadCompleteListener {

	/**
	 * @param nbPages The number of pages of the loaded document
	 */
	void loadComplete(int nbPages);
}
