/*
 * Controller contract for loyalty card pages: it builds and opens a share for a card and opens a
 * validation screen whose kind is chosen by the type constants below.
 */
package com.zalnovio.app.pages.loyaltycards;

import android.support.v4.app.FragmentActivity;

import com.zalnovio.app.pages.generic.IFragmentListController;
import com.zalnovio.app.pages.loyaltycards.data.ILoyaltyCardsPageData;

public interface ILoyaltyCardsController extends IFragmentListController {
	int VALIDATION_STAMP = 0;
	int VALIDATION_SUCCESS = 1;
	
	public void executeShare(FragmentActivity fragmentActivity, ILoyaltyCardsPageData.ILoyaltyCardsFeedItemData itemData, final String slotType, boolean usePreviousSlot);
	public void openValidationFragment(FragmentActivity activity, ILoyaltyCardsPageData.ILoyaltyCardsFeedItemData feedItem, int type);
}
