/*
 * Shows the details of one loyalty card taken from the controller's active feed: header image,
 * titles, description, a grid of punch slots, a share button and a collapsible info footer with
 * disclaimers and validity dates. The constructor reads date and time patterns from the feed's
 * translations. onCreateView picks the card by the "item_index" argument, refreshes it from cache
 * and fills the view through populateView, which calls the punch, footer and share helpers before
 * colors are applied. Tapping any punch passes the next unpunched slot to the controller's
 * validation screen. In multi-pane mode a configuration change rebuilds only the punch grid.
 */
package com.zalnovio.app.pages.loyaltycards;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalnovio.app.Analytics.AnalyticsBuilderObject;
import com.zalnovio.app.Analytics.IAnalytics;
import com.zalnovio.app.Analytics.IAnalytics.AnalyticsAction;
import com.zalnovio.app.Analytics.IAnalytics.AnalyticsCategory;
import com.zalnovio.app.LocalizationManager;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.fragments.IMultiPaneSupport;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.pages.loyaltycards.data.ILoyaltyCardsPageData;
import com.zalnovio.app.utils.ImageLoader;
import com.zalnovio.app.views.CheckedLinearLayout;
import com.zalnovio.app.views.CheckedRelativeLayout;

public class LoyaltyCardsDetailsFragment extends ConduitFragment implements IMultiPaneSupport {

    public static final String SHORT_TIME_LOCALIZATION = "_shortTimeUNI";
    public static final String SHORT_DATE_LOCALIZATION = "_shortDateUNI";

    /**
     * Number of punch slots per grid row. It is static, so every instance shares it, and
     * populatePunches overwrites it from the punches_per_row resource before each build, so the
     * value can change with the configuration.
     */
    public static   int sPunchesPerRow = 3;

    private LayoutInflater mInflater;
    private ILoyaltyCardsPageData.ILoyaltyCardsFeedItemData mLoyaltyCardItemData;
    private ILoyaltyCardsController mController;
    /**
     * Default date format for validity dates, kept when the feed gives no short date translation.
     */
    private String DATE_PATTERN = "dd/MM/yyyy";
    private String TIME_PATTERN = "HH:mm";
    private boolean mMultiPane;

    /**
     * The controller's active feed must already be set, because the constructor reads that feed's
     * translations.
     */
    public LoyaltyCardsDetailsFragment(ILoyaltyCardsController controller) {
        super();
        mController = controller;

        String datePattern = LocalizationManager.getInstance().getTranslatedString(
                SHORT_DATE_LOCALIZATION, mController.getActiveFeed().getCustomTranslation(), null);
        String timePattern = LocalizationManager.getInstance().getTranslatedString(
                SHORT_TIME_LOCALIZATION, mController.getActiveFeed().getCustomTranslation(), null);

        // use feed specific translations
        if (datePattern != null && datePattern.length() > 0) {
            if (datePattern != null && datePattern.length() > 0) {
                DATE_PATTERN = datePattern;
            }
            if (timePattern != null && timePattern.length() > 0) {
                TIME_PATTERN = timePattern;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int id;
        mInflater = inflater;

        // The app data's RTL flag picks the layout, so the details container mirrors for
        // right-to-left languages.
        if(Injector.getInstance().inject(IAppData.class).isRtl()) {
            id = R.layout.loyalty_cards_details_container_rtl;
        } else{
            id = R.layout.loyalty_cards_details_container_ltr;
        }

        View container_layout = inflater.inflate(id, container, false);

        // The argument bundle must carry item_index. The card is looked up in the active feed,
        // cast to the loyalty cards feed type, and refreshed from cache so the punch state shown
        // below reflects the cached data.
        mLoyaltyCardItemData = ((ILoyaltyCardsPageData.ILoyaltyCardsFeedData) mController.getActiveFeed())
                .getFeedItem(getArguments().getInt("item_index"));
        mLoyaltyCardItemData.updateLoyaltyCardFeedItemFromCache();

        // Views are filled, and punch slots tagged, before applyColors walks the layout.
        populateView(container_layout);
        LayoutApplier.getInstance().applyColors(container_layout);

        return container_layout;
    }

    private void populateView(View container) {
        //Header Image
        ImageView headerImage = (ImageView) container.findViewById(R.id.headerImage);
        ImageLoader.getInstance().loadImage(headerImage, mLoyaltyCardItemData.getHeaderImage(), R.drawable.loyalty_placeholder);

        ((TextView)container.findViewById(R.id.titleOfferTextView)).setText(mLoyaltyCardItemData.getOfferTitle());
        ((TextView)container.findViewById(R.id.titleTextView)).setText(mLoyaltyCardItemData.getTitle());

        String desc;
        // If stripping HTML throws, the raw description is shown instead; a blank result hides the
        // description view entirely.
        try{
            desc = Utils.Strings.stripHTMLTags(mLoyaltyCardItemData.getDescription());
        } catch (Exception e){
            desc = mLoyaltyCardItemData.getDescription();
        }

        if(Utils.Strings.isBlankString(desc)){
            container.findViewById(R.id.descriptionTextView).setVisibility(View.GONE);
        } else {
            ((TextView)container.findViewById(R.id.descriptionTextView)).setText(desc);
        }

        // Expired cards get an overlay, and further down they also get no punch or share click
        // handlers.
        if (mLoyaltyCardItemData.isExpired()) {
            container.findViewById(R.id.OverlayContainer).setVisibility(View.VISIBLE);
        }

        populatePunches(container);
        populateBottomHeader(container);
        implementShareButton(container);
    }

    private void populatePunches(View container) {
        // The per-row count is reread on every build because the resource can differ by
        // configuration, which onConfigurationChanged depends on.
        sPunchesPerRow = getActivity().getResources().getInteger(R.integer.punches_per_row);
        int totalNumberOfRows = calculateHowManyRowsOfPunchesNeeded();

        if (totalNumberOfRows > 0) {
            CheckedLinearLayout punchesContainer = (CheckedLinearLayout) container.findViewById(R.id.punchesContainer);
            // Old rows are cleared so a rebuild after a configuration change replaces the grid
            // instead of appending a second one.
            punchesContainer.removeAllViews();

            //add one row of punches for each needed row:
            for (int idx = 0; idx < totalNumberOfRows; idx++) {
                // Each row layout is expected to hold sPunchesPerRow punch children.
                // Missing children are skipped.
                CheckedLinearLayout loyaltyPunchesContainer = (CheckedLinearLayout) mInflater.inflate(R.layout.loyalty_punches_container, null);
                updateRowPunches(loyaltyPunchesContainer, idx);
                punchesContainer.addView(loyaltyPunchesContainer);
            }
        }
    }

    /**
     * Rounds the slot count up to whole rows. For example, 7 slots at 3 per row gives 2.33, which
     * is truncated to 2, and the leftover fraction adds a row for 3; 6 slots gives exactly 2. A
     * null or empty slot list gives 0 rows, and populatePunches then adds nothing.
     */
    private int calculateHowManyRowsOfPunchesNeeded() {
        int totalNumberOfRows = 0;
        if (mLoyaltyCardItemData.getSlotsArray() != null) {
            float numOfSlots = mLoyaltyCardItemData.getSlotsArray().size();

            if (numOfSlots > 0) {
                float numOfRowsFloat = numOfSlots / sPunchesPerRow;
                int numOfRowsNearestInt = (int) (numOfRowsFloat);
                // The zero check covers cards with fewer slots than one full row, such as 2 slots
                // at 3 per row, which still get one row.
                if ((numOfRowsFloat - numOfRowsNearestInt > 0) || numOfRowsNearestInt == 0) {
                    //need to take the lowest bound and add 1 to add one additional row
                    totalNumberOfRows = numOfRowsNearestInt + 1;
                } else {
                    totalNumberOfRows = numOfRowsNearestInt;
                }
            }
        }
        return totalNumberOfRows;
    }

    /**
     * Gives each punch in the row a 1-based slot number, used as its view id: row 1, position 2 at
     * 3 per row is 1*3+2 = 5. Positions past getTotalSlots() on the last row are left as inflated
     * and are not bound.
     */
    private void updateRowPunches(CheckedLinearLayout loyaltyPunchesContainer, int row) {
        for (int idx = 1; idx <= sPunchesPerRow; idx++) {
            CheckedRelativeLayout punchView = (CheckedRelativeLayout) loyaltyPunchesContainer.getChildAt(idx - 1);
            if (punchView != null) {
                int id = (row * sPunchesPerRow) + idx;
                if(id <=  mLoyaltyCardItemData.getTotalSlots()) {
                    punchView.setId((row * sPunchesPerRow) + idx);
                    punchView.setVisibility(View.VISIBLE);
                    updateSlot(punchView);
                }
            }
        }
    }

    private void updateSlot(CheckedRelativeLayout punchView) {
        ImageView punchBgImageView = (ImageView) punchView.findViewById(R.id.punchBgImageView);
        ImageView punchImageView = (ImageView) punchView.findViewById(R.id.punchImageView);
        TextView punchTextView = (TextView)punchView.findViewById(R.id.punchTextView);

        // View ids are 1-based slot numbers, so subtracting 1 gives the index into the slots
        // array; slot 5 reads element 4.
        int viewId = punchView.getId() - 1;

        ILoyaltyCardsPageData.ILoyaltyCardsFeedItemSlot slot = (ILoyaltyCardsPageData.ILoyaltyCardsFeedItemSlot) mLoyaltyCardItemData.getSlotsArray().get(viewId);
        if(slot != null){
            String bgImage = mLoyaltyCardItemData.getImageForKey(slot, ILoyaltyCardsPageData.BG_IMAGE);
            ImageLoader.getInstance().loadImage(punchBgImageView, bgImage);

            String overlayImage = mLoyaltyCardItemData.getImageForKey(slot, ILoyaltyCardsPageData.OVERLAY_IMAGE);

            // A non-punch slot with an overlay image shows that image. A punch slot, or a slot
            // without an overlay, shows text instead, chosen by whether it is punched.
            if (overlayImage != null && !slot.getSlotType().equalsIgnoreCase("punch")){
                ImageLoader.getInstance().loadImage(punchImageView, overlayImage);
            } else {

                String slotText;
                if (slot.isSlotPunched()) {
                    slotText = slot.getAfterPunchText();
                } else {
                    slotText = slot.getPunchText();
                }

                //the auto placeholder is replaced by the slot number
                if (slotText.equalsIgnoreCase("$auto")){
                    slotText = punchView.getId() + "";
                }

                punchTextView.setText(slotText);
            }

            // The tags name the punched or whole style for each part of the slot, and they are set
            // whether the slot showed text or an overlay image.
            if(slot.isSlotPunched()){
                punchTextView.setTag("clr_punch_slot_punch_txt");
                punchBgImageView.setTag("clr_punch_slot_punch_bg");
                punchImageView.setTag("clr_punch_slot_punch_overlay");
            } else {
                punchTextView.setTag("clr_punch_slot_whole_txt");
                punchBgImageView.setTag("clr_punch_slot_whole_bg");
                punchImageView.setTag("clr_punch_slot_whole_overlay");
            }
        }

        // Any punch opens validation for the next unpunched slot, not the tapped one: with 3 of 6
        // punched, tapping slot 1 still selects index 3, the fourth slot.
        if (!mLoyaltyCardItemData.isExpired()) {
            punchView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // When every slot is punched there is nothing left to validate, and the index
                    // below would run past the end of the list.
                    if (mLoyaltyCardItemData.getNumberOfSlotsPunched() >= mLoyaltyCardItemData.getSlotsArray().size()) {
                        return;
                    }
                    ILoyaltyCardsPageData.ILoyaltyCardsFeedItemSlot slot = (ILoyaltyCardsPageData.ILoyaltyCardsFeedItemSlot) mLoyaltyCardItemData.getSlotsArray().get(mLoyaltyCardItemData.getNumberOfSlotsPunched());
                    mLoyaltyCardItemData.setNextSlotToProcess(slot);

                    // The analytics record stores a zero-based slot index and the punch time in
                    // whole seconds.
                    Injector.getInstance().inject(IAnalytics.class).addGlobalAnalyticsRecord(
                            new AnalyticsBuilderObject.Builder()
                                    .category(AnalyticsCategory.Category_Nav)
                                    .action(AnalyticsAction.Action_LoyaltyCards)
                                    .status(AnalyticsAction.ActionStatus.Start)
                                    .slotType(slot.getSlotType())
                                    .cardId(mLoyaltyCardItemData.getId())
                                    .slotIndex(slot.getSlotIndex() - 1)
                                    .slotsCount(mLoyaltyCardItemData.getTotalSlots())
                                    .punchTime(System.currentTimeMillis() / 1000)
                                    .build());

                    // The card data already carries the chosen slot, set above, when the
                    // validation screen opens.
                    mController.openValidationFragment(getActivity(), mLoyaltyCardItemData, ILoyaltyCardsController.VALIDATION_STAMP);
                }
            });
        }
    }

    private void implementShareButton(View container) {
        ImageView shareImage = (ImageView) container.findViewById(R.id.shareImage);

        // For expired cards no listener is attached, so tapping share does nothing.
        if (!mLoyaltyCardItemData.isExpired()) {
            shareImage.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    mController.executeShare(getActivity(), mLoyaltyCardItemData, "punch", false);
                }
            });
        }
    }

    /**
     * Fills the footer with a localized info title, a tap-to-toggle info section, and an optional
     * disclaimer, validity dates and product disclaimer, each shown only when it has content.
     */
    private void populateBottomHeader(final View container) {
        String cardInfo = LocalizationManager.getInstance().getTranslatedString("{$HtmlTextLoyaltyCardsInfoTitle}",
                mController.getActiveFeed().getCustomTranslation(), null);
        ((TextView) container.findViewById(R.id.cardInfoTextView)).setText(cardInfo);

        container.findViewById(R.id.infoClickingContainer).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final View infoContainer = container.findViewById(R.id.infoContainer);
                // Opening swaps to the open icon and scrolls to the bottom; the scroll is posted
                // so it runs after the newly visible section has been laid out.
                if (infoContainer.getVisibility() == View.GONE) {
                    infoContainer.setVisibility(View.VISIBLE);
                    ((ImageView) container.findViewById(R.id.infoImage)).setImageResource(R.drawable.loyalty_open_info);

                    final ScrollView sv = (ScrollView) container.findViewById(R.id.scrollView);
                    sv.post(new Runnable() {
                        public void run() {
                            sv.fullScroll(ScrollView.FOCUS_DOWN);
                        }
                    });
                } else {
                    infoContainer.setVisibility(View.GONE);
                    ((ImageView) container.findViewById(R.id.infoImage)).setImageResource(R.drawable.loyalty_closed_info);
                }
            }
        });

        if (!Utils.Strings.isBlankString(mLoyaltyCardItemData.getDisclaimer())) {
            container.findViewById(R.id.disclaimerContainer).setVisibility(View.VISIBLE);
            ((TextView) container.findViewById(R.id.disclaimerTextView)).setText(mLoyaltyCardItemData.getDisclaimer());
        }

        // Validity lines appear only for timestamps above 0, and either one alone makes the shared
        // validity container visible. Both dates are formatted with DATE_PATTERN.
        if (mLoyaltyCardItemData.getValidFrom() > 0) {
            container.findViewById(R.id.validityContainer).setVisibility(View.VISIBLE);
            String validityFromText = LocalizationManager.getInstance().getTranslatedString(
                    "{$HtmlTextCouponsValidFrom}", mController.getActiveFeed().getCustomTranslation(), null);
            ((TextView) container.findViewById(R.id.validFromTextView)).setText(validityFromText + " "
                    + Utils.DateTime.dateStringFromUNIXWithFormat(DATE_PATTERN, mLoyaltyCardItemData.getValidFrom()));
            container.findViewById(R.id.validFromTextView).setVisibility(View.VISIBLE);
        }

        if (mLoyaltyCardItemData.getValidUntil() > 0) {
            container.findViewById(R.id.validityContainer).setVisibility(View.VISIBLE);
            String validityFromText = LocalizationManager.getInstance().getTranslatedString(
                    "{$HtmlTextCouponsValidUntil}", mController.getActiveFeed().getCustomTranslation(), null);
            ((TextView) container.findViewById(R.id.validUntilTextView)).setText(validityFromText + " "
                    + Utils.DateTime.dateStringFromUNIXWithFormat(DATE_PATTERN, mLoyaltyCardItemData.getValidUntil()));
            container.findViewById(R.id.validUntilTextView).setVisibility(View.VISIBLE);
        }

        String productDisclaimer = LocalizationManager.getInstance().getTranslatedString(
                "{$HtmlTextLoyaltyCardsProductDisclaimer}", mController.getActiveFeed().getCustomTranslation(), null);
        if (!Utils.Strings.isBlankString(productDisclaimer)) {
            container.findViewById(R.id.productDesclimerTextView).setVisibility(View.VISIBLE);
            ((TextView) container.findViewById(R.id.productDesclimerTextView)).setText(productDisclaimer);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The punch grid is rebuilt only in multi-pane mode, with the per-row count reread, and
        // colors are reapplied to the new rows alone.
        if (mMultiPane) {
            populatePunches(getView());
            LayoutApplier.getInstance().applyColors(getView().findViewById(R.id.punchesContainer));
        }
    }

    @Override
    public void setMultiPaneDisplay(boolean multiPaneDisplay){
        // Set by the hosting screen; it decides whether configuration changes rebuild the punch
        // grid.
        mMultiPane = multiPaneDisplay;
    }

    @Override
    public boolean isMultiPaneDisplay(){
        return mMultiPane;
    }
}
