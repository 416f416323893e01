package com.zalnovio.app.data.navigations;

import android.support.v4.app.FragmentActivity;

import com.zalnovio.app.data.NavigationProviderImpl;
import com.zalnovio.app.fragments.nav.HomePageNavigationFragment;
import com.zalnovio.app.fragments.nav.NavigationListener;

import org.json.JSONObject;

/**
 * Navigation shown as a home page holding a dynamic grid of the app pages (rows of one wide tile and of two half tiles); a tapped page opens above it and Back returns to it.
 */
public class NavigationImplementationDynamicGrid extends NavigationProviderImpl.NavigationImplementationHomePage {

    public NavigationImplementationDynamicGrid(int type, JSONObject config) {
        super(type, config);
    }

    /**
     * Each call makes a new fragment. DISPLAY_DYNAMIC_GRID makes it build rows alternating one
     * wide tile and two half tiles (buildDynamicGrid).
     */
    @Override
    protected HomePageNavigationFragment getHomeFragment(FragmentActivity activity, NavigationListener listener) {
        return new HomePageNavigationFragment(listener, HomePageNavigationFragment.DISPLAY_DYNAMIC_GRID);
    }
}
