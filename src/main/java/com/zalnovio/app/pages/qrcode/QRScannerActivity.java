package com.zalnovio.app.pages.qrcode;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * Full screen host of the scanner. It finishes on back; when a code was found the scanner has set
 * the result (RESULT_OK with QRScannerPreResultsFragment.RESULT_LINK) before.
 */
public class QRScannerActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A recreated activity gets its fragment back from the saved state.
		if (savedInstanceState == null) {
			// android.R.id.content is the activity's root view, so the scanner fills the screen
			// without a layout of its own.
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, new QRScannerFragment())
					.commit();
		}
	}
}
