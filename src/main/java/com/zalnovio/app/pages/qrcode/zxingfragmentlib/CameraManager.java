package com.zalnovio.app.pages.qrcode.zxingfragmentlib;

/**
 * Stand-in for the camera device, which can't be had here: the source of the preview frames that
 * BarCodeScannerFragment decodes. A frame is the camera's preview data in its default NV21 form,
 * whose first width x height bytes are the luminance plane; frames are handed in through
 * {@link #onPreviewFrame}, and the scanner takes one at a time with {@link #requestPreviewFrame},
 * as with a one-shot preview callback: a frame that comes while no request waits, or while the
 * preview is stopped, is dropped. It has no torch.
 */
public class CameraManager {

	/**
	 * Gets the one requested frame.
	 */
	public interface PreviewCallback {
		void onPreviewFrame(byte[] data, int width, int height);
	}

	/**
	 * A single shared instance is where the scanner and the frame source meet.
	 */
	private static CameraManager mInstance;

	private boolean mPreviewing;
	private PreviewCallback mPendingCallback;

	public static synchronized CameraManager getInstance() {
		if (mInstance == null) {
			mInstance = new CameraManager();
		}
		return mInstance;
	}

	public synchronized void startPreview() {
		mPreviewing = true;
	}

	/**
	 * Stops the preview and forgets a waiting request.
	 */
	public synchronized void stopPreview() {
		mPreviewing = false;
		mPendingCallback = null;
	}

	/**
	 * The next frame goes to the callback, once.
	 */
	public synchronized void requestPreviewFrame(PreviewCallback callback) {
		if (mPreviewing) {
			// A request made while stopped is ignored. The scanner gets no frame until
			// startPreview and a new request.
			mPendingCallback = callback;
		}
	}

	/**
	 * A frame from the camera. It goes to the waiting request, on the caller's thread.
	 *
	 * @return whether a request took it
	 */
	public boolean onPreviewFrame(byte[] data, int width, int height) {
		PreviewCallback callback;
		// The request is taken and cleared under the lock, so each request gets at most one frame
		// even when frames race.
		synchronized (this) {
			callback = mPendingCallback;
			mPendingCallback = null;
		}
		// The callback runs outside the lock, so it can request the next frame or stop the
		// preview.
		if (callback != null) {
			callback.onPreviewFrame(data, width, height);
		}
		return callback != null;
	}

	public void setTorch(boolean on) {
	}
}
