package com.zalnovio.app.pages.audio;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalnovio.app.R;
import com.zalnovio.app.layout.LayoutApplier;

import java.util.Locale;

/**
 * The music control panel under the pages: the track playing, its time, play/pause, previous,
 * next and a seek bar. It follows AudioService's binder, read again every half second.
 */
public class AudioPanelFragment extends Fragment {
	private static final long REFRESH_MILLIS = 500;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private View mRoot;
	private boolean mUserSeeking = false;

	private final Runnable mRefresh = new Runnable() {
		@Override
		public void run() {
			refresh();
			mHandler.postDelayed(this, REFRESH_MILLIS);
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRoot = inflater.inflate(R.layout.audio_page_control_bar, container, false);

		mRoot.findViewById(R.id.open_close_player_image).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final View controls = mRoot.findViewById(R.id.music_control);
				controls.setVisibility(controls.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			}
		});

		mRoot.findViewById(R.id.action_play).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final AudioService.LocalBinder binder = AudioService.getBinder();

				if (binder != null) {
					if (binder.getState() == AudioService.STATE_PLAYING) {
						binder.pause();
					} else {
						binder.resume();
					}
					refresh();
				}
			}
		});

		mRoot.findViewById(R.id.action_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (AudioService.getBinder() != null) {
					AudioService.getBinder().previous();
					refresh();
				}
			}
		});

		mRoot.findViewById(R.id.action_forward).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (AudioService.getBinder() != null) {
					AudioService.getBinder().next();
					refresh();
				}
			}
		});

		((SeekBar) mRoot.findViewById(R.id.action_seek)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				mUserSeeking = true;
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				mUserSeeking = false;

				if (AudioService.getBinder() != null) {
					AudioService.getBinder().seekTo(seekBar.getProgress());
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
	 * Shows the binder's state; until the service is bound the panel shows it is loading.
	 */
	private void refresh() {
		if (mRoot == null) {
			return;
		}

		final AudioService.LocalBinder binder = AudioService.getBinder();
		final int state = binder != null ? binder.getState() : AudioService.STATE_LOADING;
		final AudioService.Track track = binder != null ? binder.getCurrentTrack() : null;

		mRoot.findViewById(R.id.loading_progress).setVisibility(state == AudioService.STATE_LOADING ? View.VISIBLE : View.GONE);
		mRoot.findViewById(R.id.error_image).setVisibility(state == AudioService.STATE_ERROR ? View.VISIBLE : View.GONE);
		mRoot.findViewById(R.id.playing_image).setVisibility(
				state == AudioService.STATE_PLAYING || state == AudioService.STATE_PAUSED ? View.VISIBLE : View.GONE);

		((TextView) mRoot.findViewById(R.id.track_name)).setText(track != null ? track.name : "");
		((Button) mRoot.findViewById(R.id.action_play)).setText(
				state == AudioService.STATE_PLAYING ? R.string.audio_pause : R.string.audio_play);

		final int position = binder != null ? binder.getPosition() : 0;
		final int duration = binder != null ? binder.getDuration() : 0;
		((TextView) mRoot.findViewById(R.id.track_position)).setText(
				duration > 0 ? formatTime(position) + " / " + formatTime(duration) : "");

		final SeekBar seek = (SeekBar) mRoot.findViewById(R.id.action_seek);
		seek.setEnabled(duration > 0);

		if (!mUserSeeking) {
			seek.setMax(duration);
			seek.setProgress(position);
		}
	}

	private static String formatTime(int millis) {
		final int seconds = millis / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
