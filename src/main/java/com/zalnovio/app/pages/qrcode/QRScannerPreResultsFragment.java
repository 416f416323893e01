/*
 * Page fragment that shows either a pre-scan screen with a start button or a results screen with
 * the scanned link, both in the same layout. onCreateView always starts in pre mode, and
 * generateView rewires the same views for whatever mode is current. The start button opens
 * QRScannerActivity for a result; onActivityResult stores the returned link, switches to results
 * mode and redraws. In results mode, tapping the link or the bottom bar opens it in the internal
 * browser, the bottom actions share or copy it, and a scan page action starts a new scan. Pressing
 * back in results mode returns to the pre screen instead of leaving the page.
 */
package com.zalnovio.app.pages.qrcode;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.LocalizationManager;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.data.SocialInfo;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.pages.IController;
import com.zalnovio.app.pages.IPageEnvironment;
import com.zalnovio.app.views.ActionsContainer;

import java.util.ArrayList;
import java.util.List;

public class QRScannerPreResultsFragment extends ConduitFragment {

    /**
     * Current screen mode, either SCREEN_MODE_PRE or SCREEN_MODE_RESULTS; because the field is
     * static, every instance of this class reads and writes the same value.
     */
    private static int sScreenMode;
    /**
     * Tag placed on the subtitle view while it holds the pre-scan subtitle.
     */
    private static final String TAG_SUBTITLE_PRE_SCREEN = "clr_contTypeB_txt";
    /**
     * Tag placed on the subtitle view while it holds the scanned link.
     */
    private static final String TAG_SUBTITLE_RESULTS_SCREEN = "clr_contTypeB_lnkTxt";
    /**
     * Intent extra key under which QRScannerFragment returns the decoded text.
     */
    public static final String RESULT_LINK = "resultLink";
    private static final int SCREEN_MODE_PRE = 1;
    private static final int SCREEN_MODE_RESULTS = 2;
    /**
     * Gives access to the page data, whose custom translation is passed to every localized string
     * lookup.
     */
    private IController mController;
    /**
     * Null until a successful scan result arrives; the browser, share and copy listeners read it
     * when they are pressed, not when they are created.
     */
    private String mLinkString;
    private TextView mLinkTextView;


    public QRScannerPreResultsFragment(IController controller, String link){
        mController = controller;
        mLinkString = link;

    }

    /**
     * Picks the right-to-left or left-to-right layout from the app data's RTL flag.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        View view = inflater.inflate(Injector.getInstance().inject(IAppData.class).isRtl() ? R.layout.qr_scanner_pre_results_view_rtl : R.layout.qr_scanner_pre_results_view_ltr, container, false);
        // Resets the mode on every view creation, so a recreated view starts on the pre screen
        // even if the shared static mode was left at RESULTS.
        sScreenMode = SCREEN_MODE_PRE;
        generateView(view);
        // Runs only once per view; its listeners read mLinkString when pressed, so they use later
        // scan results without being rebuilt.
        setBottomHeader(view);
        return view;
    }

    /**
     * Called again on the same view each time the mode changes, so each branch sets the
     * visibility, texts and listeners it needs instead of relying on the layout's initial state.
     */
    private void generateView(View view){
        if(sScreenMode == SCREEN_MODE_PRE){
            final View startScanButton = view.findViewById(R.id.button_with_image_container);

            ((ImageView)view.findViewById(R.id.error_page_image)).setImageResource(R.drawable.qr_icn);
            String titleText = LocalizationManager.getInstance().getTranslatedString(
                    "HtmlTextQRScanTitle",
                    mController.getIPageData().getCustomTranslation(),
                    null
            );
            ((TextView)view.findViewById(R.id.error_page_title)).setText(titleText);

            String subText = LocalizationManager.getInstance().getTranslatedString(
                    "HtmlTextQRScanSubTitle",
                    mController.getIPageData().getCustomTranslation(),
                    null
            );
            mLinkTextView = (TextView)view.findViewById(R.id.error_page_subtitle);
            mLinkTextView.setTag(TAG_SUBTITLE_PRE_SCREEN);

            mLinkTextView.setText(subText);
            // Removes the open-link listener that results mode puts on this same subtitle view, so
            // the pre-scan subtitle is not clickable.
            view.findViewById(R.id.error_page_subtitle).setOnClickListener(null);

            String startScanText = LocalizationManager.getInstance().getTranslatedString(
                    "HtmlTextQRScanBeforeScanningButtonTitle",
                    mController.getIPageData().getCustomTranslation(),
                    null
            );
            final TextView startScanTextView  = (TextView)startScanButton.findViewById(R.id.scan_button_text);
            startScanTextView.setText(startScanText);

            startScanButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openQRScanActivity();
                }
            });

            // Shows the start button and hides the bottom bar that holds the open-link button;
            // results mode reverses both.
            view.findViewById(R.id.button_with_image_container).setVisibility(View.VISIBLE);
            view.findViewById(R.id.bottomHeaderContainer).setVisibility(View.GONE);

        }
        else if(sScreenMode == SCREEN_MODE_RESULTS){
            view.findViewById(R.id.bottomHeaderContainer).setVisibility(View.VISIBLE);
            view.findViewById(R.id.button_with_image_container).setVisibility(View.GONE);

            ((ImageView)view.findViewById(R.id.error_page_image)).setImageResource(R.drawable.qr_icn);
            String titleText = LocalizationManager.getInstance().getTranslatedString(
                    "HtmlTextQRScanLinkFoundTitle",
                    mController.getIPageData().getCustomTranslation(),
                    null
            );
            ((TextView)view.findViewById(R.id.error_page_title)).setText(titleText);

            mLinkTextView = (TextView)view.findViewById(R.id.error_page_subtitle);
            // The subtitle view is reused to show the scanned link itself, and tapping it opens
            // the link.
            mLinkTextView.setText(mLinkString);
            mLinkTextView.setTag(TAG_SUBTITLE_RESULTS_SCREEN);
            mLinkTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Utils.Navigation.openInternalBrowser(QRScannerPreResultsFragment.this.getActivity(), mLinkString, true);
                }
            });

        }

        // Page actions are rebuilt for the current mode on every redraw.
        buildActions(Injector.getInstance().inject(IPageEnvironment.class));

        LayoutApplier.getInstance().applyColors(view);

        // Takes focus so the key listener below receives the back key; this is repeated on every
        // redraw.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener(new View.OnKeyListener() {

                                  @Override
                                  public boolean onKey(View v, int keyCode, KeyEvent event) {
                                      // In results mode, back switches to pre mode, redraws on the
                                      // same view and consumes the event; otherwise false is
                                      // returned so back is handled as usual.
                                      if( keyCode == KeyEvent.KEYCODE_BACK )
                                      {
                                          if(sScreenMode == SCREEN_MODE_RESULTS){
                                              sScreenMode = SCREEN_MODE_PRE;
                                              generateView(v);
                                              return true;
                                          }
                                      }
                                      return false;
                                  }
                              }
        );
    }

    private void openQRScanActivity(){
        //start scanning activity
        Intent intent = new Intent(getActivity(), QRScannerActivity.class);
        // This request code is the one onActivityResult checks before reading the link.
        startActivityForResult(intent, ConduitFragAct.QR_ACTIVITY_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result for the scan request changes anything; a cancelled scan leaves
        // the current screen as it is.
        if (requestCode == ConduitFragAct.QR_ACTIVITY_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                String resultUrl = data.getStringExtra(RESULT_LINK);
                mLinkString = resultUrl;
                sScreenMode = SCREEN_MODE_RESULTS;
                // Redraws on the existing view rather than inflating a new one, which is why
                // generateView must reset every view it touches.
                generateView(this.getView());
            }
        }
    }

    /**
     * Sets up the bottom bar and its share and copy actions once, when the view is created; the
     * bar itself stays hidden until results mode makes it visible.
     */
    protected void setBottomHeader(View view){
        TextView textView = (TextView)view.findViewById(R.id.bottomHeaderTextView);
        textView.setText(LocalizationManager.getInstance().getTranslatedString("HtmlTextQRScanFoundLinkButtonTitle", mController.getIPageData().getCustomTranslation(), null));
        view.findViewById(R.id.openLinkLinearLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.Navigation.openInternalBrowser(QRScannerPreResultsFragment.this.getActivity(), mLinkString, true);
            }
        });

        // Looks up the actions container from the root view, because it is not inside this
        // fragment's own layout.
        ActionsContainer ac = (ActionsContainer)view.getRootView().findViewById(R.id.actions_container);
        List<IPageEnvironment.Action> actions = new ArrayList<IPageEnvironment.Action>();
        actions.add(new IPageEnvironment.Action.Builder()
                        .setActionResponder(new IPageEnvironment.Action.ActionResponder() {
                            @Override
                            public void onActionPressed(IPageEnvironment.Action action) {
                                Utils.UI.openShareIntent(new SocialInfo(mLinkString), mLinkString, getActivity(), mController.getIPageData().getCustomTranslation());
                            }
                        })
                        .setActionIcon(R.drawable.share)
                        .setActionId(8)
                        .setActionTitle("share",null)
                        .setActionPriority(1)
                        .setActionToggle(false)
                        .build()
        );
        actions.add(new IPageEnvironment.Action.Builder()
                .setActionResponder(new IPageEnvironment.Action.ActionResponder() {
                    @Override
                    public void onActionPressed(IPageEnvironment.Action action) {
                        // Devices before Honeycomb only have the older text-based
                        // ClipboardManager; Honeycomb and later use the clip-data API.
                        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
                            ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                            clipboard.setText(mLinkString);
                        } else {
                            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                            android.content.ClipData clip = android.content.ClipData.newPlainText("Text", mLinkString);
                            clipboard.setPrimaryClip(clip);
                        }
                        // Confirms the copy with a localized toast that uses the page's custom
                        // translation.
                        Toast.makeText(QRScannerPreResultsFragment.this.getActivity(), LocalizationManager.getInstance().getTranslatedString("HtmlTextQRScanCopyToastMessage", mController.getIPageData().getCustomTranslation(), null), Toast.LENGTH_LONG).show();
                    }
                })
                .setActionIcon(R.drawable.ic_menu_copy_holo_dark)
                .setActionId(8)
                .setActionTitle("scan", null)
                .setActionPriority(2)
                .setActionToggle(false)
                .build());

        ac.buildAction(actions);
        ac.setVisibility(View.VISIBLE);
    }

    /**
     * In results mode, adds a scan action to the page environment so a new scan can start from the
     * results screen; in pre mode, clears the environment's actions. In both cases the base class
     * then builds its own actions.
     */
    @Override
    protected void buildActions(IPageEnvironment pageEnvironment) {
        if(sScreenMode == SCREEN_MODE_RESULTS){
            Injector.getInstance().inject(IPageEnvironment.class).addAction(new IPageEnvironment.Action.Builder()
                    .setActionResponder(new IPageEnvironment.Action.ActionResponder() {
                        @Override
                        public void onActionPressed(IPageEnvironment.Action action) {
                            openQRScanActivity();
                        }
                    })
                    .setActionIcon(R.drawable.scan)
                    .setActionId(8)
                    .setActionTitle("scan", null)
                    .setActionPriority(1)
                    .setActionToggle(false)
                    .build());
        }
        else if(sScreenMode == SCREEN_MODE_PRE){
            pageEnvironment.emptyActions();
        }
        super.buildActions(pageEnvironment);
    }
}
