/*
 * Binds loyalty cards from the feed into list rows for the generic list fragment.
 * getRowViewTypesMap declares a single row type 0 with LTR and RTL layouts. processNewRowType
 * looks up each row's views once and stores them in a holder tagged on the row, and bindRow reads
 * that holder to set titles, expired overlays and the header image.
 */
package com.zalnovio.app.pages.loyaltycards;

import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnovio.app.LocalizationManager;
import com.zalnovio.app.R;
import com.zalnovio.app.pages.generic.BaseListFragment;
import com.zalnovio.app.pages.generic.IFragmentListController;
import com.zalnovio.app.pages.loyaltycards.data.ILoyaltyCardsPageData;
import com.zalnovio.app.utils.ImageLoader;
import com.zalnovio.app.views.CheckedLinearLayout;
import com.zalnovio.app.views.CheckedRelativeLayout;

import java.util.HashMap;
import java.util.Map;

/**
 * The Loyalty Cards page list fragment
 */
public class LoyaltyCardsListFragment extends BaseListFragment<ILoyaltyCardsPageData.ILoyaltyCardsFeedItemData> {
    /**
     * Translation key for the expired label, looked up in the active feed's custom translations.
     */
    public static final String EXPIRED_KEY ="{$HtmlTextLoyaltyCardsExpired}";

    /**
     * Caches the view lookups for one row, so binding does not search the row each time.
     */
    private static class LoyaltyCardViewHolder {
        TextView mOfferTitleTextView;
        TextView mDescriptionTextView;
        ImageView mHeaderImage;
        TextView mExpiredTextView;
        ImageView mExpiredImage;
        CheckedRelativeLayout expiredContainer;
        CheckedLinearLayout rightOverlayContainer;
        CheckedLinearLayout leftOverlayContainer;
    }

    public LoyaltyCardsListFragment(IFragmentListController controller) {
        super(controller);
    }

    @Override
    public Map<Integer, Pair<Integer, Integer>> getRowViewTypesMap() {
        HashMap<Integer, Pair<Integer, Integer>> rowViewTypesMap = new HashMap<Integer, Pair<Integer, Integer>>();
        // Type 0 maps to a pair of layouts: the first for left-to-right, the second for
        // right-to-left.
        rowViewTypesMap.put(0, new Pair<Integer, Integer>(R.layout.loyalty_page_list_item_ltr, R.layout.loyalty_page_list_item_rtl));
        return rowViewTypesMap;
    }

    @Override
    public void processNewRowType(View rowView, int rowType) {
        LoyaltyCardViewHolder vh = new LoyaltyCardViewHolder();
        vh.mHeaderImage = (ImageView) rowView.findViewById(R.id.headerImage);
        vh.mOfferTitleTextView = (TextView) rowView.findViewById(R.id.titleOfferTextView);
        vh.mDescriptionTextView = (TextView) rowView.findViewById(R.id.descriptionTextView);
        vh.mExpiredImage = (ImageView) rowView.findViewById(R.id.expiredImage);
        vh.mExpiredTextView = (TextView) rowView.findViewById(R.id.expiredTextView);
        vh.expiredContainer =(CheckedRelativeLayout) rowView.findViewById(R.id.expiredContainer);
        vh.rightOverlayContainer =(CheckedLinearLayout) rowView.findViewById(R.id.rightOverlayContainer);
        vh.leftOverlayContainer =(CheckedLinearLayout) rowView.findViewById(R.id.leftOverlayContainer);
        // bindRow casts the value stored under VIEW_HOLDER_TAG back to this holder, so every row
        // must pass through here before it is bound.
        rowView.setTag(VIEW_HOLDER_TAG, vh);
    }

    @Override
    public void bindRow(View rowView, int rowType, ILoyaltyCardsPageData.ILoyaltyCardsFeedItemData item, int position, ViewGroup viewGroup) {
        LoyaltyCardViewHolder vh = (LoyaltyCardViewHolder) rowView.getTag(VIEW_HOLDER_TAG);
        vh.mOfferTitleTextView.setText(item.getOfferTitle());
        // The description view shows the card title, not its description.
        vh.mDescriptionTextView.setText(item.getTitle());
        // Both branches set the visibility of every overlay, so the row's look depends only on the
        // current item's expired state.
        if (item.isExpired()) {
            vh.expiredContainer.setVisibility(View.VISIBLE);
            vh.mExpiredTextView.setText(LocalizationManager.getInstance().getTranslatedString(
                    EXPIRED_KEY, mController.getActiveFeed()
                    .getCustomTranslation(), null));
            vh.rightOverlayContainer.setVisibility(View.VISIBLE);
            vh.leftOverlayContainer.setVisibility(View.VISIBLE);
        } else {
            vh.expiredContainer.setVisibility(View.GONE);
            vh.rightOverlayContainer.setVisibility(View.GONE);
            vh.leftOverlayContainer.setVisibility(View.GONE);
        }

        // The placeholder drawable is passed so the image loader has something to show in place of
        // the header image.
        ImageLoader.getInstance().loadImage(vh.mHeaderImage, item.getHeaderImage(), R.drawable.loyalty_placeholder);
    }


}
