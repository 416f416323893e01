package com.zalnovio.app.gcm;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalnovio.app.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The data of a push notification: what the notification center shows (NotificationCenter), what the
 * in-app dialog shows (InApp), and the actions the app carries out when the user opens it (Action).
 * Each is read from the push's JSON: {"title", "message", "imageUrl", "actions": [{"type", "pageId",
 * "tabId"}]}; a push whose data is not JSON is taken as a plain message.
 */
public class Notification {

	private static final String TAG = "Notification";

	private static final String KEY_TITLE = "title";
	private static final String KEY_MESSAGE = "message";
	private static final String KEY_IMAGE_URL = "imageUrl";
	private static final String KEY_ACTIONS = "actions";

	/**
	 * This always returns an object: the push's JSON, or a new object holding the text as
	 * "message". For null data, org.json's put with a null value removes the key, so getMessage
	 * gives "".
	 */
	private static JSONObject parse(String data) {
		if (data != null) {
			try {
				return new JSONObject(data);
			} catch (JSONException e) {
				// a plain text message
			}
		}
		JSONObject json = new JSONObject();
		try {
			json.put(KEY_MESSAGE, data);
		} catch (JSONException e) {
			Utils.Log.e(TAG, "parse", e);
		}
		return json;
	}

	private static ArrayList<Action> parseActions(JSONArray actionsJson) {
		ArrayList<Action> actions = new ArrayList<Action>();
		if (actionsJson != null) {
			for (int i = 0; i < actionsJson.length(); i++) {
				Action action = Action.create(actionsJson.optJSONObject(i));
				if (action != null) {
					actions.add(action);
				}
			}
		}
		return actions;
	}

	/**
	 * What the notification center shows.
	 */
	public static class NotificationCenter {
		private final JSONObject mJson;
		private final String mTitle;
		private final String mMessage;
		private final String mImageUrl;
		private final ArrayList<Action> mActions;

		public NotificationCenter(String data) {
			this(parse(data));
		}

		public NotificationCenter(JSONObject json) {
			mJson = json;
			mTitle = json.optString(KEY_TITLE, "");
			mMessage = json.optString(KEY_MESSAGE, "");
			// The value is null, not "", when missing; displayCenterNotification checks for null
			// before looking up the big picture.
			mImageUrl = json.optString(KEY_IMAGE_URL, null);
			mActions = parseActions(json.optJSONArray(KEY_ACTIONS));
		}

		public String getTitle() {
			return mTitle;
		}

		public String getMessage() {
			return mMessage;
		}

		public String getImageUrl() {
			return mImageUrl;
		}

		public ArrayList<Action> getActions() {
			return mActions;
		}

		@Override
		public String toString() {
			return mJson.toString();
		}
	}

	/**
	 * What the in-app dialog shows; handed to the activity in an intent, and kept as its JSON text
	 * while the app is in the background.
	 */
	public static class InApp implements Parcelable {
		private final JSONObject mJson;

		public InApp(String data) {
			this(parse(data));
		}

		public InApp(JSONObject json) {
			mJson = json;
		}

		public String getTitle() {
			return mJson.optString(KEY_TITLE, "");
		}

		public String getMessage() {
			return mJson.optString(KEY_MESSAGE, "");
		}

		public ArrayList<Action> getActions() {
			// The actions are parsed again on each call, so each call returns a new list.
			return parseActions(mJson.optJSONArray(KEY_ACTIONS));
		}

		@Override
		public String toString() {
			return mJson.toString();
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// Only the JSON text is parcelled, and the creator rebuilds the object by parsing it
			// back.
			dest.writeString(mJson.toString());
		}

		public static final Parcelable.Creator<InApp> CREATOR = new Parcelable.Creator<InApp>() {
			@Override
			public InApp createFromParcel(Parcel source) {
				return new InApp(source.readString());
			}

			@Override
			public InApp[] newArray(int size) {
				return new InApp[size];
			}
		};
	}

	/**
	 * An action of a rich push.
	 */
	public static class Action implements Parcelable {

		/**
		 * The ordinal is the wire value, both in the push's "type" and in the parcel. Reordering
		 * or inserting constants changes what existing pushes and parcels mean.
		 */
		public enum ActionType {
			OPEN_APP, NAVIGATE_TO_PAGE
		}

		private static final String KEY_TYPE = "type";

		private final ActionType mType;

		protected Action(ActionType type) {
			mType = type;
		}

		public ActionType getType() {
			return mType;
		}

		/**
		 * @return the action of the JSON: type 1 jumps to a page, any other type opens the app
		 */
		public static Action create(JSONObject json) {
			if (json == null) {
				return null;
			}
			// Type 1 (NAVIGATE_TO_PAGE) jumps to a page. A missing type counts as 0 and, like any
			// other value, opens the app.
			if (json.optInt(KEY_TYPE, 0) == ActionType.NAVIGATE_TO_PAGE.ordinal()) {
				return new JumpToPage(json.optString("pageId", null), json.optString("tabId", null));
			}
			return new Action(ActionType.OPEN_APP);
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// The parcel layout is the type ordinal, then, for a JumpToPage only, its page id and
			// tab id. The creator reads them in the same order.
			dest.writeInt(mType.ordinal());
			if (this instanceof JumpToPage) {
				dest.writeString(((JumpToPage) this).mPageId);
				dest.writeString(((JumpToPage) this).mTabId);
			}
		}

		public static final Parcelable.Creator<Action> CREATOR = new Parcelable.Creator<Action>() {
			@Override
			public Action createFromParcel(Parcel source) {
				ActionType type = ActionType.values()[source.readInt()];
				if (type == ActionType.NAVIGATE_TO_PAGE) {
					return new JumpToPage(source.readString(), source.readString());
				}
				return new Action(type);
			}

			@Override
			public Action[] newArray(int size) {
				return new Action[size];
			}
		};

		/**
		 * Opens a page (and a tab of it) of the app.
		 */
		public static class JumpToPage extends Action {
			private final String mPageId;
			private final String mTabId;

			public JumpToPage(String pageId, String tabId) {
				super(ActionType.NAVIGATE_TO_PAGE);
				mPageId = pageId;
				mTabId = tabId;
			}

			public String getPageId() {
				return mPageId;
			}

			public String getTabId() {
				return mTabId;
			}
		}
	}
}
