/*
 * Fetches ads from the ADS_POST service and shows them in two ways: a one-off full-screen dialog
 * and a rotating banner. The full-screen path posts a JSON body with a slot, takes the first entry
 * of the "data" array, preloads its image and opens a timed dialog. The banner path posts device
 * details, stores the returned "data" array and starts a scheduled executor. That executor steps
 * through the array with loadNextAd, redraws the inflated banner view on the UI thread, and
 * requests a fresh batch after enough full cycles. resume, pause and stop start, suspend and shut
 * down that executor.
 */
package com.zalnovio.app.ads.AdManager;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.ads.AdsConfiguration;
import com.zalnovio.app.ads.IAdManager;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.services.CallBack;
import com.zalnovio.app.core.services.IServices;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntity;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The busy flag mCurrentlyDisplaying and the banner view mBannerView are inherited; every
 * full-screen exit path below clears the flag so a later call can load again.
 */
public class NativeAdManager extends BaseAdManager {

	private static final String TAG = "NativeAdManager";
	
	/**
	 * Ad service name
	 */
	private static final String SERVICE_ADS = "ADS_POST";
	
	/**
	 * Key to indicate whether ad is image or text
	 */
	private static final String DISPLAY_TYPE = "displayType";
	
	/**
	 * Value to indicate that ad is empty
	 */
	private static final int DISPLAY_TYPE_NONE = 0;
	
	/**
	 * Value to indicate that ad should be presented in text format
	 */
	private static final int DISPLAY_TYPE_TEXT = 1;
	
	/**
	 * Value to indicate that ad should be presented in image format
	 */
	private static final int DISPLAY_TYPE_IMG = 2;
	
	/**
	 * Key to identify ad text in json
	 */
	private static final String KEY_TEXT = "text";
	
	/**
	 * Key to identify ad image url in json
	 */
	private static final String KEY_IMAGE_URL = "imageUrl";
	
	/**
	 * Key to identify ad landing page url in json
	 */
	private static final String KEY_LINK = "link";
	
	/**
	 * Json key for image url. Used to identify url in slot ad json
	 */
	private static final String IMAGE_URL_KEY = "imageUrl";
	
	/**
	 * Json key for all data. Used to identify data in slot ad json
	 */
	private static final String DATA_KEY = "data";
	
	/**
	 * Json key for ad slot. Used to identify slot in slot ad json
	 */
	private static final String SLOT_KEY = "slot";
	
	/***
	 *  State-action member fields
	 */
	private boolean mSuspended = false;
	/**
	 * The most recent full-screen ad entry, also printed when a banner entry is empty.
	 */
	private JSONObject mAdJson;
	/**
	 * Banner entries from the last successful banner response, replaced only when a response
	 * carries a "data" array.
	 */
	private JSONArray mAdsInfo;
	/**
	 * Number of complete passes over mAdsInfo since it was last replaced; compared with
	 * getBarAdBarCycles to decide when to refetch.
	 */
	private int mAdsCycle;
	/**
	 * Index of the banner entry last shown, set to -1 on new data so the first step lands on index
	 * 0.
	 */
	private int mAdsPosition;
	/**
	 * Handle of the repeating loadNextAd task, cancelled by pause.
	 */
	private Future<?> mFuture;
	/**
	 * Executor that runs loadNextAd; stop shuts it down but keeps the reference, and resume
	 * replaces it once it has terminated.
	 */
	private ScheduledExecutorService mTimer;
	/**
	 * Start time of the last banner request, used to throttle loadBannerAds.
	 */
	private long mBannerLastRequestTime;
	
	public NativeAdManager(IAdManager.ManagerDelegate delegate, AdsConfiguration configuration) {
		super(delegate, configuration);
	}

	@Override
	protected void loadFullScreenAd() {
		// The busy flag stops a second full-screen request while one is loading or on screen.
		if (mConfiguration != null && mConfiguration.isFullAdEnabled() && !mCurrentlyDisplaying) {
			mCurrentlyDisplaying = true;
			// Both the service reply and the image load are checked against this start time, so
			// late results are dropped instead of shown.
			mFullAdLoadingStart = System.currentTimeMillis();
			JSONObject jsonPostParams = new JSONObject();
			try {
				int slotID = AdsUtils.getFullScreenSlot(mDelegate.getActivityContext());
				jsonPostParams.put(SLOT_KEY, slotID);
			} catch (Exception ex) {
				Utils.Log.e(TAG, "Exception while input post json: ", ex);
			}
			
			HttpEntity entity;
			try {
				entity = new StringEntity(jsonPostParams.toString(), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				// Falls back to an empty body when UTF-8 cannot be encoded.
				entity = new BasicHttpEntity();
			}
			
			HashMap<String, Object> postParams = new HashMap<String, Object>();
			// The request body travels to executeService under the "%entity" key.
			postParams.put("%entity", entity);	
			
			Map<String, String> headers = new HashMap<String, String>();
			
			// HashMap keys are case-sensitive, so both spellings are stored as separate entries.
			headers.put("Content-Type", "application/json");
			headers.put("Content-type",  "application/json");
			// System.getProperty returns null when "http.agent" is unset, and HashMap stores that
			// null as the header value.
			String userAgent = System.getProperty("http.agent");
			headers.put("User-Agent", userAgent);
			
			try {
				final Injector injector = Injector.getInstance();
				IServices svc = injector.inject(IServices.class);
				CallBack<JSONObject> callback = new CallBack<JSONObject>() {
					
					@Override
					public void success(JSONObject result) {
						long now = System.currentTimeMillis();
						// E.g. with a show timespan of 5000 ms, a reply 6000 ms after the start
						// only clears the flag and shows nothing.
						if ((now - mFullAdLoadingStart) > mConfiguration.getFullAdShowTimespan()) {
							mCurrentlyDisplaying = false;
							return;
						}
						
						Utils.Log.i(TAG, "FullScreen ad received: " + result);
						Utils.Log.i(TAG, "Finished loading ad info");
						try {
							JSONArray data = result.optJSONArray(DATA_KEY);
							if (data != null) {
								// getJSONObject throws JSONException on an empty array, which the
								// catch below turns into clearing the busy flag. If there is no
								// data or the image URL is blank, nothing is shown and the flag is
								// cleared as well.
								JSONObject adData = data.getJSONObject(0);
								if (adData != null) {
									mAdJson = adData;
									// The full-screen entry is read with IMAGE_URL_KEY, which
									// holds the same string as KEY_IMAGE_URL.
									final String imageUrl = mAdJson.optString(IMAGE_URL_KEY, "");
									final String landingPageUrl = mAdJson.optString(KEY_LINK, "");										
										
									if (!Utils.Strings.isBlankString(imageUrl)) {
										ImageLoader imageLoader = ImageLoader.getInstance();
										// The image is loaded before the dialog opens, so
										// displayImage in displayFullAd can draw it without
										// waiting.
										imageLoader.loadImage(imageUrl, new SimpleImageLoadingListener() {
											@Override
											public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
												Utils.Log.i(TAG, "Finished loading ad image");
												// The timespan is checked a second time because the
												// image download adds its own delay after the reply.
												if (System.currentTimeMillis() - mFullAdLoadingStart > mConfiguration.getFullAdShowTimespan()) {
													mCurrentlyDisplaying = false;
													return;
												}	
												
												displayFullAd(imageUrl, landingPageUrl);
											}
											
											@Override
											public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
												Utils.Log.e(TAG, "Error while loading full ad image: " + failReason.toString());
												mCurrentlyDisplaying = false;
											}
										});
									} else {
										mCurrentlyDisplaying = false;
									}
								} else {
									mCurrentlyDisplaying = false;
								}
							} else {
								mCurrentlyDisplaying = false;
							}
						} catch (JSONException e) {
							mCurrentlyDisplaying = false;
							Utils.Log.e(TAG, "Error while loading full ad: ", e);
						}	
					}
					
					@Override
					public void fail(String errorMsg) {
						mCurrentlyDisplaying = false;
						Utils.Log.i(TAG, "FullScreen ad failed(1): " + errorMsg);
					}
				};
	
				// 2 selects the POST request method
				svc.executeService(SERVICE_ADS, null, callback,
						postParams, 2, null, headers);
	        } catch (Exception exp) {
	        	Utils.Log.i(TAG, "FullScreen ad failed(2): ", exp);
	        	mCurrentlyDisplaying = false;
	        }
		}
	}

	/**
	 * Builds a black, screen-sized layout holding the image, shows it in a translucent dialog and
	 * dismisses it after getFullAdDisplayDuration ms. Each exit clears mCurrentlyDisplaying: a
	 * tap, a cancel, the timed dismiss, or a missing delegate.
	 */
	private void displayFullAd(final String imageUrl, final String landingPage) {
		
		if (mDelegate != null) {
			final Activity activity = mDelegate.getActivityContext();				
		
			Point dimension = AdsUtils.getDeviceDimensions(activity);
			LinearLayout root = new LinearLayout(activity);
			root.setMinimumHeight(dimension.y);
			root.setMinimumWidth(dimension.x);
			root.setOrientation(LinearLayout.VERTICAL);
			root.setBackgroundColor(0xFF000000);
			root.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 0));

			ImageView imageView = new ImageView(activity);
			imageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 0));
			root.addView(imageView);
			root.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Utils.Log.i(TAG, "Displaying full ad - success");
					// A blank link makes the tap only clear the busy flag.
					if (!Utils.Strings.isBlankString(landingPage)) {
						Utils.Navigation.openInternalBrowser(mDelegate.getActivityContext(), landingPage, false);
					}
					
					mCurrentlyDisplaying = false;
				}
			});

			ImageLoader imageLoader = ImageLoader.getInstance();			
			imageLoader.displayImage(imageUrl, imageView);
			
			final Dialog fullScreenAdDlg = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
			// The dialog copies the activity's full-screen flag so the status bar does not
			// reappear over the ad.
			if ((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN) {
		           fullScreenAdDlg.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
		                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
		    }
			fullScreenAdDlg.setContentView(root);
			fullScreenAdDlg.setCancelable(true);
			fullScreenAdDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					mCurrentlyDisplaying = false;
				}
			});
			fullScreenAdDlg.show();
			
			// A Handler built without a Looper argument binds to the calling thread's looper, so
			// this method has to run on a thread that has one.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					fullScreenAdDlg.dismiss();
					mCurrentlyDisplaying = false;
				}
			}, mConfiguration.getFullAdDisplayDuration());
		} else {
			mCurrentlyDisplaying = false;
		}	
	}

	@Override
	protected void loadBannerAds() {
		// E.g. with a minimum interval of 60000 ms and a last request at 0, a call at 30000 is
		// skipped and a call at 60000 goes through.
		if (mConfiguration != null && mConfiguration.isBarAdEnabled() && 
				(System.currentTimeMillis() - mBannerLastRequestTime >= mConfiguration.getBarAdMinInterval())) {
			JSONObject jsonPostParams = new JSONObject();

			try {
				Context context = mDelegate.getActivityContext();
				Point deviceDimension = AdsUtils.getDeviceDimensions(context);
				
				// Fields the code does not fill are sent as JSON null, and the location is fixed
				// at 0, 0.
				jsonPostParams.put("cId", JSONObject.NULL);	
				jsonPostParams.put(SLOT_KEY, 1);
				jsonPostParams.put("width", deviceDimension.x);
				jsonPostParams.put("height", deviceDimension.y);
				jsonPostParams.put("age", JSONObject.NULL);	
				jsonPostParams.put("gender", JSONObject.NULL);	
				jsonPostParams.put("mobileNumber", JSONObject.NULL);	
				jsonPostParams.put("keywords", JSONObject.NULL);	
				jsonPostParams.put("category", JSONObject.NULL);
				jsonPostParams.put("locale", JSONObject.NULL);
				Object deviceId = Utils.getDeviceUDID();
				jsonPostParams.put("deviceId", (deviceId == null) ? JSONObject.NULL : deviceId);
				
				
				JSONObject location = new JSONObject();
				location.put("latitude", 0);
				location.put("longitude", 0);
				
				jsonPostParams.put("location", location);
			} catch (Exception ex) {
				Utils.Log.e(TAG, "Exception while input post json: ", ex);
			}
			
			HttpEntity entity;
			try {
				entity = new StringEntity(jsonPostParams.toString(), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				entity = new BasicHttpEntity();
			}
			
			HashMap<String, Object> postParams = new HashMap<String, Object>();
			postParams.put("%entity", entity);	
			
			HashMap<String, String> headers = new HashMap<String, String>();
			headers.put("Content-Type", "application/json");
			headers.put("Content-type",  "application/json");
			String userAgent = System.getProperty("http.agent");
			headers.put("User-Agent", userAgent);
			
			 
			// The timestamp is set before sending, so a failed request still counts toward the
			// throttle interval.
			mBannerLastRequestTime = System.currentTimeMillis();
			try {
				final Injector injector = Injector.getInstance();
				IServices svc = injector.inject(IServices.class);
				CallBack<JSONObject> callback = new CallBack<JSONObject>() {

					@Override
					public void success(JSONObject result) {
						Utils.Log.i(TAG, "BottomBar ad received: " + result);
						JSONArray data = result.optJSONArray(DATA_KEY);
						if (data != null) {
							// A reply without "data" keeps the current entries and their position.
							mAdsInfo = data;
							mAdsCycle = 0;
							mAdsPosition = -1;
						}
						
						// The executor is only started here when nothing is running and pause has
						// not been called.
						if (!mSuspended && mTimer == null) {
							resume();
						}
					}

					@Override
					public void fail(String errorMsg) {
						Utils.Log.i(TAG, "BottomBar ad failed(1): " + errorMsg);
					}
				};
	
				// 2 selects the POST request method
				svc.executeService(SERVICE_ADS, null, callback,
						postParams, 2, null, headers);
			} catch (Exception exp) {
				Utils.Log.i(TAG, "BottomBar ad failed(2): ", exp);
			}
		}
	}
	
	/**
	 * Runs on an executor thread once per switch interval. E.g. with 3 entries and
	 * getBarAdBarCycles of 2, positions go 0,1,2 in cycle 0 and 0,1,2 in cycle 1, then 0,1,2 in
	 * cycle 2; the refetch fires when position 2 is reached in cycle 2.
	 */
	private void loadNextAd() {
		// Nothing happens until the first banner reply arrives.
		if (mAdsInfo == null) {
			return;
		}
		mAdsPosition++;
		if (mAdsPosition >= mAdsInfo.length()) {
			mAdsPosition = 0;
			mAdsCycle++;
		}
		// Once the cycle count is reached, this fires at every last position until a reply resets
		// the counters, and loadBannerAds' throttle decides whether a request is actually sent.
		if ((mAdsPosition >= mAdsInfo.length() - 1) &&
				(mAdsCycle >= mConfiguration.getBarAdBarCycles())) {
			loadBannerAds();
		}
		
		// optJSONObject returns null for an empty array or a non-object item, and that step then
		// shows nothing.
		final JSONObject adInfo = mAdsInfo.optJSONObject(mAdsPosition);
		if (adInfo != null) {
			displayBannerAd(adInfo);
		}
	}
	
	@Override
	public void resume() {
		Utils.Log.i(TAG, "Starting Ads");
		mSuspended = false;
		if (mConfiguration != null) {
			// An executor that stop has shut down and that has finished is dropped, and a new one
			// is created below.
			if (mTimer != null && mTimer.isTerminated()) {
				mTimer.shutdown();
				mTimer = null;
			}
			
			if (mTimer == null) {
				// The first run has zero delay; scheduleAtFixedRate throws
				// IllegalArgumentException if the switch interval is zero or negative.
				mTimer = Executors.newScheduledThreadPool(5);
				mFuture = mTimer.scheduleAtFixedRate(new Runnable() {
					@Override
					public void run() {
						loadNextAd();
					}
				}, 0, mConfiguration.getBarAdSwitchInterval(), TimeUnit.MILLISECONDS);
			} else {
				try {
					mFuture = mTimer.scheduleAtFixedRate(new Runnable() {
						@Override
						public void run() {
							loadNextAd();
						}
					}, 0, mConfiguration.getBarAdSwitchInterval(), TimeUnit.MILLISECONDS);
				} catch (RejectedExecutionException ree) {
					Utils.Log.e(TAG, "Error while trying to resume ads: ", ree);
				}
			}
		}
	}
	
	@Override
	public void pause() {
		Utils.Log.i(TAG, "Pausing Ads");
		if (mFuture != null) {
			// Cancelling with true interrupts a loadNextAd run in progress; the executor itself
			// stays alive for resume.
			mFuture.cancel(true);
			mFuture = null;
		}
		// Setting this keeps a banner reply that arrives later from restarting the rotation.
		mSuspended = true;
	}
	
	@Override
	public void stop() {
		// The executor is shut down but not cleared, which is why resume checks isTerminated.
		Utils.Log.i(TAG, "Stops Ads");
		if (mTimer != null) {
			mTimer.shutdown();
		}
	}
	
	@Override
	public void onConfigurationChange(Configuration newConfig) {
		// The existing banner view is handed to the delegate again on the UI thread after a
		// configuration change.
		if (mBannerView != null) {
			mDelegate.getActivityContext().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mDelegate.displayBannerAd(mBannerView);
				}
			});
		}
	}
	
	@Override
	public int getHeight() {
		// 50 dp converted to pixels once a banner exists, otherwise WRAP_CONTENT.
		return (mBannerView != null) ? Utils.UI.convertDpToPx(50.0F) : LinearLayout.LayoutParams.WRAP_CONTENT;
	}
	
	/**
	 * Called from the executor thread, so all view work is posted with runOnUiThread.
	 */
	private void displayBannerAd(final JSONObject adInfo) {
		if (mBannerView == null) {
			// This runnable is queued before the one below, so mBannerView is inflated before the
			// content runnable uses it.
			mDelegate.getActivityContext().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mBannerView = LayoutInflater.from(mDelegate.getActivityContext()).inflate(R.layout.ad_layout, null, false);
					mDelegate.displayBannerAd(mBannerView);
				}
			});
		}	
		
		// Entries without displayType count as empty and only log.
		final int adType = adInfo.optInt(DISPLAY_TYPE, DISPLAY_TYPE_NONE); 
		if (adType == DISPLAY_TYPE_NONE) {
			Utils.Log.i(TAG, "Bar ad was empty: " + mAdJson);
		} else {
			String adContent;
			if (adType == DISPLAY_TYPE_TEXT) {
				adContent = adInfo.optString(KEY_TEXT, null);
			} else {
				// Any type other than text reads the image URL; optString with a null fallback
				// gives null when the key is absent.
				adContent = adInfo.optString(KEY_IMAGE_URL, null);
			}
			final String s = adContent;
			mDelegate.getActivityContext().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Only the image and text types change the content; other non-zero types just
					// get the click listener below.
					switch (adType) {
						case DISPLAY_TYPE_IMG:
							showImageAd(s);
							break;
						case DISPLAY_TYPE_TEXT:
							showTextAd(s);
							break;
					}
					
					mBannerView.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View view) {
							// The link is read at tap time from the entry that was shown.
							final String landingPage = adInfo.optString(KEY_LINK, "");
							if (!Utils.Strings.isBlankString(landingPage)) {
								Utils.Navigation.openInternalBrowser(mDelegate.getActivityContext(), landingPage, false);
							}
						}
					});
				}
			});
		}
	}

	/**
	 * AQuery loads the URL into the banner's image view and makes it visible, and the text block
	 * is hidden so only one format shows.
	 */
	private void showImageAd(final String s) {
		ImageView imageView = (ImageView) mBannerView.findViewById(R.id.imageAd);
		AQuery aq = new AQuery(imageView);
		aq.id(imageView).image(s).visible();
		mBannerView.findViewById(R.id.textAdLayout).setVisibility(View.GONE);
	}

	/**
	 * Shows the mirror of showImageAd: the image view is hidden and the text block is filled and
	 * made visible.
	 */
	private void showTextAd(String s) {
		mBannerView.findViewById(R.id.imageAd).setVisibility(View.GONE);
		LinearLayout textAdLayout = (LinearLayout) mBannerView.findViewById(R.id.textAdLayout);
		TextView textView = (TextView) textAdLayout.findViewById(R.id.textAdText);
		textView.setText(s);
		textAdLayout.setVisibility(View.VISIBLE);		
	}

}
