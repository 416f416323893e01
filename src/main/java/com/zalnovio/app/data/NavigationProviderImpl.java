/*
 * Keeps one navigation handler, chosen by a numeric layout type, and forwards every navigation
 * call to it. The constructor installs the bottom-tab handler for type 0; setNavigation later
 * replaces it from the app settings, forcing the sliding menu on tablets and letting the
 * navigation meta override the handler's default exit and animation methods. applicationShown uses
 * a stored preference to decide whether the handler should animate. The nested base classes supply
 * default behaviour: double back press to exit, back icon visibility, and home-page fragment
 * handling where an animation requested before the layout exists is deferred until the fragment is
 * created.
 */
package com.zalnovio.app.data;

import android.content.Context;
import android.content.res.Configuration;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.zalnovio.app.DeviceSettings;
import com.zalnovio.app.LocalizationManager;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.PreferencesWrapper;
import com.zalnovio.app.data.navigations.NavigationImplementationDynamicGrid;
import com.zalnovio.app.data.navigations.NavigationImplementationGrid;
import com.zalnovio.app.data.navigations.NavigationImplementationList;
import com.zalnovio.app.data.navigations.NavigationImplementationSlidingMenu;
import com.zalnovio.app.data.navigations.NavigationImplementationTab;
import com.zalnovio.app.fragments.nav.HomePageNavigationFragment;
import com.zalnovio.app.fragments.nav.NavigationListener;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * Holds the Navigation
 * To Add new Implementations:
 * 1. Add an Implementation for the Navigation which extends @NavigationImplementationBase
 * 2. Go to @getNavigationHandler(int navigationType, JSONObject navigationData)
 *    and add like the existing implementations, a way to use your implementation for the specific navigationType
 */
public class NavigationProviderImpl implements INavigationProvider {
    
    
    
    /**
     * This is the basic interface of the the Navigation class which allows the 
     * NavigationProviderImpl to use the Navigation as it supposed to
     */
    private interface NavigationImplementation {
        /**
         * Called when the application has finished loading
         */
        void applicationLoaded();
        /**
         * After the Activity's Layout has finished
         */
        void createNavigationLayout(FragmentActivity activity, NavigationListener listener, int rootLayoutId);
        /**
         * When the back button is pressed
         */
        boolean handleBackPressed(Context activityContext);
        /**
         * When a configuration change occurs
         */
        void onConfigurationChange(FragmentActivity activity, Configuration newConfig);
        /**
         * When a page is being rendered
         */
        void onPageRendered(int position);
        /**
         * Adjust the back button image
         */
        void handleBackIcon(ImageView imageView, int backStackSize);
        /**
         * @return The type of the navigation (@see NavigationProviderImpl)
         */
        int getNavigationType();
        /**
         * @return the default header display as declared in the @IHeader in IAppData
         */
        int getDefaultHeaderDisplayType();
        /**
         * Sets the exit method; unknown values are ignored
         * @see NavigationImplementationBase
         */
        void setExitMethod(int exitType);
        /**
         * @return the default exit method
         */
        int getDefaultExitMethod();
        /**
         * @return true if the current navigation support home, false otherwise
         */
        boolean hasHomeView();
        /**
         * @return the default navigation animation
         */
        int getDefaultAnimationMethod();
        /**
         * Called when the navigation should animate
         */
        boolean performNavigationAnimation();
    }
    
    private static final String KEY_ANIMATION = "animation";
    
    private static final String KEY_EXIT = "exitMethod";
    
    public static final String KEY_META = "meta";
    
    public static final String KEY_NAVIGATION = "navigation";
    
    public static final String KEY_TYPE = "type";
    
    private static final String NAV_TYPE_KEY = "layoutType";
    
    private static final String TAG = "NavigationProviderImpl";
    /**
     * The instance of the NavigationImplentation
     */
    private NavigationImplementation mNavigationHandler;
    /**
     * Starts at 0, so applicationShown does nothing until setNavigation has copied the handler's
     * default or the configured value here.
     */
    private int mNavigationAnimationType;
    
	private NavigationProviderImpl(Context context) {
	    mNavigationHandler = getNavigationHandler(0, null);
	}
	
	/**
	 * Types 1 to 5 pick their own class and 0 picks bottom tabs; any other value also gets bottom
	 * tabs but is passed as type 0, so getNavigationType reports 0, e.g. for 9.
	 */
	private static NavigationImplementation getNavigationHandler(int navigationType, JSONObject navigationData) {
	    NavigationImplementation navImpl = null;
	    switch (navigationType) {
	    case 1:
	        navImpl = new NavigationImplementationTab(navigationType, navigationData, R.id.top_tabs_container);
	        break;
	    case 2:
	        navImpl = new NavigationImplementationList(navigationType, navigationData);
	        break;
	    case 3:
	        navImpl = new NavigationImplementationGrid(navigationType, navigationData);
	        break;
	    case 4:
	        navImpl = new NavigationImplementationSlidingMenu(navigationType, navigationData);
	        break;
	    case 5:
	    	navImpl = new NavigationImplementationDynamicGrid(navigationType, navigationData);
	    	break;
	    case 0:    
	    	navImpl = new NavigationImplementationTab(navigationType, navigationData, R.id.bottom_tabs_container);
	    	break;
        default:
            navImpl = new NavigationImplementationTab(0, navigationData, R.id.bottom_tabs_container);
            break;
        }
	    Utils.Log.v(TAG, "new navigation: type - " + navImpl.getClass().getSimpleName());
	    return navImpl;
	}
	
	@Override
	public void applicationShown() {
	    // Case 1 returns early when the stored type equals the current one and otherwise falls
	    // through into case 2; both paths animate and then record the current type, so switching
	    // from type 3 to type 1 animates once more.
	    switch (mNavigationAnimationType) {
        case 1:
            // animate only once per navigation type
            if (PreferencesWrapper.getIntValue("navigation_animation_for_type", -1) == mNavigationHandler
                    .getNavigationType()) {
                return;
            }
        case 2:
            // animate on every launch
            mNavigationHandler.performNavigationAnimation();
            PreferencesWrapper.saveInt("navigation_animation_for_type", mNavigationHandler.getNavigationType(), true);
        default:
            break;
        }
	}
	
	@Override
	public void createNavigationLayout(FragmentActivity activity, NavigationListener listener, int rootLayoutId) {
	    mNavigationHandler.createNavigationLayout(activity, listener, rootLayoutId);
	}
	
	@Override
	public int getDefaultHeaderDisplayType() {
	    return mNavigationHandler.getDefaultHeaderDisplayType();
	}
	
	@Override
	public void handleBackIcon(ImageView imageView, int backStackSize) {
        mNavigationHandler.handleBackIcon(imageView, backStackSize);
    }
	
	@Override
	public boolean handleBackPressed(Context activityContext) {
	    return mNavigationHandler.handleBackPressed(activityContext);
	}
	
	@Override
	public boolean hasHomePage() {
	    return mNavigationHandler.hasHomeView();
	}
	
	@Override
	public void onConfigurationChange(FragmentActivity activity, Configuration newConfig) {
	    mNavigationHandler.onConfigurationChange(activity, newConfig);
	}
	
	@Override
    public void onPageRendered(int position) {
        mNavigationHandler.onPageRendered(position);
    }

	@Override
	public void setNavigation(JSONObject settings) {
	    int navigationExit, navigationType;
        // Accepts two shapes: a top-level "layoutType", or a "navigation" object whose "type"
        // selects the handler and whose "meta" becomes the handler's data. For example
        // {"navigation":{"type":3,"meta":{"exitMethod":1}}} on a phone gives the grid with exit
        // method 1; on a tablet the same JSON gives type 4.
        JSONObject navigationData = settings.optJSONObject(KEY_NAVIGATION);
        if (navigationData == null) {
            navigationType = settings.optInt(NAV_TYPE_KEY, 0);
        } else {
            navigationType = navigationData.optInt(KEY_TYPE, 0);
            navigationData = navigationData.optJSONObject(KEY_META);
        }
        // tablets always use the sliding menu
        if (DeviceSettings.isTablet()) {
            navigationType = 4;
        }
        mNavigationHandler = getNavigationHandler(navigationType, navigationData);
        // Defaults come from the new handler; meta values, when present, override them before the
        // exit method is applied.
        navigationExit = mNavigationHandler.getDefaultExitMethod();
	    mNavigationAnimationType = mNavigationHandler.getDefaultAnimationMethod();
        if (navigationData != null) {
            navigationExit = navigationData.optInt(KEY_EXIT, navigationExit);
            mNavigationAnimationType = navigationData.optInt(KEY_ANIMATION, mNavigationAnimationType);
        }
        mNavigationHandler.setExitMethod(navigationExit);
    }
	
	@Override
    public int getNavigationType() {
        return mNavigationHandler.getNavigationType();
    }
	
	@Override
	public void applicationLoaded() {
	    mNavigationHandler.applicationLoaded();
	}
	
	/**
	 * Default behaviour shared by handlers; the exit method starts at 0, which makes
	 * handleBackPressed never consume the press.
	 */
	public static abstract class NavigationImplementationBase implements NavigationImplementation {
        
        public static final int TOAST_DELAY = 2000;
        
        private int mNavigationType;
        
        protected int mExitMethod;
        
        private long mLastBackPressed = 0;
        
	    public NavigationImplementationBase(int navigationType, JSONObject metaData) {
	        mNavigationType  = navigationType;
	        setExitMethod(0);
	    }
	    
	    @Override
	    public boolean performNavigationAnimation() {
	        return false;
	    }
        
        @Override
        public void handleBackIcon(ImageView imageView, int backStackSize) {
            // The back icon is visible only when something is on the back stack.
            imageView.setVisibility(backStackSize == 0 ? View.GONE : View.VISIBLE);
        }
        
        @Override
        public boolean handleBackPressed(Context context) {
            // exit method 1: a second back press within TOAST_DELAY exits
            if (mExitMethod == 1) {
                // mLastBackPressed starts at 0, so the first press always shows the toast and
                // returns true. Presses at t=0 and t=1500 ms: the first returns true, the second
                // returns false so the caller's normal back handling runs; at t=0 and t=2500 ms
                // both return true.
                long time = System.currentTimeMillis();
                if (time - mLastBackPressed > TOAST_DELAY) {
                    mLastBackPressed = time;
                    Toast.makeText(context, LocalizationManager.getInstance().getTranslatedString("AndroidBackToExitApp", null, null),
                            Toast.LENGTH_SHORT).show();
                    return true;
                }
            }
            return false;
        }
        
        @Override
        public int getDefaultHeaderDisplayType() {
            return 0;
        }
        
        @Override
        public void applicationLoaded() {}
        
        @Override
        public boolean hasHomeView() {
            return false;
        }
        
        @Override
        public void onConfigurationChange(FragmentActivity activity, Configuration newConfig) {}
        
        @Override
        public void onPageRendered(int position) {}
        
        @Override
        public void setExitMethod(int exitMethod) {
            // Only 0 and 1 are accepted; any other value leaves the previous exit method in place.
            switch (exitMethod) {
            case 0:
                mExitMethod = 0;
                break;
            case 1:
                mExitMethod = 1;
                break;
            default:
                break ;
            }
        }
        
        @Override
        public int getNavigationType() {
            return mNavigationType;
        }
        
        @Override
        public int getDefaultAnimationMethod() {
            return 0;
        }
        
        @Override
        public int getDefaultExitMethod() {
            return 0;
        }
	}
	
	/**
	 * Handlers whose navigation is a home-page fragment; they report a home view and default
	 * header display 1.
	 */
	public static abstract class NavigationImplementationHomePage extends NavigationImplementationBase {
	    
	    private static final String TAG = "NavigationImplementationHomePage";
	    
	    /**
	     * Held weakly so the handler does not keep a destroyed fragment alive; cleared after one
	     * animation.
	     */
	    private WeakReference<HomePageNavigationFragment> mHomeFragment = null;
	    
	    private boolean mShouldAnimate = false;
	    
        public NavigationImplementationHomePage(int navigationType, JSONObject metaData) {
            super(navigationType, metaData);
        }
	    
	    @Override
	    public void createNavigationLayout(FragmentActivity activity, NavigationListener listener, int rootLayoutId) {
	        // The fragment replaces the container content under the tag "home_fragment"; a null
	        // fragment leaves the layout unchanged.
	        HomePageNavigationFragment homeFragment = getHomeFragment(activity, listener);
            // Begin a transaction
            if (homeFragment != null) {
                FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                // Replace the fragment that is in the container
                transaction.replace(rootLayoutId, homeFragment, "home_fragment");
                transaction.commit();
                Utils.Log.v(TAG, "createNavigationLayout: animation - " + mShouldAnimate);
                // If an animation was requested before the layout existed, it runs now; otherwise
                // the fragment is remembered so a later performNavigationAnimation can animate it.
                if (mShouldAnimate) {
                    homeFragment.animate();
                } else {
                    mHomeFragment = new WeakReference<HomePageNavigationFragment>(homeFragment);
                }
            }
	    }
	    
	    @Override
	    public int getDefaultHeaderDisplayType() {
	        return 1;
	    }
	    
	    /**
	     * @return the Home Fragment
	     */
	    protected abstract HomePageNavigationFragment getHomeFragment(FragmentActivity activity, NavigationListener listener);
	    
	    @Override
	    public boolean hasHomeView() {
	        return true;
	    }
	    
	    @Override
	    public boolean performNavigationAnimation() {
	        // With a live fragment the animation runs once and the reference is dropped; without
	        // one the request is recorded in mShouldAnimate so the next createNavigationLayout
	        // animates instead, and false is returned.
	        if (mHomeFragment != null && mHomeFragment.get() != null) {
	            Utils.Log.v(TAG, "performNavigationAnimation: has homeFragment");
	            boolean result = mHomeFragment.get().animate();
	            mHomeFragment = null;
	            return result;
	        } else {
	            Utils.Log.v(TAG, "performNavigationAnimation: no homeFragment");
	            mShouldAnimate = true;
	        }
	        return false;
	    }
	}
    
}
