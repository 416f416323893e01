/*
 * Declares a page whose feeds each supply one contact email address and no items.
 */
package com.zalnovio.app.pages.mailus.data;

import com.zalnovio.app.pages.data.IPageData;

public interface IMailUsPageData extends IPageData<IMailUsPageData.IMailUsFeedData> {
	
	interface IMailUsFeedData extends IPageFeedData<IMailUsFeedData, Void> {
		String getEmail();
	}
	
}
