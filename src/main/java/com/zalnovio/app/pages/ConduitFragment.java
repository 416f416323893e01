package com.zalnovio.app.pages;

import android.support.v4.app.Fragment;

import com.zalnovio.app.core.Injector;

/**
 * Base of the page fragments. When the fragment comes to the front it hands the page environment
 * (the header) its back handler and its toolbar actions; the controllers clear the previous
 * page's actions before a page is shown, so a fragment only adds its own.
 */
public class ConduitFragment extends Fragment {

	private IPageEnvironment.BackListener mBackListener;
	private boolean mClearActionsOnResume;

	@Override
	public void onResume() {
		super.onResume();
		// No page environment means the fragment sets neither a back handler nor actions.
		IPageEnvironment pageEnvironment = Injector.getInstance().inject(IPageEnvironment.class);
		if (pageEnvironment != null) {
			// Kept so that onPause clears the handler only when this fragment set one.
			mBackListener = getBackListener();
			// Only a fragment with its own back handling replaces the handler, so a details pane
			// without one leaves the handler of the list beside it in place.
			if (mBackListener != null) {
				pageEnvironment.setBackHandler(mBackListener);
			}
			if (mClearActionsOnResume) {
				pageEnvironment.emptyActions();
			}
			// Runs after the clear, so the page's own actions land in an emptied header instead of
			// being wiped with the old ones.
			buildActions(pageEnvironment);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mBackListener != null) {
			IPageEnvironment pageEnvironment = Injector.getInstance().inject(IPageEnvironment.class);
			if (pageEnvironment != null) {
				// Null hands the back key back to the activity.
				pageEnvironment.setBackHandler(null);
			}
			mBackListener = null;
		}
	}

	/**
	 * Adds the page's actions to the header. Called each time the fragment resumes, and by the
	 * subclasses when their content changes; the header keeps one action per id.
	 */
	protected void buildActions(IPageEnvironment pageEnvironment) {
	}

	/**
	 * A fragment that has the header to itself (a details page in single pane) clears the actions
	 * left by the page before it when it resumes.
	 */
	protected void setClearActionsOnResume(boolean clearActionsOnResume) {
		mClearActionsOnResume = clearActionsOnResume;
	}

	/**
	 * @return the handler of the back key while this fragment is shown, or null to leave back to
	 *         the activity
	 */
	protected IPageEnvironment.BackListener getBackListener() {
		return null;
	}
}
