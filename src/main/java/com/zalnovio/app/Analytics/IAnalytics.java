/*
 * Defines the shared vocabulary of the analytics layer: integer codes that records carry, each
 * paired where needed with the display string sent to Google Analytics, plus map key names for
 * record metadata and two entry points, one adding a record and one passing provider settings.
 * Fields in an interface are implicitly public, static and final, and nested interfaces are
 * implicitly static, so all of these are compile-time constants usable as switch case labels.
 */
package com.zalnovio.app.Analytics;

import java.util.HashMap;

public interface IAnalytics {

	/**
	 * Meta data key names.
	 * 
	 * 
	 */
	interface AnalyticsCategory {
		/**
		 * Key name under which a category code is stored; the int codes below are separate, and
		 * their _KEY strings are what GoogleAnalyticsManager sends as the event category.
		 */
		public static final String Category_Key = "category_key";

		public static final int Category_Nav = 0;
		public static final String Category_Nav_KEY = "Navigation";

		public static final int Category_Social = 1;
		public static final String Category_Social_KEY = "Social";
	}

	interface AnalyticsAction {

		/**
		 * Status values 0, 1 and 2, stored under the "status" key, mark the start, success or
		 * failure of an action.
		 */
		interface ActionStatus {
			// Meta data for action opening page
			public static final String Status = "status";

			public static final int Start = 0;
			public static final int Success = 1;
			public static final int Fail = 2;

		}

		public static final String Action_Key = "action_key";

		/**
		 * Action codes must stay distinct: GoogleAnalyticsManager switches on them, and two case
		 * labels with the same value would not compile. Code 12 is declared further down, with
		 * SocialActivity.
		 */
		public static final int Action_Unknown = 0;

		// View presented.
		// Meta data keys.
		// Page ID
		// Page type
		public static final int Action_PageChanged = 1;
		public static final String Action_PageChanged_KEY = "PageChanged";

		// User opens url using external app (browser).
		public static final int Action_OpenLink = 2;
		/**
		 * Key names for an OpenLink record's page subtype and URL, not display strings.
		 */
		public static final String Action_OpenLink_pageSubType_Key = "pageSubType";
		public static final String Action_Url_Key = "url";

		// Push notification received.
		public static final int Action_Push_Received = 3;
		public static final String Action_Push_Received_KEY = "push_received";

		// Action social login.
		public static final int Action_SocialLogin = 4;

		// Share the url with social server.
		public static final int Action_SocialShare = 5;
		public static final String Action_Share_KEY = "Share";

		public static final int Action_TabChanged = 6;
		public static final String Action_TabChanged_KEY = "TabChanged";

		public static final int Action_AdClicked = 7;

		public static final int Action_FirstLoad = 8;
		public static final String Action_FirstLoad_KEY = "FirstLoad";

		public static final int Action_ExternalContentShown = 9;

		public static final int Action_CouponClaimed = 10;

		public static final int Action_LoyaltyCards = 11;

		public static final int Action_Contact = 13;

		public static final int Action_Refresh = 14;
		public static final String Action_Refresh_KEY = "Refresh";

		public static final int Action_ShowMore = 15;
		public static final String Action_ShowMore_KEY = "ShowMore";

		// Social Activity (like, comment, unlike etc...).
		public static final int Action_SocialActivity = 12;

		/**
		 * Sub-codes read from a SocialActivity record; each _KEY string becomes the event action
		 * for that sub-type.
		 */
		public interface ActionSocialActivityType {
			public static final String Action_Social_Activity_Type_Key = "type";

			public static final int Unknown = 0;
			public static final String Action_Unknown_KEY = "Unknown";

			public static final int Like = 1;
			public static final String Action_Like_KEY = "Like";

			public static final int Unlike = 2;
			public static final String Action_UnLike_KEY = "UnLike";

			public static final int AddComment = 3;
			public static final String Action_AddComment_KEY = "Comment";
		}

	}

	/**
	 * Provider codes 0 to 4, which GoogleAnalyticsManager turns into the name that starts a social
	 * label; the first two strings and the last are key names, not display names.
	 */
	interface AnalyticsSocialProviderType {
		public static final String Action_Social_Provider_Type_KEY = "socialProviderType";

		public static final String Action_Share_Provider_Type_KEY = "shareType";

		public static final int Action_Share_Type_UnKnown = 0;
		public static final String Action_Share_Type_UnKnown_KEY = "Unknown";

		public static final int Action_Share_Type_Facebook = 1;
		public static final String Action_Share_Type_Facebook_KEY = "Facebook";

		public static final int Action_Share_Type_Email = 2;
		public static final String Action_Share_Type_Email_KEY = "Email";

		public static final int Action_Share_Type_Twitter = 3;
		public static final String Action_Share_Type_Twitter_KEY = "Twitter";

		public static final int Action_Share_Type_Other = 4;
		public static final String Action_Share_Type_Other_KEY = "Other";

		public static final String Action_Share_Social_ID_KEY = "objectId";
	}

	/**
	 * Key whose non-empty String value in a setData map makes GoogleAnalyticsManager send to a
	 * second tracker.
	 */
	public static final String GA_Tracker_ID = "gaTrackerID";

	public static final String Data_Key = "data";

	public static final String Card_Id_Key = "cardId";

	public static final String Page_Id_KEY = "pageId";
	public static final String Page_Type_KEY = "pageType";
	public static final String Page_Label_KEY = "label";

	public static final String Push_Message_Id_KEY = "messageID";

	public static final String Punch_Time_Key = "punchTime";

	public static final String Slot_Count_Key = "slotsCount";
	public static final String Slot_Type_Key = "slotType";
	public static final String Slot_Index_Key = "slotIndex";

	public static final String Tab_Id_KEY = "viewId";
	public static final String Tab_Index_KEY = "tabIndex";

	public static final String Loading_Time_KEY = "loadingTime";

	public static final String Usage_EventType = "eventType";
	public static final String Usage_Meta = "meta";
	public static final String Usage_TimeStamp = "timestamp";
	/**
	 * Holds the same value "type" as Action_Social_Activity_Type_Key, so in one map both constants
	 * address the same entry.
	 */
	public static final String Type_Key = "type";

	/**
	 * Takes one analytics record; setData passes provider settings such as GA_Tracker_ID.
	 */
	void addGlobalAnalyticsRecord(AnalyticsBuilderObject analyticsObject);

	void setData(HashMap<String, Object> dataParams);

}
