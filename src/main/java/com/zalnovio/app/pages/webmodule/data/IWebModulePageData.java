package com.zalnovio.app.pages.webmodule.data;

import com.zalnovio.app.pages.data.IPageData;

/**
 * Page data whose feeds each describe a single link rather than a list of items, so the item type
 * is Void.
 */
public interface IWebModulePageData extends IPageData<IWebModulePageData.IWebModuleFeedData>{
	
	public interface IWebModuleFeedData extends IPageData.IPageFeedData<IWebModuleFeedData, Void>{
		String getLink();

		String getType();
		
		/**
		 * Specifies if the link should be opened in an external browser or
		 * inside WebModule's web-view
		 * @return whether to open in an external browser if false WebModule's web-view should be used
		 * @see IWebModulePageData.IWebModuleFeedData#getLink()
		 * 
		 */
		boolean getOpenInExternalBrowser();
	}

}
