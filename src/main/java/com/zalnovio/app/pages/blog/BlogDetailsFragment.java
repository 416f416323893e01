/*
 * Shows one blog feed item in full. During onCreate it picks the item from the controller's active
 * feed using the "item_index" argument. onCreateView then fills in the title, the relative date
 * and a WebView with the item's styled HTML. It shows or hides the original-post link, the map
 * button and the share button according to the item's fields. buildActions registers matching
 * view-original and share actions with the page environment. The feed's custom translation, when
 * present, is passed along to the localized strings and date text, and the item must be bound in
 * onCreate before onCreateView reads it.
 */
package com.zalnovio.app.pages.blog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.androidquery.AQuery;
import com.zalnovio.app.LocalizationManager;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.data.IGeoLocation;
import com.zalnovio.app.fragments.IMultiPaneSupport;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.pages.IPageEnvironment;
import com.zalnovio.app.pages.blog.data.IBlogPageData;
import com.zalnovio.app.pages.generic.IFragmentListController;
import com.zalnovio.app.pages.map.IMapDisplay;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class BlogDetailsFragment extends ConduitFragment implements IMultiPaneSupport
{
	/**
	 * Supplies the active feed the item is read from and opens the map; set once by the
	 * constructor.
	 */
	private IFragmentListController					mController;
	/**
	 * Stays null until onCreate binds it; onCreateView dereferences it without checks, while
	 * buildActions skips its own work when it is null.
	 */
	private IBlogPageData.IBlogFeedItemData			mBlogFeedItemData = null;
	
	public BlogDetailsFragment(final IFragmentListController controller)
	{
		mController = controller;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setData(getArguments());
	}
	
	// Extracts the tagged feeds data and binds to it.
	private void setData(final Bundle b)
	{
		// A missing key yields 0, so the feed's first item is shown; getArguments() must return a
		// bundle, as it is read directly.
		final int requestedFeedItemIndex = b.getInt("item_index");
		mBlogFeedItemData = (IBlogPageData.IBlogFeedItemData)mController.getActiveFeed().getFeedItem(requestedFeedItemIndex);
	}
	
	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state)
	{
		final IAppData appData = Injector.getInstance().inject(IAppData.class);
		final boolean shouldMirrorUI = appData.isRtl();
		// The same flag later mirrors the HTML styling, so layout and content stay in the same
		// direction.
		final int resourceId = shouldMirrorUI ? R.layout.blog_page_details_view_rtl : R.layout.blog_page_details_view; 
		final View rootView = inflater.inflate(resourceId, container, false);
		final AQuery query = new AQuery(getActivity(), rootView);
		
		// Set items title and date.
		query.id(R.id.blog_detail_page_title).text(mBlogFeedItemData.getTitle());
		query.id(R.id.blog_detail_page_date).text(Utils.DateTime.toTimeAgo(mBlogFeedItemData.getDateTime(), getOverrideTranslation()));
		
		WebView v = query.id(R.id.blog_detail_page_description).getWebView();
		v.setHorizontalScrollBarEnabled(false);
		// Clearing the cache (disk files included) and the history leaves the WebView with only
		// the HTML loaded below and no earlier page to go back to.
		v.clearCache(true);
		v.clearHistory();
		
		WebSettings s = v.getSettings();
		s.setFixedFontFamily("DroidSansHebrew.ttf");
		s.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		
		if(isMultiPaneDisplay())
		{
			// Text zoom is a percentage, so 120 draws text a fifth larger than normal; it is set
			// only when isMultiPaneDisplay reports true.
			s.setTextZoom(120);
		}
		
		// The item's HTML is wrapped with the app styles, mirrored when RTL; a null base URL makes
		// relative links resolve against about:blank.
		v.loadDataWithBaseURL(null, Utils.UI.wrapHTMLWithStyle(getResources(), mBlogFeedItemData.getManipulatedHtml(), shouldMirrorUI, null, null), "text/html", "UTF-8", null);
		// A transparent background lets whatever lies behind the WebView in the layout show
		// through the text.
		v.setBackgroundColor(Color.TRANSPARENT);

		// Render the page with a software layer on API 11 and above.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			rootView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		AQuery urlContainer = query.id(R.id.blog_detail_page_url_link);
		// The link row shows only for a non-blank http or https address, so an ftp link or an
		// empty string hides it; buildActions applies the same test to its view-original action.
		if(Utils.Strings.isBlankString(mBlogFeedItemData.getLink()) || !URLUtil.isNetworkUrl(mBlogFeedItemData.getLink()))
		{
			urlContainer.gone();
		}
		else
		{
			final String viewOriginalStr = LocalizationManager.getInstance().getTranslatedString("HtmlTextBlogViewOriginalPost", getOverrideTranslation(), null);
			urlContainer.text(viewOriginalStr).clicked(new View.OnClickListener()
			{
				@Override
				public void onClick(final View v)
				{
					openOriginalPost(v.getContext(), mBlogFeedItemData);
				}
			});
		}
		
		final AQuery mapButtonContainer = query.id(R.id.show_on_map_button_container);
		
		final IGeoLocation geoLocationParam = mBlogFeedItemData.getGeo(); 
		// A location counts only when present and not exactly 0,0: latitude 0 with longitude 0
		// hides the button, while latitude 0 with longitude 34.8 shows it.
		if ((mBlogFeedItemData.getGeo() != null) && (geoLocationParam.getLatitude() != 0 || geoLocationParam.getLongitude() != 0))
		{
			final AQuery btnTextContainer = mapButtonContainer.id(R.id.show_on_map_button_text);
			btnTextContainer.text(LocalizationManager.getInstance().getTranslatedString("HtmlTextShowOnMapButtonStr", getOverrideTranslation(), null));
			mapButtonContainer.clicked(new View.OnClickListener()
			{	
				@Override
				public void onClick(View v)
				{
					// The location is read again at press time and turned into a single marker,
					// titled with the item's title, for the controller's map.
					final IGeoLocation geoLocation = mBlogFeedItemData.getGeo(); 
					final List<IMapDisplay.MapMarker> markers = new ArrayList<IMapDisplay.MapMarker>();
					markers.add(new IMapDisplay.MapMarker(geoLocation.getLatitude(), geoLocation.getLongitude(), mBlogFeedItemData.getTitle(), null));
					mController.showMap(getActivity(), markers);
				}
			});
		}
		else
		{
			mapButtonContainer.gone();
		}
		
		Utils.UI.addShareButton(mBlogFeedItemData.getShareInfo(), query, getActivity(), getOverrideTranslation());
		
		buildActions(Injector.getInstance().inject(IPageEnvironment.class));
		
		LayoutApplier.getInstance().applyColors(rootView);
		
		return rootView;
	}

	protected JSONObject getOverrideTranslation()
	{
		// Null when the controller or its active feed is missing, so callers then pass no override
		// translation.
		return (mController != null) && (mController.getActiveFeed() != null) ? mController.getActiveFeed().getCustomTranslation() : null;
	}

	@Override
	protected void buildActions(final IPageEnvironment environemnt)
	{
		super.buildActions(environemnt);
		// Without a bound item, only the actions added by the base class remain.
		if(mBlogFeedItemData != null)
		{
			final JSONObject customTranslation = getOverrideTranslation();
			List<IPageEnvironment.Action> actions = new ArrayList<IPageEnvironment.Action>();
			if (!Utils.Strings.isBlankString(mBlogFeedItemData.getLink()) && URLUtil.isNetworkUrl(mBlogFeedItemData.getLink())) {
				actions.add(new IPageEnvironment.Action.Builder().setActionResponder(new IPageEnvironment.Action.ActionResponder()
					{
						@Override
						public void onActionPressed(IPageEnvironment.Action action) {
							openOriginalPost(getActivity(), mBlogFeedItemData);
						}
					})
					.setActionTitle("HtmlTextBlogViewOriginalPost", customTranslation)
					.setActionId(IPageEnvironment.Action.ACTION_VIEW_ORIGINAL)
					.setActionPriority(1)
					.build());
			}
			if(mBlogFeedItemData.getShareInfo() != null)
			{
				actions.add(new IPageEnvironment.Action.Builder().setActionResponder(new IPageEnvironment.Action.ActionResponder()
					{
						@Override
						public void onActionPressed(IPageEnvironment.Action action) {
							// The translation is read again at press time rather than reusing the
							// one captured when the action was built.
							final JSONObject customTranslation = getOverrideTranslation();
							final String sharePickerPromptStr = LocalizationManager.getInstance().getTranslatedString("HtmlTextShareButtonText", customTranslation, null);
							Utils.UI.openShareIntent(mBlogFeedItemData.getShareInfo(), sharePickerPromptStr, getActivity(), customTranslation);
						}
					})
					.setActionTitle("HtmlTextShareButtonText", customTranslation)
					.setActionIcon(R.drawable.ic_action_share)
					.setActionId(IPageEnvironment.Action.ACTION_SHARE)
					.setActionPriority(4)
					.build());
			}
			// The list is empty when the item has neither a valid link nor share info; it is still
			// handed to the environment.
			environemnt.addActions(actions);
		}
	}
	
	private void openOriginalPost(final Context context, final IBlogPageData.IBlogFeedItemData entryData)
	{
		Utils.Navigation.openInternalBrowser(context, entryData.getLink(), false);
	}
	
	@Override
	public void setMultiPaneDisplay(boolean isMultiPaneDisplay) 
	{
		// Actions are cleared on resume only when this fragment is not shown in multi-pane mode;
		// with multi-pane display they are kept.
		setClearActionsOnResume(!isMultiPaneDisplay);
	}

	@Override
	public boolean isMultiPaneDisplay()
	{
		return false;
	}
}
