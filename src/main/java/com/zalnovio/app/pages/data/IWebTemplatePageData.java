package com.zalnovio.app.pages.data;

/**
 * Data of a page shown by the web layer alone (any type the registry does not list); it has no
 * feeds of its own.
 */
public interface IWebTemplatePageData extends IPageData<IWebTemplatePageData.IWebTemplateFeedData> {

	public interface IWebTemplateFeedData extends IPageData.IPageFeedData<IWebTemplateFeedData, Void> {
	}
}
