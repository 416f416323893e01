/*
 * Renders one track's details: cover, two-digit track number, title, description with clickable
 * links, and the album author. The album and track are found from the "tab_index" and "item_index"
 * arguments, so arguments must be set before the view is created and both indexes must be valid
 * for the controller's feeds. The layout follows the app's RTL flag, and labels come from
 * LocalizationManager with the album's custom translations.
 */
package com.zalnovio.app.pages.audio;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnovio.app.LocalizationManager;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.IController;
import com.zalnovio.app.pages.LinkedText;
import com.zalnovio.app.pages.audio.data.IAudioPageData;
import com.zalnovio.app.pages.twitter.TwitterUtils;
import com.zalnovio.app.utils.ImageLoader;
import com.zalnovio.app.views.EllipsizingTextView;

import java.util.HashMap;

public class AudioTrackDetailsFragment extends Fragment {
	
	private IController mController;
	
	public AudioTrackDetailsFragment(IController controller) {
		mController = controller;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LocalizationManager localizationManager = LocalizationManager.getInstance();
		View root;
		
		int detailsPageLayoutId = Injector.getInstance().inject(IAppData.class).isRtl() ? R.layout.audio_page_details_page_rtl : R.layout.audio_page_details_page;
		
		root = inflater.inflate(detailsPageLayoutId, container, false);
		
		// Bundle.getInt returns 0 for a missing key, so absent arguments fall back to the first
		// album and track; a null bundle throws.
		int itemIndex = getArguments().getInt("item_index");
		IAudioPageData.IAudioFeedData albumData = (IAudioPageData.IAudioFeedData)mController.getIPageData().getFeeds().get(getArguments().getInt("tab_index")); 
		IAudioPageData.IAudioFeedData.IAudioFeedItemData entry =  albumData.getFeedItem(itemIndex);
		
		ImageView albumImage = (ImageView)root.findViewById(R.id.audio_page_details_page_album_image);
		
		// A blank track image falls back to the album's image.
		String coverUrl = entry.getTrackImage();
		if (Utils.Strings.isBlankString(coverUrl))
		{
			coverUrl = albumData.getImageUrl();
		}
		
		// The track placeholder shows until the loader sets an image, and the album default cover
		// is passed to the loader as well.
		albumImage.setImageResource(R.drawable.audio_track_default_cover);
		ImageLoader.getInstance().loadImage(albumImage, coverUrl, R.drawable.audio_album_default_cover);
		
		// The zero-based index is shown one-based and padded to two digits: item 0 gives "01", 9
		// gives "10", 99 gives "100".
		itemIndex++;
		String trackIndexString;
		if ((itemIndex/10)>0)
		{
			trackIndexString = Integer.toString(itemIndex);
		}
		else
		{
			trackIndexString = "0"+Integer.toString(itemIndex);
		}
		
		TextView trackIndex =  (TextView)root.findViewById(R.id.audio_page_details_page_track_index);
		
		// Fills the "number" placeholder of the translated track number text.
		HashMap<String,String> trackNumber = new HashMap<String,String>();
		trackNumber.put("number", trackIndexString);
		
		trackIndex.setText(localizationManager.getTranslatedString("HtmlTextAudioTrackNumber", albumData.getCustomTranslation(), trackNumber));
		
		TextView trackTitle = (TextView)root.findViewById(R.id.audio_page_details_page_track_title);
		trackTitle.setText(entry.getTitle());
		
		TextView detailsTitle = (TextView)root.findViewById(R.id.audio_page_details_page_track_details_title);
		// A blank description hides only its title with GONE; the details text view is left as
		// inflated.
		if (!Utils.Strings.isBlankString(entry.getDescription()))
		{
			detailsTitle.setText(localizationManager.getTranslatedString("HtmlTextAudioDetails", albumData.getCustomTranslation(), null));
			EllipsizingTextView detailsText = (EllipsizingTextView)root.findViewById(R.id.audio_page_details_page_track_details_text);
			
			// TwitterUtils turns links in the description into AudioLinkedText spans inside the
			// ellipsizing view.
			TwitterUtils.setTextLinks(detailsText, entry.getDescription(), new AudioLinkedText(), container);
		}
		else
		{
			detailsTitle.setVisibility(View.GONE);
		}
		
		TextView writersTitle = (TextView)root.findViewById(R.id.audio_page_details_page_track_writers_title);
		// The writers line uses the album's author, not a per-track value.
		if (!Utils.Strings.isBlankString(albumData.getAuthor()))
		{
			writersTitle.setText(localizationManager.getTranslatedString("HtmlTextAudioWriters", albumData.getCustomTranslation(), null));
			
			TextView writersText = (TextView)root.findViewById(R.id.audio_page_details_page_track_writers_text);
			writersText.setText(albumData.getAuthor());
		}
		else
		{
			writersTitle.setVisibility(View.GONE);
		}
		
		LayoutApplier.getInstance().applyColors(root);
		return root;
	}
	
	/**
	 * A tapped link opens mLink in the app's internal browser; newInstance returns this same
	 * subclass, so copies keep that click behaviour.
	 */
	private class AudioLinkedText extends LinkedText {
		@Override
		public void onClick(View widget) {
			Utils.Navigation.openInternalBrowser(getActivity(), mLink, true);
		}

		@Override
		public LinkedText newInstance() {
			return new AudioLinkedText();
		}
	}
}
