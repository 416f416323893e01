/*
 * Sends app analytics events to Google Analytics through a default tracker and, once setData
 * supplies an ID, a second custom tracker. Construction gets the shared GoogleAnalytics instance,
 * sets the local dispatch period, stamps app metadata on the default tracker and installs an
 * uncaught-exception reporter. processRecord maps the integer category, action and sub-type codes
 * from IAnalytics to display strings, builds a label from the record's fields and sends one event
 * per active tracker. dispatch forces queued hits out. mGA is static, so every instance uses the
 * same GoogleAnalytics object.
 */
package com.zalnovio.app.Analytics;

import android.content.Context;

import com.zalnovio.app.Analytics.IAnalytics.AnalyticsAction;
import com.zalnovio.app.Analytics.IAnalytics.AnalyticsCategory;
import com.zalnovio.app.Analytics.IAnalytics.AnalyticsSocialProviderType;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.data.initialization.AppEngine;
import com.google.analytics.tracking.android.ExceptionReporter;
import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.HashMap;

/**
 * Google Analytics-related items.
 * 
 */
public class GoogleAnalyticsManager implements IAnalyticsProvider {

	/**
	 * Tracker that receives every event and the exception reports.
	 */
	private final static String GA_DEFAULT_ID = "UA-00000000-0";

	/**
	 * Second tracker ID, set only by setData with a non-empty string; while it is null or empty,
	 * events go to the default tracker alone.
	 */
	private String mCustomTrackerId = null;

	/**
	 * Seconds between automatic sends of locally queued hits; dispatch sends them at once.
	 */
	private final static int GA_DISPATCH_PERIOD = 120;

	/**
	 * Static, so it is set by whichever GAInitialize call ran last and is shared by all instances;
	 * processRecord and initializeTracker need it set first.
	 */
	private static GoogleAnalytics mGA;

	/**
	 * Constructor.
	 * 
	 * @param context
	 *            The current context.
	 */
	private GoogleAnalyticsManager(Context context) {
		// Initialize default component.
		GAInitialize(context, GA_DEFAULT_ID);
	}

	/**
	 * Initialize GoogleAnalytics.
	 * 
	 * @param context
	 *            The current context.
	 * @param trackerId
	 *            The tracker ID.
	 */
	private void GAInitialize(Context context, String trackerId) {
		mGA = GoogleAnalytics.getInstance(context);
		GAServiceManager.getInstance().setLocalDispatchPeriod(
				GA_DISPATCH_PERIOD);

		initializeTracker(trackerId);

		// The reporter wraps the previous default handler, so an uncaught exception is reported on
		// the default tracker and then still handed to the handler that was installed before.
		Thread.UncaughtExceptionHandler myHandler = new ExceptionReporter(
				mGA.getTracker(trackerId), GAServiceManager.getInstance(),
				Thread.getDefaultUncaughtExceptionHandler(), context);

		Thread.setDefaultUncaughtExceptionHandler(myHandler);
	}

	/**
	 * Sets app version, app ID, the getAmsVersion value and the app label as persistent fields on
	 * the given tracker, so each later hit it sends carries them; runs for the default tracker at
	 * construction and for each custom tracker set through setData.
	 */
	private void initializeTracker(String trackerId) {
		mGA.getTracker(trackerId).set("&av",
				AppEngine.getInstance().getAppVersion());
		mGA.getTracker(trackerId).set("&aid",
				AppEngine.getInstance().getAppId());
		mGA.getTracker(trackerId).set(
				"&aiid",
				Injector.getInstance().inject(IAppData.class)
						.getAmsVersion());
		mGA.getTracker(trackerId).set(
				"&an",
				Injector.getInstance().inject(IAppData.class)
						.getApplicationLabel());
	}

	@Override
	public void processRecord(AnalyticsBuilderObject analyticsbuilderObject) {
		// Records lacking a category or action are dropped without sending anything.
		if (analyticsbuilderObject.getCategory() == null
				|| analyticsbuilderObject.getAction() == null) {
			return;
		}

		Integer iCategory = analyticsbuilderObject.getCategory();
		Integer iAction = analyticsbuilderObject.getAction();

		String label = "";
		String category = "";
		String action = "";

		// Loading time becomes the event value and stays 0 when the record has none.
		long loadingTime = 0;

		if (analyticsbuilderObject.getLoadingTime() != null)
			loadingTime = analyticsbuilderObject.getLoadingTime();

		// Build category.
		switch (iCategory) {
		case AnalyticsCategory.Category_Nav:
			category = AnalyticsCategory.Category_Nav_KEY;
			break;
		case AnalyticsCategory.Category_Social:
			category = AnalyticsCategory.Category_Social_KEY;
			break;
		// Unknown category codes leave the category as an empty string, but the event is still
		// sent.
		default:
			break;
		}

		// Build action and label.
		switch (iAction) {

		// Page changed. (Open page)
		case AnalyticsAction.Action_PageChanged:
			action = AnalyticsAction.Action_PageChanged_KEY;

			if (analyticsbuilderObject.getPageLabel() != null
					&& analyticsbuilderObject.getPageId() != null) {
				// For example, label Home and page ID 12 give "Home (12) [Page]"; if either is
				// null the label stays empty.
				label = String.format("%s (%s) [Page]",
						analyticsbuilderObject.getPageLabel(),
						analyticsbuilderObject.getPageId());

				if (analyticsbuilderObject.getPageType() != null) {
					// &cd sets the screen name on the tracker, which persists for later hits
					// rather than belonging to this event alone; label Home with page type feed
					// gives "Home (feed) [PageType]". The same value is mirrored on the custom
					// tracker.
					mGA.getTracker(GA_DEFAULT_ID).set(
							"&cd",
							String.format("%s (%s) [PageType]",
									analyticsbuilderObject.getPageLabel(),
									analyticsbuilderObject.getPageType()));

					if (mCustomTrackerId != null
							&& mCustomTrackerId.length() > 0) {
						mGA.getTracker(mCustomTrackerId)
								.set("&cd",
										String.format(
												"%s (%s) [PageType]",
												analyticsbuilderObject
														.getPageLabel(),
												analyticsbuilderObject
														.getPageType()));
					}

				}
			}

			break;
		case AnalyticsAction.Action_TabChanged:
			action = AnalyticsAction.Action_TabChanged_KEY;

			if (analyticsbuilderObject.getTabIndex() != null
					&& analyticsbuilderObject.getPageType() != null) {
				// Tab index 2 with page type feed gives "Tab2 (feed) [InnerTab]"; Refresh and
				// ShowMore build the same format.
				label = String.format("Tab%s (%s) [InnerTab]",
						analyticsbuilderObject.getTabIndex(),
						analyticsbuilderObject.getPageType());
			}

			break;
		case AnalyticsAction.Action_FirstLoad:
			// FirstLoad sends no label.
			action = AnalyticsAction.Action_FirstLoad_KEY;
			break;
		case AnalyticsAction.Action_Refresh:
			action = AnalyticsAction.Action_Refresh_KEY;

			if (analyticsbuilderObject.getTabIndex() != null
					&& analyticsbuilderObject.getPageType() != null) {
				label = String.format("Tab%s (%s) [InnerTab]",
						analyticsbuilderObject.getTabIndex(),
						analyticsbuilderObject.getPageType());
			}

			break;
		case AnalyticsAction.Action_ShowMore:
			action = AnalyticsAction.Action_ShowMore_KEY;

			if (analyticsbuilderObject.getTabIndex() != null
					&& analyticsbuilderObject.getPageType() != null) {
				label = String.format("Tab%s (%s) [InnerTab]",
						analyticsbuilderObject.getTabIndex(),
						analyticsbuilderObject.getPageType());
			}

			break;

		// Social Category.
		case AnalyticsAction.Action_SocialActivity:
			Integer socialActionType = analyticsbuilderObject
					.getSocialActivityType();
			// The social activity type is unboxed here, so it must be non-null for a
			// SocialActivity record; an unlisted type leaves both action and label empty.
			switch (socialActionType) {
			case AnalyticsAction.ActionSocialActivityType.Like:
				action = AnalyticsAction.ActionSocialActivityType.Action_Like_KEY;
				Integer socialProviderType = analyticsbuilderObject
						.getSocialProviderType();
				String socialId = analyticsbuilderObject.getSocialId();

				// getSocialProviderTypeName also unboxes, so the provider type must be set, while
				// a null social ID prints as "null"; provider 1 with ID abc gives "Facebook (abc)
				// [Like]".
				String shareName = getSocialProviderTypeName(socialProviderType);

				label = String.format("%s (%s) [Like]", shareName, socialId);
				break;
			case AnalyticsAction.ActionSocialActivityType.Unlike:
				action = AnalyticsAction.ActionSocialActivityType.Action_UnLike_KEY;
				socialProviderType = analyticsbuilderObject
						.getSocialProviderType();
				socialId = analyticsbuilderObject.getSocialId();

				shareName = getSocialProviderTypeName(socialProviderType);

				label = String.format("%s (%s) [UnLike]", shareName, socialId);
				break;
			case AnalyticsAction.ActionSocialActivityType.AddComment:
				action = AnalyticsAction.ActionSocialActivityType.Action_AddComment_KEY;
				socialProviderType = analyticsbuilderObject
						.getSocialProviderType();
				socialId = analyticsbuilderObject.getSocialId();

				shareName = getSocialProviderTypeName(socialProviderType);

				label = String.format("%s (%s) [Comment]", shareName, socialId);
				break;

			default:
				break;
			}

			break;

		case AnalyticsAction.Action_SocialShare:
			// Share uses the same label shape as the social activities, ending in [Share].
			action = AnalyticsAction.Action_Share_KEY;
			Integer socialProviderType = analyticsbuilderObject
					.getSocialProviderType();
			String socialId = analyticsbuilderObject.getSocialId();

			String shareName = getSocialProviderTypeName(socialProviderType);

			label = String.format("%s (%s) [Share]", shareName, socialId);
			break;

		// Actions without a case here, such as OpenLink or Push_Received, go out with an empty
		// action and label.
		default:
			break;
		}

		// Every record that passes the null check is sent, even with empty strings, first to the
		// default tracker and then to the custom one.
		mGA.getTracker(GA_DEFAULT_ID).send(
				MapBuilder.createEvent(category, action, label, loadingTime)
						.build());

		if (mCustomTrackerId != null && mCustomTrackerId.length() > 0) {
			mGA.getTracker(mCustomTrackerId).send(
					MapBuilder.createEvent(category, action, label, loadingTime)
							.build());
		}

	}

	/**
	 * Gets the social provider type name.
	 * 
	 * @param socialProviderType
	 *            Type of the social provider.
	 * @return Name of social provider type.
	 */
	private String getSocialProviderTypeName(Integer socialProviderType) {
		// Unlisted provider codes map to an empty name.
		String shareName = "";
		switch (socialProviderType) {
		case AnalyticsSocialProviderType.Action_Share_Type_Facebook:
			shareName = AnalyticsSocialProviderType.Action_Share_Type_Facebook_KEY;
			break;
		case AnalyticsSocialProviderType.Action_Share_Type_Email:
			shareName = AnalyticsSocialProviderType.Action_Share_Type_Email_KEY;
			break;
		case AnalyticsSocialProviderType.Action_Share_Type_Other:
			shareName = AnalyticsSocialProviderType.Action_Share_Type_Other_KEY;
			break;
		case AnalyticsSocialProviderType.Action_Share_Type_Twitter:
			shareName = AnalyticsSocialProviderType.Action_Share_Type_Twitter_KEY;
			break;
		case AnalyticsSocialProviderType.Action_Share_Type_UnKnown:
			shareName = AnalyticsSocialProviderType.Action_Share_Type_UnKnown_KEY;
			break;
		default:
			break;
		}
		return shareName;
	}

	@Override
	public void dispatch() {
		// Sends the locally queued hits now instead of waiting for the dispatch period.
		GAServiceManager.getInstance().dispatchLocalHits();
	}

	@Override
	public void setData(HashMap<String, Object> dataParams) {
		// Initialize GA tracker.
		if (dataParams != null && dataParams.containsKey(IAnalytics.GA_Tracker_ID)) {
			// The cast expects a String; a value of any other type throws ClassCastException.
			String trackerID = (String) dataParams.get(IAnalytics.GA_Tracker_ID);
			if (trackerID != null && trackerID.length() > 0) {
				// Replacing the ID moves later events off the previous custom tracker, while the
				// exception reporter stays on the default tracker only.
				mCustomTrackerId = trackerID;
				initializeTracker(mCustomTrackerId);
			}
		}
	}
}
