/*
 * Supplies a blog page's list and detail screens: each call builds a new fragment that receives
 * this controller, and the list and details may always be shown side by side for any top fragment.
 */
package com.zalnovio.app.pages.blog;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.zalnovio.app.pages.BaseCmsPageController;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.generic.IFragmentListController;

public class BlogController extends BaseCmsPageController implements
	IFragmentListController {

    public BlogController(IPageData data, Context context) {
	super(data, context);
    }

    @Override
    public Fragment getPageFragment() {
	return new BlogListFragment(this);
    }

    @Override
    public Fragment getPageDetailFragment() {
	return new BlogDetailsFragment(this);
    }

	@Override
	protected boolean supportDualPaneDisplay(final Fragment topFragment)
	{
		return true;
	}
}
