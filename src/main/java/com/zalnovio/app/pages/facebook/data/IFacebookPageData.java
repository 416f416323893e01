/*
 * Declares the read contract for a Facebook page. The page exposes feeds, and each feed carries a
 * header (likes count, title, category, picture), a user and a list of items. Each feed item is
 * both a pageable feed of comments and a comment record itself, so code that renders comments can
 * take a post directly. Items also expose share info, plus-sign flags for the like and comment
 * counts, and an asynchronous like-count fetch.
 */
package com.zalnovio.app.pages.facebook.data;

import com.zalnovio.app.data.SocialInfo;
import com.zalnovio.app.pages.data.IPageData;

import java.util.List;

public interface IFacebookPageData extends IPageData<IFacebookPageData.IFacebookFeedData> {	

	public static interface IFacebookHeader {
		public int getLikesCount();
		public String getTitle();
		public String getCategory();
		public String getPicture();
	}
	
	public static interface IFacebookFeedItemData extends IPageFeedData<Void, IFacebookCommentsItemData>, IFacebookCommentsItemData {
		public String getMessage();
		public String getName();
		public String getLink();
		public String getDescription();
		public SocialInfo getShareInfo();
		public long getTimeInMilliSeconds();
		public int getCommentsCount();
		public boolean getIsCommentable();
		public boolean getIsLikeable();
		public void setLikesPlusSign(Boolean value);
		public void setCommentsPlusSign(Boolean value);
		public boolean getLikesPlusSign();
		public boolean getCommentsPlusSign();
		public IUser getUser();
		/**
		 * Delivers the count through the callback instead of returning it.
		 */
		public void serviceGetLikesCount(LikesCallback callback);
		public void updateComment();
		public String getObjectId();
		public String getPicture();
		public String getVideoUrl();
		
		public static interface LikesCallback {
			void updateLikes(int likesCount);
		}
	}
	
	public static interface IFacebookCommentsItemData {
		public String getFromName();
		public String getFromPicture();
		public long getTime();
		public String getCommentMessage();
		public int getLikeCount();
		public boolean getWasLike();
		public void setWasLike(boolean wasLike);
		public String getObjectId();
	}

	public static interface IFacebookFeedData extends IPageFeedData<Void, IFacebookFeedItemData> {
		public IFacebookHeader getHeader();
		public List<IFacebookFeedItemData> getItems();
		IUser getUser();
	}

}
