/*
 * Adds callbacks for choosing a single video item or a whole video feed to the list controller,
 * and returns the active feed as collection feed data.
 */
package com.zalnovio.app.pages.video;

import android.support.v4.app.FragmentActivity;

import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.generic.IFragmentListController;

public interface IVideoController extends IFragmentListController {

    public void onVideoItemSelected(FragmentActivity activity, int position);

    public void onVideoFeedSelected(FragmentActivity activity, int position);
    
    public IPageData.ICollectionFeedData getActiveFeed();

}
