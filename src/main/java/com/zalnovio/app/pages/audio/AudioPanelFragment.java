/*
 * Shows the track AudioService is playing and a play/pause label, and sends play, pause, resume
 * and next to the service's static binder. onCreateView builds the panel and wires its buttons.
 * onResume starts a half-second refresh loop on the main thread and onPause stops it. Each click
 * also refreshes at once.
 */
package com.zalnovio.app.pages.audio;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.zalnovio.app.R;
import com.zalnovio.app.layout.LayoutApplier;

/**
 * The music control panel under the pages: the track playing, play/pause and next. It follows
 * AudioService's binder, read again every half second.
 */
public class AudioPanelFragment extends Fragment {
	private static final long REFRESH_MILLIS = 500;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private View mRoot;

	private final Runnable mRefresh = new Runnable() {
		@Override
		public void run() {
			refresh();
			// The runnable posts itself again after each refresh, so it repeats every 500 ms until
			// onPause removes it.
			mHandler.postDelayed(this, REFRESH_MILLIS);
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRoot = inflater.inflate(R.layout.audio_page_control_bar, container, false);

		mRoot.findViewById(R.id.action_play).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AudioService.LocalBinder binder = AudioService.getBinder();

				if (binder != null) {
					// Every state but playing goes to resume: paused restarts the player, idle or
					// error replays the current track (track 0 if none), and loading does nothing.
					if (binder.getState() == AudioService.STATE_PLAYING) {
						binder.pause();
					} else {
						binder.resume();
					}
					refresh();
				}
			}
		});

		mRoot.findViewById(R.id.action_forward).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The binder is null once the service is destroyed, so it is checked before each
				// use.
				if (AudioService.getBinder() != null) {
					AudioService.getBinder().next();
					refresh();
				}
			}
		});

		LayoutApplier.getInstance().applyColors(mRoot);
		refresh();
		return mRoot;
	}

	@Override
	public void onResume() {
		super.onResume();
		mHandler.postDelayed(mRefresh, REFRESH_MILLIS);
	}

	@Override
	public void onPause() {
		mHandler.removeCallbacks(mRefresh);
		super.onPause();
	}

	/**
	 * Shows the binder's track, and Pause while it plays.
	 */
	private void refresh() {
		// mRoot is null until onCreateView has run.
		if (mRoot == null) {
			return;
		}

		AudioService.LocalBinder binder = AudioService.getBinder();
		// With no binder the panel shows an empty track name and Play, because loading is not
		// playing.
		int state = binder != null ? binder.getState() : AudioService.STATE_LOADING;
		AudioService.Track track = binder != null ? binder.getCurrentTrack() : null;

		((TextView) mRoot.findViewById(R.id.track_name)).setText(track != null ? track.name : "");
		((Button) mRoot.findViewById(R.id.action_play)).setText(
				state == AudioService.STATE_PLAYING ? R.string.audio_pause : R.string.audio_play);
	}
}
