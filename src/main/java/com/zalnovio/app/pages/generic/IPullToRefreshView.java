package com.zalnovio.app.pages.generic;

/**
 * A list that can be pulled down past its top to refresh it; it reports how far it was pulled.
 */
public interface IPullToRefreshView {

	/**
	 * The listener hears each pull amount while pulling, then VALUE_NOT_SET once when the pull
	 * ends.
	 */
	void setPullToRefreshListener(PullToRefreshListener listener);

	public interface PullToRefreshListener {
		/**
		 * @param amount how far the list was pulled, or AdapterController.VALUE_NOT_SET when the
		 *            pull ended
		 */
		void trackRefresh(int amount);
	}
}
