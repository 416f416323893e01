/*
 * Drives a photos page. It picks the first fragment from the page layout, and when an album is
 * chosen it makes that feed active and opens a details fragment for it. Layout 9 starts with a
 * grid of albums; other layouts show details directly.
 */
package com.zalnovio.app.pages.photos;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.zalnovio.app.fragments.IMultiPaneSupport;
import com.zalnovio.app.pages.BaseCmsPageController;
import com.zalnovio.app.pages.data.IPageData;

public class PhotosController extends BaseCmsPageController implements IPhotosController{

	public PhotosController(IPageData pageData, Context context) {
		super(pageData, context);
	}

	@Override
	public Fragment getPageFragment() {
		return (getIPageData().getLayout() == PhotosDetailsFragment.CP_LAYOUT_TYPE_9)?
			new PhotosGridFragment(this):new PhotosDetailsFragment(this);
	}
	
	// Fragment shown for a selected album
	@Override
	public Fragment getPageDetailFragment() {
		return new PhotosDetailsFragment(this);
	}	
	
	@Override
	protected boolean supportDualPaneDisplay(Fragment displayedFragment) {		
		return true;
	}

	@Override
	public void onPhotosAlbumSelected(FragmentActivity parentActivity,
			int feedIndex) {
		
		// Update active feed	
		setActiveFeed(feedIndex);
		
		// The active feed is set before this fragment is built, so the fragment reads the chosen
		// album. supportDualPaneDisplay returns true here, so the open step always runs, with
		// multi-pane mode flagged on the fragment first.
		Fragment photoDetailFragment = new PhotosDetailsFragment(this);
		if(isMultiPaneDisplay(parentActivity, photoDetailFragment)) {
			if(photoDetailFragment instanceof IMultiPaneSupport) {
				((IMultiPaneSupport)photoDetailFragment).setMultiPaneDisplay(true);
			}				
		}
		if(supportDualPaneDisplay(photoDetailFragment)) {			
			openDetailsFragment(parentActivity, photoDetailFragment, false);			
		}			
	}	
}
