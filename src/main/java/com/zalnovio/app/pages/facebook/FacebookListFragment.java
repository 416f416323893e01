/*
 * Shows a Facebook feed as a list with one header row and two row styles, a bubble row and a
 * classic row. It binds each post's picture, texts and counters, and it wires like, unlike and
 * comment buttons to FacebookRequest with this fragment as the listener. Each request carries a
 * RequestEntry whose type code 0, 1 or 2 is logged as Like, AddComment or Unlike. When onComplete
 * reports success, it finds the post by object id in the controller's active feed, updates it,
 * refreshes the adapter on the UI thread and shows a toast. Scaled picture heights are cached per
 * object id, and the cache is cleared on a configuration change.
 */
package com.zalnovio.app.pages.facebook;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Pair;
import android.view.View;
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
import com.zalnovio.app.pages.data.IPageData.IPageFeedData;
import com.zalnovio.app.pages.facebook.FacebookRequest.RequestEntry;
import com.zalnovio.app.pages.facebook.data.IFacebookPageData.IFacebookFeedData;
import com.zalnovio.app.pages.facebook.data.IFacebookPageData.IFacebookFeedItemData;
import com.zalnovio.app.pages.facebook.data.IFacebookPageData.IFacebookHeader;
import com.zalnovio.app.pages.generic.BaseListFragment;
import com.zalnovio.app.pages.generic.IFragmentListController;
import com.zalnovio.app.views.EllipsizingTextView;
import com.facebook.android.AsyncFacebookRunner.RequestListener;
import com.facebook.android.FacebookError;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookListFragment extends
		BaseListFragment<IFacebookFeedItemData> implements RequestListener {

	/**
	 * Created once per new row view in processNewRowType and kept as a view tag, so bindRow looks
	 * up child views without searching again.
	 */
	private static class FacebookViewHolder {

		ImageView fromPicture;
		ImageView picture;
		TextView fromName;
		EllipsizingTextView message;
		TextView link;
		TextView likesCount;
		TextView commentsCount;
		TextView time;
		TextView likeText;
		TextView commentText;
		LinearLayout likeLayout;
		LinearLayout commentLayout;
		AQuery mQuery;

	}

	/**
	 * Object id mapped to the pixel height of the last scaled picture; filled by the image
	 * callback and read in bindRow.
	 */
	private HashMap<String, Integer> mPostPictureHeight = new HashMap<String, Integer>();

	public FacebookListFragment(IFragmentListController controller) {
		super(controller);
	}

	@Override
	public Map<Integer, Pair<Integer, Integer>> getHeaderViewTypesMap() {
		// Only one header type, key 0; its pair holds the normal layout and its _rtl counterpart.
		final Map<Integer, Pair<Integer, Integer>> res = new HashMap<Integer, Pair<Integer, Integer>>();
		res.put(0, new Pair<Integer, Integer>(
				R.layout.facebook_list_header, R.layout.facebook_list_header_rtl));
		return res;
	}

	@Override
	public int getHeaderType(IPageFeedData feedData) {
		// Every feed uses header type 0, the only key in the header map.
		return 0;
	}

	@Override
	public boolean bindHeaderView(View view, IPageFeedData feedData,
			int viewType) {
		final IFacebookHeader facebookHeaderEntry = ((IFacebookFeedData) feedData)
				.getHeader();
		// When the feed has no header data, the header view is hidden rather than left showing old
		// content.
		if (facebookHeaderEntry != null) {
			view.setVisibility(View.VISIBLE);
			Utils.UI.setImage(
					(ImageView) view
							.findViewById(R.id.facebook_list_header_picture),
					facebookHeaderEntry.getPicture(), 4);
			setValueIfNotEmpty(
					view.findViewById(R.id.facebook_list_header_title),
					facebookHeaderEntry.getTitle());
			setValueIfNotEmpty(
					view.findViewById(R.id.facebook_list_header_catagory),
					facebookHeaderEntry.getCategory());
			setValueIfNotEmpty(
					view.findViewById(R.id.facebook_list_header_likes_count_text),
					getFeedTranslatedString("HtmlTextFacebookPageLikesCount",
							null));
			setValueIfNotEmpty(
					view.findViewById(R.id.facebook_list_header_likes_count),
					LocalizationManager.getInstance().formatNumber(
							facebookHeaderEntry.getLikesCount()));

		} else {
			view.setVisibility(View.GONE);
		}
		// Returns false in both branches.
		return false;
	}

	@Override
	public Map<Integer, Pair<Integer, Integer>> getRowViewTypesMap() {
		// Key 0 is the bubble row and key 1 the classic row; processNewRowType styles them
		// differently using these same keys.
		final Map<Integer, Pair<Integer, Integer>> res = new HashMap<Integer, Pair<Integer, Integer>>();
		res.put(
				0,
				new Pair<Integer, Integer>(
						R.layout.facebook_page_list_bubble_item,
						R.layout.facebook_page_list_bubble_item_rtl));
		res.put(
				1,
				new Pair<Integer, Integer>(R.layout.facebook_page_list_item,
						R.layout.facebook_page_list_item_rtl));
		return res;

	}

	@Override
	public void processNewRowType(View newView, int viewType) {
		FacebookViewHolder facebookViewHolder = new FacebookViewHolder();
		facebookViewHolder.fromPicture = (ImageView) newView
				.findViewById(R.id.facebook_list_item_from_picture);
		facebookViewHolder.picture = (ImageView) newView
				.findViewById(R.id.facebook_list_item_photo);
		facebookViewHolder.fromName = (TextView) newView
				.findViewById(R.id.facebook_list_item_from_name);
		facebookViewHolder.message = (EllipsizingTextView) newView
				.findViewById(R.id.facebook_list_item_message);
		// Messages get 9 lines by default; in multi-pane mode the next line lowers this to 3.
		facebookViewHolder.message
				.setMaxLines(9);
		if (mIsMultiPane)
			facebookViewHolder.message.setMaxLines(3);
		facebookViewHolder.link = (TextView) newView
				.findViewById(R.id.facebook_list_item_name);
		facebookViewHolder.likesCount = (TextView) newView
				.findViewById(R.id.facebook_list_item_likes_count);
		facebookViewHolder.commentsCount = (TextView) newView
				.findViewById(R.id.facebook_list_item_comment_count);
		facebookViewHolder.time = (TextView) newView
				.findViewById(R.id.facebook_list_item_time);
		facebookViewHolder.likeText = (TextView) newView
				.findViewById(R.id.facebook_list_item_like_text);
		facebookViewHolder.commentText = (TextView) newView
				.findViewById(R.id.facebook_list_item_comment_text);
		facebookViewHolder.likeLayout = (LinearLayout) newView
				.findViewById(R.id.facebook_list_item_like_layout);
		facebookViewHolder.commentLayout = (LinearLayout) newView
				.findViewById(R.id.facebook_list_item_comment_layout);

		// Each row keeps its own AQuery bound to its view, which bindRow uses to load the post
		// picture.
		facebookViewHolder.mQuery = new AQuery(newView);

		newView.setTag(VIEW_HOLDER_TAG, facebookViewHolder);

		final ViewGroup convertViewVg = (ViewGroup) newView;
		// A bubble row takes the contTypeB and socialBtnB styles and rounded edges; a classic row
		// drops its padding and takes the contTypeA and socialBtnA styles.
		if (viewType == 0) {
			convertViewVg.getChildAt(0).setTag(
					"clr_contTypeB_bubbleItem_bg clr_contTypeB_bubbleItem_brdr");
			Utils.UI.changeContType(convertViewVg,
					Utils.CONT_TYPE_REPLACE, "contTypeB");
			Utils.UI.changeContType(convertViewVg,
					Utils.SOCIAL_BTN_REPLACE, "socialBtnB");
			addRoundEdges(convertViewVg);
		} else {
			newView.setPadding(0, 0, 0, 0);
			convertViewVg.getChildAt(0).setTag(
					"clr_contTypeA_classicItem_bg clr_contTypeA_classicItem_brdr");
			Utils.UI.changeContType(convertViewVg,
					Utils.CONT_TYPE_REPLACE, "contTypeA");
			Utils.UI.changeContType(convertViewVg,
					Utils.SOCIAL_BTN_REPLACE, "socialBtnA");
		}

	}

	@Override
	public void bindRow(View newView, int viewType,
			final IFacebookFeedItemData object, int resource, ViewGroup parent) {
		// Relies on processNewRowType having already tagged this view with a FacebookViewHolder.
		final FacebookViewHolder facebookViewHolder = (FacebookViewHolder) newView
				.getTag(VIEW_HOLDER_TAG);

		final LocalizationManager manager = LocalizationManager.getInstance();

		Utils.UI.setImage(facebookViewHolder.fromPicture, object.getUser()
				.getImageUrl(), 4);
		// A post with a blank picture URL hides the image view, skipping the load and the click
		// handler.
		if (!Utils.Strings.isBlankString(object.getPicture())) {
			Integer pictureHeight = mPostPictureHeight.get(object.getObjectId());
			if (pictureHeight != null) {
				// A cached height is applied before loading, so a row seen before keeps its size
				// while the image arrives.
				facebookViewHolder.picture.getLayoutParams().height = pictureHeight;
			}
			facebookViewHolder.mQuery
					.id(facebookViewHolder.picture)
					.visible()
					.image(object.getPicture(), false, true, 0, 0,
							new BitmapAjaxCallback() {
								@Override
								protected void callback(String url,
										ImageView iv, Bitmap bm,
										AjaxStatus status) {
									// The bitmap is scaled and shown only on HTTP 200; on any
									// other status the image view is left as it is.
									if (status.getCode() == HttpURLConnection.HTTP_OK) {
										boolean isVideo = !Utils.Strings.isBlankString(object.getVideoUrl());
										final int maxHeight = (int) getResources().getDimension(R.dimen.facebook_image_max_height);
										View container = (View) iv.getParent();
										int containerWidth = container.getWidth();
										// Scaled to the width of the picture's parent and the
										// facebook_image_max_height dimension, with a flag set
										// when the post has a video URL. The resulting height is
										// cached under the post's object id for later binds.
										Bitmap scaledBitMap = Utils.UI.getBitmap(bm, containerWidth, maxHeight, isVideo);
										mPostPictureHeight.put(object.getObjectId(), scaledBitMap.getHeight());
										iv.setImageBitmap(scaledBitMap);
									}
								}
							}).clicked(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A post with a video URL opens that URL with ACTION_VIEW; otherwise the
					// picture opens in the gallery.
					if (!Utils.Strings.isBlankString(object.getVideoUrl())) {
						Intent browserIntent = new Intent(
								Intent.ACTION_VIEW, Uri.parse(object.getVideoUrl()));
						startActivity(browserIntent);
					} else {
						// A post without share info passes empty share texts to the gallery.
						boolean hasShareInfo = object.getShareInfo() != null;
						// A one-item gallery opened at index 0, with the post message as the
						// caption and an empty string for the sixth argument.
						Utils.Navigation.showGallery(getActivity(),
							0,
							new String[]{object.getPicture()},
							null,
							new String[]{object.getMessage()},
							new String[]{""},
							new String[]{hasShareInfo ? object.getShareInfo().getTitle() : ""},
							new String[]{hasShareInfo ? object.getShareInfo().getEmailSubject() : ""},
							new String[]{hasShareInfo ? object.getShareInfo().getFbDesc() : ""});
					}
				}
			});
		} else {
			facebookViewHolder.picture.setVisibility(View.GONE);
		}

		setValueIfNotEmpty(facebookViewHolder.fromName, object.getUser()
				.getName());
		setValueIfNotEmpty(facebookViewHolder.message, object.getMessage());
		setValueIfNotEmpty(facebookViewHolder.link, object.getName());
		// The formatted count fills the "number" placeholder of the translated string.
		final HashMap<String, String> likesNumber = new HashMap<String, String>();
		likesNumber.put("number",
				manager.formatNumber(object.getLikeCount()));
		final String likesString = getFeedTranslatedString(
				"HtmlTextFacebookPostLikesCount", likesNumber);
		// When the plus flag is set, a "+" is put in front of the translated text, so "12 likes"
		// becomes "+12 likes".
		facebookViewHolder.likesCount.setText(object.getLikesPlusSign() ? "+"
				+ likesString : likesString);
		final HashMap<String, String> commentsNumber = new HashMap<String, String>();
		commentsNumber.put("number",
				manager.formatNumber(object.getCommentsCount()));
		final String commentsString = getFeedTranslatedString(
				"HtmlTextFacebookPostCommentsCount", commentsNumber);
		facebookViewHolder.commentsCount.setText(object.getCommentsPlusSign() ? "+"
				+ commentsString : commentsString);
		// The millisecond timestamp is divided by 1000 before toTimeAgo. The active feed's custom
		// translation is passed only when both the controller and its active feed exist; otherwise
		// null is passed.
		facebookViewHolder.time.setText(Utils.DateTime.toTimeAgo(
				object.getTimeInMilliSeconds() / 1000,
				((mController == null) || (mController.getActiveFeed() == null)) ? null
						: mController.getActiveFeed()
								.getCustomTranslation()));
		facebookViewHolder.commentText
				.setText(getFeedTranslatedString(
						"HtmlTextFacebookAddCommentButton", null));
		// The like button's selected state and label come from getWasLike, which onComplete
		// changes after a like or unlike succeeds.
		if (object.getWasLike()) {
			facebookViewHolder.likeLayout.setSelected(true);
			facebookViewHolder.likeText
					.setText(getFeedTranslatedString(
							"HtmlTextFacebookUnikePostButton", null));
		} else {
			facebookViewHolder.likeLayout.setSelected(false);
			facebookViewHolder.likeText
					.setText(getFeedTranslatedString(
							"HtmlTextFacebookLikePostButton", null));
		}
		// Listeners are cleared first because row views are reused. A post without an object id,
		// or one that can't be liked or commented on, then keeps no handler from an earlier row.
		facebookViewHolder.likeLayout.setOnClickListener(null);
		facebookViewHolder.commentLayout.setOnClickListener(null);
		if (object.getObjectId() != null) {
			final FacebookRequest facebookRequest = FacebookRequest
					.getInstance();

			if (object.getIsLikeable()) {
				facebookViewHolder.likeLayout
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								// For a post that is already liked, the button is deselected at
								// once. The data flag stays set until onComplete reports that the
								// unlike (type 2) succeeded.
								if (object.getWasLike()) {
									view.setSelected(!object.getWasLike());
									final RequestEntry requestEntry = new RequestEntry(
											object.getObjectId(),
											2);
									facebookRequest.unlikeItem(
											object.getObjectId(),
											FacebookListFragment.this,
											requestEntry, getActivity());
									// A Start record is logged when the request is sent;
									// onComplete logs Success or Fail for the same type.
									AnalyticsBuilderObject build = new AnalyticsBuilderObject.Builder()
											.category(AnalyticsCategory.Category_Social)
											.action(AnalyticsAction.Action_SocialActivity)
											.socialProviderType(AnalyticsSocialProviderType.Action_Share_Type_Facebook)
											.socialActivityType(AnalyticsAction.ActionSocialActivityType.Unlike)
											.status(AnalyticsAction.ActionStatus.Start)
											.socialId(object.getObjectId())
											.build();
									Injector.getInstance()
											.inject(IAnalytics.class)
											.addGlobalAnalyticsRecord(build);
								} else {
									// Type 0 asks for a like; unlike the unlike branch, the
									// button's selected state is left unchanged until the result
									// arrives.
									final RequestEntry requestEntry = new RequestEntry(
											object.getObjectId(),
											0);
									facebookRequest.likeItem(
											object.getObjectId(),
											FacebookListFragment.this,
											requestEntry, getActivity());
									AnalyticsBuilderObject build = new AnalyticsBuilderObject.Builder()
											.category(AnalyticsCategory.Category_Social)
											.action(AnalyticsAction.Action_SocialActivity)
											.socialProviderType(AnalyticsSocialProviderType.Action_Share_Type_Facebook)
											.socialActivityType(AnalyticsAction.ActionSocialActivityType.Like)
											.status(AnalyticsAction.ActionStatus.Start)
											.socialId(object.getObjectId())
											.build();
									Injector.getInstance()
											.inject(IAnalytics.class)
											.addGlobalAnalyticsRecord(build);
								}
							}
						});
			}
			if (object.getIsCommentable()) {
				facebookViewHolder.commentLayout
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								// Type 1 opens the comment dialog for this post, and onComplete
								// calls updateComment on the post when it succeeds.
								final RequestEntry requestEntry = new RequestEntry(
										object.getObjectId(),
										1);
								FacebookRequest.getInstance().showDialog(
										object.getObjectId(),
										FacebookListFragment.this,
										requestEntry, getActivity());
								AnalyticsBuilderObject build = new AnalyticsBuilderObject.Builder()
										.category(AnalyticsCategory.Category_Social)
										.action(AnalyticsAction.Action_SocialActivity)
										.socialProviderType(AnalyticsSocialProviderType.Action_Share_Type_Facebook)
										.socialActivityType(AnalyticsAction.ActionSocialActivityType.AddComment)
										.status(AnalyticsAction.ActionStatus.Start)
										.socialId(object.getObjectId())
										.build();
								Injector.getInstance()
										.inject(IAnalytics.class)
										.addGlobalAnalyticsRecord(build);
							}
						});
			}
		}

	}

	@Override
	public void setConfiguration(Configuration newConfig) {
		super.setConfiguration(newConfig);
		// Cached heights depend on container width, so they are dropped when the configuration
		// changes, and pictures are measured again.
		mPostPictureHeight = new HashMap<String, Integer>();
	}

	@Override
	public void onComplete(String response, Object state) {
		// The state is the RequestEntry passed to likeItem, unlikeItem or showDialog from the
		// click handlers.
		final RequestEntry requestEntry = (RequestEntry) state;
		boolean isSucceeded = false;
		try {
			final JSONObject json = new JSONObject(response);
			// The response counts as success when it is a JSON object with an "id" or a "true"
			// key.
			if ((json.optString("id", null) == null)
					&& (json.optString("true", null) == null)) {
				isSucceeded = false;
			} else {

				isSucceeded = true;
			}

		} catch (JSONException e) {
			Utils.Log.e("FacebookRequest", "failure: ", e);

		}
		// A bare "true" response is not a JSON object, so parsing throws and is logged, but this
		// check still treats it as success.
		if (isSucceeded || ((response != null) && (response.equals("true")))) {
			IFacebookFeedItemData changedEntry = null;
			final IPageFeedData feedData = mController.getActiveFeed();
			// A linear search of the active feed for the post whose object id matches the request;
			// the first match wins.
			for (int i = 0; i < feedData.getFeedItemsCount(); i++) {
				final IFacebookFeedItemData entry = (IFacebookFeedItemData) feedData
						.getFeedItem(i);
				if (requestEntry.getObjectId().equals(entry.getObjectId())) {
					changedEntry = entry;
					break;
				}
			}
			// If the post is no longer in the active feed, nothing is updated, logged or shown.
			if (changedEntry != null) {
				switch (requestEntry.getRequestType()) {
				case 0: {
					changedEntry.setWasLike(true);
					AnalyticsBuilderObject build = new AnalyticsBuilderObject.Builder()
							.category(AnalyticsCategory.Category_Social)
							.action(AnalyticsAction.Action_SocialActivity)
							.socialProviderType(AnalyticsSocialProviderType.Action_Share_Type_Facebook)
							.socialActivityType(AnalyticsAction.ActionSocialActivityType.Like)
							.status(AnalyticsAction.ActionStatus.Success)
							.socialId(requestEntry.getObjectId()).build();
					Injector.getInstance().inject(IAnalytics.class)
							.addGlobalAnalyticsRecord(build);
					break;

				}
				case 1: {
					changedEntry.updateComment();
					AnalyticsBuilderObject build = new AnalyticsBuilderObject.Builder()
							.category(AnalyticsCategory.Category_Social)
							.action(AnalyticsAction.Action_SocialActivity)
							.socialProviderType(AnalyticsSocialProviderType.Action_Share_Type_Facebook)
							.socialActivityType(AnalyticsAction.ActionSocialActivityType.AddComment)
							.status(AnalyticsAction.ActionStatus.Success)
							.socialId(requestEntry.getObjectId()).build();
					Injector.getInstance().inject(IAnalytics.class)
							.addGlobalAnalyticsRecord(build);
					break;
				}
				case 2: {
					changedEntry.setWasLike(false);
					AnalyticsBuilderObject build = new AnalyticsBuilderObject.Builder()
							.category(AnalyticsCategory.Category_Social)
							.action(AnalyticsAction.Action_SocialActivity)
							.socialProviderType(AnalyticsSocialProviderType.Action_Share_Type_Facebook)
							.socialActivityType(AnalyticsAction.ActionSocialActivityType.Unlike)
							.status(AnalyticsAction.ActionStatus.Success)
							.socialId(requestEntry.getObjectId()).build();
					Injector.getInstance().inject(IAnalytics.class)
							.addGlobalAnalyticsRecord(build);
					break;

				}
				// An unknown request type returns before the refresh and the toast.
				default: {
					return;
				}
				}
				// The refresh and toast are skipped when the fragment has no view. This callback
				// may run off the UI thread, so both run through runOnUiThread.
				if (getView() != null) {
					getActivity().runOnUiThread(new Runnable() {

						@Override
						public void run() {
							mFeedNavigation.getAdapterController().getAdapter()
									.notifyDataSetChanged();
							FacebookRequest
									.getInstance()
									.showResultToast(
											getActivity(),
											RequestEntry.POST_ACTIONS_TEXT[requestEntry
													.getRequestType()]
													+ " posted");
						}

					});
				}
			}
		} else {
			// With a null entry, no Fail record is logged, but the failure toast is still shown.
			if (requestEntry != null) {
				switch (requestEntry.getRequestType()) {
				case 0: {
					AnalyticsBuilderObject build = new AnalyticsBuilderObject.Builder()
							.category(AnalyticsCategory.Category_Social)
							.action(AnalyticsAction.Action_SocialActivity)
							.socialProviderType(AnalyticsSocialProviderType.Action_Share_Type_Facebook)
							.socialActivityType(AnalyticsAction.ActionSocialActivityType.Like)
							.status(AnalyticsAction.ActionStatus.Fail)
							.socialId(requestEntry.getObjectId()).build();
					Injector.getInstance().inject(IAnalytics.class)
							.addGlobalAnalyticsRecord(build);
					break;
				}
				case 1: {
					AnalyticsBuilderObject build = new AnalyticsBuilderObject.Builder()
							.category(AnalyticsCategory.Category_Social)
							.action(AnalyticsAction.Action_SocialActivity)
							.socialProviderType(AnalyticsSocialProviderType.Action_Share_Type_Facebook)
							.socialActivityType(AnalyticsAction.ActionSocialActivityType.AddComment)
							.status(AnalyticsAction.ActionStatus.Fail)
							.socialId(requestEntry.getObjectId()).build();
					Injector.getInstance().inject(IAnalytics.class)
							.addGlobalAnalyticsRecord(build);
					break;

				}
				case 2: {
					AnalyticsBuilderObject build = new AnalyticsBuilderObject.Builder()
							.category(AnalyticsCategory.Category_Social)
							.action(AnalyticsAction.Action_SocialActivity)
							.socialProviderType(AnalyticsSocialProviderType.Action_Share_Type_Facebook)
							.socialActivityType(AnalyticsAction.ActionSocialActivityType.Unlike)
							.status(AnalyticsAction.ActionStatus.Fail)
							.socialId(requestEntry.getObjectId()).build();
					Injector.getInstance().inject(IAnalytics.class)
							.addGlobalAnalyticsRecord(build);
					break;

				}
				// An unknown type returns without showing the failure toast.
				default: {
					return;
				}
				}
			}
			FacebookRequest.getInstance().showResultToast(getActivity(),
					"unable to post");
		}
	}

	/**
	 * All four exception callbacks ignore the exception and state and show the same generic toast,
	 * with no analytics record.
	 */
	@Override
	public void onIOException(IOException e, Object state) {
		FacebookRequest.getInstance().showResultToast(getActivity(),
				"error during post");
	}

	@Override
	public void onFileNotFoundException(FileNotFoundException e, Object state) {
		FacebookRequest.getInstance().showResultToast(getActivity(),
				"error during post");
	}

	@Override
	public void onMalformedURLException(MalformedURLException e, Object state) {
		FacebookRequest.getInstance().showResultToast(getActivity(),
				"error during post");
	}

	@Override
	public void onFacebookError(FacebookError e, Object state) {
		FacebookRequest.getInstance().showResultToast(getActivity(),
				"error during post");
	}

}
