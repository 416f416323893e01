/*
 * Page controller for reports: BasePageController keeps the page data and context, and each
 * getPageFragment call returns a new ReportsFragment bound to this controller.
 */
package com.zalnovio.app.pages.reports;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.zalnovio.app.pages.BasePageController;
import com.zalnovio.app.pages.data.IPageData;

public class ReportsController extends BasePageController{

	public ReportsController(IPageData pageData, Context context) {
		super(pageData, context);
	}

	@Override
	public Fragment getPageFragment() {
		return new ReportsFragment(this);
	}
}
