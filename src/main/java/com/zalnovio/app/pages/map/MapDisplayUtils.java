package com.zalnovio.app.pages.map;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.TextView;

import com.zalnovio.app.R;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.views.ActionsContainer;

/**
 * Helpers of the screens shown over the app (a map, the scanner), which carry their own copy of
 * the app's header bar.
 */
public class MapDisplayUtils {

	/**
	 * Puts a header bar, in the app's direction, into the container: a back button, the title and
	 * an empty actions container.
	 *
	 * @return the header's holder, or null when there is no container
	 */
	public static HeaderViewHolder setHeader(ViewGroup container, String title) {
		if (container == null) {
			return null;
		}
		// Direction is read once; a header already made does not follow a later change.
		boolean isRtl = Injector.getInstance().inject(IAppData.class).isRtl();
		View root = LayoutInflater.from(container.getContext()).inflate(R.layout.header_action, container, false);
		ViewStub stub = (ViewStub) root.findViewById(R.id.stub);
		// Must be set before inflate; a ViewStub inflates only once.
		stub.setLayoutResource(isRtl ? R.layout.header_action_rtl : R.layout.header_action_ltr);
		// The stub's layout holds the views found below, so it has to exist before the lookups.
		stub.inflate();
		// Inflated without attaching, so root is the header's own view and not the container.
		container.addView(root);

		// The app's own title and the feed selector have no place here: only the screen's title.
		root.findViewById(R.id.header_text).setVisibility(View.GONE);
		root.findViewById(R.id.header_img).setVisibility(View.GONE);
		root.findViewById(R.id.description).setVisibility(View.GONE);
		root.findViewById(R.id.spinner_icon).setVisibility(View.GONE);
		((TextView) root.findViewById(R.id.title)).setText(title);
		((ActionsContainer) root.findViewById(R.id.actions_container)).setIsRtl(isRtl);
		return new HeaderViewHolder(root);
	}

	/**
	 * The views of a header that setHeader made.
	 */
	public static class HeaderViewHolder {
		private final View mRootView;

		/**
		 * Package-private: only setHeader makes a holder.
		 */
		HeaderViewHolder(View rootView) {
			mRootView = rootView;
		}

		public View getRootView() {
			return mRootView;
		}

		public void setOnBackClickListener(View.OnClickListener listener) {
			// back_area comes from the direction layout the stub inflated.
			mRootView.findViewById(R.id.back_area).setOnClickListener(listener);
		}
	}
}
