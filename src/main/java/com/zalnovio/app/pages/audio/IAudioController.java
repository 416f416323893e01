/*
 * Controller contract for the audio page: it adds to the list controller the binding of the
 * playback service, handing it tracks, and responses to album and track selections.
 */
package com.zalnovio.app.pages.audio;

import android.support.v4.app.FragmentActivity;

import com.zalnovio.app.pages.generic.IFragmentListController;

public interface IAudioController extends IFragmentListController {
	
	public interface BinderCallback {
		public void execute();
	}
	
	boolean bindAudioService(FragmentActivity activity);
	
	void setTracks(AudioService.Track[] tracks);
	
	void onAlbumSelected(FragmentActivity activity, int index);
		
	void onTrackSelected(FragmentActivity activity, int index);
}
