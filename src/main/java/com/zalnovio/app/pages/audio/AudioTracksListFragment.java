/*
 * Lists an album's tracks on top of BaseListFragment, supplying layouts, header binding and row
 * binding. Header and rows each use the single view type 0, mapped to a pair of layouts whose
 * second name marks the RTL variant. The header shows album image, author and title; each row
 * shows the track title and, when a buy link exists, a buy button that opens it. A tapped row's
 * position is stored and forwarded to the controller's onItemClicked, which rebuilds the tracks
 * and starts playback.
 */
package com.zalnovio.app.pages.audio;

import android.content.Intent;
import android.net.Uri;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.pages.audio.data.IAudioPageData;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.generic.BaseListFragment;
import com.zalnovio.app.utils.ImageLoader;

import java.util.HashMap;
import java.util.Map;

public class AudioTracksListFragment extends BaseListFragment<IAudioPageData.IAudioFeedData.IAudioFeedItemData>  {
	
	public AudioTracksListFragment(IAudioController controller) {
		super(controller);
	}

	@Override
	public Map<Integer, Pair<Integer, Integer>> getHeaderViewTypesMap() {
		HashMap<Integer, Pair<Integer, Integer>> headerMap = new HashMap<Integer, Pair<Integer, Integer>>();
		
		// The only header type is 0, which getHeaderType returns for every feed.
		headerMap.put(0, new Pair<Integer, Integer>(R.layout.audio_page_tracks_list_header, R.layout.audio_page_tracks_list_header_rtl));
		
		return headerMap;
		
	}

	@Override
	public int getHeaderType(IPageData.IPageFeedData feedData) {
		return 0;
	}

	@Override
	public boolean bindHeaderView(View header, IPageData.IPageFeedData feedData,
			int headerType) {
		AQuery headerAq = new AQuery(header);
		IAudioPageData.IAudioFeedData audioFeed = (IAudioPageData.IAudioFeedData) feedData;
		
		ImageLoader.getInstance().loadImage(headerAq.find(R.id.audio_page_list_header_image).getImageView(), 
				audioFeed.getImageUrl());
		
		// INVISIBLE rather than GONE keeps the author's space in the header layout.
		if (Utils.Strings.isBlankString(audioFeed.getAuthor()))
		{
			headerAq.find(R.id.audio_page_list_header_author).invisible();
		}
		else
		{
			headerAq.find(R.id.audio_page_list_header_author).text(audioFeed.getAuthor()).visible();
		}
		
		headerAq.find(R.id.audio_page_list_header_title).text(audioFeed.getTitle());
		
		return false;
	}

	public Map<Integer, Pair<Integer, Integer>> getRowViewTypesMap() {
		HashMap<Integer, Pair<Integer, Integer>> layoutsMap = new HashMap<Integer, Pair<Integer, Integer>>();
		layoutsMap.put(0, new Pair<Integer, Integer>(R.layout.audio_page_list_item, R.layout.audio_page_list_item_rtl));
		return layoutsMap;
	}

	@Override
	public void processNewRowType(View rowView, int rowType) {
		// Runs once per new row view; the holder is tagged under the row root id and read back in
		// bindRow.
		AudioTrackViewHolder viewHolder = new AudioTrackViewHolder();
		viewHolder.titleTv = (TextView)rowView.findViewById(R.id.audio_page_list_item_track_name);
		viewHolder.buyButtonTv =  (TextView)rowView.findViewById(R.id.audio_page_list_item_buy_button);
		
		rowView.setTag(R.id.audio_page_tracks_list_item_root, viewHolder);
	}

	@Override
	public void bindRow(View rowView, int rowType,
			IAudioPageData.IAudioFeedData.IAudioFeedItemData object, int position, ViewGroup viewGroup) {
		AudioTrackViewHolder viewHolder = (AudioTrackViewHolder) rowView.getTag(R.id.audio_page_tracks_list_item_root);
		viewHolder.titleTv.setText(object.getTitle());
		
		// Kept final so the click listener opens the link of the row as it was bound.
		final String buyLink = object.getBuyLink();
		
		if (!Utils.Strings.isBlankString(buyLink))
		{
			AQuery buyBtnAq = new AQuery(viewHolder.buyButtonTv);
			buyBtnAq.text(getFeedTranslatedString("HtmlTextPurchaseItemBuy", null)).visible().clicked(new View.OnClickListener() {
				
				public void onClick(View v) {
					// The buy link is parsed as a URI and left to whatever app handles ACTION_VIEW
					// for it; one without a scheme gets http, as in Utils.Navigation.
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(buyLink.contains(":") ? buyLink : Utils.Navigation.HTTP_PREFIX + "//" + buyLink));
					startActivity(intent);
				}
			});
		}
		else
		{
			// Rows without a buy link hide the button with GONE so it takes no space.
			viewHolder.buyButtonTv.setVisibility(View.GONE);
		}
		
	}

	@Override
	public void onItemClicked(int feedIndex, AdapterView<?> adapterView, View view,
			int position, long itemId) {	
		// A negative position is clamped to 0, so the first track is used instead.
		if (position <0)
		{
			position = 0;
		}
		
		// When the array exists, the tapped position is remembered per feed index.
		if (null != mSelectedItemPosition)
		{
			mSelectedItemPosition[feedIndex] = position;
		}
		
		// Passing true lets the controller add the selected tab when handling the click.
		mController.onItemClicked(getActivity(), position, true);
	}
	
	private static class AudioTrackViewHolder
	{
		TextView titleTv;
		TextView buyButtonTv;
	}
	
	
}
