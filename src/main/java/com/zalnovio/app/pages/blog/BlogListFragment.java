/*
 * Renders the rows of a blog feed list on top of the generic list base class. It maps six row
 * types to pairs of layouts and picks each row's type from the configured layout type, with the
 * first row of a type-0 list using the type-2 layout instead. It caches each new row's views in a
 * holder and then binds each item's title, description, relative date and image. Depending on the
 * row type and on whether AQuery asks to delay loading at that position, images are loaded, hidden
 * or cleared.
 */
package com.zalnovio.app.pages.blog;

import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.pages.blog.data.IBlogPageData;
import com.zalnovio.app.pages.generic.BaseListFragment;
import com.zalnovio.app.pages.generic.IFragmentListController;
import com.zalnovio.app.utils.ImageLoader;

import java.util.HashMap;
import java.util.Map;

public class BlogListFragment extends BaseListFragment<IBlogPageData.IBlogFeedItemData> {
	
	/**
	 * Keys run 0 to 5 with no gaps; the names skip 1, so ROW_LAYOUT_TYPE_2 is 1 and
	 * ROW_LAYOUT_TYPE_6 is 5.
	 */
	private static final int ROW_LAYOUT_TYPE_0 = 0;
	private static final int ROW_LAYOUT_TYPE_2 = ROW_LAYOUT_TYPE_0 + 1;
	private static final int ROW_LAYOUT_TYPE_3 = ROW_LAYOUT_TYPE_0 + 2;
	private static final int ROW_LAYOUT_TYPE_4 = ROW_LAYOUT_TYPE_0 + 3;
	private static final int ROW_LAYOUT_TYPE_5 = ROW_LAYOUT_TYPE_0 + 4;
	private static final int ROW_LAYOUT_TYPE_6 = ROW_LAYOUT_TYPE_0 + 5;
	
	public BlogListFragment(IFragmentListController controller) 
	{
		super(controller);
		// Shifts a configured value n of 1 or more down by one to match these keys: 3 becomes 2,
		// which is ROW_LAYOUT_TYPE_3 and uses blog_page_list_item_3, while 0 and 1 both end at
		// type 0.
		if(mLayoutType > ROW_LAYOUT_TYPE_0)
		{
			mLayoutType--;
		}
	}
	
	@Override
	public Map<Integer, Pair<Integer, Integer>> getRowViewTypesMap() {
		final HashMap<Integer, Pair<Integer, Integer>> layouts = new HashMap<Integer, Pair<Integer,Integer>>();
		// Each pair holds the plain and the _rtl layout resource for one row type.
		layouts.put(ROW_LAYOUT_TYPE_0, new Pair<Integer, Integer>(R.layout.blog_page_list_item_0, R.layout.blog_page_list_item_0_rtl));
		layouts.put(ROW_LAYOUT_TYPE_2, new Pair<Integer, Integer>(R.layout.blog_page_list_item_2, R.layout.blog_page_list_item_2_rtl));
		layouts.put(ROW_LAYOUT_TYPE_3, new Pair<Integer, Integer>(R.layout.blog_page_list_item_3, R.layout.blog_page_list_item_3_rtl));
		layouts.put(ROW_LAYOUT_TYPE_4, new Pair<Integer, Integer>(R.layout.blog_page_list_item_4, R.layout.blog_page_list_item_4_rtl));
		layouts.put(ROW_LAYOUT_TYPE_5, new Pair<Integer, Integer>(R.layout.blog_page_list_item_5, R.layout.blog_page_list_item_5_rtl));
		layouts.put(ROW_LAYOUT_TYPE_6, new Pair<Integer, Integer>(R.layout.blog_page_list_item_6, R.layout.blog_page_list_item_6_rtl));
		return layouts;
	}

	@Override
	public int getRowType(IBlogPageData.IBlogFeedItemData rowItem, int position) {
		// With type 0, position 0 returns 1 (the item_2 layout) and position 5 returns 0; every
		// other type returns mLayoutType for all rows.
		if(position == 0 && mLayoutType == ROW_LAYOUT_TYPE_0)
		{
			return ROW_LAYOUT_TYPE_2;
		}
		
		return mLayoutType;
	}

	@Override
	public void processNewRowType(View rowView, int rowType) {
		BlogViewHolder viewHolder = new BlogViewHolder();
    	viewHolder.entryTitle = (TextView)rowView.findViewById(R.id.blog_item_title);
    	viewHolder.entryDescription = (TextView)rowView.findViewById(R.id.blog_item_description);
    	viewHolder.entryImage = (ImageView)rowView.findViewById(R.id.blog_item_image);
    	viewHolder.entryTime = (TextView)rowView.findViewById(R.id.blog_item_date);
    	viewHolder.entryQuery = new AQuery(rowView);
    	// bindRow casts this tag back, so a row view must pass through here before it is bound.
    	rowView.setTag(VIEW_HOLDER_TAG, viewHolder);
    	
    	addRoundEdges((ViewGroup)rowView);
	}

	@Override
	public void bindRow(View rowView, int rowType, IBlogPageData.IBlogFeedItemData entry, int position, ViewGroup parent) {
		BlogViewHolder viewHolder = (BlogViewHolder)rowView.getTag(VIEW_HOLDER_TAG);
		viewHolder.entryTitle.setText(entry.getTitle());
		viewHolder.entryDescription.setText(entry.getDescription());
		viewHolder.entryTime.setText(Utils.DateTime.toTimeAgo(entry.getDateTime(), getFeedOverrideTranslation()));

		// When AQuery asks to delay at this position, the image view is cleared for now instead of
		// loading the item's URL.
		if (viewHolder.entryQuery.shouldDelay(position, rowView, parent, entry.getImageUrl())) {
    		viewHolder.entryQuery.id(viewHolder.entryImage).image(null, 0.75f);
    	}
    	else {
    		switch(rowType)
    		{
    		case ROW_LAYOUT_TYPE_0:
    			if(!Utils.Strings.isBlankString(entry.getImageUrl()))
        		{
    				viewHolder.entryImage.setVisibility(View.VISIBLE);
    				ImageLoader.getInstance().loadImage(viewHolder.entryImage, entry.getImageUrl());
        		}
        		else
        		{
        			// The view is hidden here and made visible again above when a recycled view
        			// is bound to a later row that has an image.
        			viewHolder.entryImage.setVisibility(View.GONE);
        		}
    			break;
    		case ROW_LAYOUT_TYPE_2:
    		case ROW_LAYOUT_TYPE_3:
    		case ROW_LAYOUT_TYPE_4:
    		case ROW_LAYOUT_TYPE_5:
    			// These types load the URL without checking for a blank string, and the image
    			// view's visibility is left unchanged.
    			ImageLoader.getInstance().loadImage(viewHolder.entryImage, entry.getImageUrl());
    			break;
    		case ROW_LAYOUT_TYPE_6:
    			// Type 6 rows never load the item's image; the view is cleared on every bind.
    			viewHolder.entryQuery.id(viewHolder.entryImage).image(null, 0.75f);
    			break;
    		}  		
    	}
	}
	
	/**
	 * Holds a row's views, looked up once when the row view is created so that each later bind
	 * reuses them.
	 */
	private static class BlogViewHolder
	{
		AQuery  entryQuery;
		TextView entryTitle;
		TextView entryDescription;
		ImageView entryImage;
		TextView entryTime;
	}
}
