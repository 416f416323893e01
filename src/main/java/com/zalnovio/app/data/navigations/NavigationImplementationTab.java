/*
 * Provides tab navigation. createNavigationLayout adds a TabsFragment built with the listener to
 * the container id given to the constructor, and keeps only a soft reference to it. onPageRendered
 * forwards the selected index to that fragment while the reference still resolves.
 */
package com.zalnovio.app.data.navigations;

import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.zalnovio.app.data.NavigationProviderImpl;
import com.zalnovio.app.fragments.nav.NavigationListener;
import com.zalnovio.app.fragments.nav.TabsFragment;

import java.lang.ref.SoftReference;

import org.json.JSONObject;

public class NavigationImplementationTab extends NavigationProviderImpl.NavigationImplementationBase {

    /*******************
     * Member Variable *
     *******************/
    private int mTabLayoutResId = 0;
    /**
     * Soft, so the fragment can be reclaimed. onPageRendered then skips the selection rather than
     * failing.
     */
    private SoftReference<TabsFragment> mFragment;


    /******************
     * Public Methods *
     ******************/
    public NavigationImplementationTab(int type, JSONObject config, int tabLayoutResId) {
        super(type, config);
        mTabLayoutResId = tabLayoutResId;
    }

    @Override
    public int getDefaultExitMethod(){
        return 1;
    }

    @Override
    public void createNavigationLayout(final FragmentActivity activity, final NavigationListener listener, final int layoutResourceId){
        TabsFragment fragment = new TabsFragment(listener);
        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        // Added into the container id passed to the constructor, not the layoutResourceId
        // argument.
        ft.add(mTabLayoutResId, fragment);
        ft.commit();
        mFragment = new SoftReference<TabsFragment>(fragment);
    }

    @Override
    public void onPageRendered(int selectedIndex){
        super.onPageRendered(selectedIndex);
        // Null before createNavigationLayout runs, or after the fragment has been cleared.
        if (mFragment != null && mFragment.get() != null){
            mFragment.get().selectPage(selectedIndex);
        }

    }
}
