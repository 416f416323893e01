package com.zalnovio.app.pages.aboutus.data;

import com.zalnovio.app.pages.data.IPageData;

import java.util.List;

/**
 * Data of an about-us page: each feed is one screen (a business card) whose items are its detail
 * rows (text, list, html or opening hours).
 */
public interface IAboutUsPageData extends IPageData<IAboutUsPageData.IAboutUsFeedData> {

	public interface IAboutUsFeedData extends IPageData.IPageFeedData<Void, IAboutUsDetailItem> {
		public String getImageUrl();

		public String getName();

		public String getAbout();

		public String getDescription();

		public String getFacebookActionLink();

		public String getTwitterActionLink();

		public String getLinkedInActionLink();

		/**
		 * The bare address; the caller adds "mailto:".
		 */
		public String getEmailActionLink();

		public String getWebSite();
	}

	/**
	 * One detail row; getText is set for text, list and html rows, getHours for hours rows.
	 */
	public interface IAboutUsDetailItem {
		/**
		 * Decides which of getText and getHours the row carries; the other one is not set.
		 */
		public String getDataType();

		public String getTitle();

		public String getIcon();

		public String getIconBlack();

		public String getText();

		public IAboutUsOpeningDates getHours();
	}

	public interface IAboutUsOpeningDates {
		public boolean isAlwaysOpen();

		public List<IAboutUsOpeningHours> getOpeningHours();
	}

	/**
	 * One opening rule: the days it holds for (as numbers) and its start and end hours as given.
	 */
	public interface IAboutUsOpeningHours {
		/**
		 * Each number in the list is a day the rule covers.
		 */
		public List<Integer> getDays();

		/**
		 * Kept as the page data gives it, not parsed into a time here.
		 */
		public String getStartHour();

		public String getEndHour();
	}
}
