/*
 * Builds the About Us dialog from the injected IAppData: the app icon, name and version, a share
 * button, the brand EULA rendered from HTML and an optional brand banner. Images load
 * asynchronously through ImageLoader and are scaled in its success callbacks. generateShareInfo
 * builds the SocialInfo handed to the share button. The ads container hidden in onCreateView is
 * shown again in onDestroyView, so the two lifecycle methods must stay paired.
 */
package com.zalnovio.app.pages.aboutus;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.zalnovio.app.LocalizationManager;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.data.SocialInfo;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.utils.ImageLoader;

import java.util.HashMap;
import java.util.Map;

public class AboutUsInfoFragment extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getDialog is null when the fragment is not shown as a dialog, so the title bar is only
        // removed when there is a window; requestFeature must run before the dialog content is
        // set.
        Dialog dialog = getDialog();
        if (null != dialog) {
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        // The host activity's layout must contain this id, or findViewById returns null and this
        // call throws.
        getActivity().findViewById(R.id.ads_container).setVisibility(View.GONE);
        final IAppData appData = Injector.getInstance().inject(IAppData.class);
        boolean isRtl = appData.isRtl();
        View root = inflater.inflate(R.layout.about_us_info_wrraper, container, false);
        final AQuery binder = new AQuery(root);
        ImageLoader.getInstance().loadImage(binder.id(R.id.about_us_info_image).getImageView(), appData.getApplicationIcon(),
                new ImageLoader.ImageLoaderCallback() {
                    @Override
                    public void success(String imageUrl, ImageView imageView, Bitmap cachedBitmap, int loadedFrom) {
                        // The icon is scaled to a 96dp square, so at a density of 2.0 it becomes
                        // 192x192 pixels.
                        int size = Utils.UI.convertDpToPx(96);
                        imageView.setImageBitmap(Utils.Images.scaleImage(cachedBitmap, size, size, true));
                    }
                });
        binder.id(R.id.app_name).text(appData.getApplicationLabel());
        binder.id(R.id.app_version).text("v" + Utils.getApplicationVersion());
        // The stub is inflated before addShareButton runs, so the share button is already inside
        // root when the binder built on root is passed in; right-to-left data gets the mirrored
        // layout.
        ViewStub stub = (ViewStub)root.findViewById(R.id.share_button_view_stub);
        if (stub != null) {
            stub.setLayoutResource(isRtl ?
                    R.layout.button_share_rtl : R.layout.button_share);
            stub.inflate();
        }
        Utils.UI.addShareButton(generateShareInfo(), binder,
                                getActivity(), null, LocalizationManager.getInstance().getTranslatedString("HtmlTextShareAppButtonText", null, null), null);
        String htmlString = appData.getApplicationBrand().getEulaText();
        htmlString = Utils.UI.wrapHTMLWithStyle(getResources(), htmlString, false, "clr_contTypeB_txt", "clr_contTypeB_lnkTxt");
        Spanned textToShow = Html.fromHtml(htmlString);
        // The link color from the same color tag is also set directly on the TextView.
        binder.id(R.id.about_us_eula).text(textToShow).getTextView()
                .setLinkTextColor(LayoutApplier.getInstance().getDefaultBgColorForTag("clr_contTypeB_lnkTxt"));
        // The banner starts hidden and is only made visible in the success callback; tapping it
        // opens the brand redirect URL in the internal browser.
        if (!Utils.Strings.isBlankString(appData.getApplicationBrand().getImageUrl())) {
            binder.id(R.id.about_us_banner).gone().clicked(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Utils.Navigation.openInternalBrowser(getActivity(), appData.getApplicationBrand().getRedirectUrl(), false);
                        }
                    });
            ImageLoader.getInstance().loadImage(binder.id(R.id.about_us_banner).getImageView(),
                    appData.getApplicationBrand().getImageUrl(),
                    new ImageLoader.ImageLoaderCallback() {
                @Override
                public void success(String imageUrl, ImageView imageView, Bitmap cachedBitmap, int loadedFrom) {
                    // These are root's measured sizes when the image arrives; if root is not
                    // measured yet, both are 0, 0 < 0 is false, and the landscape branch runs.
                    int width = root.getMeasuredWidth();
                    int height = root.getMeasuredHeight();

                    // In portrait, a bitmap narrower than root is scaled to root's width, so 720px
                    // in a 1080x1920 root becomes 1080. Otherwise, a bitmap shorter than 100dp is
                    // raised to 100dp tall. Larger bitmaps are kept as they are.
                    if (width < height) {
                        if (width > cachedBitmap.getWidth()) {
                            cachedBitmap = Utils.Images.scaleImage(cachedBitmap, width, -1, true);
                        }
                    } else {
                        if (Utils.UI.convertDpToPx(100) > cachedBitmap.getHeight()) {
                            cachedBitmap = Utils.Images.scaleImage(cachedBitmap, -1, Utils.UI.convertDpToPx(100), true);
                        }
                    }
                    imageView.setImageBitmap(cachedBitmap);
                    imageView.setVisibility(View.VISIBLE);
                }
            });
        } else {
            binder.id(R.id.about_us_banner).gone();
        }
        // This runs last so the colors reach every view added above, including the inflated share
        // button.
        LayoutApplier.getInstance().applyColors(root);
        return root;
    }

    /**
     * The subject, short description and Twitter title are translated strings, and the last two
     * take the app name through paramsMap. The email body is the description with HTML tags
     * stripped, then the link, then a translated app-link sentence, each appended after a blank
     * line only when the link is not blank.
     */
    private SocialInfo generateShareInfo() {
        IAppData appData = Injector.getInstance().inject(IAppData.class);
        String title = appData.getApplicationLabel();
        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("appName", title);

        String ddPageLink = appData.getApplicationLink();
        String brandUrl = appData.getApplicationBrand().getBrandLink();
        String brandTitle = appData.getApplicationBrand().getBrandName();

        SocialInfo shareData = new SocialInfo();
        shareData.setUrl(ddPageLink);
        shareData.setTitle(LocalizationManager.getInstance().getTranslatedString("SShareAppMailSubject", null, null));
        shareData.setShortDesc(LocalizationManager.getInstance().getTranslatedString("SShareAppMailBody", null, paramsMap));
        shareData.setTwitterTitle(LocalizationManager.getInstance().getTranslatedString("SShareApp", null, paramsMap));

        StringBuilder messageForEmail = new StringBuilder(Utils.Strings.stripHTMLTags(shareData.getShortDesc()));
        if (!Utils.Strings.isBlankString(shareData.getUrl())) {
            messageForEmail.append("\n\n").append(shareData.getUrl());
        }
        if (!Utils.Strings.isBlankString(ddPageLink)) {
            // The map is cleared only after the appName lookups, because the same map then carries
            // appLink alone.
            paramsMap.clear();
            paramsMap.put("appLink", ddPageLink);
            messageForEmail.append("\n\n").append(LocalizationManager.getInstance().getTranslatedString("SShareMailApplinkSimple", null, paramsMap));
        }
        shareData.setEmailBody(messageForEmail.toString());

        return shareData;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getActivity().findViewById(R.id.ads_container).setVisibility(View.VISIBLE);
    }
}
