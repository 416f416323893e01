/*
 * Coordinates the audio page: it picks the fragments for albums, track lists and track details,
 * builds the track array of the active album and drives playback through a bound AudioService.
 * While mBinder is null, tracks and the chosen track index wait in mTracks and mTrack, and
 * onServiceConnected hands them over. mIsAlbumSelected decides the detail fragment, and shouldPlay
 * lets an album selection in multipane mode skip the next autoplay. A usual path is selectPage
 * binding the service, onAlbumSelected opening the track list, then onItemClicked or
 * onTrackSelected starting playback and attaching the player panel.
 */
package com.zalnovio.app.pages.audio;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.zalnovio.app.R;
import com.zalnovio.app.pages.BaseCmsPageController;
import com.zalnovio.app.pages.audio.data.IAudioPageData;
import com.zalnovio.app.pages.data.IPageData;

import java.util.List;

public class AudioController extends BaseCmsPageController implements IAudioController {

	private boolean mIsMultipane;
	private AudioService.LocalBinder mBinder;
	private AudioService.Track mTracks[];
	private boolean mIsAlbumSelected = false;
	/**
	 * -1 means no track is waiting to play when the service connects.
	 */
	private int mTrack = -1;
	/**
	 * Cleared by onAlbumSelected in multipane mode and set back to true by the next onItemClicked,
	 * which then skips playback once.
	 */
	private boolean shouldPlay = true;

	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceDisconnected(ComponentName name) {
			mBinder = null;
		}

		// Tracks set while unbound are pushed to the service first, so the pending index refers to
		// that list when play runs.
		public void onServiceConnected(ComponentName name, IBinder service) {
			mBinder = (AudioService.LocalBinder) service;
			if (null != mTracks) {
				mBinder.setTracks(mTracks);
				if (-1 != mTrack) {
					mBinder.play(mTrack);
				}
			}
		}
	};

	@Override
	public List<IPageData.IPageFeedData.IChannel> getFeedsChannels() {
		return null;
	}

	public AudioController(IPageData pageData, Context context) {
		super(pageData, context);
		mIsMultipane = context.getResources().getBoolean(R.bool.isMultipane);
	}

	@Override
	public boolean selectPage(FragmentActivity activity, int selectedTab) {
		// bindService connects asynchronously, so mBinder may still be null when onAlbumSelected
		// runs below; setTracks and mTrack cover that gap.
		bindAudioService(activity);
		boolean rendered = super.selectPage(activity, selectedTab);
		// A negative tab means no album is preselected.
		if (selectedTab >= 0) {
			onAlbumSelected(activity, selectedTab);
		}
		return rendered;
	}

	@Override
	public Fragment getPageFragment() {
		// More than one feed shows the album grid, for example 3 feeds; with one feed or none the
		// track list is shown directly.
		return getIPageData().getFeeds().size() > 1 ? new AudioAlbumsGridFragment(this) : new AudioTracksListFragment(this);
	}

	public Fragment getPageDetailFragment() {
		// Right after an album pick the detail pane holds its track list; once onItemClicked
		// clears the flag it holds a track's details.
		return mIsAlbumSelected ? new AudioTracksListFragment(this) : new AudioTrackDetailsFragment(this);
	}

	public boolean bindAudioService(FragmentActivity activity) {
		boolean result = true;
		// A bind is requested only when no binder is held; the result is true if one already is.
		// Until onServiceConnected runs mBinder stays null, so a second call asks again.
		if (mBinder == null) {
			Intent intent = new Intent(activity, AudioService.class);
			result = activity.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		}
		return result;
	}

	public void unbindAudioService(FragmentActivity activity) {
		if (mBinder != null) {
			activity.unbindService(mConnection);
			// The binder is dropped after unbinding, so a later bind through this controller
			// binds the service again.
			mBinder = null;
		}
	}

	public void setTracks(AudioService.Track[] tracks) {
		if (mBinder != null) {
			mBinder.setTracks(tracks);
		} else {
			mTracks = tracks;
		}
	}

	@Override
	public void onItemClicked(FragmentActivity activity, int itemIndex, boolean addSelectedTab) {
		// Cleared first so that getPageDetailFragment afterwards returns the track details
		// fragment instead of the track list.
		mIsAlbumSelected = false;
		super.onItemClicked(activity, itemIndex, addSelectedTab);
		
		IAudioPageData.IAudioFeedData audioFeed  = (IAudioPageData.IAudioFeedData) getActiveFeed();
		int count = audioFeed.getFeedItemsCount();
		// The track array is rebuilt from the active feed on every click: one Track per feed item,
		// named by its title with its link as URL; a feed with no items gives an empty array.
		AudioService.Track[] tracks = new AudioService.Track[count];

		for (int i = 0; i < count; i++) {
			tracks[i] = new AudioService.Track();
			tracks[i].name = audioFeed.getFeedItem(i).getTitle();
			tracks[i].url = audioFeed.getFeedItem(i).getLink();
		}
		setTracks(tracks);

		// In multipane, onAlbumSelected sets shouldPlay to false, so the first item click after it
		// only loads tracks and resets the flag, and the next click plays.
		if (!shouldPlay) {
			// skip playback once after an album was selected in multipane mode
			shouldPlay = true;
		} else if (null != mBinder) {
			mBinder.play(itemIndex);
		} else {
			mTrack = itemIndex;
		}
		
		//attach panel
		FragmentManager fm = activity.getSupportFragmentManager();
		Fragment musicFragment = fm.findFragmentById(R.id.music_layout_container);
		// The player panel is added only when the container is empty, so repeated clicks do not
		// replace a panel already shown.
		if (musicFragment == null) {
			FragmentTransaction t = activity.getSupportFragmentManager().beginTransaction();
			musicFragment = new AudioPanelFragment();
			t.replace(R.id.music_layout_container, musicFragment);
			t.commit();
			
		}
		
	}

	/**
	 * Unlike onItemClicked, this keeps the current track list, ignores shouldPlay and leaves
	 * mIsAlbumSelected unchanged.
	 */
	public void onTrackSelected(FragmentActivity activity, int index) {
		super.onItemClicked(activity, index, true);
		if (null != mBinder) {
			mBinder.play(index);
		} else {
			mTrack = index;
		}
		
		//attach panel
		FragmentManager fm = activity.getSupportFragmentManager();
		Fragment musicFragment = fm.findFragmentById(R.id.music_layout_container);
		if (musicFragment == null) {
			FragmentTransaction t = activity.getSupportFragmentManager().beginTransaction();
			musicFragment = new AudioPanelFragment();
			t.replace(R.id.music_layout_container, musicFragment);
			t.commit();
		}
	}
	
	@Override
	public void onAlbumSelected(FragmentActivity activity, int index) {
		if (mIsMultipane) {
			shouldPlay = false;
		}
		// The tab index and active feed are set before the fragment is built so that "tab_index"
		// in its arguments names this album; "item_index" also gets the album index here.
		mSelectedTab = index;
		mIsAlbumSelected = true;
		// set the selected album as current
		setActiveFeed(index);

		Fragment f = getPageDetailFragment();
		if (null != f) {
			Bundle b = new Bundle();
			b.putInt("page_index", mPageIndex);
			b.putInt("tab_index", mSelectedTab);
			b.putInt("item_index", index);
			f.setArguments(b);

			// Track lists and track details open through the list pane; other fragments open as
			// details without a back stack entry.
			if (supportDualPaneDisplay(f)) {
				openListFragment(activity, f, true, activity.getSupportFragmentManager().beginTransaction(), true);
			} else {
				boolean addToBackStack = false;
				
				openDetailsFragment(activity, f, addToBackStack);
			}
		}
	}

	@Override
	public boolean selectTab(FragmentActivity activity, int tabIndex) {
		List<?> albums = null;
		if (null != getIPageData()) {
			albums = getIPageData().getFeeds();
		}

		// With more than one album, selecting a tab renders this page's own UI; otherwise the base
		// class handles it.
		return ((null != albums) && albums.size() > 1 )? renderUI(activity, tabIndex) : super.selectTab(activity, tabIndex);
	}

	@Override
	protected boolean supportDualPaneDisplay(Fragment f) {
		return (f instanceof AudioTracksListFragment || f instanceof AudioTrackDetailsFragment);
	}

}
