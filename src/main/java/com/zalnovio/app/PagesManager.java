/*
 * Forwards page selection and usage reports to a ContentGetter that the caller registers, and does
 * nothing while none is set. It is a lazily created single instance. selectPage issues a new
 * increasing request token, stores the current page data under that token in a SparseArray, and
 * passes the token to the getter so that a later result can be matched to its request.
 */
package com.zalnovio.app;

import android.util.SparseArray;

import com.zalnovio.app.pages.data.IPageData;

import org.apache.cordova.api.CallbackContext;
import org.json.JSONObject;

public class PagesManager {
	private static PagesManager mInstance; 
	
	private ContentGetter mContentGetter;
	
	/**
	 * Counts up from 0, so the first token issued is 1.
	 */
	private int mRequestToken = 0;	
	
	SparseArray<RequestData> mRequests = new SparseArray<PagesManager.RequestData>();
	
	private PagesManager() {}	

	public static PagesManager getInstance() {
		if (mInstance == null) 
			mInstance = new PagesManager();	
		
		return mInstance;
	}
	
	public void setContentGetter(ContentGetter getter) {
		this.mContentGetter = getter;
	}
	
	public void selectPage(int tabIndex, String subDataId, IPageData currentPageData) {		
		if (mContentGetter != null) {
			// The token is incremented before it is stored, so each selectPage call uses its own
			// key in mRequests.
			mRequestToken++;
			// Request type 0 marks a page selection.
			mRequests.put(mRequestToken, new RequestData(currentPageData, 0));
			mContentGetter.selectPage(subDataId, tabIndex, mRequestToken);	
		}
	}

	public void reportUsage(String pageID, String pageURL) {
		if (mContentGetter != null) {
			// Any Throwable from the getter is swallowed, so a failed usage report never reaches
			// the caller.
			try {
				mContentGetter.reportUsage(pageID, pageURL);
			} catch (Throwable e) {
				// do nothing
			}
		}
	}	
	
	public interface ContentGetter {
		void refreshPageTab(int requestToken, CallbackContext callbackContext);
		void selectPage(String pageId, int tabIndex, int requestToken);
		void requestPageInitialData(String pageId, int requestedContentSize, int requestToken);
		void getPageSubData(int requestToken, CallbackContext callbackContext, String subDataId);
		void getNextItems(int requestToken, CallbackContext callbackContext);
		void openNewPage(int requestToken, CallbackContext callbackContext, String pageData);
		void reportUsage(String pageId, String pageURL);
		
		void genericRequest(int requestToken, CallbackContext callbackContext, JSONObject paramsJSON, int type);		
	}
	
	/**
	 * Remembers what a pending request was for, keyed by its token in mRequests.
	 */
	private class RequestData {
		private IPageData mItemData;
		private int mRequestType;
		private int mNumberOfResultsNeeded;
			
		public RequestData(IPageData itemData, int requestType) {
			mItemData  = itemData;
			mRequestType = requestType;
			
			// Both branches start the count at 1.
			if (itemData != null) {
				mNumberOfResultsNeeded = 1;	
			} else {
				mNumberOfResultsNeeded = 1;
			}
		}
		
		public IPageData getItemData() {
			return mItemData;
		}
		
		public int getRequestType() {
			return mRequestType;
		}
		
		/**
		 * Returns the count left after this result, for example 1 becomes 0 after the first
		 * result.
		 */
		public int decreaseNumberOfResultsNeeded() {
			mNumberOfResultsNeeded--;
			return mNumberOfResultsNeeded;			
		}
	}
}
