package com.zalnovio.app.pages.audio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import com.zalnovio.app.ConduitApplication;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;

/**
 * Plays the audio page's tracks with the platform's MediaPlayer. Pages bind to it (AudioController);
 * while a track plays the service is also started, so playback outlives the activity, and a
 * notification leads back to the activity that first showed the player. getBinder() is non-null
 * while the service lives, which is how ConduitFragAct knows to show the control panel again.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	private static final String TAG = "AudioService";
	private static final String CHANNEL_ID = "audio";
	private static final int NOTIFICATION_ID = 0x5a0d;

	public static final int STATE_IDLE = 0;
	public static final int STATE_LOADING = 1;
	public static final int STATE_PLAYING = 2;
	public static final int STATE_PAUSED = 3;
	public static final int STATE_ERROR = 4;

	private static LocalBinder sBinder;

	private MediaPlayer mPlayer;
	private Track[] mTracks;
	private int mIndex = -1;
	private int mState = STATE_IDLE;

	/**
	 * One playable track: its name and its media URL.
	 */
	public static class Track {
		public String name;
		public String url;
	}

	/**
	 * The service's controls, valid while the service lives.
	 */
	public class LocalBinder extends Binder {

		public void setTracks(Track[] tracks) {
			mTracks = tracks;
		}

		public void play(int index) {
			AudioService.this.play(index);
		}

		public void pause() {
			if (mState == STATE_PLAYING) {
				mPlayer.pause();
				setState(STATE_PAUSED);
			}
		}

		public void resume() {
			if (mState == STATE_PAUSED) {
				mPlayer.start();
				setState(STATE_PLAYING);
			} else if (mState == STATE_ERROR || mState == STATE_IDLE) {
				AudioService.this.play(mIndex < 0 ? 0 : mIndex);
			}
		}

		public void next() {
			if (mTracks != null && mIndex + 1 < mTracks.length) {
				AudioService.this.play(mIndex + 1);
			}
		}

		public int getState() {
			return mState;
		}

		/**
		 * The track playing or last asked for, or null.
		 */
		public Track getCurrentTrack() {
			return mTracks != null && mIndex >= 0 && mIndex < mTracks.length ? mTracks[mIndex] : null;
		}
	}

	public static LocalBinder getBinder() {
		return sBinder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mPlayer = new MediaPlayer();
		mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mPlayer.setOnPreparedListener(this);
		mPlayer.setOnCompletionListener(this);
		mPlayer.setOnErrorListener(this);
		sBinder = new LocalBinder();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return sBinder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		sBinder = null;
		mPlayer.release();
		mState = STATE_IDLE;
		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
		super.onDestroy();
	}

	private void play(int index) {
		if (mTracks == null || index < 0 || index >= mTracks.length) {
			return;
		}

		mIndex = index;
		// Started as well as bound, so that the music goes on when the pages unbind.
		startService(new Intent(this, AudioService.class));
		mPlayer.reset();

		try {
			mPlayer.setDataSource(mTracks[index].url);
			mPlayer.prepareAsync();
			setState(STATE_LOADING);
		} catch (Exception e) {
			Utils.Log.e(TAG, "Unable to play " + mTracks[index].url, e);
			setState(STATE_ERROR);
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.start();
		setState(STATE_PLAYING);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if (mTracks != null && mIndex + 1 < mTracks.length) {
			play(mIndex + 1);
		} else {
			setState(STATE_IDLE);
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Utils.Log.e(TAG, "Playback error " + what + "/" + extra);
		setState(STATE_ERROR);
		return true;
	}

	/**
	 * Shows the notification while a track plays or waits paused, and keeps the service in the
	 * foreground while it plays, so that the system lets it go on playing when the app is left;
	 * without a notification the service no longer needs to run unbound.
	 */
	private void setState(int state) {
		mState = state;
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		if (state == STATE_PLAYING || state == STATE_PAUSED) {
			Notification notification = buildNotification(manager);
			if (state == STATE_PLAYING) {
				startForeground(NOTIFICATION_ID, notification);
			} else {
				stopForeground(false);
			}
			manager.notify(NOTIFICATION_ID, notification);
		} else if (state == STATE_IDLE || state == STATE_ERROR) {
			stopForeground(true);
			manager.cancel(NOTIFICATION_ID);
			stopSelf();
		}
	}

	private Notification buildNotification(NotificationManager manager) {
		Notification.Builder builder;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.audio_channel_name),
					NotificationManager.IMPORTANCE_LOW));
			builder = new Notification.Builder(this, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(this);
		}

		Track track = sBinder.getCurrentTrack();
		builder.setSmallIcon(R.drawable.audio_player_play)
				.setContentTitle(track != null ? track.name : null)
				.setOngoing(mState == STATE_PLAYING);

		Class<?> resumeClass = getApplication() instanceof ConduitApplication ?
				((ConduitApplication) getApplication()).getAudioResumeActivityClass() : null;

		if (resumeClass != null) {
			Intent intent = new Intent(this, resumeClass).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE));
		}

		return builder.build();
	}
}
