/*
 * Shows one Facebook post as a list header, with its comments as rows below it, and lets the user
 * like, unlike, comment on and share the post, and like or unlike single comments. bindHeaderView
 * and bindRow fill the views, and their click listeners start FacebookRequest calls that pass this
 * fragment as listener together with a RequestEntry. That entry comes back as the state of
 * onComplete, which finds the matching post or comment and flips its like flag or reloads the
 * data. It then refreshes the views on the UI thread and logs analytics. The active feed from
 * mController is the shared state every step reads, so it must be set before the constructor runs.
 */
package com.zalnovio.app.pages.facebook;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.util.Pair;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.zalnovio.app.Analytics.AnalyticsBuilderObject;
import com.zalnovio.app.Analytics.IAnalytics;
import com.zalnovio.app.Analytics.IAnalytics.AnalyticsAction;
import com.zalnovio.app.Analytics.IAnalytics.AnalyticsCategory;
import com.zalnovio.app.Analytics.IAnalytics.AnalyticsSocialProviderType;
import com.zalnovio.app.LocalizationManager;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.pages.IPageEnvironment;
import com.zalnovio.app.pages.IPageEnvironment.Action.ActionResponder;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.facebook.FacebookRequest.RequestEntry;
import com.zalnovio.app.pages.facebook.data.IFacebookPageData.IFacebookCommentsItemData;
import com.zalnovio.app.pages.facebook.data.IFacebookPageData.IFacebookFeedItemData;
import com.zalnovio.app.pages.facebook.data.IFacebookPageData.IFacebookFeedItemData.LikesCallback;
import com.zalnovio.app.pages.generic.BaseListFragment;
import com.zalnovio.app.pages.generic.IFragmentListController;
import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.FacebookError;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own request listener, so every like, unlike or comment request it starts
 * returns here with the RequestEntry it was given as the state argument.
 */
public class FacebookCommentsFragment extends
		BaseListFragment<IFacebookCommentsItemData> implements
		AsyncFacebookRunner.RequestListener {

	private TextView mHeaderCommentsCount;
	/**
	 * Cached from the first header that is bound and reused afterwards. It stays null until then,
	 * so likes updates that arrive earlier are dropped.
	 */
	private TextView mHeaderLikesCount;
	/**
	 * Holds the real multi-pane flag, because setMultiPaneDisplay always passes false to the base
	 * class.
	 */
	private boolean mLocalMultiPane = false;
	/**
	 * Maps a post object id to the height of its scaled header picture. It is filled each time a
	 * header image loads with status 200.
	 */
	private HashMap<String, Integer> mPostPictureHeight;

	public FacebookCommentsFragment(IFragmentListController controller) {
		super(controller);
		mLayoutType = 0;
		// Runs while the header is not yet bound. If the likes callback fires before
		// bindHeaderView, updateLikesCountOnHeader finds mHeaderLikesCount null and does nothing,
		// and the later header bind shows the count instead.
		refreshLikesCount();

		mPostPictureHeight = new HashMap<String, Integer>();
	}
	
	@Override
    public void setMultiPaneDisplay(boolean multiPaneDisplay) {
        mLocalMultiPane = multiPaneDisplay;
        // In multi-pane mode, actions are kept when the fragment resumes. The base class is always
        // told single-pane, while buildActions reads mLocalMultiPane.
        setClearActionsOnResume(!multiPaneDisplay);
        super.setMultiPaneDisplay(false);
    }
	
	private void refreshLikesCount() {
		final IFacebookFeedItemData feedItem = (IFacebookFeedItemData) mController
				.getActiveFeed();
		// Asks the active feed item to fetch its likes count. The callback ignores the number
		// passed in and re-reads the count from feedItem through the header update.
		feedItem.serviceGetLikesCount(new LikesCallback() {

			@Override
			public void updateLikes(int likesCount) {
				updateLikesCountOnHeader(feedItem);
			}
		});
	}

	@Override
	public boolean shouldHaveEmptyViews() {
		return false;
	}

	@Override
	protected void onRefreshButtonPressed() {
		// A refresh press here only re-fetches the likes count of the active post.
		refreshLikesCount();
	}

	@Override
	public Map<Integer, Pair<Integer, Integer>> getHeaderViewTypesMap() {
		HashMap<Integer, Pair<Integer, Integer>> layouts = new HashMap<Integer, Pair<Integer, Integer>>();
		// There is a single header type, 0, mapped to its left-to-right and right-to-left layouts.
		layouts.put(
				0,
				new Pair<Integer, Integer>(
						R.layout.facebook_page_comments_list_header,
						R.layout.facebook_page_comments_list_header_rtl));

		return layouts;
	}

	@Override
	public int getHeaderType(IPageData.IPageFeedData feedData) {
		return 0;
	}

	@Override
	protected void buildActions(IPageEnvironment pageEnvironment,
			IPageData.IPageFeedData feedData) {
		// In multi-pane mode the base actions are skipped, so only the share action below is
		// added.
		if (!mLocalMultiPane) {
			super.buildActions(pageEnvironment, feedData);
		}
		if (feedData != null
				&& feedData instanceof IFacebookFeedItemData) {
			List<IPageEnvironment.Action> actions = new ArrayList<IPageEnvironment.Action>();
			final JSONObject translationOverride = getFeedOverrideTranslation();
			final IFacebookFeedItemData feedItemData = (IFacebookFeedItemData) feedData;

			// The share action is offered only when the post has share info, and it opens the same
			// share flow as openShareForItem.
			if (feedItemData.getShareInfo() != null) {
				actions.add(new IPageEnvironment.Action.Builder()
						.setActionResponder(new ActionResponder() {

							@Override
							public void onActionPressed(
									IPageEnvironment.Action action) {
								openShareForItem(feedItemData);
							}
						})
						.setActionTitle("HtmlTextShareButtonText",
								translationOverride)
						.setActionIcon(R.drawable.ic_action_share)
						.setActionId(IPageEnvironment.Action.ACTION_SHARE)
						.setActionPriority(4).build());
			}

			pageEnvironment.addActions(actions);
		}
	}

	@Override
	public boolean bindHeaderView(View header, IPageData.IPageFeedData feedData,
			int headerType) {
		// The cast assumes the feed passed in is a Facebook feed item, and the code below reads
		// post fields from it directly.
		final IFacebookFeedItemData feedItemData = (IFacebookFeedItemData) feedData;

		AQuery aq = new AQuery(header);

		// Plus signs are turned off before the counts below are formatted.
		feedItemData.setCommentsPlusSign(false);
		feedItemData.setLikesPlusSign(false);

		Utils.UI.setImage(
				aq.id(R.id.facebook_list_comments_header_from_picture)
						.getImageView(), feedItemData.getUser().getImageUrl(),
				4);

		setValueIfNotEmpty(
				aq.id(R.id.facebook_list_comments_header_message).getView(),
				feedItemData.getMessage());

		setValueIfNotEmpty(
				aq.id(R.id.facebook_list_comments_header_from_name).getView(),
				feedItemData.getFromName());

		View headerName = setValueIfNotEmpty(aq.id(
				R.id.facebook_list_comments_header_name).getView(),
				feedItemData.getName());

		// The name opens the post link in a viewer only when setValueIfNotEmpty returned a view
		// for it.
		if (headerName != null) {
			headerName.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent i = new Intent(android.content.Intent.ACTION_VIEW,
							Uri.parse(feedItemData.getLink()));
					startActivity(i);
				}
			});
		}

		// The time is stored in milliseconds and passed on in seconds. For example, 1,500,000 ms
		// becomes 1500 before it is turned into relative text.
		aq.id(R.id.facebook_list_comments_header_likes_time)
				.text(Utils.DateTime.toTimeAgo(
						feedItemData.getTimeInMilliSeconds() / 1000L,
						feedData.getCustomTranslation()));

		HashMap<String, String> commentsNumber = new HashMap<String, String>();
		// The "number" key fills the placeholder of the translated comments-count string with a
		// locale-formatted count.
		commentsNumber.put("number", LocalizationManager.getInstance()
				.formatNumber(feedItemData.getCommentsCount()));
		aq.id(R.id.facebook_list_comments_header_comments_count)
				.text(getFeedTranslatedString(
						"HtmlTextFacebookPostCommentsCount", commentsNumber));

		// The photo view is made visible and loaded only when the post has a picture URL.
		if (!Utils.Strings.isBlankString(feedItemData.getPicture())) {
			aq.id(R.id.facebook_list_comments_header_photo).visible()
					.image(feedItemData.getPicture(), false, true, 0, 0,
							new BitmapAjaxCallback() {

								@Override
								protected void callback(String url,
										ImageView iv, Bitmap bm,
										AjaxStatus status) {
									// Only a response code of 200 scales and sets the bitmap.
									// Other results leave the image view as the loader left it.
									if (status.getCode() == 200) {
										boolean isVideo = !Utils.Strings
												.isBlankString(feedItemData
														.getVideoUrl());
										int maxHeight = (int) FacebookCommentsFragment.this
												.getResources()
												.getDimension(
														R.dimen.facebook_image_max_height_details);
										View parent = (View) iv.getParent();
										// Scaling uses the current width of the image's parent and
										// the max-height dimension, so the result depends on the
										// parent having been laid out.
										int containerWidth = parent.getWidth();
										Bitmap scaledBitMap = Utils.UI
												.getBitmap(bm, containerWidth,
														maxHeight, isVideo);

										// Stores the scaled height for this post, keyed by object
										// id.
										mPostPictureHeight
												.put(feedItemData.getObjectId(),
														scaledBitMap
																.getHeight());

										iv.setImageBitmap(scaledBitMap);
									}
								}
							})
					.clicked(new OnClickListener() {

						@Override
						public void onClick(View v) {
							// A post with a video URL opens that URL in an external viewer.
							// Otherwise the picture opens in the gallery as a one-item set shown
							// from index 0.
							if (!Utils.Strings.isBlankString(feedItemData
									.getVideoUrl())) {
								Intent i = new Intent(
										android.content.Intent.ACTION_VIEW,
										Uri.parse(feedItemData.getVideoUrl()));
								startActivity(i);
							} else {
								// handle gallery:
								String[] descriptions = new String[] { feedItemData
										.getMessage() };
								String[] lastModified = new String[] { "" };
								// A post without share info passes empty share texts to the gallery.
								boolean hasShareInfo = feedItemData.getShareInfo() != null;
								String[] titles = new String[] { hasShareInfo ? feedItemData
										.getShareInfo().getTitle() : "" };
								String[] subjects = new String[] { hasShareInfo ? feedItemData
										.getShareInfo().getEmailSubject() : "" };
								String[] fbDesc = new String[] { hasShareInfo ? feedItemData
										.getShareInfo().getFbDesc() : "" };

								Utils.Navigation.showGallery(getActivity(), 0,
										new String[] { feedItemData
												.getPicture() }, null,
										descriptions, lastModified, titles,
										subjects, fbDesc);
							}
						}
					});
		}

		// The share button is set up from the post's share info whether or not that info is null.
		Utils.UI.addShareButton(feedItemData.getShareInfo(), aq, getActivity(),
				getFeedOverrideTranslation());

		// The like and comment buttons are only set up for posts with an object id, because both
		// actions send requests that use it.
		if (feedItemData.getObjectId() != null) {
			if (feedItemData.getIsLikeable()) {
				aq
						.id(R.id.facebook_list_comments_header_like_button_container)
						.clicked(new OnClickListener() {

							@Override
							public void onClick(View v) {
								changeLikeStatus(feedItemData);
							}
						});
			} else {
				aq
						.id(R.id.facebook_list_comments_header_like_button_container)
						.gone();
			}

			// When the post can't be commented on, the whole comment button container is hidden,
			// not just its text.
			AQuery commentButton = aq
					.id(R.id.facebook_list_comments_header_comment_button_container);
			if (feedItemData.getIsCommentable()) {
				commentButton
						.id(R.id.facebook_list_comments_header_comment_button_text)
						.text(getFeedTranslatedString(
								"HtmlTextFacebookAddCommentButton", null))
						.clicked(new OnClickListener() {

							@Override
							public void onClick(View v) {
								commentPostItem(feedItemData);
							}
						});
			} else {
				commentButton.gone();
			}
		}

		int drawableId = 0;
		String textKey = null;
		// Only the text key depends on the like state, since both branches pick the same icon.
		if (feedItemData.getWasLike()) {
			drawableId = R.drawable.like_icon;
			textKey = "HtmlTextFacebookUnikeComment";
		} else {
			drawableId = R.drawable.like_icon;
			textKey = "HtmlTextFacebookLikeComment";
		}

		aq.id(R.id.facebook_list_comments_header_like_button_text)
				.text(getFeedTranslatedString(textKey, null));
		aq.id(R.id.facebook_list_comments_header_like_button_icon)
				.image(drawableId);

		// The likes TextView is looked up once and kept, so later updateLikesCountOnHeader calls
		// reach it without a header reference.
		if (mHeaderLikesCount == null) {
			mHeaderLikesCount = aq.id(
					R.id.facebook_page_comments_list_header_like_count)
					.getTextView();
		}

		// Runs after the cache is filled, so the first bind always shows the current count.
		updateLikesCountOnHeader(feedItemData);

		ViewGroup convertViewVg = (ViewGroup) header;
		// When headerType comes from getHeaderType here it is 0, which swaps in the B container
		// and social button styles and rounds the edges.
		if (headerType == 0) {
			Utils.UI.changeContType(convertViewVg, Utils.CONT_TYPE_REPLACE,
					"contTypeB");
			Utils.UI.changeContType(convertViewVg, Utils.SOCIAL_BTN_REPLACE,
					"socialBtnB");
			addRoundEdges(convertViewVg);
		} else {
			Utils.UI.changeContType(convertViewVg, Utils.CONT_TYPE_REPLACE,
					"contTypeA");
			Utils.UI.changeContType(convertViewVg, Utils.SOCIAL_BTN_REPLACE,
					"socialBtnA");
		}

		return false;
	}

	private void updateLikesCountOnHeader(
			IFacebookCommentsItemData feedItemData) {
		// This does nothing until a header has been bound.
		if (mHeaderLikesCount != null) {

			HashMap<String, String> likesNumber = new HashMap<String, String>();
			likesNumber.put("number", LocalizationManager.getInstance()
					.formatNumber(feedItemData.getLikeCount()));

			// The key chosen depends on whether the user liked the post, so the text can include
			// the user. The count is formatted under the "number" key.
			String textKey = feedItemData.getWasLike() ? ("HtmlTextFacebookPostLikesCountIncludeYou")
					: ("HtmlTextFacebookPostLikesCount");

			mHeaderLikesCount.setText(getFeedTranslatedString(textKey,
					likesNumber));
		}
	}

	private void commentPostItem(IFacebookFeedItemData feedItemData) {
		// Request type 1 marks a comment. onComplete answers it by reloading the data rather than
		// changing a flag.
		RequestEntry requestEntry = new RequestEntry(
				feedItemData.getObjectId(), 1);

		// The comment is entered through a dialog. The analytics record below logs only the start,
		// and success or failure is logged in onComplete.
		FacebookRequest.getInstance().showDialog(feedItemData.getObjectId(),
				this, requestEntry, getActivity());

		// track analytics facebook: comment:
		Injector.getInstance()
				.inject(IAnalytics.class)
				.addGlobalAnalyticsRecord(
						new AnalyticsBuilderObject.Builder()
								.category(AnalyticsCategory.Category_Social)
								.action(AnalyticsAction.Action_SocialActivity)
								.socialProviderType(AnalyticsSocialProviderType.Action_Share_Type_Facebook)
								.socialActivityType(AnalyticsAction.ActionSocialActivityType.AddComment)
								.status(AnalyticsAction.ActionStatus.Start)
								.socialId(feedItemData.getObjectId()).build());
	}

	private void changeLikeStatus(IFacebookFeedItemData feedItemData) {
		FacebookRequest facebookRequest = FacebookRequest.getInstance();
		// The current like state picks the request. A liked post sends unlike with type 2, and an
		// unliked one sends like with type 0. The flag itself changes only when onComplete sees
		// success.
		if (feedItemData.getWasLike()) {
			RequestEntry requestEntry = new RequestEntry(
					feedItemData.getObjectId(), 2);
			facebookRequest.unlikeItem(feedItemData.getObjectId(), this,
					requestEntry, getActivity());

			// track analytics facebook: change like status:
			Injector.getInstance()
					.inject(IAnalytics.class)
					.addGlobalAnalyticsRecord(
							new AnalyticsBuilderObject.Builder()
									.category(AnalyticsCategory.Category_Social)
									.action(AnalyticsAction.Action_SocialActivity)
									.socialProviderType(AnalyticsSocialProviderType.Action_Share_Type_Facebook)
									.socialActivityType(AnalyticsAction.ActionSocialActivityType.Unlike)
									.status(AnalyticsAction.ActionStatus.Start)
									.socialId(feedItemData.getObjectId())
									.build());
		} else {
			RequestEntry requestEntry = new RequestEntry(
					feedItemData.getObjectId(), 0);
			facebookRequest.likeItem(feedItemData.getObjectId(), this,
					requestEntry, getActivity());

			// track analytics facebook: change like status:
			Injector.getInstance()
					.inject(IAnalytics.class)
					.addGlobalAnalyticsRecord(
							new AnalyticsBuilderObject.Builder()
									.category(AnalyticsCategory.Category_Social)
									.action(AnalyticsAction.Action_SocialActivity)
									.socialProviderType(AnalyticsSocialProviderType.Action_Share_Type_Facebook)
									.socialActivityType(AnalyticsAction.ActionSocialActivityType.Like)
									.status(AnalyticsAction.ActionStatus.Start)
									.socialId(feedItemData.getObjectId())
									.build());
		}

	}

	private void openShareForItem(IFacebookFeedItemData feedItemData) {
		String shareText = getFeedTranslatedString(
				"HtmlTextShareButtonText", null);
		Utils.UI.openShareIntent(feedItemData.getShareInfo(), shareText,
				getActivity(), getFeedOverrideTranslation());
	}

	/**
	 * Caches the row's child views so bindRow skips the findViewById lookups on recycled rows.
	 */
	private static class FacebookCommentHolder {
		ImageView fromPicture;
		TextView fromName;
		TextView likeText;
		TextView message;
		TextView time;
		LinearLayout likeCountLayout;
		TextView likeCountText;
	}

	@Override
	public Map<Integer, Pair<Integer, Integer>> getRowViewTypesMap() {
		HashMap<Integer, Pair<Integer, Integer>> layouts = new HashMap<Integer, Pair<Integer, Integer>>();
		// As with the header, there is one row type, 0, with its left-to-right and right-to-left
		// layouts.
		layouts.put(
				0,
				new Pair<Integer, Integer>(
						R.layout.facebook_page_comments_list_item,
						R.layout.facebook_page_comments_list_item_rtl));

		return layouts;
	}

	@Override
	public boolean isRowEnabled(int position) {
		// Rows are never clickable as list items. The only row interaction is the like text
		// listener set in bindRow.
		return false;
	}

	@Override
	public void processNewRowType(View rowView, int rowType) {
		FacebookCommentHolder commentHolder = new FacebookCommentHolder();
		commentHolder.fromPicture = (ImageView) rowView
				.findViewById(R.id.facebook_page_comments_list_from_picture);

		commentHolder.fromName = (TextView) rowView
				.findViewById(R.id.facebook_page_comments_list_from_name);

		commentHolder.message = (TextView) rowView
				.findViewById(R.id.facebook_page_comments_list_message);

		commentHolder.time = (TextView) rowView
				.findViewById(R.id.facebook_page_comments_list_time);

		commentHolder.likeText = (TextView) rowView
				.findViewById(R.id.facebook_page_comments_list_like_text);

		commentHolder.likeCountLayout = (LinearLayout) rowView
				.findViewById(R.id.facebook_page_comments_list_like_count_layout);

		commentHolder.likeCountText = (TextView) rowView
				.findViewById(R.id.facebook_page_comments_list_like_count_text);

		// The holder is stored under VIEW_HOLDER_TAG, and bindRow reads it back with the same key,
		// so a row must pass through this method before it is bound.
		rowView.setTag(VIEW_HOLDER_TAG, commentHolder);

		ViewGroup convertViewVg = (ViewGroup) rowView;
		if (rowType == 0) {
			Utils.UI.changeContType(convertViewVg, Utils.CONT_TYPE_REPLACE,
					"contTypeB");
			Utils.UI.changeContType(convertViewVg, Utils.SOCIAL_BTN_REPLACE,
					"socialBtnB");
			addRoundEdges(convertViewVg);
		} else {
			// Rows of any type other than 0 lose their padding and take the A styles without
			// rounded edges.
			rowView.setPadding(0, 0, 0, 0);
			Utils.UI.changeContType(convertViewVg, Utils.CONT_TYPE_REPLACE,
					"contTypeA");
			Utils.UI.changeContType(convertViewVg, Utils.SOCIAL_BTN_REPLACE,
					"socialBtnA");
		}
	}

	@Override
	public void bindRow(View rowView, int rowType, final IFacebookCommentsItemData object,
			int position, ViewGroup viewGroup) {

		FacebookCommentHolder commentHolder = (FacebookCommentHolder) rowView
				.getTag(VIEW_HOLDER_TAG);

		Utils.UI.setImage(commentHolder.fromPicture,
				object.getFromPicture(),
				4);
		commentHolder.fromName.setText(object.getFromName());
		commentHolder.message.setText(object.getCommentMessage());
		HashMap<String, String> likesNumber = new HashMap<String, String>();
		likesNumber.put("number", LocalizationManager.getInstance()
				.formatNumber(object.getLikeCount()));
		// The formatted like count is written to the row even though its container is hidden at
		// the end of bindRow.
		commentHolder.likeCountText.setText(likesNumber.get("number"));
		// Any missing controller or active feed falls back to a null translation, so binding a row
		// never needs the feed to be present.
		commentHolder.time.setText(Utils.DateTime.toTimeAgo(
				object.getTime() / 1000L,
				mController != null && mController.getActiveFeed() != null ? mController
						.getActiveFeed().getCustomTranslation() : null));

		if (object.getObjectId() != null) {
			// A row without an object id gets its like listener cleared below.
			commentHolder.likeText.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					FacebookRequest facebookRequest = FacebookRequest
							.getInstance();

					// This reads the comment's like state at click time, not at bind time, so a
					// flag flipped by onComplete picks the right request on the next tap.
					if (object.getWasLike()) {
						RequestEntry requestEntry = new RequestEntry(
								object.getObjectId(),
								2);
						facebookRequest.unlikeItem(object.getObjectId(),
								FacebookCommentsFragment.this, requestEntry,
								getActivity());
					} else {
						RequestEntry requestEntry = new RequestEntry(
								object.getObjectId(), 0);
						facebookRequest.likeItem(object.getObjectId(),
								FacebookCommentsFragment.this, requestEntry,
								getActivity());
					}
				}
			});
		} else {
			commentHolder.likeText.setOnClickListener(null);
		}

		// The label is set on every bind, because recycled rows may carry the text from another
		// comment.
		if (object.getWasLike()) {
			commentHolder.likeText
					.setText(getFeedTranslatedString(
							"HtmlTextFacebookUnikeComment", null));
		} else {
			commentHolder.likeText
					.setText(getFeedTranslatedString(
							"HtmlTextFacebookLikeComment", null));
		}

		// The like count layout is hidden on every bind, whatever the count.
		commentHolder.likeCountLayout.setVisibility(View.GONE);
	}

	@Override
	public void onFacebookError(FacebookError e, Object state) {
		FacebookRequest.getInstance().showResultToast(getActivity(),
				"error during post");
	}

	@Override
	public void onFileNotFoundException(FileNotFoundException e, Object state) {
		FacebookRequest.getInstance().showResultToast(getActivity(),
				"error during post");
	}

	@Override
	public void onIOException(IOException e, Object state) {
		FacebookRequest.getInstance().showResultToast(getActivity(),
				"error during post");
	}

	@Override
	public void onMalformedURLException(MalformedURLException e, Object state) {
		FacebookRequest.getInstance().showResultToast(getActivity(),
				"error during post");
	}

	@Override
	public void onComplete(final String response, Object state) {
		// The state is the RequestEntry given when the request started. Its request type picks the
		// branch below: 0 like, 1 comment, 2 unlike.
		final RequestEntry requestEntry = (RequestEntry) state;
		boolean isSucceeded = false;
		try {
			JSONObject json = new JSONObject(response);

			// With a null fallback optString returns null for a missing key, so this is true only
			// when the object has an id or a true field; a non-JSON body such as the bare
			// string true falls to the catch and is accepted by the check below instead.
			isSucceeded = !(json.optString("id", null) == null && json
					.optString("true", null) == null);

		} catch (JSONException e) {
			Utils.Log.e("FacebookRequest", "failure: ", e);
		}

		// Success is either a JSON body with an id or true field, or the raw text true.
		if (isSucceeded || (response != null && response.equals("true"))) {
			IFacebookCommentsItemData changedEntry = null;
			final IFacebookFeedItemData feed = (IFacebookFeedItemData) mController
					.getActiveFeed();

			// The post itself is checked first, so liking the header post updates the feed item
			// and not a comment.
			if (feed.getObjectId().equals(requestEntry.getObjectId())) {
				changedEntry = feed;
			} else {
				// Otherwise the comments are scanned in order, and the first one with a matching
				// id is used.
				for (int i = 0; i < feed.getFeedItemsCount(); i++) {
					IFacebookCommentsItemData entry = feed.getFeedItem(i);
					// Null entries and entries with a null object id are skipped; only non-null
					// ids are compared.
					if (entry != null && entry.getObjectId() != null
							&& entry.getObjectId().equals(
									requestEntry.getObjectId())) {
						changedEntry = entry;
						break;
					}
				}
			}

			// With no matching post or comment, nothing is updated and no toast is shown.
			if (changedEntry != null) {
				final FragmentActivity activity = getActivity();
				switch (requestEntry.getRequestType()) {

				case 0:
					changedEntry.setWasLike(true);
					// The flag is set before the view check, so the model changes even when the
					// fragment has no view. Only the refresh, toast and analytics need the view.
					if (getView() != null) {
						// onComplete may run on a background thread, so view work and the adapter
						// refresh are posted to the UI thread.
						activity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								// Redraws the header so its like label and count match the flag
								// that changed, then redraws the rows.
								refreshHeader();
								mFeedNavigation.getAdapterController()
										.getAdapter().notifyDataSetChanged();
								FacebookRequest
										.getInstance()
										.showResultToast(
												activity,
												RequestEntry.POST_ACTIONS_TEXT[requestEntry
														.getRequestType()]
														+ " posted");

								// track analytics facebook: change like status:
								Injector.getInstance()
										.inject(IAnalytics.class)
										.addGlobalAnalyticsRecord(
												new AnalyticsBuilderObject.Builder()
														.category(
																AnalyticsCategory.Category_Social)
														.action(AnalyticsAction.Action_SocialActivity)
														.socialProviderType(
																AnalyticsSocialProviderType.Action_Share_Type_Facebook)
														.socialActivityType(
																AnalyticsAction.ActionSocialActivityType.Like)
														.status(AnalyticsAction.ActionStatus.Success)
														.socialId(
																requestEntry.getObjectId())
														.build());
							}
						});
					}
					break;
				case 1:
					if (getView() != null) {
						activity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								// A new comment is not in the local data, so the whole list is
								// reloaded instead of changing a single entry.
								refreshData();
								FacebookRequest
										.getInstance()
										.showResultToast(
												activity,
												RequestEntry.POST_ACTIONS_TEXT[requestEntry
														.getRequestType()]
														+ " posted");

								// track analytics facebook: comment:
								Injector.getInstance()
										.inject(IAnalytics.class)
										.addGlobalAnalyticsRecord(
												new AnalyticsBuilderObject.Builder()
														.category(
																AnalyticsCategory.Category_Social)
														.action(AnalyticsAction.Action_SocialActivity)
														.socialProviderType(
																AnalyticsSocialProviderType.Action_Share_Type_Facebook)
														.socialActivityType(
																AnalyticsAction.ActionSocialActivityType.AddComment)
														.status(AnalyticsAction.ActionStatus.Success)
														.socialId(
																requestEntry.getObjectId())
														.build());
							}
						});
					}

					break;

				case 2:
					// Mirrors case 0: the flag is cleared first, then the views refresh if the
					// fragment still has a view.
					changedEntry.setWasLike(false);
					if (getView() != null) {
						activity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								refreshHeader();
								mFeedNavigation.getAdapterController()
										.getAdapter().notifyDataSetChanged();
								FacebookRequest
										.getInstance()
										.showResultToast(
												activity,
												RequestEntry.POST_ACTIONS_TEXT[requestEntry
														.getRequestType()]
														+ " posted");

								// track analytics facebook: change like status:
								Injector.getInstance()
										.inject(IAnalytics.class)
										.addGlobalAnalyticsRecord(
												new AnalyticsBuilderObject.Builder()
														.category(
																AnalyticsCategory.Category_Social)
														.action(AnalyticsAction.Action_SocialActivity)
														.socialProviderType(
																AnalyticsSocialProviderType.Action_Share_Type_Facebook)
														.socialActivityType(
																AnalyticsAction.ActionSocialActivityType.Unlike)
														.status(AnalyticsAction.ActionStatus.Success)
														.socialId(
																requestEntry.getObjectId())
														.build());
							}
						});
					}

				}
			}
		} else {

			// track analytics facebook: facebook error
			if (requestEntry != null) {
				// On failure the request type sets which activity is logged as failed.
				switch (requestEntry.getRequestType()) {
				case 0:
					Injector.getInstance()
							.inject(IAnalytics.class)
							.addGlobalAnalyticsRecord(
									new AnalyticsBuilderObject.Builder()
											.category(AnalyticsCategory.Category_Social)
											.action(AnalyticsAction.Action_SocialActivity)
											.socialProviderType(
													AnalyticsSocialProviderType.Action_Share_Type_Facebook)
											.socialActivityType(
													AnalyticsAction.ActionSocialActivityType.Like)
											.status(AnalyticsAction.ActionStatus.Fail)
											.socialId(requestEntry.getObjectId())
											.build());
					break;
				case 1:
					Injector.getInstance()
							.inject(IAnalytics.class)
							.addGlobalAnalyticsRecord(
									new AnalyticsBuilderObject.Builder()
											.category(AnalyticsCategory.Category_Social)
											.action(AnalyticsAction.Action_SocialActivity)
											.socialProviderType(
													AnalyticsSocialProviderType.Action_Share_Type_Facebook)
											.socialActivityType(
													AnalyticsAction.ActionSocialActivityType.AddComment)
											.status(AnalyticsAction.ActionStatus.Fail)
											.socialId(requestEntry.getObjectId())
											.build());
					break;
				case 2:
					Injector.getInstance()
							.inject(IAnalytics.class)
							.addGlobalAnalyticsRecord(
									new AnalyticsBuilderObject.Builder()
											.category(AnalyticsCategory.Category_Social)
											.action(AnalyticsAction.Action_SocialActivity)
											.socialProviderType(
													AnalyticsSocialProviderType.Action_Share_Type_Facebook)
											.socialActivityType(
													AnalyticsAction.ActionSocialActivityType.Unlike)
											.status(AnalyticsAction.ActionStatus.Fail)
											.socialId(requestEntry.getObjectId())
											.build());
					break;
				default:
					// An unknown request type returns here, before the failure toast, so nothing
					// is shown.
					return;
				}
			}

			// This toast is also shown when requestEntry is null, since then the analytics switch
			// is skipped.
			FacebookRequest.getInstance().showResultToast(getActivity(),
					"unable to post");
		}
	}
}
