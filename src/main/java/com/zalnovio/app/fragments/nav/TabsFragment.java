/*
 * Builds the horizontal tab bar from the app's page list, one tab per page with a label and an
 * icon. In right-to-left mode the tabs are added in reverse order so page 0 sits rightmost, and
 * both click positions and selected indices are mirrored. Creating the view reports page 0 to the
 * navigation listener at once. selectPage then highlights a tab, remembering the last selection in
 * a static field shared by every instance.
 */
package com.zalnovio.app.fragments.nav;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.data.IPageData;

import java.util.List;

/**
 * This is the tab bar of the application.
 */

public class TabsFragment extends Fragment 
{	
	/**
	 * Child position of the highlighted tab, not the page index; -1 means nothing is highlighted
	 * yet.
	 */
	private static int mLastSelectedPage = -1;
	private LinearLayout mTabsContainer;
	private NavigationListener mNavigationListener;
	private AQuery mAQuery;
	private HorizontalScrollView mRoot;

	//UI parameters
	private static final int TAB_HEIGHT_DP = 64;

	private View.OnClickListener mTabClickListener = new View.OnClickListener() 
	{	
		public void onClick(View v)
		{
			boolean rtl = Injector.getInstance().inject(IAppData.class).isRtl();
			final int index;
			if(rtl)
			{
				// Mirrors the child position back to a page index; with 4 tabs, tapping the
				// leftmost child (0) reports page 3.
				index = mTabsContainer.getChildCount() - 1 - mTabsContainer.indexOfChild(v);
			}
			else
			{
				index = mTabsContainer.indexOfChild(v);
			}
			mNavigationListener.onPageClicked(index);
		}
	};
	
	public TabsFragment(NavigationListener navigationListener)
	{
		super();
		mNavigationListener = navigationListener;
	}

	private View createTabItem(View tab, IPageData page)
	{
		TextView text = (TextView)tab.findViewById(R.id.tabsText);
		text.setText(page.getLabel());
		// An empty label hides the text so the tab shows only its icon.
		text.setVisibility(page.getLabel().length() == 0? View.GONE: View.VISIBLE);
		View imageView = tab.findViewById(R.id.tabsIcon);
		mAQuery.id(imageView).image(Utils.UI.getIconUrl(Utils.TAB_PLACEMENT, page.getIcon()));
		
		return tab;
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		mRoot = (HorizontalScrollView)inflater.inflate(R.layout.tabs_layout, container, false);
		
		mAQuery = new AQuery(getActivity(), mRoot);
		
		mTabsContainer = (LinearLayout)mRoot.findViewById(R.id.tabs_container);
		
		//Create a LayoutParam for layout width and height
		float scale = mTabsContainer.getContext().getResources().getDisplayMetrics().density;
		// Converts 64 dp to pixels with rounding; at density 1.5, 64 × 1.5 + 0.5 = 96.5, truncated
		// to 96 px.
		int tabHeightPx = (int) (TAB_HEIGHT_DP * scale + 0.5f);
	    // Every tab gets the same fixed height and weight 1.
	    final LinearLayout.LayoutParams tabFitParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 
	    		tabHeightPx, 1);
		
		boolean rtl = Injector.getInstance().inject(IAppData.class).isRtl();
	    List<IPageData> list = Injector.getInstance().inject(IAppData.class).getPages();
	    for(int i =0; i< list.size(); i++)
	    {
	    	IPageData page;
	    	if(rtl)
	    	{
	    		// Reverse order places the first page in the rightmost tab.
	    		page = list.get(list.size()-i-1);
	    	}
	    	else
	    	{
	    		page = list.get(i);
	    	}
	    	
	    	View tab = inflater.inflate(R.layout.tab_view_item, mTabsContainer, false);
	    	tab = createTabItem(tab, page);
	    	tab.setOnClickListener(mTabClickListener);
    		mTabsContainer.addView(tab, tabFitParams);
	    }
        // The first page is reported as clicked as soon as the bar is built.
        mNavigationListener.onPageClicked(0);
        
        LayoutApplier.getInstance().applyColors(mRoot);
        return mRoot;
	}
	
	public void selectPage(int index)
	{	    
		// Pages the activity reports as not selectable are ignored, and the current highlight
		// stays.
		if (!((ConduitFragAct)getActivity()).isSelectable(index))
			return;
		
		boolean rtl = Injector.getInstance().inject(IAppData.class).isRtl();
		if(rtl)
		{
			// Converts the page index into a child position, e.g. page 0 of 4 becomes child 3.
			index = mTabsContainer.getChildCount() - 1 - index;
		}
		
		// The previous tab is cleared only when a different tab is chosen; reselecting the same
		// tab simply sets it selected again.
		if (mLastSelectedPage != index)
		{
			if (mLastSelectedPage != -1)
			{
				mTabsContainer.getChildAt(mLastSelectedPage).setSelected(false);
			}
			mLastSelectedPage = index;
		}
		mTabsContainer.getChildAt(index).setSelected(true);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		if (Injector.getInstance().inject(IAppData.class).isRtl())
		{
			//We have to use post because the scroll view needs a layout pass to be able to do horizontal calculations.
			mRoot.post(new Runnable() 
			{
		        @Override
		        public void run() 
		        {
		        	// Shows the right end of the bar, where page 0 sits in right-to-left mode.
		        	mRoot.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
		        }
		    });
		}
	}
}
