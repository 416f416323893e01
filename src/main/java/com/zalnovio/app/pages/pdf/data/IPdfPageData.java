/*
 * Page data contract whose feeds each expose a PDF URL and carry no items.
 */
package com.zalnovio.app.pages.pdf.data;

import com.zalnovio.app.pages.data.IPageData;

public interface IPdfPageData extends IPageData<IPdfPageData.IPdfFeedData> {
	
	public interface IPdfFeedData extends IPageFeedData<IPdfFeedData, Void> {
		
		String getPdfUrl();
	
	}

}
