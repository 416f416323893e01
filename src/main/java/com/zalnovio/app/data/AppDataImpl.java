/*
 * Parses the application JSON into in-memory app data: icon, label, link, version, brand, header,
 * RTL flag, background, pages, modules and the map display to use. setData is the single entry
 * point; it fills every field, reaching analytics and the navigation provider through the
 * Injector, page and module objects through PagesRegistery, and the map display through
 * MapFactory. All getters return what the last setData call stored, so pages, modules and the map
 * displayer stay null until setData has run. The constructor only records whether the manifest
 * carries a usable Maps v2 key, which setData later uses to pick the map state.
 */
package com.zalnovio.app.data;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.zalnovio.app.Analytics.IAnalytics;
import com.zalnovio.app.DeviceSettings;
import com.zalnovio.app.LocalizationManager;
import com.zalnovio.app.PagesRegistery;
import com.zalnovio.app.ParseUtils;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.fragments.nav.modules.IModule;
import com.zalnovio.app.pages.IController;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.map.IMapDisplay;
import com.zalnovio.app.pages.map.MapFactory;

import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppDataImpl implements IAppData {

	private static final String BG_IMG_KEY = "bgImage";

	// Settings section          
    private IBrand mAppBrand;
    private String mAmsVersion;
    private static final String AMS_VERSION_KEY = "version";
    
    // app meta
    private static final String APP_META_KEY = "meta";
    private static final String APP_ICON_KEY = "icon";
    private static final String APP_LABEL_KEY = "label";
    private static final String APP_SETTINGS_KEY = "settings";
    private static final String APP_LINK_KEY = "appHomeUrl";
    
    // google analytics
    private static final String GA_DATA_KEY = "ga";
    private static final String GA_DATA_TRACKID_KEY = "trckId";
    
    // brand settings
    private static final String BRAND_KEY = "brand";
    private static final String SHOW_APP_LINKS_KEY = "showAppLinks";
    private static final String BRAND_INFO_KEY = "info";
    private static final String PRIVACY_POLICY_KEY = "privacyPolicy";
    private static final String NAME_KEY = "name";
    private static final String LINK_KEY = "link";
    private static final String EULA_TYPE_KEY = "type";
    private static final String EULA_TEXT_KEY = "text";
    private static final String BANNER_KEY = "banner";
    private static final String BANNER_IMAGE_URL_KEY = "imageUrl";
    private static final String BANNER_REDIRECT_URL_KEY = "redirectUrl";
    
    public static final String TYPE_CALL_US = "308af5fa-e91b-d7e7-1926-acfea8f266dc",
    						   TYPE_MAIL_US = "ec79d314-f6aa-f396-a651-3f9b3344dd99";

    
    // header
    public static final int HEADER_TYPE_TEXT = 0,
    						HEADER_TYPE_IMAGE = 1,
    						HEADER_TYPE_TEXT_IMAGE = 2;
    
    private static final String HEADER_KEY = "header";
    private static final String HEADER_TYPE_KEY = "type";
    private static final String HEADER_CONTENT_KEY = "content";
    private static final String HEADER_IMAGE_URL_KEY = "imageUrl";
    private static final String HEADER_DISPLAY = "display";
    
    private static final String IS_RTL_KEY = "isRtl"; 
    private static final String PAGES_KEY = "pages";
    
    // modules
    private static final String MODULES_KEY = "modules";
    
    // map providers settings
    private static final int GOOGLE_PROVIDER_KEY = 0;
    
    // members
    private String mAppIcon;
    
    private String mAppLabel;
    
    private String mAppLink;
    
    
    private String mBackgroundImage;
    
    private boolean mIsRtl;
    
    private LinkedList<IPageData> mPagesArray;
    
    private HashMap<String, IModule> mModulesCollection;
    
    private IController mCurrentPageControllerInFoucs;
    
    private ApplicationHeader mAppHeader;
    
    private IMapDisplay mMapDisplayer;
    
    
    /**
     * Immutable brand values built once in setData from settings.brand and its info block; missing
     * strings arrive as empty strings.
     */
    private static class ApplicationBrand implements IBrand {
        
        private String mAppLink;
        private String mAppName;
        private boolean mShowAppLink;
        private String mEulaType;
        private String mEulaText;
        private String mBannerImageUrl;
        private String mBannerRedirectUrl;
        
        public ApplicationBrand(String name, String appLink, boolean showAppLink, String eulaType, String eulaText, String bannerImageUrl, String bannerRedirectUrl) {
            mAppLink = appLink;
            mAppName = name;
            mShowAppLink = showAppLink;
            mEulaType = eulaType;
            mEulaText = eulaText;
            mBannerImageUrl = bannerImageUrl;
            mBannerRedirectUrl = bannerRedirectUrl;
        }

        @Override
        public boolean showBrandLinks() {
            return mShowAppLink;
        }

        @Override
        public String getBrandName() {
            return mAppName;
        }

        @Override
        public String getBrandLink() {            
            return mAppLink;
        }

		@Override
		public String getImageUrl() {
			return mBannerImageUrl;
		}

		@Override
		public String getRedirectUrl() {
			return mBannerRedirectUrl;
		}

		@Override
		public String getEulaType() {
			return mEulaType;
		}

		@Override
		public String getEulaText() {
			return mEulaText;
		}
        
    }
    
    /**
     * Header values written directly by the enclosing setData; which of content and image URL are
     * filled depends on the type, so an image-only header leaves content null.
     */
    public static class ApplicationHeader implements IHeader {
        
    	private String mHeaderContent;
        private String mHeaderImageUrl; 
        private int mHeaderType;
        private int mHeaderDisplay;
        
        @Override
        public int getType() {
            return mHeaderType;
        }
        
        @Override
        public String getContent() {
            return mHeaderContent;
        }

		@Override
		public String getImageUrl() {
			return mHeaderImageUrl;
		}

		@Override
		public int getDisplay() {
			return mHeaderDisplay;
		}
    }
    
    private String mAppId;
    private boolean mHasMapsV2;
    
    /**
     * The manifest check runs once here because setData needs mHasMapsV2 when the providers
     * settings ask for map API version 2.
     */
    private AppDataImpl(Context context) {
    	this.mHasMapsV2 = mapsV2ManifestCheck(context);
    }
    
    /**
     * Only valid after setData has built the list; an index outside 0..size-1 throws
     * IndexOutOfBoundsException from LinkedList.get.
     */
    public IPageData getPageData(int index) {
        return mPagesArray.get(index);
    }
    
    /**
     * Linear scan that returns the first matching position, so with duplicate ids the earlier page
     * wins; a null pageId or no match yields -1.
     */
    @Override
    public int getPageIndexWithPageId(String pageId) {
    	int i;
    	for(i=0; i<this.mPagesArray.size(); i++) {
    		IPageData page = this.mPagesArray.get(i);
    		if (page != null) {
    			if (page.getId().equals(pageId)) {
        			return i;
        		}
    		}
    	}
    	return -1;
    }
    
	/**
	 * Same search as getPageIndexWithPageId but returns the page itself, or null when pageId is
	 * null or nothing matches.
	 */
	@Override
	public IPageData getPageData(String pageId) {
		IPageData result = null; 
		
		if ( pageId != null ) {
			for (IPageData page : mPagesArray) {
				if ( page != null && page.getId().equals( pageId ) ) {
					result = page;
					break;
				}
			}
		}
		return result;
	}
    
    @Override
    public void setData(JSONObject appDataJson) {
    	this.mAppIcon = ParseUtils.getStringValueNotNull(appDataJson, APP_ICON_KEY, "");
        this.mAppLabel = ParseUtils.getStringValueNotNull(appDataJson, APP_LABEL_KEY, "");
        // The home URL lives under "details"; without that object mAppLink keeps whatever it held
        // before.
        JSONObject detailsJson = appDataJson.optJSONObject("details");
        if (detailsJson != null) {
        	this.mAppLink = ParseUtils.getStringValueNotNull(detailsJson, APP_LINK_KEY, "");
        }
        
        // settings
        JSONObject appSettingsJson = appDataJson.optJSONObject(APP_SETTINGS_KEY);
        
        // map display state handed to MapFactory
        int mapState = 3;
        // Cleared on every parse so a JSON without settings or brand leaves getApplicationBrand
        // returning null rather than an older brand.
        this.mAppBrand = null;
        
        if ( appSettingsJson != null ) {
        	// analytics
        	JSONObject gaJsonObject = appSettingsJson.optJSONObject(GA_DATA_KEY);
        	if ( gaJsonObject != null ) {
        		String trckId = ParseUtils.getStringValueNotNull(gaJsonObject, GA_DATA_TRACKID_KEY, "");
        		// Analytics is configured only for a non-empty tracker id; the id is handed over
        		// in a map under "gaTrackerID".
        		if ( trckId.length() > 0) {
	        		HashMap<String, Object> analyticsParamsHashMap = new HashMap<String, Object>();
					analyticsParamsHashMap.put("gaTrackerID", trckId);
					Injector.getInstance().inject(IAnalytics.class).setData(analyticsParamsHashMap);
        		}
        	}
        	
        	// version
        	this.mAmsVersion = ParseUtils.getStringValueNotNull(appSettingsJson, AMS_VERSION_KEY, "");
        	
            // brand
            JSONObject appBrand = appSettingsJson.optJSONObject(BRAND_KEY);
            if (appBrand != null) {
                String appName = ParseUtils.getStringValueNotNull(appBrand, NAME_KEY, "");
                String appLink = ParseUtils.getStringValueNotNull(appBrand, LINK_KEY, "");
                // Missing or non-boolean showAppLinks counts as false.
                boolean showAppLinks = appBrand.optBoolean(SHOW_APP_LINKS_KEY, false);
                JSONObject info = appBrand.optJSONObject(BRAND_INFO_KEY);
                
                String eulaType = "" ,
                	   eulaText = "" ,
                	   imageUrl = "" ,
                	   redirectUrl = "";
                
                if (info != null) {
                	JSONObject privacyPolicy = info.optJSONObject(PRIVACY_POLICY_KEY);
                    eulaType = ParseUtils.getStringValueNotNull(privacyPolicy, EULA_TYPE_KEY, "");
                    // The privacy policy text is passed through LocalizationManager before being
                    // stored, so the brand holds the translated string.
                    eulaText = LocalizationManager.getInstance().getTranslatedString(ParseUtils.getStringValueNotNull(privacyPolicy, EULA_TEXT_KEY, ""), null, null);
                    JSONObject banner = info.optJSONObject(BANNER_KEY);
                    imageUrl = ParseUtils.getStringValueNotNull(banner, BANNER_IMAGE_URL_KEY, "");
                    redirectUrl = ParseUtils.getStringValueNotNull(banner, BANNER_REDIRECT_URL_KEY, "");
                }
                
                this.mAppBrand = new ApplicationBrand(appName, appLink, showAppLinks, eulaType, eulaText, imageUrl, redirectUrl);
            }
            
            // map provider
            JSONArray providersArray = appSettingsJson.optJSONArray("providers");
            
            int mapProviderInt = 0;
            int count, i, j, sCount;
            JSONObject settings;
            String key; 
            
            if (providersArray != null) {
                
            	// Scans every provider; optInt returns 0 for a missing id, so an entry without
            	// "id" is also treated as the Google provider.
            	for (i=0, count=providersArray.length(); i<count; i++) {
                    JSONObject provider = providersArray.optJSONObject(i);
                    if (provider != null) {
                    	if ( provider.optInt("id") == GOOGLE_PROVIDER_KEY ) {
                    		JSONArray providerSettings = provider.optJSONArray("settings");
                    		if ( providerSettings != null ) {
                    			// Every matching "googleMapAPIVersion" entry overwrites
                    			// mapProviderInt, so the last one in the array wins.
                    			for (j=0, sCount=providerSettings.length(); j<sCount; j++) {
                    				settings = providerSettings.optJSONObject(j);
                    				if ( settings != null ) {
                    					key = settings.optString("key");
                    					if ( key.equals( "googleMapAPIVersion" ) ) {
                    						mapProviderInt = Integer.parseInt(settings.optString("value"));
                    					}
                        			}
                    			}
                    		}
                    	}
                    }
                }
            }
            // Kindle devices always get map state 0 whatever the providers say; otherwise version
            // 0 maps to 3, 1 to 1, and 2 to 2 only when the manifest has a Maps v2 key, else 3.
            if (DeviceSettings.isKindle()) {
            	mapState = 0;
            } else {
				switch (mapProviderInt) {
					case 0:
						mapState = 3;
						break;
					case 1:
						mapState = 1;
						break;
					case 2:
						if (mHasMapsV2) { 
							mapState = 2;
						} else {
							mapState = 3;
						}
						break;
					default:
						break;
				}
            }
		}
        
        // Reset before reading meta so a JSON without meta yields an empty background and
        // left-to-right layout.
        mBackgroundImage = "";
        mIsRtl = false;
        JSONObject metaObj = appDataJson.optJSONObject(APP_META_KEY);
        if (metaObj != null) {
            mIsRtl = metaObj.optBoolean(IS_RTL_KEY, false);
            mBackgroundImage = metaObj.optString(BG_IMG_KEY, "");
            
            JSONObject headerJson = metaObj.optJSONObject(HEADER_KEY); 
            if(headerJson == null){
            	metaObj = appDataJson.optJSONObject("meta");
            	headerJson = metaObj.optJSONObject("header");
            }
            if (headerJson != null) {
                mAppHeader = new ApplicationHeader();
                // A missing type defaults to HEADER_TYPE_TEXT; for a type outside 0..2 neither
                // content nor image URL is set.
                mAppHeader.mHeaderType = headerJson.optInt(HEADER_TYPE_KEY, HEADER_TYPE_TEXT);
                switch (mAppHeader.mHeaderType) {
                case HEADER_TYPE_TEXT:
                    mAppHeader.mHeaderContent = headerJson.optString(HEADER_CONTENT_KEY, "");
                    break;
                case HEADER_TYPE_IMAGE:
                    mAppHeader.mHeaderImageUrl = headerJson.optString(HEADER_CONTENT_KEY, "");
                    break;
                case HEADER_TYPE_TEXT_IMAGE:
                    mAppHeader.mHeaderContent = headerJson.optString(HEADER_CONTENT_KEY, "");
                    mAppHeader.mHeaderImageUrl = headerJson.optString(HEADER_IMAGE_URL_KEY, "");
                    break;
                default:
                    break;
                }
                // When the header has no display value, the default comes from whichever
                // navigation handler the injected provider holds at this moment, so the result
                // depends on whether setNavigation ran first.
                mAppHeader.mHeaderDisplay = headerJson.optInt(HEADER_DISPLAY, Injector.getInstance().inject(INavigationProvider.class).getDefaultHeaderDisplayType());
            }
        }
        // mAppHeader is not cleared at the start of setData, so a header from an earlier call
        // survives when this JSON has none; only when none exists is a text header built from the
        // label, with type left at its field default 0, the text type.
        if ( mAppHeader == null ) {
            mAppHeader = new ApplicationHeader();
            mAppHeader.mHeaderDisplay = 0;
            mAppHeader.mHeaderContent = mAppLabel;
        }
        
        // Pages and modules are rebuilt from scratch on every call; a missing array leaves an
        // empty list or map rather than null.
        setPages(appDataJson.optJSONArray(PAGES_KEY));
        setModules(appDataJson.optJSONArray(MODULES_KEY));
        
        this.mMapDisplayer = MapFactory.getMapDisplayInstance(mapState);
    }
    
    /**
     * Returns true only when the manifest meta-data holds a non-blank Maps v2 key that is not the
     * literal "GOOGLE_MAPS_V2_API"; the key itself is logged masked as "***".
     */
    private boolean mapsV2ManifestCheck( Context context ) {
    	try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			String mapV2_API = ai.metaData.getString("com.google.android.maps.v2.API_KEY");
			if (!Utils.Strings.isBlankString(mapV2_API) && !mapV2_API.equals("GOOGLE_MAPS_V2_API")) {
				Utils.Log.v("jdoe: the maps 2 api key is: ", "***");
				return true;
			}
		} catch (PackageManager.NameNotFoundException e) {
			Utils.Log.e(this.getClass().getName(), "Exception: PackageManager.NameNotFoundException");
		}
		return false;
    }
    
    public LinkedList<IPageData> getPages() {
        return mPagesArray;
    }
    
    public boolean isRtl() {
        return mIsRtl;
    }
    
    public void setAppId(String appId) {
        mAppId = appId;
    }
    
    public void setCurrentPageControllerInFoucs(IController currecntController) {
        mCurrentPageControllerInFoucs = currecntController;
    }
    
    public String getAppId() {
        return mAppId;
    }
    
    public String getApplicationLabel() {
        return mAppLabel;
    }
    
    public String getApplicationIcon() {
        return mAppIcon;
    }
    
    public String getApplicationLink() {
        return mAppLink;
    }
    
    public IHeader getApplicationHeader() {
        return mAppHeader;
    }
    
    public String getBackgroundImage() {
        return mBackgroundImage;
    }   
    
    public String getAmsVersion(){
    	return this.mAmsVersion;
    }
    
    public IController getCurrentPageControllerInFoucs() {
        return mCurrentPageControllerInFoucs;
    }
    
    @Override
    public IBrand getApplicationBrand() {
        return mAppBrand;
    }
    
    public IMapDisplay getMapDisplayer() {
    	return this.mMapDisplayer;
    }
    
    /**
     * Builds a fresh list in JSON order, skipping entries that are not objects and those the
     * registry turns into null.
     */
    private void setPages(final JSONArray pagesJsonArr) {
        final int pageArrLen = pagesJsonArr != null ? pagesJsonArr.length() : 0;
        mPagesArray = new LinkedList<IPageData>();
        for (int i = 0; i < pageArrLen; i++) {
            final JSONObject pageJson = pagesJsonArr.optJSONObject(i);
            if (pageJson != null) {
                final IPageData newPageData = PagesRegistery.getInstance().createPageData(pageJson);
                if (newPageData != null) {
                    mPagesArray.add(newPageData);
                }
            }
        }
    }
    
    /**
     * Module ids are lowercased as keys, so a later module whose id differs from an earlier one
     * only in case replaces it.
     */
    private void setModules(final JSONArray modulesJsonArr) {
        final int moduleArrLen = modulesJsonArr != null ? modulesJsonArr.length() : 0;
        mModulesCollection = new HashMap<String, IModule>();
        for (int i = 0; i < moduleArrLen; i++) {
            final JSONObject moduleJson = modulesJsonArr.optJSONObject(i);
            if (moduleJson != null) {
                final IModule module = PagesRegistery.getInstance().createModuleData( moduleJson );
                if (module != null) {
                    mModulesCollection.put(module.getModuleId().toLowerCase(), module);
                }
            }
        }
    }
    
    /**
     * Lowercases the id to match the keys written by setModules, making lookups case-insensitive;
     * a null id returns null.
     */
    @Override
    public IModule getModuleByID(final String id) {
    	return (this.mModulesCollection!=null && id!=null) ? this.mModulesCollection.get(id.toLowerCase()) : null;
    }
}
