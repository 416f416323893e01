/*
 * Declares the read-only contract for a video page, whose feeds carry no header data (Void) and
 * whose items expose a video's thumbnail, text, link, duration, uploader, time, social info and
 * view count.
 */
package com.zalnovio.app.pages.video.data;

import com.zalnovio.app.data.SocialInfo;
import com.zalnovio.app.pages.data.IPageData;

public interface IVideoPageData extends IPageData<IPageData.ICollectionFeedData<Void, IVideoPageData.IVideoFeedItemData>> {	
	public interface IVideoFeedItemData {
		public String getVideoImage();
		public String getVideoTitle();
        public String getVideoDescription();
		public String getVideoUrl();
		public String getVideoDuration();
        public int getVideoDurationInt();
		public String getVideoUploader();
        public long getVideoTime();   
        public SocialInfo getSocialInfo();
        public int getNumberOfViews();
	}
}
