package com.zalnovio.app.pages.qrcode.zxingfragmentlib;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

/**
 * Camera preview and decoding fragment: while it is resumed it takes the camera's preview frames
 * one at a time and decodes each with zxing on a background thread. A frame with no code asks for
 * the next; a decoded code goes to the result callback on the main thread, once per frame, until
 * {@link #stopScan()}.
 */
public class BarCodeScannerFragment extends Fragment {

	private static final String TAG = "BarCodeScannerFragment";

	/**
	 * Gets each decoded code.
	 */
	public interface IResultCallback {
		void result(Result lastResult);
	}

	private IResultCallback mCallBack;
	private boolean mScanning;
	private HandlerThread mDecodeThread;
	private Handler mDecodeHandler;
	/**
	 * Results come back on the main looper, so mScanning and the callback are only touched on the
	 * main thread.
	 */
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	/**
	 * The reader is used only on the decode thread, one frame at a time.
	 */
	private final MultiFormatReader mReader = new MultiFormatReader();

	private final CameraManager.PreviewCallback mPreviewCallback = new CameraManager.PreviewCallback() {
		@Override
		public void onPreviewFrame(final byte[] data, final int width, final int height) {
			// The field is read once because onDestroy nulls it. A frame arriving after that is
			// dropped.
			Handler decodeHandler = mDecodeHandler;
			if (decodeHandler != null) {
				decodeHandler.post(new Runnable() {
					@Override
					public void run() {
						final Result result = decode(data, width, height);
						mMainHandler.post(new Runnable() {
							@Override
							public void run() {
								// If stopScan ran while this frame decoded, onDecoded drops the
								// result.
								onDecoded(result);
							}
						});
					}
				});
			}
		}
	};

	public void setmCallBack(IResultCallback callBack) {
		mCallBack = callBack;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		// Only QR codes are decoded. Other barcodes in a frame give no result.
		hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(BarcodeFormat.QR_CODE));
		mReader.setHints(hints);
		mDecodeThread = new HandlerThread("decode");
		mDecodeThread.start();
		mDecodeHandler = new Handler(mDecodeThread.getLooper());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.qr_scanner_view, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();
		startScan();
	}

	@Override
	public void onPause() {
		super.onPause();
		stopScan();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// This is cleared before quitting, so no frame is posted to a dead looper.
		mDecodeHandler = null;
		mDecodeThread.quit();
	}

	public void startScan() {
		mScanning = true;
		CameraManager.getInstance().startPreview();
		// Only one frame is requested. The next request comes from onDecoded, so at most one frame
		// is being decoded at a time.
		CameraManager.getInstance().requestPreviewFrame(mPreviewCallback);
	}

	/**
	 * Stops the preview; a frame still being decoded gives no result.
	 */
	public void stopScan() {
		mScanning = false;
		CameraManager.getInstance().stopPreview();
	}

	public void setTorch(boolean on) {
		CameraManager.getInstance().setTorch(on);
	}

	private Result decode(byte[] data, int width, int height) {
		Result result = null;
		try {
			// The crop is the whole frame. Only the luminance plane is read, e.g. 640x480 reads
			// the first 307200 bytes.
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
			result = mReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
		} catch (ReaderException e) {
			// No code in this frame
		} catch (IllegalArgumentException e) {
			// A frame zxing rejects is logged and counts as no code.
			Utils.Log.w(TAG, "Bad frame: " + e.getMessage());
		} finally {
			// The reader is reset after every frame, so nothing carries over into the next decode.
			mReader.reset();
		}
		return result;
	}

	private void onDecoded(Result result) {
		if (!mScanning) {
			return;
		}
		// A null result means no code was found in this frame.
		if (result != null && mCallBack != null) {
			mCallBack.result(result);
		}
		// Scanning goes on unless the callback stopped it.
		if (mScanning) {
			CameraManager.getInstance().requestPreviewFrame(mPreviewCallback);
		}
	}
}
