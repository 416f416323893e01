/*
 * Controls PDF pages: its page fragment is a new PDFViewerFragment, which reads the PDF URL from
 * this controller's first feed.
 */
package com.zalnovio.app.pages.pdf;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.zalnovio.app.pages.BasePageController;
import com.zalnovio.app.pages.data.IPageData;

public class PdfController extends BasePageController{

	public PdfController(IPageData pageData, Context ctx) {
		super(pageData, ctx);
	}
	
	@Override
	public Fragment getPageFragment() {
		return new PDFViewerFragment(this);
	}

	
}
