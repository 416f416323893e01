/*
 * Shows the audio page's albums as a grid and passes taps back to the controller. The constructor
 * keeps the controller as an IAudioController, onCreate takes the page data from it, and
 * onCreateView builds one grid cell per feed in that data. Each cell shows its channel's image,
 * whose URL arrives through a callback, and its title, which is hidden when blank. A tapped cell's
 * position goes to onAlbumSelected, so grid positions must match feed indexes.
 */
package com.zalnovio.app.pages.audio;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.pages.IController;
import com.zalnovio.app.pages.audio.data.IAudioPageData;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.utils.ImageLoader;

import java.util.List;

public class AudioAlbumsGridFragment extends ConduitFragment  {
	private IAudioController mController;
	private IAudioPageData mPageData;
	
	/**
	 * The cast throws ClassCastException unless the controller also implements IAudioController.
	 */
	public AudioAlbumsGridFragment(IController controller)
	{
		mController = (IAudioController)controller;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// onCreateView reads mPageData, so it relies on onCreate having stored it first.
		mPageData = (IAudioPageData) mController.getIPageData();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root;
		root = inflater.inflate(R.layout.audio_page, container, false);
		
		// A textViewResourceId of 0 does no harm because getView is overridden and never uses
		// ArrayAdapter's default text binding.
		final AlbumsArrayAdapter mDataAdapter = new AlbumsArrayAdapter(getActivity(), 
				R.layout.audio_page_album, 0, mPageData.getFeeds());
		
		GridView albumsContainer = (GridView)root.findViewById(R.id.audio_page_albums_container);
		albumsContainer.setAdapter(mDataAdapter);
		
		albumsContainer.setOnItemClickListener(
				new AdapterView.OnItemClickListener() {

					public void onItemClick(AdapterView<?> parent, View v,
							int position, long id) {
						// The position is the index into getFeeds(), which the controller treats
						// as the album index.
						mController.onAlbumSelected(getActivity(), position);
					}
				});
		
		LayoutApplier.getInstance().applyColors(root);
		
		return root;
	}
	
	private static class AlbumsArrayAdapter extends ArrayAdapter<IAudioPageData.IAudioFeedData>
	{
		
		public AlbumsArrayAdapter(Context context, int resource,
				int textViewResourceId, List<IAudioPageData.IAudioFeedData> objects) {
			super(context, resource, textViewResourceId, objects);
		}

		public View getView(int position, View convertView, final ViewGroup parent)
		{	

			View rootView = convertView;
			final AlbumViewHolder holder;			
			
			// Views are recycled: a holder is built and tagged under the layout id only when a
			// view is freshly inflated, and recycled views read it back.
			if (null == rootView)
			{
				LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				rootView = li.inflate(R.layout.audio_page_album, null);
				holder = new AlbumViewHolder();
				holder.ivAlbumImg =(ImageView)rootView.findViewById(R.id.audio_page_album_image);
				holder.tvAlbumName = (TextView)rootView.findViewById(R.id.audio_page_album_title);
				
				rootView.setTag(R.layout.audio_page_album, holder);	
				// Colors are applied once per inflated view; recycled views keep them.
				LayoutApplier.getInstance().applyColors(rootView);
			}
			else
			{
				holder = (AlbumViewHolder) rootView.getTag(R.layout.audio_page_album);
			}
			
			final AlbumViewHolder holder1 = holder;
			IPageData.IPageFeedData.IChannel feedData = getItem(position).getChannel();
			
			// The channel hands over its image URL through a callback rather than a return value,
			// and the loader is given the default album cover resource as well.
			feedData.getImage(new IPageData.IPageFeedData.IChannelImageCallback() {
				
				public void success(String imageUrl) {
					ImageLoader.getInstance().loadImage(holder1.ivAlbumImg, imageUrl, R.drawable.audio_album_default_cover);
				}
			});
			
			// GONE collapses the label for blank titles; the else branch must set VISIBLE again
			// because a recycled view may still be hidden from an earlier item.
			if (Utils.Strings.isBlankString(feedData.getTitle()))
			{
				holder.tvAlbumName.setVisibility(View.GONE);
			}
			else
			{
				holder.tvAlbumName.setText(feedData.getTitle());
				holder.tvAlbumName.setVisibility(View.VISIBLE);
			}
			
			return rootView;
		}
		
	}
	
	/**
	 * Caches the cell's child views so getView skips findViewById on recycled views.
	 */
	private static class AlbumViewHolder
	{
		private ImageView ivAlbumImg;
		private TextView tvAlbumName;
	}

}
