/*
 * Call-us page data whose feeds add only a phone number and use Void items.
 */
package com.zalnovio.app.pages.callus.data;

import com.zalnovio.app.pages.data.IPageData;

public interface ICallUsPageData extends IPageData<ICallUsPageData.ICallUsFeedData> {

	public interface ICallUsFeedData extends IPageData.IPageFeedData<ICallUsPageData.ICallUsFeedData, Void> {
		public String getPhone();
	}

}
