package com.zalnovio.app.core.services;

/**
 * Answer of an asynchronous operation: exactly one of the two methods is called.
 *
 * @param <T> Type of the successful result
 */
public interface CallBack<T> {

	/**
	 * @param result The result of the operation
	 */
	public void success(T result);

	/**
	 * @param errorMsg Description of the failure
	 */
	public void fail(String errorMsg);
}
