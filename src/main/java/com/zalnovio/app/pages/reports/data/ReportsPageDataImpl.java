/*
 * Builds the reports page model from JSON. The page constructor reads the feeds array under meta
 * into report feeds, and each feed constructor eagerly reads its fields, send button, success
 * message and controls array. Choice items are flattened into one list by iterateItems, where a
 * label entry becomes a label item followed by its optgroup children marked as in-group. The
 * feed's load and item methods are empty, since all content comes from the constructor JSON. The
 * nested classes are plain holders filled by direct field writes.
 */
package com.zalnovio.app.pages.reports.data;

import android.text.TextUtils;

import com.zalnovio.app.ParseUtils;
import com.zalnovio.app.Utils;
import com.zalnovio.app.pages.data.PageDataImpl;
import com.zalnovio.app.pages.data.PageFeedDataImpl;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportsPageDataImpl extends PageDataImpl<IReportsPageData.IReportFeedData> implements IReportsPageData{

	private List<IReportFeedData> mReportFeedsList;
	
	public ReportsPageDataImpl(JSONObject pageDataJson) {
		super(pageDataJson);
		
		JSONObject metaJson = pageDataJson.optJSONObject("meta");
		// Without meta the feeds list stays null, so getFeeds returns null rather than an empty
		// list.
		if (metaJson != null) {
			JSONArray feedsJsonArray = getFeedsArray(metaJson);
			
			int feedsArrayLength = feedsJsonArray.length();
			mReportFeedsList = new LinkedList<IReportsPageData.IReportFeedData>();
			
			for (int i = 0; i < feedsArrayLength; i++){
				// optJSONObject gives null for a non-object entry; ReportFeedDataImpl then skips
				// all parsing and the feed is still added.
				JSONObject feedJson = feedsJsonArray.optJSONObject(i);
				ReportFeedDataImpl newReportFeedData = new ReportFeedDataImpl(feedJson);
				mReportFeedsList.add(newReportFeedData);
			}
		}
	}
	
	@Override
	public List<IReportFeedData> getFeeds() {
		return mReportFeedsList;
	}
	
	@Override
	public int getLayout() {
		return 0;
	}
	
	private static class ReportFeedDataImpl extends PageFeedDataImpl<Void, Void> implements IReportFeedData {
		private String mName, mDescription, mLogoImageUrl, mVersion;
		private String mSuccessMessage;
		private IReportFeedPostButton mPostButton;
		private List<IReportControl> mControlsList;

		public ReportFeedDataImpl(JSONObject feedJson) {
			super(feedJson);
			
			// A null feed object leaves every field null, including the controls list and post
			// button.
			if (feedJson != null){
				mDescription = ParseUtils.getStringValueNotNull(feedJson, "desc");
				// mId is not declared here; it is the inherited field that getId returns.
				mId = ParseUtils.getStringValueNotNull(feedJson, "reportId", "");
				mVersion = ParseUtils.getStringValueNotNull(feedJson, "reportVersion", "");
				mName = ParseUtils.getStringValueNotNull(feedJson, "name", "");
				mLogoImageUrl = ParseUtils.getStringValueNotNull(feedJson, "icon", "");
				
				// Falls back to logoImgUrl when icon is missing or empty.
				if (TextUtils.isEmpty(mLogoImageUrl)) {
					mLogoImageUrl = ParseUtils.getStringValueNotNull(feedJson, "logoImgUrl");
				}
				
				JSONObject sendButtonJson = feedJson.optJSONObject("sendButton");
				// Without a sendButton object, getPostButton returns null.
				if (sendButtonJson != null) {
					ReportFeedPostButtonImpl postButton = new ReportFeedPostButtonImpl();
					postButton.mCation = ParseUtils.getStringValueNotNull(sendButtonJson, "caption", "");
					mPostButton = postButton;
				}
				
				JSONObject successJson = feedJson.optJSONObject("success");
				if (successJson != null) {
					// The default is null, so the message stays null when it is absent, as it does
					// when success itself is missing.
					mSuccessMessage = ParseUtils.getStringValueNotNull(successJson, "message", null);
				}

				JSONArray controlsListJson = feedJson.optJSONArray("controls");
	            // Without a controls array the list stays null, not empty.
	            if (controlsListJson != null) {
	            	int controlsListLength = controlsListJson.length();
	            	List<IReportControl> controlsList = new ArrayList<IReportsPageData.IReportFeedData.IReportControl>();
	            	
	            	for (int j = 0; j < controlsListLength; j++) {
	            		JSONObject controlJson = controlsListJson.optJSONObject(j);
	            		ReportControlImpl reportControl = new ReportControlImpl();
	            		
	            		reportControl.mId = ParseUtils.getStringValueNotNull(controlJson, "id", "");
	            		reportControl.mCation = ParseUtils.getStringValueNotNull(controlJson, "caption", "");
	            		reportControl.mType = ParseUtils.getStringValueNotNull(controlJson, "type", "");
	            		reportControl.mSubType = ParseUtils.getStringValueNotNull(controlJson, "subType", "");
	            		reportControl.mIsMandatory = controlJson.optBoolean("isMandatory", false);
	            		// When the flags are missing, controls default to active, single and not
	            		// mandatory.
	            		reportControl.mIsActive = controlJson.optBoolean("isActive", true);
	            		reportControl.mIsMultiple = controlJson.optBoolean("multiple", false);
	            		
	            		JSONArray itemsJsonArray = controlJson.optJSONArray("items");
	            		// Items stay null when the control has no items array.
	            		if (itemsJsonArray != null) {
	            			List<IReportControl.IReportControlItem> itemsList = new ArrayList<IReportsPageData.IReportFeedData.IReportControl.IReportControlItem>();
	            			// Top-level items are not inside a group, hence false.
	            			iterateItems(itemsList, itemsJsonArray, false);
	            			reportControl.mItems = itemsList;
	            		}
	            		
	            		controlsList.add(reportControl);
	            	}
	            	
	            	mControlsList = controlsList;
	            }
			}
		}
      
        /**
         * Appends items to the shared list in document order, depth first, with a label before its
         * children. For example [{label:A, optgroup:[{caption:x,value:1}]}, {caption:y,value:2}]
         * yields label A, then x typed in-group, then y typed default.
         */
        public static void iterateItems(List<IReportControl.IReportControlItem> items, JSONArray itemsJsonArray, boolean isInGroup) {
			int itemsArrayLength = itemsJsonArray.length();
        	for (int k = 0; k < itemsArrayLength; k++) {
        		JSONObject itemJson = itemsJsonArray.optJSONObject(k);
        		ReportControlImpl.ReportControlItemImpl item = new ReportControlImpl.ReportControlItemImpl();
        		
        		//if optgroup then label else caption field
        		String label = ParseUtils.getStringValueNotNull(itemJson, "label", null);
        		// An entry counts as a group label when it has a label key; its value field stays
        		// null.
        		if (label != null){
        			item.mType = ReportControlImpl.ReportControlItemImpl.REPORT_ITEM_LABEL;
        			item.mCaption = label;
        			items.add(item);
        			
        			//recursive call if there are items in label; must have caption then
        			JSONArray labelItems = itemJson.optJSONArray("optgroup");
        			if (labelItems != null){
        				// Recursion passes true, so children become in-group items; a nested entry
        				// that has its own label is still typed as a label.
        				iterateItems(items, labelItems, true);
        			}
        		}else{
	        		item.mCaption = ParseUtils.getStringValueNotNull(itemJson, "caption", "");
	        		item.mValue = ParseUtils.getStringValueNotNull(itemJson, "value", "");
	        		
	        		// Outside a group the item keeps the default type.
	        		if (isInGroup){
	        			item.mType = ReportControlImpl.ReportControlItemImpl.REPORT_ITEM_IN_GROUP;
	        		}
	        		items.add(item);
        		}
        		
        	}
		}

		@Override
		protected IChannel createChannel() {
			return new IChannel() {
				
				@Override
				public String getTitle() {
					return ReportFeedDataImpl.this.getTitle();
				}
				
				@Override
				public void getImage(final IChannelImageCallback callback) {
					// A blank URL is reported as null, so the callback sees no image rather than
					// an empty address.
					if (Utils.Strings.isBlankString(mLogoImageUrl)) {
						callback.success(null);
					} else {
						callback.success(mLogoImageUrl);
					}
				}
			};
		}

		/**
		 * Report feeds carry no paged items, so these load methods do nothing and do not call the
		 * callback.
		 */
		@Override
		public void getFeedInitialItems(IPageFeedCallback<Void, Void> callback) {	}

		@Override
		public void refreshFeedItems(IPageFeedCallback<Void, Void> callback) {	}

		@Override
		public void getFeedNextItems(IPageFeedCallback<Void, Void> callback) {}

		@Override
		public int getFeedItemsCount() {
			// Zero items, consistent with getFeedItem returning null.
			return 0;
		}

		@Override
		public Void getFeedItem(int itemIndex) {
			return null;
		}

		@Override
		public String getId() {
			return mId;
		}

		@Override
		public String getName() {
			return mName;
		}

		@Override
		public String getDescription() {
			return mDescription;
		}

		@Override
		public String getLogoImageUrl() {
			return mLogoImageUrl;
		}
		
		@Override
		public String getVersion() {
			return mVersion;
		}
		
		@Override
		public String getSuccessMessage() {
			return mSuccessMessage;
		}

		@Override
		public IReportFeedPostButton getPostButton() {
			return mPostButton;
		}

		@Override
		public List<IReportControl> getControlsList() {
			return mControlsList;
		}

		/**
		 * Filled directly by the feed constructor through its mCation field.
		 */
		private static class ReportFeedPostButtonImpl implements IReportFeedPostButton{

			private String mCation;

			@Override
			public String getCaption() {
				return mCation;
			}
		}
		
		private static class ReportControlImpl implements IReportControl{
			private String mId, mCation, mType, mSubType;
			private boolean mIsMultiple, mIsMandatory, mIsActive;
			/**
			 * Package-private so the parser can set items without a setter; it stays null when the
			 * JSON has no items.
			 */
			List<IReportControlItem> mItems;
			
			@Override
			public String getCaption() {
				return mCation;
			}

			@Override
			public String getType() {
				return mType;
			}

			@Override
			public String getSubType() {
				return mSubType;
			}

			@Override
			public String getId() {
				return mId;
			}

			@Override
			public boolean isMandatory() {
				return mIsMandatory;
			}

			@Override
			public boolean isActive() {
				return mIsActive;
			}

			@Override
			public List<IReportControlItem> getItems() {
				return mItems;
			}
			
			@Override
			public boolean isMultiple() {
				return mIsMultiple;
			}
			
			private static class ReportControlItemImpl implements IReportControlItem{
				/**
				 * Codes returned by getType: plain item, group label, item nested under a label.
				 */
				protected static final int REPORT_ITEM_DEFAULT = 0;
				protected static final int REPORT_ITEM_LABEL = 1;
				protected static final int REPORT_ITEM_IN_GROUP = 2;
				
				private String mCaption = null;
				private String mValue;
				private int mType = REPORT_ITEM_DEFAULT;
				
				@Override
				public String getCaption() {
					return mCaption;
				}
				@Override
				public String getValue() {
					return mValue;
				}

				@Override
				public int getType() {
					return mType;
				}
			}
		}
	}
}
