/*
 * Static helpers used across the app, grouped into nested classes for logging, opening links, temp
 * image paths, bitmap sizing, relative-time text, string and HTML cleanup, UI and color work, and
 * building share intents. init(Context) has to run before the UI helpers. It stores the display
 * metrics that getScreenDensity, convertDpToPx and setImage read, loads the play icon that
 * drawPlayOnBitmap and getBitmap draw, and sets the log tag, the log switch and the device id.
 * Several helpers keep process-wide state in static fields: the cached density column, the list of
 * mail apps, and the version and log settings. Sharing runs from addShareButton's click through
 * openShareIntent to Social.parseShareData, which builds the text with getApplicationBrandText and
 * the string helpers and returns a chooser. wrapHTMLWithStyle gets its text and link colors
 * through Color, which turns layout colors into hex by way of HSV.
 */
package com.zalnovio.app;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.style.ReplacementSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.androidquery.AQuery;
import com.androidquery.callback.ImageOptions;
import com.zalnovio.app.Analytics.AnalyticsBuilderObject;
import com.zalnovio.app.Analytics.IAnalytics;
import com.zalnovio.app.Analytics.IAnalytics.AnalyticsAction;
import com.zalnovio.app.Analytics.IAnalytics.AnalyticsCategory;
import com.zalnovio.app.Analytics.IAnalytics.AnalyticsSocialProviderType;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.PreferencesWrapper;
import com.zalnovio.app.core.services.UrlGenerator;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.data.INavigationProvider;
import com.zalnovio.app.data.SocialInfo;
import com.zalnovio.app.gallery.PhotoGalleryActivity;
import com.zalnovio.app.internalbrowser.InternalBrowserActivity;
import com.zalnovio.app.layout.LayoutApplier;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.json.JSONObject;

@SuppressWarnings("unused")
/** A class used as a container holding utility functions used throughout the application. */
public class Utils {
	/**
	 * Version string from the app_version resource; stays null until init or setApplicationVersion
	 * runs.
	 */
	private static String APP_VERSION_CODE = null;
	/**
	 * TAB, GRID, LIST and ABOUT_US placements hold 0 to 3, the same row indexes getIconCode uses
	 * to pick a row of DEVICE_CODE, so these values and the table's row order must stay in step.
	 */
	public static int TAB_PLACEMENT = 0;
	public static int GRID_PLACEMENT = 1;
	public static int LIST_PLACEMENT = 2;
	public static int ABOUT_US_PLACEMENT = 3;
	/**
	 * Device id read once from preferences by init; getDeviceUDID returns this cached copy, so a
	 * later change to the preference is not seen until init runs again.
	 */
	private static String mDeviceID = null;
	public static String CONT_TYPE_REPLACE = "%contTypeReplace%";
	public static String ITEM_TYPE_REPLACE = "%itemTypeReplace%";
	public static String SOCIAL_BTN_REPLACE = "%socialBtnReplace%";

	/**
	 * Must run before the UI helpers: it stores the display metrics read by getScreenDensity,
	 * convertDpToPx and setImage, loads the play icon used by drawPlayOnBitmap, and sets the log
	 * tag and the log switch. Until it runs, logging stays on with the bare prefix as tag.
	 */
	public static void init(Context context) {
		Resources resources = context.getResources();
		mDisplayMetrics = resources.getDisplayMetrics();
		setApplicationVersion(resources.getString(R.string.app_version));
		Log.mIsLoggable = EnvironmentSettings.getInstance().isLoggable();
		// The cast requires play_video to resolve to a BitmapDrawable; any other drawable type
		// would throw ClassCastException here.
		UI.PLAY_VIDEO_ICON = ((BitmapDrawable)resources.getDrawable(R.drawable.play_video)).getBitmap();
		setDeviceID();
	}

	private static void setDeviceID() {
		// Returns null when the device_udid preference has never been written.
		mDeviceID = PreferencesWrapper.getStringValue("device_udid", null);
	}

	public static String getDeviceUDID() {
		return mDeviceID;
	}

	public static void setApplicationVersion(String versionCode) {
		APP_VERSION_CODE = versionCode;
		// The tag becomes the prefix, the version and one trailing backslash, so version v and
		// caller tag T log under prefix + v + backslash + T.
		Log.APPLICATION_TAG = Log.APPLICATION_TAG_PREFIX + versionCode + "\\";
	}

	public static String getApplicationVersion()  {
		return APP_VERSION_CODE;
	}
	
	/**
	 * Builds the trailer that parseShareData appends to shared text. It is empty unless the brand
	 * allows links and has a non-blank name; otherwise it is two newlines, the translated
	 * SShareMailPowerByBrand text with the name as its brand parameter, and, when a link is set, a
	 * colon and the link.
	 */
	public static String getApplicationBrandText(){
		String ans = "";
		IAppData appData = Injector.getInstance().inject(IAppData.class);
		IAppData.IBrand brand = appData.getApplicationBrand();
		if (brand.showBrandLinks()){
			String brandLink = brand.getBrandLink();
			String brandName = brand.getBrandName();
			if (!Strings.isBlankString(brandName)) {
				StringBuilder sb = new StringBuilder();
				HashMap<String, String> translationParamMap = new HashMap<String, String>();
				translationParamMap.put("brand", brandName);
				sb.append("\n\n").append(LocalizationManager.getInstance().getTranslatedString("SShareMailPowerByBrand", null, translationParamMap));
				if(!Strings.isBlankString(brandLink)) {
					sb.append(": ").append(brandLink);
				}
				ans = sb.toString();
			}
		}
		return ans;
	}

	/** Not to be confused with android.util.Log, this is the global logger of the application. */
	public static final class Log {
		private static final String APPLICATION_TAG_PREFIX = "ConduitApp\\";
		/**
		 * Starts true so messages logged before init still appear; init overwrites it from
		 * EnvironmentSettings.
		 */
		private static boolean mIsLoggable = true;
		private static String APPLICATION_TAG = APPLICATION_TAG_PREFIX;

		public static boolean isLoggable() {
			return mIsLoggable;
		}

		/**
		 * Send a verbose log message.
		 * 
		 * @param message
		 *            The message you would like logged.
		 */
		public static void v(String tag, String message) {
			// Every method in this class drops the message when mIsLoggable is false and otherwise
			// forwards to android.util.Log with APPLICATION_TAG glued in front of the caller's
			// tag.
			if (mIsLoggable) {
				android.util.Log.v(APPLICATION_TAG + tag, message);
			}
		}

		/**
		 * Send a verbose log message and include the exception
		 * 
		 * @param message
		 *            The message you would like logged.
		 */
		public static void v(String tag, String message, Throwable tr) {
			if (mIsLoggable) {
				android.util.Log.v(APPLICATION_TAG + tag, message, tr);
			}
		}

		/**
		 * Send a debug log message.
		 * 
		 * @param message
		 *            The message you would like logged.
		 */
		public static void d(String tag, String message) {
			if (mIsLoggable) {
				android.util.Log.d(APPLICATION_TAG + tag, message);
			}
		}

		/**
		 * Send a debug log message and include the exception
		 * 
		 * @param message
		 *            The message you would like logged.
		 */
		public static void d(String tag, String message, Throwable tr) {
			if (mIsLoggable) {
				android.util.Log.d(APPLICATION_TAG + tag, message, tr);
			}
		}

		/**
		 * Send an info log message.
		 * 
		 * @param message
		 *            The message you would like logged.
		 */
		public static void i(String tag, String message) {
			if (mIsLoggable) {
				android.util.Log.i(APPLICATION_TAG + tag, message);
			}
		}

		/**
		 * Send an info log message and include the exception
		 * 
		 * @param message
		 *            The message you would like logged.
		 */
		public static void i(String tag, String message, Throwable tr) {
			if (mIsLoggable) {
				android.util.Log.i(APPLICATION_TAG + tag, message, tr);
			}
		}

		/**
		 * Send a warning log message.
		 * 
		 * @param message
		 *            The message you would like logged.
		 */
		public static void w(String tag, String message) {
			if (mIsLoggable) {
				android.util.Log.w(APPLICATION_TAG + tag, message);
			}
		}

		/**
		 * Send a warning log message and include the exception
		 * 
		 * @param message
		 *            The message you would like logged.
		 */
		public static void w(String tag, String message, Throwable tr) {
			if (mIsLoggable) {
				android.util.Log.w(APPLICATION_TAG + tag, message, tr);
			}
		}

		/**
		 * Send an error log message.
		 * 
		 * @param message
		 *            The message you would like logged.
		 */
		public static void e(String tag, String message) {
			if (mIsLoggable) {
				android.util.Log.e(APPLICATION_TAG + tag, message);
			}
		}

		/**
		 * Send an error log message and include the exception
		 * 
		 * @param message
		 *            The message you would like logged.
		 */
		public static void e(String tag, String message, Throwable tr) {
			if (mIsLoggable) {
				android.util.Log.e(APPLICATION_TAG + tag, message, tr);
			}
		}
	}

	public static final class Navigation {
		public static final String HTTP_PREFIX = "http:";
		public static final String HTTPS_PREFIX = "https:";
		public static final String MAILTO_PREFIX = "mailto:";
		public static final String PDF_SUFFIX = ".pdf";
		public static final String GOOGLE_PDF_VIEWER_URL = "https://docs.google.com/gview?embedded=true&url=";

		/**
		 * Opens a link in one of four ways chosen from the URL's shape and the flag, and records
		 * one navigation analytics event for each. Blank URLs do nothing. Non-http schemes go to
		 * the system as a view intent, http and https go to an outside browser unless the internal
		 * browser is asked for, and scheme-less URLs go to the internal browser or get an http
		 * prefix.
		 */
		public static void openInternalBrowser(Context activityContext, String url, boolean useInternalBrowser) {
			if (!Strings.isBlankString(url)) {
                // The URL is rewritten by UrlGenerator before any check, so the scheme tests below
                // see the generated URL, not the caller's.
                url = UrlGenerator.getInstance().generateUrl(url, null);
				Intent intent;
				// A colon anywhere in the URL counts as a scheme marker for the branches below.
				boolean hasScheme = url.contains(":") ? true : false;
				String urlLower = url.toLowerCase();

				// The test runs on urlLower, so HTTPS: and Http: are treated the same as https:
				// and http:.
				if (hasScheme && !(urlLower.startsWith(HTTP_PREFIX) || urlLower.startsWith(HTTPS_PREFIX))) {

					intent = new Intent(Intent.ACTION_VIEW);
					Uri ur = Uri.parse(url); 
					intent.setData(ur);

					String scheme = null;
					String data = null;

					try {
						// Splits at the first colon for the analytics record; for tel:123 the
						// scheme is tel and the data is 123.
						scheme = url.substring(0, url.indexOf(":"));
						data = url.substring(url.indexOf(":") + 1, url.length());

					} catch (Exception e) {
					}
					// if entering here....it means it's custom scheme
					IAnalytics analytics = Injector.getInstance().inject(IAnalytics.class);
					analytics.addGlobalAnalyticsRecord(new AnalyticsBuilderObject.Builder()
							.category(AnalyticsCategory.Category_Nav)
							.action(AnalyticsAction.Action_Contact)
							.url(url)
							.schemeType(scheme)
							.data(data)
							.loadingTime(System.currentTimeMillis())
							.build());

				} else if (hasScheme && !useInternalBrowser) {
					// EXTRA_APPLICATION_ID tags the view intent with this package name so the
					// browser can reuse one window for links opened from this app.
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					intent.putExtra(android.provider.Browser.EXTRA_APPLICATION_ID, activityContext.getPackageName());
					String scheme = null;
					String data = null;
					try {
						scheme = url.substring(0, url.indexOf(":"));
						data = url.substring(url.indexOf(":") + 1, url.length());

					} catch (Exception e) {
					}

					// If entering here....it means it's http/https schemes
					IAnalytics analytics = Injector.getInstance().inject(IAnalytics.class);
					analytics.addGlobalAnalyticsRecord(new AnalyticsBuilderObject.Builder()
							.category(AnalyticsCategory.Category_Nav)
							.action(AnalyticsAction.Action_OpenLink)
							.url(url)
							.loadingTime(System.currentTimeMillis())
							.build());

				} else if (useInternalBrowser) {

					// Reached for http or https links and for scheme-less links whenever the
					// internal browser is requested; a scheme-less URL is passed on without a
					// scheme added.
					intent = new Intent(activityContext, InternalBrowserActivity.class);
					intent.putExtra("url", url);
					intent.putExtra("is_hide_nav_bar", false);

					IAnalytics analytics = Injector.getInstance().inject(IAnalytics.class);
					analytics.addGlobalAnalyticsRecord(new AnalyticsBuilderObject.Builder()
							.category(AnalyticsCategory.Category_Nav)
							.action(AnalyticsAction.Action_OpenLink)
							.url(url)
							.loadingTime(System.currentTimeMillis())
							.build());

				} else {
					// Reached only for scheme-less URLs when the internal browser is off;
					// an http scheme is added so that a browser can handle the view intent.
					url = HTTP_PREFIX + "//" + url;
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					intent.putExtra(android.provider.Browser.EXTRA_APPLICATION_ID, activityContext.getPackageName());

					IAnalytics analytics = Injector.getInstance().inject(IAnalytics.class);
					analytics.addGlobalAnalyticsRecord(new AnalyticsBuilderObject.Builder()
							.category(AnalyticsCategory.Category_Nav)
							.action(AnalyticsAction.Action_OpenLink)
							.url(url)
							.loadingTime(System.currentTimeMillis())
							.build());

				}
				// Every branch above assigns intent, so exactly one activity start happens per
				// non-blank URL.
				activityContext.startActivity(intent);
			}
		}

		public static boolean showGallery(Context activityContext, int selectedImageIndex, String[] imageUrls, String[] imageTempUrls, String[] captions,
				String[] times, String[] shareInfoTitles, String[] shareInfoSubjects, String[] shareInfoTexts) {
			// Only imageUrls, captions and times are checked against the selected index; for index
			// 2 with two image URLs the method returns false and starts nothing. The temp URLs and
			// share arrays are passed on as given, null included.
			if (selectedImageIndex < 0 || imageUrls == null || imageUrls.length <= selectedImageIndex || captions == null
					|| captions.length <= selectedImageIndex || times == null || times.length <= selectedImageIndex) {
				return false;
			}

			Intent intent = new Intent(activityContext, PhotoGalleryActivity.class);
			intent.putExtra("SelectedImageIndex", selectedImageIndex);
			intent.putExtra("ImageUrls", imageUrls);
			intent.putExtra("ImageTempUrls", imageTempUrls);
			intent.putExtra("Titles", captions);
			intent.putExtra("TimesArr", times);
			intent.putExtra("ShareInfoTitles", shareInfoTitles);
			intent.putExtra("ShareInfoSubjects", shareInfoSubjects);
			intent.putExtra("ShareInfoTexts", shareInfoTexts);

			activityContext.startActivity(intent);

			return true;
		}
	}

	public static class FileManager {
		/**
		 * Uses the package's cache folder on external storage when its state is mounted, otherwise
		 * the internal cache directory, then appends tempImages and creates that folder when
		 * missing.
		 */
		private static File getImgTempDirectory(Context context) {
			File storageDir;
			if (Environment.getExternalStorageState().equals("mounted")) {
				storageDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + context.getPackageName()
						+ "/cache");
			} else {
				storageDir = context.getCacheDir();
			}
			storageDir = new File(storageDir.getAbsolutePath() + "/tempImages");
			if (!storageDir.exists()) {
				storageDir.mkdirs();
			}

			return storageDir;
		}

		/**
		 * Only builds a path named after the current time in milliseconds with a .jpg suffix; no
		 * file is created here.
		 */
		public static String createTempImgFile(Context context) {
			File storageDir = getImgTempDirectory(context);

			File myImage = new File(storageDir, Long.toString(System.currentTimeMillis()) + ".jpg");

			return myImage.getAbsolutePath();
		}

		/**
		 * A null prefix becomes file_; the result has no extension, so the prefix img_ gives img_
		 * followed by the millisecond time.
		 */
		public static String getUniqueImageFilename(String prefix) {
			return (prefix == null ? "file_" : prefix) + new Date().getTime();
		}
	}

	public static class Images {
		/**
		 * Reads outWidth and outHeight, so the options must come from a bounds-only decode. Images
		 * within the requested size return 1. Otherwise the smaller of the two rounded ratios is
		 * used: a 4000x3000 image with a 1000x1000 request gives ratios 4 and 3 and returns 3,
		 * keeping both sides at or above the request.
		 */
		public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
			// Raw height and width of image
			final int height = options.outHeight;
			final int width = options.outWidth;
			int inSampleSize = 1;

			if (height > reqHeight || width > reqWidth) {

				// Calculate ratios of height and width to requested height and
				// width
				final int heightRatio = Math.round((float) height / reqHeight);
				final int widthRatio = Math.round((float) width / reqWidth);

				// Choose the smallest ratio as inSampleSize value, this will guarantee
				// a final image with both dimensions larger than or equal to the
				// requested height and width.
				inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
			}

			return inSampleSize;
		}

		/**
		 * Decodes in two passes over two streams because the bounds pass consumes the first one.
		 * Any IOException, including a URI that cannot be opened, ends the method with null, as
		 * does a decode that fails.
		 */
		public static Bitmap sampleBitmapFromUri(Uri imageUri, ContentResolver contentResolver, int maxSize) {
			InputStream imageStream;
			Bitmap bitmap = null;
			try {
				imageStream = contentResolver.openInputStream(imageUri);

				// First decode with inJustDecodeBounds=true to check dimensions
				final BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(imageStream, null, options);
				imageStream.close();

				imageStream = contentResolver.openInputStream(imageUri);

				// Decode bitmap with inSampleSize set
				options.inJustDecodeBounds = false;
				// The same maxSize bounds both sides, so a square maxSize box decides the sample
				// size.
				options.inSampleSize = Utils.Images.calculateInSampleSize(options, maxSize, maxSize);

				bitmap = BitmapFactory.decodeStream(imageStream, null, options);
				imageStream.close();

			} catch (IOException e) {
			}

			return bitmap;
		}

		/**
		 * Multiplies both sides by the factor and truncates: 200x100 at 0.5 gives 100x50. Any
		 * Throwable, such as a factor that makes a side zero, returns the original bitmap
		 * unchanged.
		 */
		public static Bitmap scaleImage(Bitmap image, float scaleFactor) {
			try {
				int width = (int)(image.getWidth() * scaleFactor);
				int height = (int)(image.getHeight() * scaleFactor);

				image = Bitmap.createScaledBitmap(image, width, height, false);

			} catch (Throwable t) {
			}

			return image;
		}

		/**
		 * With maintainAspectRatio, each positive target side gives a ratio and the smaller wins,
		 * so 400x200 into 100x100 uses 0.25 and returns 100x50; if neither side is positive the
		 * image is returned as is. Without it, -1 keeps that side, so 400x200 with -1 and 50
		 * becomes 400x50. Any Throwable returns the input.
		 */
		public static Bitmap scaleImage(Bitmap image, int outWidth, int outHeight, boolean maintainAspectRatio) {
			try {
				if (maintainAspectRatio) {
					float scale = -1.0f;

					if (outWidth > 0) {
						scale = (float)outWidth / (float)image.getWidth();
					}

					if (outHeight > 0) {
						float scaleHeight = (float)outHeight / (float)image.getHeight();
						if (scale > 0) {
							scale = (scaleHeight < scale) ? scaleHeight : scale;

						} else {
							scale = scaleHeight;
						}
					}

					if (scale > 0) {
						image = scaleImage(image, scale);
					}

				} else {
					// Only -1 means keep this side; other values of zero or below reach
					// createScaledBitmap, which throws, and the catch returns the input.
					outHeight = (-1 == outHeight) ? image.getHeight() : outHeight;
					outWidth = (-1 == outWidth) ? image.getWidth() : outWidth;
					image = Bitmap.createScaledBitmap(image, outWidth, outHeight, false);
				}

			} catch (Throwable t) {
			}

			return image;
		}
	}

	public static class DateTime {
		/** @param timeInSeconds The time to convert to 'time ago' string. 
		 * @param translationOverride The translations to use instead of the default ones, may be null.
		 * @return The 'time ago' string for the given date. */
		public static String toTimeAgo(long timeInSeconds, JSONObject translationOverride) {
			String key;
			HashMap<String, String> params = new HashMap<String, String>();
			
			Date curDate = new Date();
			// Both operands are in seconds; the current time is cut down from milliseconds.
			long intervalInSec = (curDate.getTime() / 1000) - timeInSeconds;
			// Zero and negative intervals, such as a time in the future, give SSecondsAgo.
			if (intervalInSec <= 0) {
				key = "SSecondsAgo";

			} else if (intervalInSec < 60) {
				if (intervalInSec < 2) {
					key = "SSecondAgo";

				} else {
					key = "SNumberSecondsAgo";
					params.put("number", String.valueOf(intervalInSec));
				}
				
			} else if (intervalInSec < 60 * 60) {
				long minuteAgo = intervalInSec / 60;
				if (minuteAgo < 2) {
					key = "SMinuteAgo";

				} else {
					key = "SNumberMinutesAgo";
					params.put("number", String.valueOf(minuteAgo));
				}
				
			} else if (intervalInSec < 24 * 60 * 60) {
				// 7200 seconds gives 2 hours and SNumberHoursAgo with number 2, while 3600 to 7199
				// seconds give 1 and SHourAgo.
				long hoursAgo = intervalInSec / 3600;
				if (hoursAgo < 2) {
					key = "SHourAgo";

				} else {
					key = "SNumberHoursAgo";
					params.put("number", String.valueOf(hoursAgo));
				}
				
			} else if (intervalInSec < 7 * 24 * 60 * 60) {
				long daysAgo = intervalInSec / 86400;
				if (daysAgo < 2) {
					key = "SDayAgo";

				} else {
					key = "SNumberDaysAgo";
					params.put("number", String.valueOf(daysAgo));
				}
				
			} else if (intervalInSec < 2.54016E06) {
				// This bucket ends at 2.54016E06 seconds, the same constant the next bucket
				// divides by. 1,300,000 seconds gives 1300000 / 604800 = 2 and SNumberWeeksAgo.
				long weeksAgo = intervalInSec / 604800;
				if (weeksAgo < 2) {
					key = "SWeekAgo";

				} else {
					key = "SNumberWeeksAgo";
					params.put("number", String.valueOf(weeksAgo));
				}
				
			} else if (intervalInSec < 364 * 24 * 60 * 60) {
				// Rounds instead of truncating: 5,000,000 seconds is about 1.97 units and becomes
				// 2, giving SNumberMonthsAgo, while the first seconds of this bucket round to 1
				// and give SMonthAgo.
				long monthsAgo = Math.round(intervalInSec / 2.54016E06);
				if (monthsAgo < 2) {
					key = "SMonthAgo";

				} else {
					key = "SNumberMonthsAgo";
					params.put("number", String.valueOf(monthsAgo));
				}
				
			} else {
				// Years are counted in 364-day units of 31,449,600 seconds, truncated: 70,000,000
				// seconds gives 2 and SNumberYearsAgo.
				long yearsAgo = intervalInSec / (364*24*60*60);
				if (yearsAgo < 2) {
					key = "SYearAgo";

				} else {
					key = "SNumberYearsAgo";
					params.put("number", String.valueOf(yearsAgo));
				}
			}
			
			// Only the keys with a count fill the number parameter; translationOverride may
			// replace the default translations.
			return LocalizationManager.getInstance().getTranslatedString(key, translationOverride, params);
		}

		/**
		 * A null date returns null; otherwise milliseconds are cut to whole seconds before the
		 * interval is taken.
		 */
		public static String toTimeAgo(Date date, JSONObject translationOverride) {
			if (date == null) {
				return null;
			}
			return toTimeAgo(date.getTime() / 1000, translationOverride);
		}

		/**
		 * Parses in UTC and returns epoch milliseconds. On a parse failure the error is logged and
		 * the initial new Date() is kept, so a bad string yields the current time.
		 */
		public static long dateToLong(String DATE_FORMAT, String _date) {
			SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			Date mDate = new Date();
			try {
				mDate = sdf.parse(_date);
			} catch (ParseException e) {
				e.printStackTrace();
				Log.v("Utils Class","Error when trying to convert from String to Date");
			}

			return mDate.getTime();
		}

		/**
		 * Convert from unixTime to dateString with format 
		 * 
		 * @param dateFormat : Format - "M/d/yyyy hh:mm"
		 * @param unixTimeDateSec - in SECONDS
		 * @return - String (formated)
		 */
		public static String dateStringFromUNIXWithFormat(String dateFormat, long unixTimeDateSec) {
			// Takes seconds, multiplies by 1000 for Date and formats in UTC; zero or negative
			// input, and any format error, give an empty string.
			if (unixTimeDateSec > 0) {
				String dateTime = "";
				SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
				sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

				Date mDate = new Date(unixTimeDateSec * 1000);
				try {
					dateTime = sdf.format(mDate);
				} catch (Exception e) {
					Log.v("Utils Class","Error when trying to convert from String to Date String with Format");
				}
				return dateTime;
			} else {
				return "";
			}
		}
	}

	public static class Strings {
		/** @return True if the given string is null or only contains whitespace, false otherwise. */
		public static boolean isBlankString(String value) {
			// Null, empty and whitespace-only strings count as blank; the scan stops at the first
			// non-whitespace character.
			boolean ans = true;
			if (value != null) {
				int strLen = value.length();
				if (strLen != 0) {
					for (int charPos = 0; charPos < strLen; charPos++) {
						if (!Character.isWhitespace(value.charAt(charPos))) {
							ans = false;
							break;
						}
					}
				}
			}

			return ans;
		}

		private static final String EMAIL_REGEX = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
		public static boolean isValidEmail(String emailText) {
			return Pattern.matches(EMAIL_REGEX, emailText);
		}

		/**
		 * Print out a formatted integer - add zeros (if needed) to get the precise out length
		 * 
		 * @param num - the current num
		 * @param desiredPrecision - total length (digits) it should be - get closest Integer and if not enough zeros - add them
		 * @return String 
		 */
		public static String intToString(int num, int desiredPrecision) {
			// Builds a pattern of desiredPrecision zeros so DecimalFormat pads to that width: 7
			// with 3 gives 007. Longer numbers keep all their digits, so 12345 with 3 stays 12345.
			char[] outValue = new char[desiredPrecision];
			Arrays.fill(outValue, '0');
			DecimalFormat df = new DecimalFormat(String.valueOf(outValue));
			return df.format(num);
		}

		/** A method that strips out all HTML tags from the given source string, replacing one tag per pass. */
		public static String stripHTMLTags(String htmlBody) {
			int firstIndex;
			int lastIndex;
			
			// Each pass takes the first < and the next > after it and removes every copy of that
			// exact tag text; the loop ends when no < is left or the first one has no > after it.
			// <b>Hi</b> <b>x</b> loses all <b> in the first pass and all </b> in the second,
			// leaving Hi x.
			while ((firstIndex = htmlBody.indexOf("<")) >= 0 && ((lastIndex = htmlBody.indexOf(">", firstIndex)) > 0)) {
				String tag = htmlBody.substring(firstIndex, lastIndex + 1);
				htmlBody = htmlBody.replace(tag, "");
			}
			
			return htmlBody;
		}
		
		/**
		 * @param htmlBody The string to process.
		 * @return A spanned CharSequence representing only the displayable html content, with links included.
		 */
		public static CharSequence getEmailContent(String htmlBody) {
			// Replace newline properly
			String htmlString = htmlBody;
			if (htmlString != null) {
				// Html.fromHtml collapses plain newlines, so they are turned into <br/> first to
				// keep the line breaks.
				htmlString = htmlString.replace("\n", "<br/>");
			}
			CharSequence parsed = null;
			parsed = Html.fromHtml(htmlString);

			// Strip all images
			if (parsed != null) {
				SpannableStringBuilder stripped = new SpannableStringBuilder(parsed);
				// Images from <img> come back as ReplacementSpan subclasses over a placeholder
				// character; removing the covered text and the span drops them from the result.
				ReplacementSpan spans[] = stripped.getSpans(0, stripped.length(), ReplacementSpan.class);
				for(ReplacementSpan span : spans) {
					stripped.replace(stripped.getSpanStart(span), stripped.getSpanEnd(span), "");
					stripped.removeSpan(span);
				}
				parsed = stripped;
			}

			return parsed;
		}

		/** Removes all occurrences of the given html tag, with their content, from the source string. */
		public static String removeTag(String source, String tag) {
			String sourceCopy = source;
			// Matching is case-insensitive: the tags and a lower-case shadow copy are compared,
			// while cuts are made on the original so its case is kept. The shadow copy is rebuilt
			// after each cut so its indexes line up with the original.
			String startTag = "<" + tag.toLowerCase();
			String endTag = "</" + tag.toLowerCase() + ">";
			
			String sourceCopyLower = sourceCopy.toLowerCase();
			
			int start; 
			while((start = sourceCopyLower.indexOf(startTag)) >= 0) {
				int startTagEnd = sourceCopyLower.indexOf(">", start);
				int end;
				
				// it is an empty tag
				if (sourceCopy.charAt(startTagEnd - 1) == '/') {
					// A tag ending in /> closes itself, so only the tag is cut: x<img src=a/>y
					// with tag img gives xy.
					end = startTagEnd + 1;

				} else {
					// Otherwise the cut runs through the next closing tag and takes the content
					// with it: a<b>bold</b>c with tag b gives ac.
					int nextEndTag = sourceCopyLower.indexOf(endTag, startTagEnd);
					end = nextEndTag + endTag.length();
				}

				String tempStr;
				tempStr = sourceCopy.substring(0, start);
				// The rest of the string is only kept when end lies inside it; a cut that reaches
				// the end leaves just the part before start.
				if (end > start && end < sourceCopy.length()) {
					tempStr += sourceCopy.substring(end);
				}
				sourceCopy = tempStr;
				sourceCopyLower = sourceCopy.toLowerCase();
			}

			return sourceCopy;
		}
	}

	/**
	 * Set by init and read by getScreenDensity, convertDpToPx and setImage; these throw a
	 * NullPointerException if init has not run.
	 */
	private static DisplayMetrics mDisplayMetrics;

	public static class UI {
		public static final int DENSITY_XXHIGH = 480;
		public static final int DENSITY_XHIGH = 320;

		/**
		 * Asks the user whether the web page of the origin may use the device location, and
		 * answers the web view's callback with the choice.
		 */
		public static void showGeolocationPrompt(Context context, final String origin,
				final GeolocationPermissions.Callback callback) {
			// The dialog cannot be dismissed by back or an outside tap, so the callback is
			// answered from one of the two buttons; the last argument false means the choice is
			// not remembered for later requests.
			new AlertDialog.Builder(context)
					.setMessage(origin + " wants to use your location.")
					.setCancelable(false)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							callback.invoke(origin, true, false);
						}
					})
					.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							callback.invoke(origin, false, false);
						}
					})
					.show();
		}

		/**
		 * Fills the caller's DisplayMetrics in place when one is passed (a null one is replaced by
		 * a throwaway object) and returns the size in the given or a new Point. With a null
		 * context nothing is measured and the Point comes back as given, zero for a new one.
		 */
		@SuppressLint("NewApi")
		public static Point getScreenDimensions(Context context, Point screenSize, DisplayMetrics displayMetrics) {
			Display display;
			if (displayMetrics == null) {
				displayMetrics = new DisplayMetrics();
			}

			if (screenSize == null) {
				screenSize = new Point();
			}

			if (context != null) {
				WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
				display = wm.getDefaultDisplay();
				display.getMetrics(displayMetrics);

				// Older platforms lack Display.getSize, so the deprecated width and height getters
				// are used there.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					display.getSize(screenSize);
				} else {
					screenSize.x = display.getWidth();
					screenSize.y = display.getHeight();
				}
			}

			return screenSize;
		}

		/**
		 * Adds a sizeId parameter chosen by placement and screen density: for grid placement on
		 * density index 2, DEVICE_CODE[1][2] is 8, so img.png becomes img.png?sizeId=8, and a URL
		 * that already has a query gets &sizeId=8 instead. A negative placement or a null URL
		 * returns the URL unchanged.
		 */
		public static String getIconUrl(int placement, String url) {
			int iconCode = getIconCode(placement);

			if (iconCode >= 0 && url != null) {
				// Append a size ID to the image url.
				if (url.indexOf('?') > 0) {
					url += "&sizeId=";

				} else {
					url += "?sizeId=";
				}
				url += iconCode;
			}
			return url;
		}

		/**
		 * Placement picks the row and the cached density index the column; a negative placement
		 * gives -1, which getIconUrl reads as no size.
		 */
		private static int getIconCode(int placement) {
			int iconCode = -1;
			if (placement >= 0) {
				iconCode = DEVICE_CODE[placement][getScreenDensity()];
			}
			return iconCode;
		}

		// Size ids indexed by placement and screen density index
		private static final int[][] DEVICE_CODE = { { 1, 4, 7, 14 }, { 2, 5, 8, 15 }, { 3, 6, 9, 15 }, { 12, 11, 16, 8 } };
		/**
		 * Caches the density column after the first lookup; -1 means not yet computed.
		 */
		private static int mScreenDensity = -1;

		private static int getScreenDensity() {
			final int LDPI = 0;
			final int MDPI = 1;
			final int HDPI = 2;
			final int XHDPI = 3;
			if (mScreenDensity > -1) {
				return mScreenDensity;
			}

			// Maps densityDpi to a column from 0 to 3: DENSITY_MEDIUM gives 0, DENSITY_HIGH 1,
			// DENSITY_TV and 320 give 2, and 480 gives 3. Other values above 480 give 3, above 320
			// give 2, and the rest 0.
			switch (mDisplayMetrics.densityDpi) {
			case DisplayMetrics.DENSITY_MEDIUM:
				mScreenDensity = LDPI;
				break;
			case DisplayMetrics.DENSITY_TV:
			case UI.DENSITY_XHIGH:
				mScreenDensity = HDPI;
				break;
			case DisplayMetrics.DENSITY_HIGH:
				mScreenDensity = MDPI;
				break;
			case UI.DENSITY_XXHIGH:
				mScreenDensity = XHDPI;
				break;
			default:
				mScreenDensity = LDPI;
				if (mDisplayMetrics.densityDpi > UI.DENSITY_XXHIGH) {
					mScreenDensity = XHDPI;
				} else {
					if (mDisplayMetrics.densityDpi > UI.DENSITY_XHIGH) {
						mScreenDensity = HDPI;
					}
				}
				break;
			}
			return mScreenDensity;
		}

		/**
		 * Scales by the stored density and truncates toward zero: 10 dp at a density of 2.0 gives
		 * 20 px.
		 */
		public static int convertDpToPx(float dp) {
			return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, mDisplayMetrics);
		}

		/**
		 * Loads the URL into the view through AQuery with memory and file caching and a fade-in
		 * for network loads; rounding is given in dp and converted to pixels for the corner
		 * radius.
		 */
		public static void setImage(ImageView view, String url, int rounding) {
			AQuery aq = new AQuery(view);
			ImageOptions options = new ImageOptions();
			options.animation = AQuery.FADE_IN_NETWORK;
			options.memCache = true;
			options.fileCache = true;
			options.targetWidth = 0;
			options.fallback = 0;
			options.preset = null;
			options.ratio = 1;
			options.round = convertDpToPx(rounding);

			aq.image(url, options);
		}

		/**
		 * Filled by init from the play_video drawable; drawPlayOnBitmap and getBitmap both draw
		 * with it.
		 */
		private static Bitmap PLAY_VIDEO_ICON;
		public static Bitmap drawPlayOnBitmap(Bitmap bitmap) {
			return drawPlayOnBitmap(bitmap, PLAY_VIDEO_ICON);
		}

		// Draw a play icon on the otherwise unchanged bitmap.
		private static Bitmap drawPlayOnBitmap(Bitmap bitmap, Bitmap playImage) {
			Canvas originalCanvas;
			Bitmap returnBitmap = bitmap;
			
			// A mutable bitmap is drawn on in place, so the caller's bitmap changes and is also
			// returned; an immutable one is copied and the copy is returned.
			if (bitmap.isMutable()) {
				originalCanvas = new Canvas(bitmap);

			} else {
				// If the supplied bitmap is not mutable, make a mutable copy 
				// and draw on it instead so that a play symbol can be added.
				Bitmap mutable = bitmap.copy(bitmap.getConfig(), true);
				returnBitmap = mutable;
				originalCanvas = new Canvas(mutable);
			}
			// Centers the icon with integer halves: a 200x100 bitmap and a 40x40 icon put its
			// top-left corner at 80,30.
			originalCanvas.drawBitmap(playImage, bitmap.getWidth() / 2 - playImage.getWidth() / 2, bitmap.getHeight() / 2 - playImage.getHeight() / 2, null);
			
			return returnBitmap;
		}
		
		/**
		 * Resolves the two dimension resource ids to pixel sizes and hands them to the float
		 * overload.
		 */
		public static Bitmap getBitmap(Resources resources, Bitmap bitmap, int dimensionX, int dimensionY, boolean hasPlay) {
			float maxWidth = resources.getDimension(dimensionX);
			float maxHeight = resources.getDimension(dimensionY);
			return getBitmap(bitmap, maxWidth, maxHeight, hasPlay);
		}
		
		/**
		 * Fits to maxWidth first and shrinks only when the height overflows: 400x300 into 200x100
		 * first gives 200x150, then the height ratio 0.667 cuts it to 133x100. A smaller source is
		 * scaled up to maxWidth. With hasPlay, the play icon is drawn on the scaled result.
		 */
		public static Bitmap getBitmap(Bitmap bitmap, float maxWidth, float maxHeight, boolean hasPlay) {
			float sizeWidth = maxWidth;
			float sizeHeight;
			Bitmap finalBitmap;

			// Scale to the desired width, then shrink both sides if the height exceeds the maximum
			sizeHeight = (bitmap.getHeight() * (sizeWidth / bitmap.getWidth()));
			float heightRatio = maxHeight / sizeHeight;
			if (heightRatio < 1.0f) {
				sizeHeight = maxHeight;
				sizeWidth *= heightRatio;
			}
			finalBitmap = Bitmap.createScaledBitmap(bitmap, (int)sizeWidth, (int)sizeHeight, false);

			if (hasPlay) {
				finalBitmap = drawPlayOnBitmap(finalBitmap, PLAY_VIDEO_ICON);
			}
			return finalBitmap;
		}
		
		public static void addShareButton(final SocialInfo socialInfo, AQuery aq, final FragmentActivity fragmentActivity, final JSONObject translationOverride) {
			addShareButton(socialInfo, aq, fragmentActivity, translationOverride, null, null);
		}
		
		/**
		 * Hides the share container when there is neither social info nor a share URL. Otherwise
		 * the label is shareTitle or, when that is null, the translated HtmlTextShareButtonText,
		 * and a click calls openShareIntent with the same arguments.
		 */
		public static void addShareButton(final SocialInfo socialInfo, AQuery aq, final FragmentActivity fragmentActivity, final JSONObject translationOverride, String shareTitle, final String shareUrl) {
			AQuery shareButton = aq.id(R.id.share_button_container);
			if (socialInfo == null && shareUrl == null) {
				shareButton.gone();
				
			} else {
				final String shareButtonText = shareTitle == null ? LocalizationManager.getInstance().getTranslatedString("HtmlTextShareButtonText", translationOverride, null) : shareTitle;
				shareButton.id(R.id.share_button_text).text(shareButtonText);


				shareButton.clicked(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						UI.openShareIntent(socialInfo, shareUrl, fragmentActivity, translationOverride);
					}
				});
			}
		}
		
		/**
		 * Records the share analytics event first, then starts either a plain view intent for
		 * shareUrl when socialInfo is null, or the chooser built by Social.parseShareData.
		 */
		public static void openShareIntent(SocialInfo socialInfo, String shareUrl, FragmentActivity fragmentActivity, JSONObject translationOverride) {
			IAnalytics analytics = Injector.getInstance().inject(IAnalytics.class);
			analytics.addGlobalAnalyticsRecord(new AnalyticsBuilderObject.Builder()
					.category(AnalyticsCategory.Category_Social)
					.action(AnalyticsAction.Action_SocialShare)
					.socialProviderType(AnalyticsSocialProviderType.Action_Share_Type_UnKnown)
					.build());
			
			Intent shareIntent;
			if (socialInfo == null) {
				shareIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(shareUrl));
				
			} else {
				shareIntent = Social.parseShareData(fragmentActivity, socialInfo, translationOverride);
			}
			fragmentActivity.startActivity(shareIntent);
		}
		
		/**
		 * Sets animations from the navigation type: types 2 and 5 slide, mirrored when the app
		 * data is right-to-left, type 3 fades, and any other type leaves the transaction's
		 * animations as they were. It must run before the transaction's add or replace steps for
		 * them to take effect.
		 */
		public static void setTransactionAnimByNav(FragmentTransaction fragmentTransaction) {
			final INavigationProvider navigationProvider = Injector.getInstance().inject(INavigationProvider.class);
			switch (navigationProvider.getNavigationType()) {
			case 2:
			case 5:
				IAppData appData = Injector.getInstance().inject(IAppData.class);
				if (appData.isRtl()) {
					// rtl layout
					fragmentTransaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right, R.anim.slide_in_right, R.anim.slide_out_left);
				} else {
					// ltr layout
					fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
				}
				break;
			case 3:
				fragmentTransaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out);
				break;
			default:
				break;
			}
			
		}

		/**
		 * A zero color returns null; otherwise the gradient runs from the color to transparent,
		 * starting at the right edge for right-to-left layouts and at the left edge otherwise.
		 */
		public static Drawable createDrawableForScreenDivider(int backgroundColor, boolean isRtl) {
			Drawable d = null;
			if (backgroundColor != 0) {
				d = new GradientDrawable(isRtl ? GradientDrawable.Orientation.RIGHT_LEFT : GradientDrawable.Orientation.LEFT_RIGHT, new int[] { backgroundColor, 0});
			}
			return d;
		}


		/** @param htmlSource The html content to wrap with custom style.
		 * @return A string that represents the modified html source. */
		public static String wrapHTMLWithStyle(Resources res, String htmlSource, boolean isRtl, String simpleTextTag, String linkTextTag) {
			// Blank input is returned as is. Otherwise the source is wrapped in an html document
			// whose transparent body carries the text color and title text size, with dir=rtl when
			// asked, and links get the link color. Blank tags fall back to clr_contTypeA_txt and
			// clr_contTypeA_lnkTxt.
			if (!Strings.isBlankString(htmlSource)) {
				
				String textColor;
				String linkTextColor;
				StringBuilder style;
				
				if (Strings.isBlankString(simpleTextTag)) {
					simpleTextTag = "clr_contTypeA_txt";
				}
				
				if (Strings.isBlankString(linkTextTag)) {
					linkTextTag = "clr_contTypeA_lnkTxt";
				}
				
				// If either color lookup throws, the body gets no text color and links fall back
				// to 0000FF.
				try {
					linkTextColor = Color.getRGBColorForTag(linkTextTag);
					textColor = Color.getRGBColorForTag(simpleTextTag);
					
					// Apply default color palette
					style = new StringBuilder();
					// The leading semicolon separates this rule from the background-color rule the
					// body style already starts with.
					style.append("; color: #").append(textColor);
					
				} catch (Exception er) {
					//Exception occurred while converting the color to RGB format
					Log.e("Utils.UI", "Error during color conversion: ",er);
					style = new StringBuilder();
					linkTextColor = "0000FF";
				}

				// Expects the dimension string to end in a two-letter unit: 16.0sp is cut to 16.0
				// and written as font-size: 16.0px.
				int textSizeStringLength = res.getString(R.dimen.text_title_size_1).length();
				String textSizeDimesion = res.getString(R.dimen.text_title_size_1);
				float textSizeDimensionFloat = Float.parseFloat(textSizeDimesion.substring(0, textSizeStringLength-2));
				style.append("; font-size: ").append(textSizeDimensionFloat).append("px");
				
				StringBuilder fullhtml = new StringBuilder();
				fullhtml.append("<html");
				
				if (isRtl) {
					fullhtml.append( " dir=rtl");
				}
				// Every "<a " in the source is rewritten with an inline color style, so links take
				// the link color rather than the text color.
				fullhtml.append( "><head/>")
	            .append("<body style=\"background-color: rgba(0, 0, 0, 0.00)")
	            .append(style)//Background color
	            .append("\">")
	            .append(htmlSource.replaceAll("<a ", 
	            		"<a style=\"color: #" + linkTextColor + "\""))//link text color
	            .append( "</body></html>" );
				
				return fullhtml.toString();
			}
			return htmlSource;
		}
		
		/**
		 * Walks the whole view tree depth-first and rewrites every String tag by plain substring
		 * replacement: clr_contTypeA_txt with contTypeA replaced by contTypeB becomes
		 * clr_contTypeB_txt. Non-string tags are left alone.
		 */
		public static void changeContType(View parentView, String conTypeFrom, String conTypeTo) {
			Object tag = parentView.getTag();

			if (tag != null && tag instanceof String) {
				String tagString = (String)parentView.getTag();
				tagString = tagString.replace(conTypeFrom, conTypeTo);

				parentView.setTag(tagString);
			}

			if (parentView instanceof ViewGroup) {
				ViewGroup child = (ViewGroup)parentView;
				int count = child.getChildCount();
				for (int i = 0 ; i < count ; i++) {
					changeContType(child.getChildAt(i), conTypeFrom, conTypeTo);
				}
			}

		}
		
		/**
		 * Tints both the determinate and indeterminate drawables with a MULTIPLY filter, skipping
		 * any that are null; a null bar is ignored.
		 */
		public static void setProgressBarProgressColor(ProgressBar progressBar, int newColor) {
			if (progressBar != null) {
				Drawable drawable = progressBar.getProgressDrawable();
				if (drawable != null) {
					drawable.setColorFilter(newColor, PorterDuff.Mode.MULTIPLY);
				}
				
				drawable = progressBar.getIndeterminateDrawable();
				if (drawable != null) {
					drawable.setColorFilter(newColor, PorterDuff.Mode.MULTIPLY);
				}
			}
		}
	}

	public static class Color {
		public static final int DEGREES = 360;

		/**
		 * Converts the layout's default color for the tag into a six-digit hex string without #; a
		 * blank tag returns #999999 instead.
		 */
		private static String getRGBColorForTag(String tag) {
			int color;

			if (!Strings.isBlankString(tag)) {
				color = LayoutApplier.getInstance().getDefaultBgColorForTag(tag);
				return colorToRGB(color);

			} else {
				return "#999999";
			}
		}

		private static String colorToRGB(int color) {
			float[] hsl = new float[3];

			android.graphics.Color.colorToHSV(color, hsl);

			// colorToHSV gives hue in degrees from 0 to 360, so it is divided by DEGREES into the
			// 0 to 1 range hsvToRgb expects; the array holds hue, saturation and value.
			return hsvToRgb((hsl[0] / DEGREES), hsl[1], hsl[2]);
		}

		/**
		 * Hue times 6 picks one of six sectors and f is the position inside it. Pure red, hue 0
		 * with saturation and value 1, lands in sector 0 with t and p both 0 and gives ff0000. A
		 * hue that puts h outside 0 to 5, such as 1.0, falls to the default and throws.
		 */
		public static String hsvToRgb(float hue, float saturation, float value) {
			int h = (int)(hue * 6);
			float f = hue * 6 - h;
			float p = value * (1 - saturation);
			float q = value * (1 - f * saturation);
			float t = value * (1 - (1 - f) * saturation);
			String result;
			switch (h) {
			case 0:
				result = rgbToString(value, t, p);
				break;
			case 1:
				result = rgbToString(q, value, p);
				break;
			case 2:
				result = rgbToString(p, value, t);
				break;
			case 3:
				result = rgbToString(p, q, value);
				break;
			case 4:
				result = rgbToString(t, p, value);
				break;
			case 5:
				result = rgbToString(value, p, q);
				break;
			default:
				throw new RuntimeException(
						"Something went wrong when converting from HSV to RGB. Input was " + hue + ", " + saturation + ", " + value);
			}
			return result;
		}

		public static String rgbToString(float r, float g, float b) {
			// Scales each channel by 256 before truncating, so 0.5 gives 128, hex 80, and a full
			// 1.0 gives 256, hex 100, which validateRGB turns into ff.
			String rs = Integer.toHexString((int)(r * 256.0f));
			String gs = Integer.toHexString((int)(g * 256.0f));
			String bs = Integer.toHexString((int)(b * 256.0f));
			rs = validateRGB(rs);
			gs = validateRGB(gs);
			bs = validateRGB(bs);

			return rs + gs + bs;
		}

		/**
		 * Two-digit hex passes through and 100 becomes ff; null or any other string gives 00.
		 */
		private static String validateRGB(String RGBCode) {
			if (RGBCode != null) {
				if (RGBCode.equals("100"))// case of 100 return default ff
				{
					return "ff";

				} else if (RGBCode.length() == 2) {
					return RGBCode;
				}
			}

			return "00";
		}
	}

	public static class Social {
		/**
		 * Package names of apps that answer a mailto send intent, built on the first
		 * parseShareData call and kept for the life of the process.
		 */
		static List<String> EMAIL_APPS = null;

		private static void buildEmailApps(Context context) {
			if (EMAIL_APPS == null) {
				// An empty list, not null, is stored when no mail app is found, so the query is
				// not repeated on later calls.
				Intent mailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(Navigation.MAILTO_PREFIX));
				List<ResolveInfo> mailResInfo = context.getPackageManager().queryIntentActivities(mailIntent, 0);
				EMAIL_APPS = new ArrayList<String>();

				if (!mailResInfo.isEmpty()) {
					for (ResolveInfo info : mailResInfo) {
						String packageName = info.activityInfo.packageName;
						if (!Strings.isBlankString(packageName)) {
							EMAIL_APPS.add(packageName);
						}
					}
				}
			}
		}

		/**
		 * Builds a chooser with one text/plain send intent per app that can take one, each
		 * carrying text shaped for that app; returns null when no app handles text/plain. The
		 * first targeted intent becomes the chooser's target and the rest are offered as extra
		 * initial intents.
		 */
		public static Intent parseShareData(Context context, SocialInfo socialInfo, JSONObject translationOverride) {
			buildEmailApps(context);

			List<Intent> targetedShareIntents = new ArrayList<Intent>();

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(shareIntent, 0);

			Intent chooserIntent = null;
			CharSequence extraTextSpanned = null;
			String link = socialInfo.getUrl();
			String title = socialInfo.getTitle();

			if (!resInfo.isEmpty()) {
				String extraText = socialInfo.getEmailBody();
				// The link is added after a blank line only when the email body does not already
				// contain it; with no body the link alone becomes the text.
				if (!Strings.isBlankString(link)) {
					if (extraText == null) {
						extraText = link;

					} else if (!extraText.contains(link)) {
						if (!Strings.isBlankString(extraText)) {
							extraText += "\n\n";
						}
						extraText += link;
					}
				}
				// The brand trailer is added before tag stripping, so the HTML removal below
				// covers it too.
				extraText += getApplicationBrandText();

				extraText = Strings.stripHTMLTags(extraText);

				for (ResolveInfo info : resInfo) {
					String packageName = info.activityInfo.packageName;
					Intent targetedShareIntent = new Intent(Intent.ACTION_SEND);
					targetedShareIntent.setType("text/plain");
					targetedShareIntent.setPackage(packageName);

					// Two package names get their own text and every other package falls to the
					// generic branch. The first branch below uses getTwitterTitle, adding the link
					// after a space unless the title already holds an http or https address, or
					// using the link alone when the title is blank.
					if (packageName.contains("com.facebook.katana") || packageName.contains("com.twitter.android")) {
						if (packageName.contains("com.twitter")) {
							String extraTextTwitter = socialInfo.getTwitterTitle();
							if (!Strings.isBlankString(extraTextTwitter)) {
								if (!extraTextTwitter.contains("http://") && !extraTextTwitter.contains("https://")) {
									extraTextTwitter += " " + link;
								}

							} else {
								extraTextTwitter = link;
							}
							targetedShareIntent.putExtra(Intent.EXTRA_TEXT, extraTextTwitter);

							targetedShareIntent.putExtra(Intent.EXTRA_SUBJECT, socialInfo.getTwitterFrom());
							targetedShareIntent.putExtra(Intent.EXTRA_TITLE, socialInfo.getTwitterTitle());

							targetedShareIntents.add(targetedShareIntent);

						}
						else if (!Strings.isBlankString(link) && !link.contains("fbcdn.net") && !link.contains("facebook.com/photo")) {
							// This package receives only the link, and only when the link is
							// non-blank and matches neither excluded pattern; otherwise no intent
							// is added for it.
							targetedShareIntent.putExtra(Intent.EXTRA_TEXT, link);
							targetedShareIntent.putExtra(Intent.EXTRA_SUBJECT, socialInfo.getEmailSubject());
							targetedShareIntent.putExtra(Intent.EXTRA_TITLE, title);

							targetedShareIntents.add(targetedShareIntent);
						}

					} else {
						// Mail apps get the spanned HTML version of the text, built on first need
						// and reused; other apps get the stripped plain string.
						if (EMAIL_APPS.contains(packageName)) {
							if (extraTextSpanned == null) {
								extraTextSpanned = Strings.getEmailContent(extraText);
							}
							targetedShareIntent.putExtra(Intent.EXTRA_TEXT, extraTextSpanned);
						} else {
							targetedShareIntent.putExtra(Intent.EXTRA_TEXT, extraText);
						}
						targetedShareIntent.putExtra(Intent.EXTRA_SUBJECT, socialInfo.getEmailSubject());
						targetedShareIntent.putExtra(Intent.EXTRA_TITLE, title);

						targetedShareIntents.add(targetedShareIntent);
					}
				}

				String chooserTitle = socialInfo.getDialogTitle(translationOverride);
				
				// remove(0) takes the first targeted intent out so it is not listed again among
				// the initial intents.
				chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), chooserTitle);
				chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[] {}));
			}

			return chooserIntent;
		}
	}
}
