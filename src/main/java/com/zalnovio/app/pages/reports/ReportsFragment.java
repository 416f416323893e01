/*
 * Renders one report form from page data and submits it. onCreate fills the type-to-class map.
 * onCreateView picks the feed by the "tab_index" argument, builds the header, one ReportsControl
 * per active supported control and the send button, then sizes paddings to the screen. A send
 * click validates the controls in order, collects their results under "formData" and posts them
 * through the CONTACT_CONTENT_POST service behind a progress dialog, then shows a toast; success
 * clears every control. mControlsArray is the shared list that submit, clear and activity results
 * walk.
 */
package com.zalnovio.app.pages.reports;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.zalnovio.app.LocalizationManager;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.services.CallBack;
import com.zalnovio.app.core.services.IServices;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.pages.reports.controls.CheckBoxControl;
import com.zalnovio.app.pages.reports.controls.ComboboxControl;
import com.zalnovio.app.pages.reports.controls.DateControl;
import com.zalnovio.app.pages.reports.controls.InputTextControl;
import com.zalnovio.app.pages.reports.controls.LocationCheckBoxControl;
import com.zalnovio.app.pages.reports.controls.PhotoControl;
import com.zalnovio.app.pages.reports.controls.RadioButtonsControl;
import com.zalnovio.app.pages.reports.controls.RatingBarControl;
import com.zalnovio.app.pages.reports.controls.ReportsControl;
import com.zalnovio.app.pages.reports.controls.TextAreaControl;
import com.zalnovio.app.pages.reports.controls.TimeControl;
import com.zalnovio.app.pages.reports.data.IReportsPageData.IReportFeedData;
import com.zalnovio.app.pages.reports.data.IReportsPageData.IReportFeedData.IReportControl;
import com.zalnovio.app.pages.reports.data.IReportsPageData.IReportFeedData.IReportFeedPostButton;
import com.zalnovio.app.utils.ImageLoader;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportsFragment extends ConduitFragment {

	private static final String TYPE_DATE = "date";
	private static final String TYPE_TIME = "time";
	private static final String TYPE_CHECKBOX = "checkbox";
	private static final String TYPE_LOCATION = "location";
	private static final String TYPE_INPUTTEXT = "inputtext";
	private static final String TYPE_TEXTEARE = "textarea";
	private static final String TYPE_RATING = "rating";
	private static final String TYPE_COMBOBOX = "combobox";
	private static final String TYPE_PHOTO = "photo";
	private static final String TYPE_RADIO = "radio";

	/**
	 * Keys are control type strings from the report data; each value class needs a public
	 * constructor taking (IReportControl, ReportsFragment), which createControls finds by
	 * reflection.
	 */
	private static HashMap<String, Class<? extends ReportsControl>> mSupportedControlsMap;

	/**
	 * Controls actually created, in display order; submit, clearReport and onActivityResult
	 * iterate this list.
	 */
	private List<ReportsControl> mControlsArray = new LinkedList<ReportsControl>();

	private IReportFeedData mReportFeedData;
	private ReportsController mController;
	private AQuery mRootAq;
	/**
	 * Set only when a valid form is sent; dismissSubmitProgressDialog nulls it, so a later dismiss
	 * does nothing.
	 */
	private ProgressDialog mSubmitReportDlg = null;

	public ReportsFragment(ReportsController controller) {
		mController = controller;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//Build supported controls map
    	mSupportedControlsMap = new HashMap<String, Class<? extends ReportsControl>>();
    	mSupportedControlsMap.put(TYPE_CHECKBOX, CheckBoxControl.class);
		mSupportedControlsMap.put(TYPE_INPUTTEXT, InputTextControl.class);
		mSupportedControlsMap.put(TYPE_TEXTEARE, TextAreaControl.class);
		mSupportedControlsMap.put(TYPE_RADIO, RadioButtonsControl.class);
		mSupportedControlsMap.put(TYPE_LOCATION, LocationCheckBoxControl.class);
		mSupportedControlsMap.put(TYPE_PHOTO, PhotoControl.class);
		mSupportedControlsMap.put(TYPE_COMBOBOX, ComboboxControl.class);
		mSupportedControlsMap.put(TYPE_DATE, DateControl.class);
		mSupportedControlsMap.put(TYPE_TIME, TimeControl.class);
		mSupportedControlsMap.put(TYPE_RATING, RatingBarControl.class);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The RTL flag from IAppData chooses between two layouts of this page; both must contain
		// every id looked up below.
		ScrollView rootView = (ScrollView)inflater.inflate(Injector.getInstance().inject(IAppData.class)
				.isRtl() ? R.layout.report_page_rtl : R.layout.report_page, container, false);
		mRootAq = new AQuery(getActivity(), rootView);

		// Bundle.getInt gives 0 when the key is absent. With no feeds or an index past the end,
		// mReportFeedData stays null and the header, controls and button keep their layout
		// defaults.
		int tabIndex = getArguments().getInt("tab_index");
		List<IReportFeedData> feedsList = mController.getIPageData().getFeeds();
		if (feedsList != null && tabIndex < feedsList.size()) {
			mReportFeedData = feedsList.get(tabIndex);

			createHeader(mReportFeedData.getName(),
					mReportFeedData.getLogoImageUrl(),
					mReportFeedData.getDescription());
			createControls(mReportFeedData.getControlsList());
			createPostButton(mReportFeedData.getPostButton());
		}

		// Runs after createHeader, so it adjusts the header text padding that createHeader may
		// have just zeroed.
		setAdditionalPadding();

		LayoutApplier.getInstance().applyColors(rootView);

		return rootView;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Screen width changes on rotation, so the paddings are worked out again for the new size.
		setAdditionalPadding();
	}

	/**
	 * Centers content on screens wider than 3.5 inches by splitting the surplus width into side
	 * padding. Example: a 1440 px wide screen with xdpi 320 gives 1440 - 1120 = 320, so 160 px per
	 * side, with header padding of 20dp capped at 160 px. A narrower screen gets no side padding.
	 */
	private void setAdditionalPadding() {
		DisplayMetrics metrics = new DisplayMetrics();
		Point screenSize = Utils.UI.getScreenDimensions(this.getActivity(), null, metrics);
		int elementsAdditionalPadding = 0;
		int headerAdditionalPadding = 0;
		int contentAdditionalPadding = 11;

		//The additional padding will only be applied if the device is big enough
		if((int)(screenSize.x - 3.5*metrics.xdpi) > 0){
			elementsAdditionalPadding = (int)(screenSize.x - 3.5*metrics.xdpi)/2;
			headerAdditionalPadding = Utils.UI.convertDpToPx(20);
			if(headerAdditionalPadding > elementsAdditionalPadding) headerAdditionalPadding = elementsAdditionalPadding;
		}

		// With the 160 px example the content padding falls below 0 and is clamped to 0; on a
		// narrow screen it stays 11 and is passed through convertDpToPx below.
		contentAdditionalPadding -= elementsAdditionalPadding;
		if(contentAdditionalPadding < 0) contentAdditionalPadding = 0;

		AQuery headerContainerAQ = mRootAq.find(R.id.report_page_header_container);
		headerContainerAQ.getView().setPadding(elementsAdditionalPadding, headerAdditionalPadding,
				elementsAdditionalPadding, headerAdditionalPadding);

		AQuery controlsContainerAQ = mRootAq.find(R.id.report_page_controls_container);
		controlsContainerAQ.getView().setPadding(Utils.UI.convertDpToPx(
				contentAdditionalPadding) + elementsAdditionalPadding,
				Utils.UI.convertDpToPx(5),
				Utils.UI.convertDpToPx(
				contentAdditionalPadding) + elementsAdditionalPadding,
				Utils.UI.convertDpToPx(13));

		AQuery buttonContainerAQ = mRootAq.find(R.id.report_page_button_container);
		buttonContainerAQ.getView().setPadding(elementsAdditionalPadding, 0,
				elementsAdditionalPadding, 0);

		View sendButton = mRootAq.find(R.id.report_page_send_btn).getView();
		if(sendButton != null){
			ViewGroup.LayoutParams params = sendButton.getLayoutParams();
			// Margins change only when the button's parent is a LinearLayout; with any other
			// parent they stay as inflated.
			if(params instanceof LinearLayout.LayoutParams){
				((LinearLayout.LayoutParams)params).leftMargin = contentAdditionalPadding;
				((LinearLayout.LayoutParams)params).rightMargin = contentAdditionalPadding;
			}
		}
		View imageTextHeader = mRootAq.find(R.id.report_page_header_text).getView();
		if(imageTextHeader != null){
			// With a top padding of 0, as createHeader leaves it when only a title shows, this
			// yields 10dp.
			int padding = Math.abs(Utils.UI.convertDpToPx(10) - imageTextHeader.getPaddingTop());
			imageTextHeader.setPadding(imageTextHeader.getPaddingLeft(), padding, imageTextHeader.getPaddingRight(), imageTextHeader.getPaddingBottom());
		}
		View descriptionText = mRootAq.find(R.id.report_page_description_text).getView();
		if(descriptionText != null){
			// Same rule for the description's bottom padding: the new value is the distance
			// between 10dp and the current one.
			int padding = Math.abs(Utils.UI.convertDpToPx(10) - descriptionText.getPaddingBottom());
			descriptionText.setPadding(descriptionText.getPaddingLeft(), descriptionText.getPaddingTop(),
					descriptionText.getPaddingRight(), padding);
		}
	}

	/**
	 * Resets every created control; called after a successful submit.
	 */
	private void clearReport() {
		for (ReportsControl control : mControlsArray) {
			control.clear();
		}
	}

	/**
	 * A null list makes the container invisible, so it still takes space. Inactive controls and
	 * types missing from the map are skipped, and a control whose constructor is absent or throws
	 * is dropped without being shown or listed.
	 */
	private void createControls(List<IReportControl> controlsList) {
		if (controlsList == null) {
			mRootAq.find(R.id.report_page_controls_container).invisible();
		} else {
			LinearLayout container = (LinearLayout) mRootAq.find(R.id.report_page_controls_container).getView();
			LayoutInflater inflater = getActivity().getLayoutInflater();

			boolean isRtl = Injector.getInstance().inject(IAppData.class).isRtl();
			//Iterate the controls and create views for them according to their type
			for (IReportControl curControl : controlsList) {
				String type = curControl.getType();
				if (curControl.isActive() && mSupportedControlsMap.containsKey(type)) {
					try {
						Class<? extends ReportsControl> control = mSupportedControlsMap.get(type);
						Constructor<? extends ReportsControl> ctor = control.
								getConstructor(new Class[]{IReportControl.class, ReportsFragment.class});
						ReportsControl reportsControl = ctor.newInstance(curControl, this);
						View controlView = reportsControl.createControl(inflater, container, isRtl);
						// Reached only when construction and createControl succeed, so the list
						// follows the shown controls in order.
						mControlsArray.add(reportsControl);
						container.addView(controlView);
					} catch (NoSuchMethodException e) {
					} catch (java.lang.InstantiationException e) {
					} catch (IllegalAccessException e) {
					} catch (InvocationTargetException e) {
					}
				}
			}
		}
	}

	/**
	 * With a logo, the image block shows it and the name beside it, or hides the name's parent
	 * when the name is blank. Without a logo, the name goes in the plain text header with its
	 * vertical padding cleared. The description shows only when it is non-blank, and the whole
	 * header is gone only when all three are blank.
	 */
	private void createHeader(String name, String logoImgUrl, String desc) {
		//Check if name, description or logo exists
		boolean hasImageURL = !Utils.Strings.isBlankString(logoImgUrl);
		boolean hasTitle = !Utils.Strings.isBlankString(name);
		boolean hasDescription = !Utils.Strings.isBlankString(desc);

		if (!hasImageURL && !hasDescription && !hasTitle) {
			mRootAq.find(R.id.report_page_header_container).gone();
		} else {
			mRootAq.find(R.id.report_page_header_container).visible();

			if (hasImageURL) {
				mRootAq.find(R.id.report_page_header_text).gone();
				mRootAq.find(R.id.report_page_header_image).visible();

				//Fetch the logo image if exists
				ImageLoader.getInstance().loadImage(
						mRootAq.find(R.id.report_page_logo_image).getImageView(), logoImgUrl);

				// Hide the title's parent layout if there is no title
				if (hasTitle) {
					mRootAq.find(R.id.report_page_name_text).text(name);
				} else {
					((View)mRootAq.find(R.id.report_page_name_text).getView().getParent()).setVisibility(View.GONE);
				}
			} else {
				mRootAq.find(R.id.report_page_header_image).gone();
				if (hasTitle) {
					mRootAq.find(R.id.report_page_header_text).visible().text(name);
					View v = mRootAq.find(R.id.report_page_header_text).getView();
					// Vertical padding is zeroed here; setAdditionalPadding then sets the top from
					// this 0.
					v.setPadding(v.getPaddingLeft(), 0, v.getPaddingRight(), 0);
				} else {
					mRootAq.find(R.id.report_page_header_text).gone();
				}
			}

			if (hasDescription) {
				mRootAq.find(R.id.report_page_description_text).visible().text(desc);
			} else {
				mRootAq.find(R.id.report_page_description_text).gone();
			}
		}

	}

	/**
	 * Without post button data the button's parent is hidden, so no submit can start; otherwise
	 * the caption is set and a click runs SubmitButtonClickListener.
	 */
	private void createPostButton(IReportFeedPostButton postButtonCaption) {
		if (null == postButtonCaption) {
			((View)mRootAq.find(R.id.report_page_send_btn).getView().getParent()).setVisibility(View.GONE);
		} else {
			mRootAq.find(R.id.report_page_send_btn)
					.text(postButtonCaption.getCaption()).clicked(new SubmitButtonClickListener());
		}
	}

	/**
	 * Stops at the first invalid control. Otherwise it posts a body shaped like {"formData":
	 * {controlId: result, ...}} with the form id and version as query values.
	 */
	private class SubmitButtonClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			boolean isValid = true;
			JSONObject formDataJson = new JSONObject();

			//Get the values of all of the controls and put them into a json object.
			//Break if there was one invalid control.
			for (ReportsControl control : mControlsArray) {
				if (control.isValid()) {
					try {
						// A JSONException here leaves this id out without marking the form
						// invalid.
						formDataJson.put(control.getControlId(), control.getControlResult());
					} catch (JSONException e) {
					}
				} else {
					isValid = false;
					break;
				}
			}

			JSONObject postDataJson = new JSONObject();
			try {
				postDataJson.put("formData", formDataJson);
			} catch (JSONException e2) {
			}

			if (isValid) {
				// The empty BasicHttpEntity stays as the body only if the UTF-8 StringEntity
				// cannot be built.
				HttpEntity entity = new BasicHttpEntity();
				try {
					entity = new StringEntity(postDataJson.toString(), "UTF-8");
				} catch (UnsupportedEncodingException e2) {
				}

				HashMap<String, Object> postParameters = new HashMap<String, Object>();
				// The body travels to the service under the "%entity" key of the post parameters.
				postParameters.put("%entity", entity);

				JSONObject getParameters = new JSONObject();
				try {
					getParameters.put("formId", mReportFeedData.getId());
					getParameters.put("version", mReportFeedData.getVersion());
					// postUrl is sent as an empty string.
					getParameters.put("postUrl", "");
				} catch (JSONException e1) {
				}

				mSubmitReportDlg = new ProgressDialog(ReportsFragment.this.getActivity());
				// The message is looked up with the page's custom translations.
				mSubmitReportDlg.setMessage(getFeedTranslationOverride("ReportsSavingMessage", null));
				mSubmitReportDlg.setCancelable(true);
				mSubmitReportDlg.show();

				try {
					// Both callbacks close the dialog first. Success shows the feed's own success
					// message if set, else the default key, and then clears the form; fail shows a
					// generic error toast.
					Injector.getInstance().inject(IServices.class).executeService("CONTACT_CONTENT_POST", getParameters, new CallBack<JSONObject>() {
						@Override
						public void success(JSONObject result) {
							dismissSubmitProgressDialog();
							String translationKey = null;
							String successMessage = mReportFeedData.getSuccessMessage();
							if (null == successMessage) {
								translationKey = "ReportsSavedSuccessfullyMessage";
							} else {
								translationKey = successMessage;
							}

							showToast(translationKey, R.drawable.ic_success);
							clearReport();
						}

						@Override
						public void fail(String message) {
							dismissSubmitProgressDialog();
							showToast("ReportsSaveFailedMessage", R.drawable.ic_error);
						}
					}, postParameters, 2, null);
				} catch (Exception e1) {
					// An exception thrown by executeService itself is handled like a failed post.
					dismissSubmitProgressDialog();
					showToast("ReportsSaveFailedMessage", R.drawable.ic_error);
				}
			} else {
				// No dialog is opened on this path, so this only closes one left over from an
				// earlier send.
				dismissSubmitProgressDialog();
				showToast("ReportsInvalidFormPopupTitle", R.drawable.ic_error);
			}
		}
	}

	private void dismissSubmitProgressDialog() {
		if (mSubmitReportDlg != null) {
			mSubmitReportDlg.dismiss();
			mSubmitReportDlg = null;
		}
	}

	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data) {
		for (ReportsControl control : mControlsArray) {
			control.onActivityResult(reqCode, resultCode, data);
		}
	}

	/**
	 * Does nothing once the fragment has no activity. If the key translates to a blank string, the
	 * key itself is shown, so a literal success message still displays as written.
	 */
	private void showToast(String translationKey, int imageResourceId) {
		if (getActivity() == null) {
			return;
		}
		Toast toast = new Toast(getActivity());
		TextView view = (TextView) getActivity().getLayoutInflater()
				.inflate(R.layout.custom_toast_with_image, null);
		String label = getFeedTranslationOverride(translationKey, null);
		if (Utils.Strings.isBlankString(label)) {
			label = translationKey;
		}
		view.setText(label);
		view.setCompoundDrawablesWithIntrinsicBounds(imageResourceId, 0, 0, 0);
		toast.setView(view);
		toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.show();
	}

	/**
	 * Uses the page's custom translations when both the controller and its page data exist, else
	 * passes null overrides to LocalizationManager.
	 */
	public String getFeedTranslationOverride(String label,
											 HashMap<String, String> args) {
		return LocalizationManager.getInstance()
				.getTranslatedString(
						label,
						((mController != null && mController.getIPageData() != null) ? mController
								.getIPageData().getCustomTranslation() : null),
						args);
	}
}
