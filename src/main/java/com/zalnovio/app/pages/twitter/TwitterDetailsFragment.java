/*
 * Shows one tweet in full: user image, name and @account, a follow button, optional tweet and
 * follower counts, a linked description, relative time, a share button and an optional retweeter
 * line. onCreate reads item_index from the arguments and takes that item from the controller's
 * active feed, so arguments must be set and a Twitter feed must be active before then. Every label
 * is translated with the active feed's custom translation object. buildActions adds share and
 * follow actions, and the multi-pane flag decides whether actions are cleared on resume.
 */
package com.zalnovio.app.pages.twitter;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.zalnovio.app.LocalizationManager;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.fragments.IMultiPaneSupport;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.pages.IController;
import com.zalnovio.app.pages.IPageEnvironment;
import com.zalnovio.app.pages.IPageEnvironment.Action;
import com.zalnovio.app.pages.IPageEnvironment.Action.ActionResponder;
import com.zalnovio.app.pages.twitter.TwitterUtils.TwitterLinkedText;
import com.zalnovio.app.pages.twitter.data.ITwitterPageData.ITwitterFeedData;
import com.zalnovio.app.pages.twitter.data.ITwitterPageData.ITwitterFeedItemData;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

public class TwitterDetailsFragment extends ConduitFragment implements IMultiPaneSupport {
	
	private ITwitterController mController;
	/**
	 * Looked up once in onCreate and read by the view and by each action responder.
	 */
	private ITwitterFeedItemData mEntry;
	
	public TwitterDetailsFragment(IController controller) {
		// A controller that is not an ITwitterController fails here with ClassCastException.
		mController = (ITwitterController) controller;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setData(getArguments());
	}
	
	@SuppressWarnings("unchecked")
	private void setData(Bundle bundle) {
		// getInt gives 0 when item_index is absent, so a missing key shows the first item.
		int itemIndex = bundle.getInt("item_index");
		// The selected tab must point at a valid Twitter feed: a null active feed throws here, and
		// another feed type fails the cast.
		mEntry = ((ITwitterFeedData) mController.getActiveFeed()).getFeedItem(itemIndex);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {	
		// The app data's RTL flag picks the mirrored layout, so both layouts must hold every view
		// id used below.
		int layoutId = Injector.getInstance().inject(IAppData.class).isRtl() ? 
				R.layout.twitter_page_details_view_rtl : R.layout.twitter_page_details_view;
						
		View root = inflater.inflate(layoutId, container, false);
		AQuery aq = new AQuery(getActivity(), root);
		// Fetched once and reused for the labels and the time text below.
		JSONObject overrideTranslation = getCustomTranslation();

		ImageView userImage = (ImageView) root.findViewById(R.id.twitter_list_header_user_image);
		Utils.UI.setImage(userImage, mEntry.getUser().getImageUrl(), 4);
		
		aq.id(R.id.twitter_list_header_screen_name).text(mEntry.getUser().getName());
		
		// The account is shown with one leading @: "jack" becomes "@jack", while "@jack" stays as
		// it is.
		String account = mEntry.getUser().getAccountName();
		if(!account.startsWith("@"))
			account = "@" + account;
		
		aq.id(R.id.twitter_list_header_user_name).text(account);
		aq.id(R.id.twitter_list_header_user_follow_btn).clicked(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Passes the raw account name, without the @ added for display.
				TwitterUtils.onFollowPressed(getActivity(), mEntry.getUser().getAccountName());
			}
		}).text(LocalizationManager.getInstance().getTranslatedString("HtmlTextTwitterFollowButton", getCustomTranslation(), null));
		
		// A negative total means the count is unknown, so both the number and its label are
		// hidden; zero is still shown.
		if(mEntry.getUser().getTotalStatuses() < 0)
		{
			aq.id(R.id.twitter_list_header_tweets_number).gone();
			aq.id(R.id.twitter_list_header_tweets_string).gone();
		} else {
			aq.id(R.id.twitter_list_header_tweets_string).visible().text(LocalizationManager.getInstance().
					getTranslatedString("HtmlTextTwitterTweets", overrideTranslation, null));

			aq.id(R.id.twitter_list_header_tweets_number).visible().text(LocalizationManager.getInstance().formatNumber(mEntry.getUser().getTotalStatuses()));
		}
		
		if(mEntry.getUser().getTotalFollowers() < 0)
		{
			aq.id(R.id.twitter_list_header_followers_number).gone();
			aq.id(R.id.twitter_list_header_followers_string).gone();
		} else {
			aq.id(R.id.twitter_list_header_followers_string).visible().text(LocalizationManager.getInstance().
					getTranslatedString("HtmlTextTwitterFollowers", overrideTranslation, null));
			aq.id(R.id.twitter_list_header_followers_number).visible().text(
					LocalizationManager.getInstance().formatNumber(mEntry.getUser().getTotalFollowers()));
		}
		
		// The description is turned into tappable links whose handler gets the activity and the
		// controller; the surrounding container view is passed along too.
		TwitterUtils.setTextLinks(aq.id(R.id.twitter_details_page_description).getTextView(), 
				mEntry.getDescription(), new TwitterLinkedText(getActivity(), mController), aq.id(R.id.twitter_description_container).getView());
		// The link spans take taps only through a link movement method (a list row keeps its own
		// click, so only the details get one)
		aq.id(R.id.twitter_details_page_description).getTextView().setMovementMethod(LinkMovementMethod.getInstance());
		
		// Rendered as relative time, translated with the feed's overrides.
		aq.id(R.id.twitter_details_page_time).text((Utils.DateTime.toTimeAgo(mEntry.getTimeInMiliSeconds(), overrideTranslation)));

		Utils.UI.addShareButton(mEntry.getShareInfo(), aq, getActivity(), overrideTranslation);
				
		// Final so the click listener below can capture it.
		final String retwitter = mEntry.getRetweeterName();
		
		// The retweeter line is only made visible for a non-blank name; otherwise it keeps the
		// visibility the layout gives it.
		if(! Utils.Strings.isBlankString(retwitter)) {
			aq.id(R.id.twitter_details_retweeter_container).visible();
			aq.id(R.id.twitter_details_retweeter_text).text(LocalizationManager.getInstance().getTranslatedString("HtmlTextTwitterRetweetDetails", overrideTranslation, null));
			aq.id(R.id.twitter_details_retweeter_name).text(retwitter).clicked(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The name goes to the link handler with an @ prefix, the form a mention takes
					// in tweet text.
					TwitterUtils.onLinkPressed(getActivity(), mController, "@" + retwitter);
				}
			});
		}
		// Colors are applied last so they reach every view set up above.
		LayoutApplier.getInstance().applyColors(root);
		return root;
	}
	
	@Override
	protected void buildActions(IPageEnvironment pageEnvironment) {
		super.buildActions(pageEnvironment);
		
		// Without an entry no actions are added. A share action is added only when share info
		// exists, and the follow action is always added.
		if( null != mEntry ) {
			List<IPageEnvironment.Action> actions = new LinkedList<IPageEnvironment.Action>();
	
			if( null != mEntry.getShareInfo() ) {
				actions.add(new IPageEnvironment.Action.Builder()
				.setActionResponder(new ActionResponder() {
					
					@Override
					public void onActionPressed(Action action) {
						JSONObject overrideTranslation = getCustomTranslation();
						String shareText = LocalizationManager.getInstance().
								getTranslatedString("HtmlTextShareButtonText", overrideTranslation, null);
						Utils.UI.openShareIntent(mEntry.getShareInfo(), shareText, 
								getActivity(), overrideTranslation);					
					}
				})
				.setActionTitle("HtmlTextShareButtonText", getCustomTranslation())
				.setActionIcon(R.drawable.ic_action_share)
				.setActionId(IPageEnvironment.Action.ACTION_SHARE)
				.setActionPriority(4)
				.build());
			}
			
			actions.add(new IPageEnvironment.Action.Builder()
					.setActionResponder(new ActionResponder() {

						@Override
						public void onActionPressed(Action action) {
							// Uses the raw account name, like the header's follow button.
							TwitterUtils.onFollowPressed(getActivity(), mEntry.getUser().getAccountName());							
						}
					})
					.setActionTitle("HtmlTextTwitterFollowButton", getCustomTranslation())
					.setActionId(IPageEnvironment.Action.ACTION_FOLLOW)
					.setActionPriority(5)
					.build());
			// Both actions go in one call, share first when present.
			pageEnvironment.addActions(actions);
		}
	}
	
	private JSONObject getCustomTranslation() {
		// Reads the active feed on each call, so it throws if no feed is active.
		return mController.getActiveFeed().getCustomTranslation();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void setMultiPaneDisplay(boolean multiPaneDisplay) {
		// In single-pane display actions are cleared on resume; next to the list they are kept.
		setClearActionsOnResume(!multiPaneDisplay);
	}

	@Override
	public boolean isMultiPaneDisplay() {
		// Always reports single-pane, whatever setMultiPaneDisplay last received.
		return false;
	}

}
