/*
 * Declares the data contract for a loyalty card page, where each feed holds punch-card items and
 * each card exposes a list of slots that can be punched. A card mixes read-only settings (title,
 * validity window, icons, limits, texts) with mutable punch progress (once-punched flag, last
 * punch date, punches today, block-until time), alongside methods that update from and remove from
 * a cache. Shared constants name slot types, image keys, text placeholders, cache keys and default
 * limits.
 */
package com.zalnovio.app.pages.loyaltycards.data;

import com.zalnovio.app.pages.data.IPageData;

import java.util.ArrayList;

import org.json.JSONObject;

public interface ILoyaltyCardsPageData extends IPageData<ILoyaltyCardsPageData.ILoyaltyCardsFeedData> {
	
	/**
	 * The second type argument of IPageFeedData is the item type, as in MailUsFeedDataImpl where
	 * getFeedItem returns it; here the first is Void and the items are loyalty cards.
	 */
	interface ILoyaltyCardsFeedData extends IPageFeedData<Void, ILoyaltyCardsFeedItemData> {
	}
	
	/**
	 * One slot on a card; setSlotPunched is its only setter in this interface, so every other slot
	 * value is read-only through it.
	 */
	interface ILoyaltyCardsFeedItemSlot {
		String getSlotType();
		String getStyle();
		String getIcon();
		String getFreebieName();
		String getAfterPunchLayout();
		String getAfterPunchText();
		String getPunchLayout();
		String getPunchText();
		boolean isSlotPunched();
		void setSlotPunched(boolean slotPunched);
		int getSlotIndex();
		
	}
	
	/**
	 * A single loyalty card; punch progress changes through several separate setters rather than
	 * one call, so a caller recording a punch updates each value it needs.
	 */
	interface ILoyaltyCardsFeedItemData {
		String getTitle();
		String getHeaderImage();
		long getValidFrom();
		long getValidUntil();
		boolean isEndDateValid();
		boolean isStartDateValid();
		
        boolean getIsPunchedOnce();
        void setIsPunchedOnce(boolean isPunchedOnce);
		String getLastPunchDate();
		void setLastPunchDate(String lastPunchDate);
		int getPunchesPerCurrentDay();
		void setPunchesPerCurrentDay(int punchesPerCurrentDay);
		/**
		 * Unlike punches per current day, the number of punched slots has no setter in this
		 * interface.
		 */
		int getNumberOfSlotsPunched();
		long getBlockUntil();
		/**
		 * The parameter is named for the current time in milliseconds, while getBlockUntil returns
		 * the stored value; how the two relate is left to the implementation.
		 */
		void setLoyaltyCardFeedItemBlockUntilTime(long currentTimeInMilisecond);
		boolean isExpired();
		void updateLoyaltyCardFeedItemFromCache();
		void removeLoyaltyCardFeedItemFromCache();
		void setLoyaltyCardFeedItemSlots();
		int getTotalSlots();
		JSONObject getIconsJSON();
		String getDescription();
		String getOfferTitle();
		String getDisclaimer();
        /**
         * imageType is an int, and BG_IMAGE (0) and OVERLAY_IMAGE (1) below are the int image
         * constants this interface declares.
         */
        String getImageForKey(ILoyaltyCardsFeedItemSlot itemSlot, int imageType);
		boolean isComingSoon();
		/**
		 * Returns nested classes of LoyaltyCardsPageDataImpl rather than interfaces, so this
		 * contract cannot compile without that class.
		 */
		LoyaltyCardsPageDataImpl.LoyaltyCardFeedItemDataImpl.LoyaltyCardsFeedItemLimits getFeedItemLimits();
		boolean isHidden();
		String getId();
		ArrayList<LoyaltyCardsPageDataImpl.LoyaltyCardFeedItemDataImpl.LoyaltyCardsFeedItemSlot> getSlotsArray();
        /**
         * Paired getter and setter, so a slot chosen in one step can be read back in a later one.
         */
        ILoyaltyCardsFeedItemSlot getNextSlotToProcess();
        void setNextSlotToProcess(ILoyaltyCardsFeedItemSlot itemSlot);
	}

	int BG_IMAGE = 0;
	int OVERLAY_IMAGE = 1;
	
	String SLOT_TYPE_NORMAL = "punch";
	String SLOT_TYPE_FREEBIE = "freebie";
	String SLOT_TYPE_MID_FREEBIE = "mid-freebie";
	
	/**
	 * DEFAULT_KEY and DEFAULT below hold the same string "default", so they are interchangeable in
	 * any value comparison.
	 */
	String BG_KEY = "bg";
	String OVERLAY_KEY = "overlay";
	String WHOLE_KEY = "whole";
	String PUNCHED_KEY = "punched";
	String DEFAULT_KEY = "default";
	
	String DEFAULT = "default";
	String SLOT_TEXT_TYPE_NUMBERING = "$auto";
	String SLOT_COLOR_TYPE_NORMAL = "normal";
	String SLOT_COLOR_TYPE_WATERMARK = "watermark";
	
	/**
	 * NORMAL and GET_FREE share one placeholder, and CONGRATS matches both after-punch layouts, so
	 * comparing a layout string by value cannot tell these names apart.
	 */
	String PUNCH_LAYOUT_TYPE_NORMAL           = "{$HtmlTextLoyaltyCardsDialogStampCaption}";
	String PUNCH_LAYOUT_TYPE_GET_FREE         = "{$HtmlTextLoyaltyCardsDialogStampCaption}";
	String PUNCH_LAYOUT_TYPE_CONGRATS         = "{$HtmlTextLoyaltyCardsDialogCongratsCaption}";
	
	String AFTER_PUNCH_LAYOUT_TYPE_CONGRATS   = "{$HtmlTextLoyaltyCardsDialogCongratsCaption}";
	String AFTER_PUNCH_LAYOUT_TYPE_CLOSE      = "{$HtmlTextLoyaltyCardsDialogCongratsCaption}";
	
    String LMS_INFO_TITLE                                = "{$HtmlTextLoyaltyCardsInfoTitle}";
	String LMS_VALID_FROM                                = "{$HtmlTextCouponsValidFrom}";
    String LMS_VALID_UNTIL                               = "{$HtmlTextCouponsValidUntil}";
    String LMS_SERVICE_FAIL_TEXT                         = "{$HtmlTextLoyaltyCardsDialogServiceFailText}";
    String LMS_SERVICE_COOL_DOWN_TEXT                    = "{$HtmlTextLoyaltyCardsDialogServiceCoolDownText}";
    String LMS_INCORRECT_CODE_DIALOG_TEXT                = "{$HtmlTextLoyaltyCardsDialogWrongCodeText}";
    String LMS_SHARE_NORMAL_TITLE                        = "{$HtmlTextLoyaltyCardsShareTitle}";
    String LMS_SHARE_NORMAL_TWITTER_TITLE                = "{$HtmlTextLoyaltyCardsShareTwitterTitle}";
    String LMS_SHARE_NORMAL_EMAIL_TITLE                  = "{$HtmlTextLoyaltyCardsShareEmailTitle}";
    String LMS_SHARE_NORMAL_EMAIL_TEXT                   = "{$HtmlTextLoyaltyCardsShareEmailText}";
    String LMS_SHARE_MID_FREEDBIE_TITLE                  = "{$HtmlTextLoyaltyCardsShareMidFreebieTitle}";
    String LMS_SHARE_MID_FREEDBIE_TWITTER_TITLE          = "{$HtmlTextLoyaltyCardsShareMidFreebieTwitterTitle}";
    String LMS_SHARE_MID_FREEDBIE_EMAIL_TITLE            = "{$HtmlTextLoyaltyCardsShareMidFreebieEmailTitle}";
    /**
     * The mid-freebie share email text reuses the same placeholder as the normal share email text.
     */
    String LMS_SHARE_MID_FREEDBIE_EMAIL_TEXT             = "{$HtmlTextLoyaltyCardsShareEmailText}";
    String LMS_SHARE_FREEBIE_TITLE                       = "{$HtmlTextLoyaltyCardsShareWinTitle}";
    String LMS_SHARE_FREEBIE_TWITTER_TITLE               = "{$HtmlTextLoyaltyCardsShareWinTwitterTitle}";
    String LMS_SHARE_FREEBIE_EMAIL_TITLE                 = "{$HtmlTextLoyaltyCardsShareWinEmailTitle}";
    String LMS_SHARE_FREEBIE_EMAIL_TEXT                  = "{$HtmlTextLoyaltyCardsShareWinEmailText}";
    String LMS_CONGRATS_SUCCESS_CAPTION                  = "{$HtmlTextLoyaltyCardsDialogCongratsSuccessCaption}";
    String LMS_LIMITS_PER_DAY_TEXT                       = "{$HtmlTextLoyaltyCardsDialogLimitPerDayText}";
    String LMS_NORMAL_SUCCESS_TEXT                       = "{$HtmlTextLoyaltyCardsDialogNormalSuccessText}";
    String LMS_MID_FREEBIE_SUCCESS_TEXT                  = "{$HtmlTextLoyaltyCardsDialogMidFreebieSuccessText}";
    String LMS_MID_FREEBIE_TEXT                          = "{$HtmlTextLoyaltyCardsDialogMidFreebieText}";
    String LMS_FREEBIE_TEXT                              = "{$HtmlTextLoyaltyCardsDialogFreebieText}";
    String LMS_DIALOG_FREEBIE_SUCCESS_TEXT               = "{$HtmlTextLoyaltyCardsDialogFreebieSuccessText}";
    String LMS_DIALOG_NORMAL_TEXT                        = "{$HtmlTextLoyaltyCardsDialogNormalText}";
    String LMS_PRODUCT_DISCLAIMER                        = "{$HtmlTextLoyaltyCardsProductDisclaimer}";
    String DEFAULT_FREEBIE_NAME                          = "{$HtmlTextLoyaltyCardsDefaultFreebieName}";
    /**
     * Plain parameter names, unlike the braced placeholders above.
     */
    String LMS_PARAM_APP_NAME                            = "appName";
    String LMS_PARAM_CARD_NAME                           = "cardName";
    String LMS_PARAM_FREEBIE_NAME                        = "freebieName";
    String LMS_PARAM_MID_FREEBIE_NAME                    = "midFreebieName";
    /**
     * Keys for a card's punch state; CACHE_NUMBER_OF_SLOTS_PUNCHED maps to "currentPunches", so
     * searching for the key string will not match the constant's name.
     */
    String CACHE_LAST_PUNCH_DATE                         = "last_punch_date";
    String CACHE_NUMBER_OF_SLOTS_PUNCHED                 = "currentPunches";
    String CACHE_PUNCHES_PER_CURRENT_DAY                 = "punches_per_current_day";
	String CACHE_BLOCK_UNTIL_TIME                        = "blockUntilTimeMS";
	/**
	 * Defaults of three punches per day and three code attempts; the cooldown 86400000 equals 24 ×
	 * 60 × 60 × 1000 and fits well inside an int's maximum of about 2.1 billion.
	 */
	int    PUNCHES_PER_DAY_DEFAULT                       = 3;
    int    CODE_ATTEMPTS_DEFAULT                         = 3;
    int    CODE_ATTEMPTS_COOLDOWN_DEFAULT                = 86400000;
}
