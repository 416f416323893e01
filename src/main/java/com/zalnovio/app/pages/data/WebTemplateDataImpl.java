/*
 * Web template page data keeping only the shared page fields; it always reports DEFAULT_LAYOUT and
 * no feed list, so getFeed returns null.
 */
package com.zalnovio.app.pages.data;

import java.util.List;

import org.json.JSONObject;

public class WebTemplateDataImpl extends PageDataImpl<IWebTemplatePageData.IWebTemplateFeedData> implements IWebTemplatePageData {

	public WebTemplateDataImpl(JSONObject pageDataJson) {
		super(pageDataJson);
	}

	@Override
	public int getLayout() {
		return DEFAULT_LAYOUT;
	}

	@Override
	public List<IWebTemplatePageData.IWebTemplateFeedData> getFeeds() {
		return null;
	}

}
