/*
 * Controls loyalty card pages: it chooses the first fragment, opens details, stamp and success
 * screens, and builds share content. On phones whose first feed has no items yet, it shows a
 * LoadingFragment with itself as listener. When loading finishes, dataFinishedLoading opens a
 * single card's details directly, or otherwise the card list. executeShare looks up localized
 * share texts by slot type, wraps them with the app link in a SocialInfo and opens a share intent.
 */
package com.zalnovio.app.pages.loyaltycards;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.zalnovio.app.DeviceSettings;
import com.zalnovio.app.LocalizationManager;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.data.SocialInfo;
import com.zalnovio.app.fragments.IMultiPaneSupport;
import com.zalnovio.app.pages.BaseCmsPageController;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.generic.ILoadingWait;
import com.zalnovio.app.pages.generic.LoadingFragment;
import com.zalnovio.app.pages.loyaltycards.data.ILoyaltyCardsPageData;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LoyaltyCardsController extends BaseCmsPageController implements ILoyaltyCardsController, ILoadingWait {

	public LoyaltyCardsController(IPageData pageData, Context context) {
		super(pageData, context);
	}

	@Override
	public Fragment getPageFragment() {
		// Tablets, and pages with no data or no first feed, go straight to the list.
		if (DeviceSettings.isTablet() || mNewPageData == null || mNewPageData.getFeed(0) == null) {
			return new LoyaltyCardsListFragment(this);
		}
		
		// A count of zero is taken as not yet loaded; the loading fragment reports back through
		// dataFinishedLoading.
		if (mNewPageData.getFeed(0).getFeedItemsCount() == 0) {
			// first possibility - we didn't load the items yet, so present the loading fragment
			return new LoadingFragment(this, this);
		} else {
			return new LoyaltyCardsListFragment(this);
		}
	}

	@Override
	protected boolean supportDualPaneDisplay(Fragment pageFragment) {
		return true;
	}

	@Override
	public Fragment getPageDetailFragment() {
		return new LoyaltyCardsDetailsFragment(this);
	}

	/**
	 * The type is one of the VALIDATION_ constants; the stamp screen opens on top of the current
	 * details.
	 */
	public void openValidationFragment(FragmentActivity activity, ILoyaltyCardsPageData.ILoyaltyCardsFeedItemData feedItem, int type) {
		FragmentManager fm = activity.getSupportFragmentManager();
		
		Fragment newFragment = null;
		
		switch (type) {
		case VALIDATION_STAMP:
			newFragment = new LoyaltyCardsStampFragment(this, feedItem);
			break;
		case VALIDATION_SUCCESS:
			newFragment = new LoyaltyCardsSuccessFragment(this, feedItem);
			// Pops the top back-stack entry before the success screen is opened, so Back does not
			// return to that entry.
			fm.popBackStack();
			break;
		}
		
		openDetailsFragment(activity, newFragment, true);
	}
	

	/**
	 * The slot type must be non-null and is matched case-insensitively against "punch",
	 * "mid-freebie" and "freebie"; any other value leaves the title, description, Twitter title
	 * and email body null. Every lookup uses the active feed's custom translation.
	 */
	public void executeShare(FragmentActivity fragmentActivity, ILoyaltyCardsPageData.ILoyaltyCardsFeedItemData itemData, final String slotType, boolean usePreviousSlot) {
		final String applicationName = fragmentActivity.getString(R.string.app_name), cardName = itemData
				.getTitle();

		// Translated default, used whenever the slot lookup below is skipped, returns null or
		// throws.
		String freebieName = LocalizationManager.getInstance().getTranslatedString(
				"{$HtmlTextLoyaltyCardsDefaultFreebieName}", getActiveFeed().getCustomTranslation(), null);

		// if requested, override the default freebie name
		// with the freebie name of the next slot to process (if any)
		if (usePreviousSlot) {
			try {
				ILoyaltyCardsPageData.ILoyaltyCardsFeedItemSlot slotToProcess = itemData.getNextSlotToProcess();
				if(null != slotToProcess) {
					freebieName = slotToProcess.getFreebieName();
				}
			} catch (Exception e) {
				// do nothing - but do not crash
			}
		}

		// Both hold the same text, so the freebieName and midFreebieName entries are always equal.
		final String freeName = freebieName, midFreebieName = freebieName;
		
	
		// Named values passed with each translation lookup below.
		HashMap<String, String> values = new HashMap<String, String>();
		values.put("cardName", cardName);
		values.put("appName", applicationName);
		values.put("freebieName", freeName);
		values.put("midFreebieName", midFreebieName);
		String title = null, shortDesc = null;

		String emailBody = null;
		String twitterTitle = null;
		JSONObject socialInfoJson = new JSONObject();
		if (slotType.equalsIgnoreCase("punch")) {
			title = LocalizationManager.getInstance().getTranslatedString("{$HtmlTextLoyaltyCardsShareEmailTitle}",
					getActiveFeed().getCustomTranslation(), values);

			shortDesc = LocalizationManager.getInstance().getTranslatedString("{$HtmlTextLoyaltyCardsShareTitle}",
					getActiveFeed().getCustomTranslation(), values);

			twitterTitle = LocalizationManager.getInstance().getTranslatedString(
					"{$HtmlTextLoyaltyCardsShareTwitterTitle}", getActiveFeed().getCustomTranslation(), values);

			// Punch shares use the same email body key as mid-freebie shares; only the freebie
			// case has its own.
			emailBody = LocalizationManager.getInstance().getTranslatedString("{$HtmlTextLoyaltyCardsShareEmailText}",
					getActiveFeed().getCustomTranslation(), values);
		} else if (slotType.equalsIgnoreCase("mid-freebie")) {
			title = LocalizationManager.getInstance().getTranslatedString(
					"{$HtmlTextLoyaltyCardsShareMidFreebieEmailTitle}", getActiveFeed().getCustomTranslation(), values);

			shortDesc = LocalizationManager.getInstance().getTranslatedString(
					"{$HtmlTextLoyaltyCardsShareMidFreebieTitle}", getActiveFeed().getCustomTranslation(), values);

			twitterTitle = LocalizationManager.getInstance().getTranslatedString(
					"{$HtmlTextLoyaltyCardsShareMidFreebieTwitterTitle}", getActiveFeed().getCustomTranslation(), values);

			emailBody = LocalizationManager.getInstance().getTranslatedString("{$HtmlTextLoyaltyCardsShareEmailText}",
					getActiveFeed().getCustomTranslation(), values);
		} else if (slotType.equalsIgnoreCase("freebie")) {
			title = LocalizationManager.getInstance().getTranslatedString("{$HtmlTextLoyaltyCardsShareWinEmailTitle}",
					getActiveFeed().getCustomTranslation(), values);

			
			shortDesc = LocalizationManager.getInstance().getTranslatedString("{$HtmlTextLoyaltyCardsShareWinTitle}",
					getActiveFeed().getCustomTranslation(), values);

			twitterTitle = LocalizationManager.getInstance().getTranslatedString(
					"{$HtmlTextLoyaltyCardsShareWinTwitterTitle}",getActiveFeed().getCustomTranslation(), values);


			emailBody = LocalizationManager.getInstance().getTranslatedString(
					"{$HtmlTextLoyaltyCardsShareWinEmailText}", getActiveFeed().getCustomTranslation(), values);
			
		}

		// The link is fetched from the injected app data on each share.
		IAppData appData = Injector.getInstance().inject(IAppData.class);
		String url = appData.getApplicationLink();

		try {
			// With org.json, putting a null value removes the key, so texts left null by an
			// unmatched slot type are simply absent from the JSON.
			socialInfoJson.put("url", url);
			socialInfoJson.put("title", title);
			socialInfoJson.put("shortDesc", shortDesc);
			socialInfoJson.put("twitterTitle", twitterTitle);
			socialInfoJson.put("emailBody", emailBody);
		} catch (JSONException e) {
		}

		SocialInfo socialInfo = SocialInfo.build(socialInfoJson);
		
		Utils.UI.openShareIntent(socialInfo, null, fragmentActivity,getActiveFeed().getCustomTranslation());
	}

	@Override
	public void dataFinishedLoading(FragmentActivity activity, IPageData.IPageFeedData activeFeed, List items) {
		//second possibility - we loaded the data - check what we should show
		
		Fragment newFragment = null;
	
		// Exactly one item opens that card's details directly, with the page index, tab 0 and item
		// 0 as arguments; zero items, several items or a null list fall back to the list fragment.
		if (items != null && items.size() == 1) {
			newFragment = getPageDetailFragment();
		
			if (newFragment == null) {
				return;
			}
			
			Bundle args = new Bundle();
			
			args.putInt("page_index", mPageIndex);
	     	args.putInt("tab_index", 0);
	     	args.putInt("item_index", 0);
			
			newFragment.setArguments(args);
			// Flags the detail fragment for multi-pane display when the activity shows two panes
			// and the fragment supports it.
			if (isMultiPaneDisplay(activity, newFragment) && newFragment instanceof IMultiPaneSupport) {
				((IMultiPaneSupport) newFragment).setMultiPaneDisplay(true);
			}
		} else {
			newFragment = new LoyaltyCardsListFragment(this);
		}
		
		doFragmentTransition(activity, newFragment);
	}

}
