/*
 * Loads the app's configuration in stages and reports the outcome to registered observers.
 * initialAppEngine fetches the service map on a new thread, and setAppId adds default URL
 * parameters; loadAMS goes ahead only once both of these are done, so whichever finishes second
 * starts it. A successful AMS response starts the template (colors) and translation requests in
 * parallel. colorFinished and translationFinished each mark their own flag, and the one that finds
 * the other already finished runs createApp, which configures services, localization, layout
 * colors, navigation, app data and ads, then notifies observers. Every failure sets a stage flag
 * to SERVICE_FAILED and notifies ACTION_ERROR_LOADING, and startRetryProcess restarts from the
 * stage that failed.
 */
package com.zalnovio.app.data.initialization;

import android.content.Context;

import com.zalnovio.app.Analytics.AnalyticsBuilderObject;
import com.zalnovio.app.Analytics.IAnalytics;
import com.zalnovio.app.Analytics.IAnalytics.AnalyticsAction;
import com.zalnovio.app.Analytics.IAnalytics.AnalyticsCategory;
import com.zalnovio.app.DeviceSettings;
import com.zalnovio.app.EnvironmentSettings;
import com.zalnovio.app.LocalizationManager;
import com.zalnovio.app.ParseUtils;
import com.zalnovio.app.Utils;
import com.zalnovio.app.ads.IAdManager;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.PreferencesWrapper;
import com.zalnovio.app.core.services.CallBack;
import com.zalnovio.app.core.services.IServiceMap;
import com.zalnovio.app.core.services.IServices;
import com.zalnovio.app.core.services.UrlGenerator;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.data.INavigationProvider;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.layout.LayoutApplier.ColorApplier;
import com.zalnovio.app.layout.LayoutParser;
import com.facebook.AppEventsLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppEngine {

	private static final String TAG = "AppEngine";
	
	/**
	 * Stage states for the four flag fields below. An int field defaults to 0, which equals
	 * SERVICE_RUNNING, so every stage reads as running until something sets it.
	 */
	private static final int SERVICE_RUNNING = 0;
	private static final int SERVICE_FINISHED = 1;
	private static final int SERVICE_FAILED = 2;
	
	/**
	 * Action codes passed to observers; the last one sent is kept in mLastAction and replayed to
	 * observers that register later.
	 */
	private static final int ACTION_NONE = 0;
	private static final int ACTION_FINISHED_UPLOAD_DATA = 1;
	private static final int ACTION_ERROR_LOADING = 2;

	/**
	 * Service keys handed to IServices.executeService, one for each remote request this class
	 * makes.
	 */
	private static final String AMS_GET_KEY = "AMS_APP_GET";
	private static final String AMS_APP_STYLE_KEY = "AMS_APP_STYLE_GET";
	private static final String AMS_TRANSLATION_KEY = "AMS_TRANSLATION_GET";
	private static final String AMS_TRANSLATION_PRODUCT = "mobile.client,mobile.localeFormat";
	
    private static AppEngine instance;
	
	/**
	 * Lock that guards the changed flag and the copy of the observer list taken in
	 * notifyObservers.
	 */
	private final Object MUTEX= new Object();
	
    private Context mContext;
	
	private String mAppId;
	private String mAppVersion;
	private String mServiceMapUrl;
	private JSONObject mAms;
	private JSONObject mLocalizationJson;
	private JSONObject mTemplateJson;
	/**
	 * When true, the AMS request passes 2 instead of 1 as executeService's fourth argument; the
	 * style and translation requests always pass 1.
	 */
	private boolean mForceNetworkOnAms = false;
	private int mLastAction = ACTION_NONE;
	
	/**
	 * Gate for loadAMS: it must be SERVICE_FINISHED before the AMS request starts; resetAppId puts
	 * it back to running.
	 */
	private int setAppIdFinished;
	/**
	 * Set to SERVICE_FAILED for service map, AMS and createApp failures, so a retry restarts the
	 * whole chain from the service map.
	 */
	private int serviceMapLoaded;
	private int colorServiceFlag;
	private int translationServiceFlag;
	private List<AppEngineObserver> mObservers;
	/**
	 * notifyObservers sends nothing unless this is true; each caller sets it just before
	 * notifying, and notifyObservers clears it.
	 */
	private boolean changed;
	private boolean mWebPlatformFinishedLoading;
    private boolean mShouldLoadWebView;
	
	/**
	 * Creates the single engine on the first call; later calls return the same object, so all
	 * state below is shared app-wide.
	 */
	public static AppEngine getInstance() {
        if (instance == null) {
            instance = new AppEngine();
        }
        return instance;
    }
	
	/**
	 * Initializes the data used by the various methods and starts loading the service map
	 * 
	 * @param context
	 * @param appVersion
	 * @param serviceMap Url
	 */
	public void initialAppEngine(Context context, String appVersion, String serviceMap) {
		// Must run before registerObserver, because mObservers is only created here.
		this.mContext = context;
		this.mAppVersion = appVersion;
		this.mServiceMapUrl = serviceMap;
		mObservers = new ArrayList<AppEngineObserver>();
		mWebPlatformFinishedLoading = false;
		mShouldLoadWebView = false;
		
		// The service map fetch runs on a new thread, so this method returns at once.
		new Thread(new Runnable(){
			public void run() {
				loadServiceMap();
			}
		}).start();
		
	}

	/**
	 * This method will retrieve the service map and then try to load the ams
	 */
	private void loadServiceMap() {
		serviceMapLoaded = SERVICE_RUNNING;
		IServiceMap serviceMapRetriever = Injector.getInstance().inject(IServiceMap.class);
		
		// The returned map is not read here; success only opens the second gate of loadAMS, which
		// still waits for setAppId.
		serviceMapRetriever.getServiceMap(mServiceMapUrl, new CallBack<JSONObject>() {
			
			@Override
			public void success(JSONObject result) {
				serviceMapLoaded = SERVICE_FINISHED;
				loadAMS();
			}
			
			@Override
			public void fail(String result) {
				// A failed service map is reported as a loading error; startRetryProcess sees
				// SERVICE_FAILED and fetches it again.
				serviceMapLoaded = SERVICE_FAILED;
				changed = true;
				notifyObservers(ACTION_ERROR_LOADING);
				Utils.Log.e(TAG, "Error while trying to load the service map");
			}
		});
	}

	/**
	 * This method is called to reset all the flag related to appId. 
	 */
	public void resetAppId() {
		// The next loadAMS call returns early until setAppId runs again, and observers registered
		// now get no replayed result, because notifyObserver ignores ACTION_NONE.
		setAppIdFinished = SERVICE_RUNNING;
		mLastAction = ACTION_NONE;
	}
	
	public void setForceNetworkOnAms(boolean doForce) {
		mForceNetworkOnAms = doForce;
	}
	
	/**
	 * This function will set the appId used to make the AMS call
	 * 
	 * @param appId
	 */
	public synchronized void setAppId(String appId) {
		mAppId = appId;
		
		// These values become default parameters on every URL built by UrlGenerator; UDID is added
		// only when a stored device_udid exists.
		JSONObject defaultValues = new JSONObject();
		try {
			defaultValues.put("appId",mAppId);
			defaultValues.put("appVersion",mAppVersion);
			
			String udid = PreferencesWrapper.getStringValue("device_udid", null);
			if (udid != null) {
				defaultValues.put("UDID", udid);
			}
			
		} catch (JSONException e) {
			Utils.Log.e(TAG, "Json Put Error");
		}
		
		Utils.setApplicationVersion(mAppVersion);
		
		UrlGenerator.getInstance().addDefaultParams(defaultValues);
		
		// Marked finished before calling loadAMS, which returns early if the service map has not
		// arrived yet; the service map callback then calls loadAMS again.
		setAppIdFinished = SERVICE_FINISHED;
		loadAMS();
	}
	
	/**
	 * This method will make the call to the AMS service and when will load with success will call the method to load 
	 * colors and translation from the AMS
	 */
	private void loadAMS() {
		
		// Both gates must be open. Example: setAppId runs first while the map is still loading, so
		// this call stops at the second check; the map's success callback later calls loadAMS and
		// both checks pass.
		if (setAppIdFinished != SERVICE_FINISHED) {
			Utils.Log.i(TAG, "loadAMS - There's still no app id to load app");
			return;
		}
		
		else if (serviceMapLoaded != SERVICE_FINISHED) {
			Utils.Log.i(TAG, "loadAMS - There's still no service map");
			return;
		}
		
		// The AMS request is started on another thread, so setAppId and the service map callback
		// do not wait for it.
		new Thread(new Runnable() {
			public void run() {
				JSONObject listParams = new JSONObject();
				
				try {
					listParams.put("appId",mAppId);
					listParams.put("deviceType", DeviceSettings.getDeviceType());
					listParams.put("appVersion",mAppVersion);
				} catch (JSONException e) {
					Utils.Log.e(TAG, "Error while trying to put params for AMS service");
				} 
				
				try {
					// Taken before the request, so the loading time sent to analytics covers the
					// whole AMS round trip up to the success callback.
					final long startTime = System.currentTimeMillis();
					IServices serviceFetcher = Injector.getInstance().inject(IServices.class);
					serviceFetcher.executeService(AMS_GET_KEY , listParams, new CallBack<JSONObject>() {
						public void success(JSONObject result) {
							
							AnalyticsBuilderObject analyticsBuilderObject = new AnalyticsBuilderObject.Builder().
									category(AnalyticsCategory.Category_Nav).
									action(AnalyticsAction.Action_FirstLoad).
									loadingTime(System.currentTimeMillis() - startTime).build();
							Injector.getInstance().inject(IAnalytics.class).addGlobalAnalyticsRecord(analyticsBuilderObject);
							
							// A null result changes no flag and sends no notification.
							if (result != null) {
								mAms = result.optJSONObject("data");
								
								if (mAms != null) {
									// Both flags go back to running before the two requests start,
									// so createApp waits for fresh results from both.
									colorServiceFlag = SERVICE_RUNNING;
									translationServiceFlag = SERVICE_RUNNING;
									loadTemplate(mAms);
									loadTranslation(mAms);
								} 
								else {
									// A response without "data" is recorded against the service
									// map stage, so a retry starts again from the service map.
									serviceMapLoaded = SERVICE_FAILED;
									changed = true;
									notifyObservers(ACTION_ERROR_LOADING);
								}
							}
						}

						public void fail(String result) {
							Utils.Log.e(TAG, "Error while trying to load the AMS");
							serviceMapLoaded = SERVICE_FAILED;
							changed = true;
							notifyObservers(ACTION_ERROR_LOADING);
						}
					}, null, mForceNetworkOnAms ? 2 : 1 , null);
				}
				catch(Exception e) {
					Utils.Log.e(TAG, "Error while trying to execute AMS_APP_GET service", e);
					serviceMapLoaded = SERVICE_FAILED;
					changed = true;
					notifyObservers(ACTION_ERROR_LOADING);
				}
			}
		}).start();
	}

	/**
	 * This method is called to retrieve the JSON template used to apply the colors inside the UI elements of the application
	 * 
	 * @param ams
	 */
	private void loadTemplate(JSONObject ams) {
		// A blank styleTemplateId means the template embedded in the AMS layout is used as is, and
		// colorFinished runs at once on this thread; otherwise the template is fetched through
		// AMS_APP_STYLE_GET.
		JSONObject layout = ams.optJSONObject("layout");
		JSONObject template = layout.optJSONObject("template");
		
		String styleTemplateId = template.optString("styleTemplateId");
		
		if (Utils.Strings.isBlankString(styleTemplateId)) {
			mTemplateJson = template;
			colorFinished();
		}
		else {
			JSONObject listParams = new JSONObject();
			
			try {
				listParams.put("styleTemplateId",styleTemplateId);
			} catch (JSONException e) {
				Utils.Log.e(TAG, "Error while trying to put params for AMS service");
			}
			
			try {
				IServices serviceFetcher = Injector.getInstance().inject(IServices.class);
				serviceFetcher.executeService(AMS_APP_STYLE_KEY , listParams, new CallBack<JSONObject>() {
					public void success(JSONObject result) {
						if (result != null) {
							mTemplateJson = result.optJSONObject("data");
							colorFinished();
						}
						else {
							colorServiceFlag = SERVICE_FAILED;
							changed = true;
							notifyObservers(ACTION_ERROR_LOADING);
						}
					}
	
					public void fail(String result) {
						Utils.Log.e(TAG, "Failed to execute service AMS_APP_STYLE_GET");
						colorServiceFlag = SERVICE_FAILED;
						changed = true;
						notifyObservers(ACTION_ERROR_LOADING);
					}
				}, null, 1 , null);
			}
			catch(Exception e) {
				Utils.Log.e(TAG, "Error while trying to execute AMS_APP_STYLE_GET service");
				e.printStackTrace();
				colorServiceFlag = SERVICE_FAILED;
				changed = true;
				notifyObservers(ACTION_ERROR_LOADING);
			}
		}
	}
	
	/**
	 * This method is called to retrieve the Localization JSONObject used to translate all the leables inside the app
	 * 
	 * @param ams
	 */
	private void loadTranslation(JSONObject ams) {
		// The culture from the AMS meta block picks which translations are fetched, together with
		// the fixed product list and the device type.
		JSONObject metaObject = ams.optJSONObject("meta");
		final String culture = metaObject.optString("culture");
		
		JSONObject listParams = new JSONObject();
		
		try {
			listParams.put("product", AMS_TRANSLATION_PRODUCT);
			listParams.put("culture",culture);
			listParams.put("deviceType", DeviceSettings.getDeviceType());
		} catch (JSONException e) {
			Utils.Log.e(TAG, "Error while trying to put params for AMS_TRANSLATION service");
		} 
		
		try {
			IServices serviceFetcher = Injector.getInstance().inject(IServices.class);
			serviceFetcher.executeService(AMS_TRANSLATION_KEY , listParams, new CallBack<JSONObject>() {
				public void success(JSONObject result) {
					if (result != null) {
						mLocalizationJson = result.optJSONObject("data");
						translationFinished();
					}
					else {
						translationServiceFlag = SERVICE_FAILED;
						changed = true;
						notifyObservers(ACTION_ERROR_LOADING);
					}
				}

				public void fail(String result) {
					Utils.Log.e(TAG, "Failed to execute service AMS_TRANSLATION_GET");
					translationServiceFlag = SERVICE_FAILED;
					changed = true;
					notifyObservers(ACTION_ERROR_LOADING);					
				}
			}, null, 1 , null);
		}
		catch(Exception e) {
			Utils.Log.e(TAG, "Error while trying to execute AMS_TRANSLATION_GET service", e);
			translationServiceFlag = SERVICE_FAILED;
			changed = true;
			notifyObservers(ACTION_ERROR_LOADING);
		}
	}
	
	/**
	 * This method is called only when AMS, Colors and Translations services are finished well
	 * There's no place in the code that this method is called without being inside the two translationFinished and colorFinished 
	 * @throws JSONException 
	 */
    private void createApp() throws JSONException {
    	
    	// getJSONObject throws when "settings" is missing; colorFinished or translationFinished
    	// log it and report a loading error to observers.
    	JSONObject settings = mAms.getJSONObject("settings");
    	
    	//get Facebook data
    	JSONObject social = mAms.optJSONObject("social");
    	// Both values stay empty unless the AMS carries a social.facebook block, which also gates
    	// the first-install event below.
    	String facebookAppId = null;
    	boolean isToPostEvents = false;
    	if (social != null) {
    		JSONObject facebookObject = social.optJSONObject("facebook");
    		if (facebookObject != null) {
   				// The token from settings is stored only when no access_token is saved yet, so an
   				// existing token is kept.
   				String access_token = PreferencesWrapper.getStringValue("access_token", null);
   				if (access_token == null) {
   					PreferencesWrapper.saveString("access_token", ParseUtils.getStringValueNotNull(settings, "fbAccessToken"), false);
        		}
   				facebookAppId = ParseUtils.getStringValueNotNull(facebookObject, "appId");
    			PreferencesWrapper.saveString("facebook_app_id", facebookAppId, false);
    			PreferencesWrapper.commit();
    			isToPostEvents = facebookObject.optBoolean("postEvents", false);
    		}
    	}
    	//report Facebook Ads events - just once in case of first install.
    	if (PreferencesWrapper.getBooleanValue("isFirstTimeInstall", true) && !Utils.Strings.isBlankString(facebookAppId) && isToPostEvents) {
   			sendFacebookAdsEvent(facebookAppId);
   			PreferencesWrapper.saveBoolean("isFirstTimeInstall", false, true);
   		}
    	
    	
    	//Create overrideServices Json from ams
    	JSONArray overrideServices = settings.getJSONArray("overrideServices");
    	
    	// Override services are installed before the data handoff at the end, so later service
    	// calls use them.
    	Injector.getInstance().inject(IServices.class).setOverrideServices(overrideServices);
    	
    	// Localization data is set and saved first, then the overrides from settings are applied
    	// on top of it.
    	LocalizationManager.getInstance().setLocalizationData(mLocalizationJson);
    	LocalizationManager.getInstance().saveTranslation(mContext);
    	JSONObject overrideTranslation = settings.optJSONObject("overrideTranslation");
    	LocalizationManager.getInstance().overrideTranslation(overrideTranslation);
    	
    	JSONObject layout = mAms.getJSONObject("layout");
		JSONObject colors = layout.getJSONObject("colorTheme");
		// replaceTemplateWithColors rewrites the template object in place and returns it, so
		// mTemplateJson itself ends up holding resolved colors.
		JSONObject colorTheme = ColorsEngine.replaceTemplateWithColors(mTemplateJson, colors);
		
		HashMap<String, HashMap<String,ColorApplier>> layoutColorsMap = LayoutParser.parse(colorTheme);
		
		if (colors != null) {
			HashMap<String, HashMap<String,ColorApplier>> customLayoutColors = null;
			
			// Custom colors come from a "layout" object inside the color theme and are resolved
			// against the same theme as the base template.
			JSONObject customColorObject = colors.optJSONObject("layout");

			if (EnvironmentSettings.getInstance().allowMock() && EnvironmentSettings.getInstance().overrideColors()) {
				//Used for overriding the custom colors in the AMS
				customColorObject = buildMockCustomColors();
			}
			
			if (customColorObject != null) {
				JSONObject customTemplateParsed = ColorsEngine.replaceTemplateWithColors(customColorObject, colors);
				customLayoutColors = LayoutParser.parse(customTemplateParsed);
			}
					
			if (customLayoutColors != null) {
				
				// Custom entries are merged into the base map one key at a time. Example: base key
				// X holds {a, b} and custom X holds {b, c}; X becomes {a, custom b, c}. A key that
				// exists only in the custom map is added whole.
				for(String key: customLayoutColors.keySet()) {
					HashMap<String, ColorApplier> originalColors = layoutColorsMap.get(key);
					HashMap<String, ColorApplier> customColors = customLayoutColors.get(key);
					
					if (originalColors == null) {
						layoutColorsMap.put(key, customColors);
					}
					else {
						for(String colorsKey: customColors.keySet()) {
							originalColors.put(colorsKey, customColors.get(colorsKey));
						}
					}				
				}
			}	
		}
		
		// The merged map is installed only after all custom overrides are in place.
		LayoutApplier.getInstance().setColorAppliersMap(layoutColorsMap);
		
		JSONObject defaultValues = new JSONObject();
		// globalAppId is added to the default URL parameters alongside those set in setAppId.
		defaultValues.put("globalAppId",mAms.optString("globalAppId"));
		
		UrlGenerator.getInstance().addDefaultParams(defaultValues);
		
		if (EnvironmentSettings.getInstance().allowMock()) {     		
    		JSONArray pages = mAms.optJSONArray("pages");
		}
		
		Utils.Log.i(TAG, "Setting application data");
		
		// App data is handed to navigation, app data and ad manager only after colors,
		// translations and services are configured.
		Injector.getInstance().inject(INavigationProvider.class).setNavigation(mAms.optJSONObject("layout"));			
    	Injector.getInstance().inject(IAppData.class).setData(mAms);
    	Injector.getInstance().inject(IAdManager.class).setData(mAms);
    	
    	// Must be set before notifyObservers, or the success notification is dropped.
    	changed = true;
		
		ReportUserLogin.getInstance(mContext).notifyLogin();
		
		notifyObservers(ACTION_FINISHED_UPLOAD_DATA);		
	}    
    
    /**
     * Used only when mock data is allowed and colors are overridden; a parse failure returns null,
     * and createApp then skips the custom color merge.
     */
    private JSONObject buildMockCustomColors() {
		JSONObject customColors = null;
		try {
			customColors = new JSONObject("{\n"+
										        "	contTypeB: {\n"+
										        "		rateIcn: {\n"+
										        "			type: \"icon\",\n"+
										        "			data: {\n"+
										        "				default: {\n"+
										        "					type: \"solid\",\n"+
										        "					color: \"#FF00FF00\" \n"+
										        "				},\n"+
										        "				selected: {\n"+
										        "					type: \"solid\",\n"+
										        "					color: \"#FFFF0000\"\n"+
										        "				}\n"+
										        "			}\n"+
										        "		}\n"+
										        "	}\n"+
										        "}");
		} catch (JSONException e) {
			//Do nothing - this is just mock data
		}

		return customColors;
	}

	/**
	 * Builds a fixed page description from a literal; returns null if parsing fails.
	 */
	private JSONObject getPDFReaderPage() {
    	JSONObject obj = null;
		try {
			obj = new JSONObject("{"+
								    "id: \"f33109e9-f06b-45e5-80e6-ae074525b359\","+
								    "label: \"QR Reader\","+
								    "icon: \"http://images.mobile.appservices.example/icon/external/?src=http%3A%2F%2Ficons.iconarchive.com%2Ficons%2Fvisualpharm%2Ficons8-metro-style%2F64%2FFile-Types-Pdf-icon.png\","+
								    "deviceIcon: null,"+
								    "type: \"3f9666a7-3fbb-428d-9149-7622ef126e26\","+
								    "version: null,"+
								    "minVersion: \"4.3.0.0\","+
								    "devicesMeta: {"+
								        "layouts: null,"+
								        "layout: null,"+
								        "pageLayout: -1,"+
								        "items: [ ]"+
								    "},"+
								    "meta: {"+
								        "layout: null,"+
						                "pageLayout: -1,"+
						                "items: [{"+
						                	"title: \"QR Reader\","+
									        "link: \"http://manuals.info.apple.com/MANUALS/1000/MA1595/en_US/ipad_user_guide.pdf\""+
						                "}]"+
								    "},"+
								    "displayDevices: 0,"+
								    "alias: \"PDF Reader\""+
								"}");
		} catch (JSONException e) {
			Utils.Log.e(TAG, "Building QRReader page: ", e);
		}
    	
    	return obj;
	}

	/**
	 * Passes the engine's stored context and the given app id to the Facebook AppEventsLogger.
	 */
	private void sendFacebookAdsEvent(String facebook_app_id) {
		AppEventsLogger.activateApp(mContext, facebook_app_id);	
	}

	/**
	 * Both this and translationFinished synchronize on the engine, so in one round the one that
	 * runs second sees the other flag finished and calls createApp. A JSONException from createApp
	 * is recorded against the service map stage, so a retry reloads everything.
	 */
	public synchronized void colorFinished() {
		colorServiceFlag = SERVICE_FINISHED;
		
		if (translationServiceFlag == SERVICE_FINISHED) {
			try {
				createApp();
			} catch (JSONException e) {
				Utils.Log.e(TAG, "Error while executing createApp function");
				serviceMapLoaded = SERVICE_FAILED;
				changed = true;
				notifyObservers(ACTION_ERROR_LOADING);
			}
		}
	}
	
	/**
	 * Mirror of colorFinished, with the roles of the two flags swapped.
	 */
	public synchronized void translationFinished() {
		translationServiceFlag = SERVICE_FINISHED;
		
		if (colorServiceFlag == SERVICE_FINISHED) {
			try {
				createApp();
			} catch (JSONException e) {
				Utils.Log.e(TAG, "Error while executing createApp function");
				serviceMapLoaded = SERVICE_FAILED;
				changed = true;
				notifyObservers(ACTION_ERROR_LOADING);
			}
		}
	}
	
	/**
	 * Throws on null and ignores duplicates. A new observer is told the last action at once on the
	 * caller's thread, so one that registers after loading has ended still learns the result.
	 */
	public void registerObserver(AppEngineObserver obj) {
		Utils.Log.i(TAG, "registerObserver - observer: " + obj);
		
		if(obj == null) throw new NullPointerException("Null Observer");
		if (mObservers.contains(obj) == false) {
			mObservers.add(obj);
			notifyObserver(obj, mLastAction);
		}
	}
	
	public void unregisterObserver(AppEngineObserver obj) {
		mObservers.remove(obj);
	}
	
	/**
	 * mLastAction is updated even when changed is false and nobody is notified, so later
	 * registrants can still receive this action.
	 */
	public void notifyObservers(int action) {
		Utils.Log.i(TAG, "notifyObservers - action: " + action );
		
		mLastAction = action;
		
		List<AppEngineObserver> observersLocal = null;
		//synchronization is used to make sure any observer registered after message is received is not notified
		synchronized (MUTEX) {
            if (!changed)
                return;
            // Observers are called on a copy, outside the lock, so a callback can unregister
            // itself without changing the list being walked.
            observersLocal = new ArrayList<AppEngineObserver>(this.mObservers);
            changed=false;
        }
		
        for (AppEngineObserver obj : observersLocal) {
        	notifyObserver(obj, action);
        }
	}
	
	/**
	 * Only the finished and error actions reach observers; ACTION_NONE and any other value do
	 * nothing.
	 */
	private void notifyObserver(AppEngineObserver observer, int action) {
		switch(action) {
		case ACTION_FINISHED_UPLOAD_DATA: 
			observer.updateFinishUploadData(); 
			break;
		case ACTION_ERROR_LOADING: 
			observer.appLoadingFailed(); 
			break;
		}	
	}
	
	/**
	 * A failed service map, AMS or createApp stage restarts the chain by calling loadServiceMap on
	 * the caller's thread. Otherwise only the failed color or translation request is repeated with
	 * the stored mAms, and its finish method runs createApp if the other stage is already done.
	 */
	public void startRetryProcess() {
		mLastAction = ACTION_NONE;
		
		if (serviceMapLoaded == SERVICE_FAILED) {
			serviceMapLoaded = SERVICE_RUNNING;
			loadServiceMap();
		}
		else {
			if (colorServiceFlag == SERVICE_FAILED) {
				colorServiceFlag = SERVICE_RUNNING;
				loadTemplate(mAms);
			}
			if (translationServiceFlag == SERVICE_FAILED) {
				translationServiceFlag = SERVICE_RUNNING;
				loadTranslation(mAms);
			}
		}
	}
	
	/**
	 * These two flags are only stored and returned; nothing else in this class reads them.
	 */
	public void setWebViewFinishedLoading(boolean flag) {
		mWebPlatformFinishedLoading = flag;
	}
	
	public void setShouldLoadWebView(boolean shouldLoad) {
		mShouldLoadWebView = shouldLoad;
	}
	
	public boolean getShouldLoadWebView() {
		return mShouldLoadWebView;
	}
	
	public boolean getWebPageFinishedLoading() {
		return mWebPlatformFinishedLoading;
	}
	
	/**
	 * Null until an AMS response with a data object arrives.
	 */
	public JSONObject getAms() {
		return mAms;
	}
	
	/**
	 * Null until the translation request succeeds.
	 */
	public JSONObject getLocalization() {
		return mLocalizationJson;
	}
	
	/**
	 * Null until the template is taken from the AMS or fetched.
	 */
	public JSONObject getTemplate() {
		return mTemplateJson;
	}
	
	public String getAppId() {
		return mAppId;
	}
	
	public String getAppVersion() {
		return mAppVersion;
	}
	
	public String getServiceMapUrl() {
		return mServiceMapUrl;
	}
	
	/**
	 * Callbacks may arrive on a background thread, since failures and results are reported from
	 * the threads that run the requests.
	 */
	public interface AppEngineObserver {
		public void updateFinishUploadData();
		public void appLoadingFailed();
	}
}
