package com.zalnovio.app.internalbrowser;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.zalnovio.app.R;

/**
 * Shows the intent's "url" in an InternalBrowserFragment; "is_hide_nav_bar" hides the browser's
 * navigation bar. A link that starts a download is handed to the system and the browser closes.
 */
public class InternalBrowserActivity extends FragmentActivity implements InternalBrowserFragment.IDownloadListener {

	public static final String EXTRA_URL = "url";
	public static final String EXTRA_HIDE_NAV_BAR = "is_hide_nav_bar";
	private static final String FRAGMENT_TAG = "internal_browser";

	private InternalBrowserFragment mBrowserFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.internal_browser_activity);
		// After recreation the fragment manager has already restored the fragment; finding it by
		// tag avoids adding a second browser.
		mBrowserFragment = (InternalBrowserFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
		if (mBrowserFragment == null) {
			mBrowserFragment = new InternalBrowserFragment();
			getSupportFragmentManager().beginTransaction()
					.add(R.id.internal_browser_fragment_container, mBrowserFragment, FRAGMENT_TAG)
					.commit();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The fragment's views exist once the transaction has run.
		getSupportFragmentManager().executePendingTransactions();
		// Without a "url" extra the fragment keeps whatever it shows.
		if (mBrowserFragment.getView() != null && getIntent().hasExtra(EXTRA_URL)) {
			mBrowserFragment.setHideBrowserNavBar(getIntent().getBooleanExtra(EXTRA_HIDE_NAV_BAR, false));
			mBrowserFragment.loadUrl(getIntent().getStringExtra(EXTRA_URL));
			// Loaded once; a restart keeps the page the user is on.
			getIntent().removeExtra(EXTRA_URL);
		}
	}

	@Override
	public void onStartDownload(String url) {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		// The browser closes so that no empty page is left behind the download.
		finish();
	}
}
