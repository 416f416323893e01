package com.zalnovio.app.gcm;

/**
 * Answers of a push registration (GCM, or ADM on Kindle devices). Called on the main thread.
 */
public interface GCMListener {
	/**
	 * The id is never blank; a blank id or a failed request is reported as registerFail.
	 */
	public void registerSuccess(String registrationId);

	public void registerFail();

	public void unregisterSuccess();

	public void unregisterFail();
}
