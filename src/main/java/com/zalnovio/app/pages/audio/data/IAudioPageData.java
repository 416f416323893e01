/*
 * Declares the audio page contract: a page of album feeds, each exposing cover image, author and
 * description, whose tracks expose title, description, index, stream link, track image, buy link
 * and social info.
 */
package com.zalnovio.app.pages.audio.data;

import com.zalnovio.app.data.SocialInfo;
import com.zalnovio.app.pages.data.IPageData;

public interface IAudioPageData extends IPageData<IAudioPageData.IAudioFeedData> {

	public interface IAudioFeedData extends IPageData.IPageFeedData<IAudioPageData.IAudioFeedData, IAudioPageData.IAudioFeedData.IAudioFeedItemData> {
		
		public String getImageUrl();
		public String getAuthor();
		public String getDescription();
		
		public interface IAudioFeedItemData {
			public String getTitle();
			public String getDescription();
			
			public int getIndex();
			
			public String getLink();
			public String getTrackImage();
			public String getBuyLink();
			
			public SocialInfo getSocialInfo();
		}
	}
}
