/*
 * Declares the read-only contract for a photos page: the page exposes photo feeds, each feed adds
 * an album name, a description and a photo total, and each item carries one photo's data.
 */
package com.zalnovio.app.pages.photos.data;

import com.zalnovio.app.data.SocialInfo;
import com.zalnovio.app.pages.data.IPageData;

public interface IPhotosPageData extends IPageData<IPhotosPageData.IPhotosFeedData> {
	public interface IPhotosFeedData extends IPageFeedData<Void, IPhotosFeedItemData> {
		String getAlbumName();
		String getAlbumDescription();
		int getTotalPhotosNum();
	}
	
	public interface IPhotosFeedItemData {
		String getPhotoTitle();
		String getPhotoId();
		String getPhotoSmallImage();
		String getPhotoMediumImage();
		String getPhotoLargeImage();
		long getPhotoTime();
		String getPhotoDescription();
		SocialInfo getPhotoSocialInfo();
	}
}
