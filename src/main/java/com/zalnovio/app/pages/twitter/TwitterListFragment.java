/*
 * Renders a Twitter feed as a list: a header chosen by feed type and one row per tweet. Layouts
 * come from maps keyed by type, each value pairing a normal layout with its RTL one. The header
 * types 0, 1 and 2 match both the header map keys and the cases of bindHeaderView.
 * processNewRowType caches a row's views in a holder stored under VIEW_HOLDER_TAG, and bindRow
 * reads that holder back, so each row must go through processNewRowType before it is bound. User
 * feeds also get a Follow action.
 */
package com.zalnovio.app.pages.twitter;

import android.app.Activity;
import android.util.Pair;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.zalnovio.app.LocalizationManager;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.pages.IPageEnvironment;
import com.zalnovio.app.pages.IPageEnvironment.Action;
import com.zalnovio.app.pages.IPageEnvironment.Action.ActionResponder;
import com.zalnovio.app.pages.data.IPageData.IPageFeedData;
import com.zalnovio.app.pages.generic.BaseListFragment;
import com.zalnovio.app.pages.generic.IFragmentListController;
import com.zalnovio.app.pages.twitter.TwitterUtils.TwitterLinkedText;
import com.zalnovio.app.pages.twitter.data.ITwitterPageData.ITwitterFeedData;
import com.zalnovio.app.pages.twitter.data.ITwitterPageData.ITwitterFeedItemData;

import java.util.HashMap;
import java.util.Map;

public class TwitterListFragment extends BaseListFragment<ITwitterFeedItemData> {

	/**
	 * Caches a row's child views so that binding does not look them up again for each item.
	 */
	private static class TwitterViewHolder {
		TextView screenName;
		TextView description;
		TextView userName;
		TextView time;
		ImageView tweetImage;
		LinearLayout retwitterNameContainer;
		TextView retwitterName;
	}

	public TwitterListFragment(IFragmentListController controller) {
		super(controller);
	}
	
	@Override
	protected void buildActions(IPageEnvironment pageEnvironment, IPageFeedData feedData) {
		super.buildActions(pageEnvironment, feedData);
		
		if( (null != feedData) && (feedData instanceof ITwitterFeedData )) {
			final ITwitterFeedData twitterFeedData = (ITwitterFeedData) feedData;
			
			// Only a user feed gets a Follow action; list and query feeds add nothing.
			switch( twitterFeedData.getType() ) {
				case ITwitterFeedData.TYPE_USER: {
					pageEnvironment.addAction(new IPageEnvironment.Action.Builder()
						.setActionResponder(new ActionResponder() {
							@Override
							public void onActionPressed(Action action) {
								// The captured feed supplies the account, so the action follows
								// the feed this fragment was built with.
								TwitterUtils.onFollowPressed(getActivity(), twitterFeedData.getUser().getAccountName());
							}
						})
						.setActionTitle("HtmlTextTwitterFollowButton", getFeedOverrideTranslation())
						.setActionId(IPageEnvironment.Action.ACTION_FOLLOW)
						.setActionPriority(5)
						.build());
					break;
				}
				case ITwitterFeedData.TYPE_LIST : {
					break;
				}
				case ITwitterFeedData.TYPE_QUERY : {
					break;
				}
				default: {
					break;
				}
			}
		}
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public Map<Integer, Pair<Integer, Integer>> getHeaderViewTypesMap() {
		// Key is the header type; each pair holds the normal layout first, then the RTL one.
		Map<Integer, Pair<Integer, Integer>> layouts = new HashMap<Integer, Pair<Integer,Integer>>();
		layouts.put(0, 		new Pair<Integer, Integer>(R.layout.twitter_user_list_header, R.layout.twitter_user_list_header_rtl));
		// Types 1 and 2 use the query header in both directions.
		layouts.put(1, 	new Pair<Integer, Integer>(R.layout.twitter_query_list_header, R.layout.twitter_query_list_header));
		layouts.put(2, 	new Pair<Integer, Integer>(R.layout.twitter_query_list_header, R.layout.twitter_query_list_header));
	
		return layouts;
	}
	
	@Override
	public int getHeaderType(IPageFeedData feedData) {
		// The header type is the feed type itself, so the feed type values must equal the keys 0
		// to 2 used in the maps and in bindHeaderView.
		ITwitterFeedData twitterFeedData = (ITwitterFeedData) feedData;
		return twitterFeedData.getType();
	}
	
	@SuppressWarnings("unused")
	@Override
	public boolean bindHeaderView(View header, IPageFeedData feedData, int headerType) {
		AQuery headerAq = new AQuery(header);

		// Turned false when either count is negative, so the return value tells whether both
		// counts were present.
		boolean isFullyLoaded = true;
		
		// Cast without a check, so a non-Twitter feed throws ClassCastException here.
		final ITwitterFeedData twitterFeedData = (ITwitterFeedData) feedData;
		switch (headerType) {
			case 0: {
				headerAq.id(R.id.twitter_list_header_user_follow_btn).clicked(new OnClickListener() {
					@Override
					public void onClick(View v) {
						TwitterUtils.onFollowPressed(getActivity(), twitterFeedData.getUser().getAccountName());
					}
				}).text(getFeedTranslatedString("HtmlTextTwitterFollowButton", null));
				
				String imageUrl = twitterFeedData.getUser().getImageUrl();
				Utils.UI.setImage(headerAq.id(R.id.twitter_list_header_user_image).getImageView(), imageUrl, 4);
				
				headerAq.id(R.id.twitter_list_header_screen_name).text(twitterFeedData.getUser().getName());
				String userName = twitterFeedData.getUser().getAccountName();
				// Same @ handling as the details view: "jack" becomes "@jack".
				if(!userName.startsWith("@"))
					userName = "@" + userName;
				headerAq.id(R.id.twitter_list_header_user_name).text(userName);
				
				int count = twitterFeedData.getUser().getTotalFollowers();
				
				// -1 < count means count >= 0; a negative count hides the number and its label and
				// marks the header incomplete.
				if(-1 < count)
				{
					headerAq.id(R.id.twitter_list_header_followers_string).visible().text(getFeedTranslatedString("HtmlTextTwitterFollowers", null));
					headerAq.id(R.id.twitter_list_header_followers_number).visible().text(LocalizationManager.getInstance().formatNumber(count));
				} else {
					headerAq.id(R.id.twitter_list_header_followers_string).gone();
					headerAq.id(R.id.twitter_list_header_followers_number).gone();
					isFullyLoaded = false;
				}
				
				count = twitterFeedData.getUser().getTotalStatuses();
				
				if(-1 < count)
				{
					headerAq.id(R.id.twitter_list_header_tweets_string).visible().text(getFeedTranslatedString("HtmlTextTwitterTweets", null));
					headerAq.id(R.id.twitter_list_header_tweets_number).visible().text(LocalizationManager.getInstance().formatNumber(count));
				} else {
					headerAq.id(R.id.twitter_list_header_tweets_string).gone();
					headerAq.id(R.id.twitter_list_header_tweets_number).gone();
					isFullyLoaded = false;
				}
				
				break;
			}
			case 1: {
				// Type 1 shows no header content, so the whole header view is hidden.
				header.setVisibility(View.GONE);
				break;
			}
			default: {
				// Any other type shows the account name as a hashtag, so "news" becomes "#news"; a
				// null name leaves the text as it was.
				if(null != twitterFeedData.getUser().getAccountName())
					headerAq.id(R.id.twitter_list_header_query).text("#" + twitterFeedData.getUser().getAccountName());

				break;
			}
		}
		
		return isFullyLoaded;
	}

	@Override
	public Map<Integer, Pair<Integer, Integer>> getRowViewTypesMap() {
		Map<Integer, Pair<Integer, Integer>> layouts = new HashMap<Integer, Pair<Integer,Integer>>();
		// Both row types share the same layout pair.
		layouts.put(0, 		new Pair<Integer, Integer>(R.layout.twitter_page_list_item, R.layout.twitter_page_list_item_rtl));
		layouts.put(1, 	new Pair<Integer, Integer>(R.layout.twitter_page_list_item, R.layout.twitter_page_list_item_rtl));

		return layouts;		
	}

	@Override
	public void processNewRowType(View rowView, int rowType) {
		TwitterViewHolder twitterViewHolder = new TwitterViewHolder();
		twitterViewHolder.tweetImage = (ImageView) rowView.findViewById(R.id.twitter_list_item_icon);
		twitterViewHolder.screenName = (TextView) rowView.findViewById(R.id.twitter_list_item_screen_name);
		twitterViewHolder.userName = (TextView) rowView.findViewById(R.id.twitter_list_item_user_name);
		twitterViewHolder.description = (TextView) rowView.findViewById(R.id.twitter_list_item_description);
		if (mIsMultiPane) {
			// In multi-pane display each tweet is clipped to three lines.
			twitterViewHolder.description.setMaxLines(3);
		}
		twitterViewHolder.time = (TextView) rowView.findViewById(R.id.twitter_list_item_time);
		twitterViewHolder.retwitterName = (TextView) rowView.findViewById(R.id.retweeter_name);
		twitterViewHolder.retwitterNameContainer = (LinearLayout) rowView.findViewById(R.id.retweeter_name_container);

		rowView.setTag(VIEW_HOLDER_TAG, twitterViewHolder);
		
		ViewGroup convertViewVg = (ViewGroup) rowView;
		// Bubble rows tag their first child with the bubble color keys, switch to container type
		// contTypeB and get rounded edges. Classic rows drop their padding and use contTypeA. Any
		// other layout type keeps the inflated look.
		if (mLayoutType == LAYOUT_BUBBLE) {
			convertViewVg.getChildAt(0).setTag("clr_contTypeB_bubbleItem_bg clr_contTypeB_bubbleItem_brdr");
			Utils.UI.changeContType(convertViewVg, Utils.CONT_TYPE_REPLACE, "contTypeB");
			addRoundEdges(convertViewVg);
		} else if (mLayoutType == LAYOUT_CLASSIC) {
			rowView.setPadding(0, 0, 0, 0);
			convertViewVg.getChildAt(0).setTag("clr_contTypeA_bg clr_contTypeA_brdr");
			Utils.UI.changeContType(convertViewVg, Utils.CONT_TYPE_REPLACE, "contTypeA");
		}
	}

	@Override
	public void bindRow(View rowView, int rowType, ITwitterFeedItemData object,
			int position, ViewGroup viewGroup) {
		// The holder comes from processNewRowType; a row that skipped it would give null.
		TwitterViewHolder twitterViewHolder = (TwitterViewHolder) rowView.getTag(VIEW_HOLDER_TAG);
		
		twitterViewHolder.screenName.setText(object.getUser().getName());
		
		// Each bind makes a new link handler around the current activity and controller.
		TwitterUtils.setTextLinks(twitterViewHolder.description, object.getDescription(), new TwitterLinkedText(getActivity(), (ITwitterController)mController), rowView);
		
		String account = object.getUser().getAccountName();
		
		// A blank account hides the name view, and any other account gets one leading @.
		if(!Utils.Strings.isBlankString(account) && !account.startsWith("@"))
			account = "@" + account;
		
		if(Utils.Strings.isBlankString(account))
			twitterViewHolder.userName.setVisibility(View.GONE);
		else {
			twitterViewHolder.userName.setText(account);
			// Visibility is set again because a reused row may have been hidden for an earlier
			// item.
			twitterViewHolder.userName.setVisibility(View.VISIBLE);
		}
		twitterViewHolder.time.setText(Utils.DateTime.toTimeAgo(object.getTimeInMiliSeconds(), getFeedOverrideTranslation()));
		
		String imageUrl = object.getUser().getImageUrl();
		Utils.UI.setImage(twitterViewHolder.tweetImage, imageUrl, 4);
				
		String retwitterName = object.getRetweeterName();
	
		// The container is shown or hidden on each bind, so a reused row never keeps a stale
		// retweeter.
		if(!Utils.Strings.isBlankString(retwitterName)) {
			twitterViewHolder.retwitterName.setText(retwitterName);
			twitterViewHolder.retwitterNameContainer.setVisibility(View.VISIBLE);
		} else
			twitterViewHolder.retwitterNameContainer.setVisibility(View.GONE);
	}
}
