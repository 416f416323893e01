package com.zalnovio.app.fragments;

/**
 * A page fragment that can be shown beside a details pane. The page controllers switch multi-pane
 * mode on before the fragment is shown, when the device is multi-pane.
 */
public interface IMultiPaneSupport {
	/**
	 * true to lay the page out beside a details pane.
	 */
	void setMultiPaneDisplay(boolean multiPaneDisplay);

	boolean isMultiPaneDisplay();
}
