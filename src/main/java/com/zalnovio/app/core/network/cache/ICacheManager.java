package com.zalnovio.app.core.network.cache;

/**
 * Keeps server answers under a key (the request URL), each with the time it expires at.
 * Expired items are still handed out: the caller decides what a stale answer is good for.
 */
public interface ICacheManager {

	/**
	 * One cached answer.
	 */
	public static class CacheItem {

		/**
		 * The fields are set only by the constructor and have no setters, so changing what a key
		 * holds takes a new item passed to setItem.
		 */
		private String mKey;
		private String mResponse;
		private long mExpirationTime;

		/**
		 * @param key The key, usually the request URL
		 * @param response The answer
		 * @param expirationTime Milliseconds since the epoch after which the answer is stale
		 */
		public CacheItem(String key, String response, long expirationTime) {
			mKey = key;
			mResponse = response;
			mExpirationTime = expirationTime;
		}

		public String getKey() {
			return mKey;
		}

		public String getResponse() {
			return mResponse;
		}

		public long getExpirationTime() {
			return mExpirationTime;
		}
	}

	/**
	 * @param key The key
	 * @return The item kept under the key, expired or not, or null
	 */
	public CacheItem getItem(String key);

	/**
	 * Keeps the item under its key, replacing an earlier one.
	 */
	public void setItem(CacheItem item);
}
