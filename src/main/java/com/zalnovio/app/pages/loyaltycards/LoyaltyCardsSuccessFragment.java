/*
 * Shows the confirmation screen after a successful punch. It loads the overlay image for the
 * item's next slot, the title from the slot's after-punch layout key and the success text for the
 * slot type. A share button hands the item to the controller. Like the stamp screen, it hides the
 * activity's ads container while its view exists and restores it in onDestroyView.
 */
package com.zalnovio.app.pages.loyaltycards;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnovio.app.LocalizationManager;
import com.zalnovio.app.R;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.loyaltycards.data.ILoyaltyCardsPageData;
import com.zalnovio.app.utils.ImageLoader;

import java.util.HashMap;

public class LoyaltyCardsSuccessFragment extends Fragment {
	ILoyaltyCardsController mController;
	ILoyaltyCardsPageData.ILoyaltyCardsFeedItemData mFeedItemData;

	public LoyaltyCardsSuccessFragment(ILoyaltyCardsController controller, ILoyaltyCardsPageData.ILoyaltyCardsFeedItemData item) {
		super();
		this.mController = controller;
		this.mFeedItemData = item;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View convertView = inflater.inflate(R.layout.loyalty_cards_success_fragment, container, false);
		
		Activity a = getActivity();
		View  ads = a.findViewById(R.id.ads_container);
		ads.setVisibility(View.GONE);
		
		ImageView close = (ImageView) convertView.findViewById(R.id.close);
		close.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				getActivity().getSupportFragmentManager().popBackStack();
			}});
		
		ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
		TextView title = (TextView) convertView.findViewById(R.id.title);
		TextView subTitle = (TextView) convertView.findViewById(R.id.sub_title);
		TextView prizeTitle = (TextView) convertView.findViewById(R.id.prize_title);
		
		ILoyaltyCardsPageData.ILoyaltyCardsFeedItemSlot slot = mFeedItemData.getNextSlotToProcess();
		// This color key must be set before the applyColors call at the end of onCreateView, so
		// the icon gets the punch-slot background.
		icon.setTag("clr_punch_slot_punch_bg");
		// The overlay image is looked up for the same slot whose type picks the texts below.
		String key = mFeedItemData.getImageForKey(slot, ILoyaltyCardsPageData.OVERLAY_IMAGE);
		ImageLoader.getInstance().loadImage(icon, key);
		
		title.setText(LocalizationManager.getInstance().getTranslatedString(mFeedItemData.getNextSlotToProcess().getAfterPunchLayout(), mController.getActiveFeed().getCustomTranslation(), null));
		
		String welcomeText = null;
		String freebieText = null;
		
		// The same three slot types as on the stamp screen, with success texts; any other type
		// leaves welcomeText null and shows no prize line.
		if (mFeedItemData.getNextSlotToProcess().getSlotType().equals("punch")) {
			welcomeText = "{$HtmlTextLoyaltyCardsDialogNormalSuccessText}";
		}  else if (mFeedItemData.getNextSlotToProcess().getSlotType().equals("mid-freebie")){
			welcomeText = "{$HtmlTextLoyaltyCardsDialogMidFreebieSuccessText}";
			freebieText = mFeedItemData.getNextSlotToProcess().getFreebieName();
		} else if (mFeedItemData.getNextSlotToProcess().getSlotType().equals("freebie")){
			welcomeText = "{$HtmlTextLoyaltyCardsDialogFreebieSuccessText}";
			freebieText = mFeedItemData.getNextSlotToProcess().getFreebieName();
		}
		
		HashMap<String, String> arguments = new HashMap<>();
		arguments.put("freebie", "");
		arguments.put("freebieName", "");
		
		subTitle.setText(LocalizationManager.getInstance().getTranslatedString(welcomeText, mController.getActiveFeed().getCustomTranslation(), arguments));
		if (freebieText != null) {
			prizeTitle.setText(LocalizationManager.getInstance().getTranslatedString(freebieText, mController.getActiveFeed().getCustomTranslation(), arguments));
			prizeTitle.setVisibility(View.VISIBLE);
		}
		
		// The share call passes the current activity, so it depends on the fragment still being
		// attached when clicked.
		ImageView shareImage = (ImageView) convertView.findViewById(R.id.shareImage);
		shareImage.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				mController.executeShare(getActivity(), mFeedItemData, "punch", true);
			}});
		
		// Runs last, so the icon tag and the prize visibility set above are included.
		LayoutApplier.getInstance().applyColors(convertView);

		return convertView;
	}
	
	@Override
	public void onDestroyView() {
		// Restores the ads container hidden in onCreateView; unlike the stamp screen, there is no
		// keyboard to close here.
		super.onDestroyView();
		
		Activity a = getActivity();
		View  ads = a.findViewById(R.id.ads_container);
		ads.setVisibility(View.VISIBLE);
	}
}
