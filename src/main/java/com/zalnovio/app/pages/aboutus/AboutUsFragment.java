/*
 * Builds the about-us page from the first feed of the controller's page data. One pane holds the
 * description (image, name, title, about text and a collapsible description). The other holds the
 * features list: share and link buttons, then detail items shown as text, HTML or opening hours.
 * onCreateView picks a single-pane or an RTL/LTR multi-pane layout, fills both panes, sets pane
 * weights for the current orientation and applies theme colors. The multi-pane flag is only read,
 * never re-applied, so setMultiPaneDisplay must run before onCreateView. The info button and the
 * page's info action both lead to the controller's openInfoFragment.
 */
package com.zalnovio.app.pages.aboutus;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.zalnovio.app.DeviceSettings;
import com.zalnovio.app.LocalizationManager;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.Utils.Navigation;
import com.zalnovio.app.Utils.Strings;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.fragments.IMultiPaneSupport;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.pages.IController;
import com.zalnovio.app.pages.IPageEnvironment;
import com.zalnovio.app.pages.IPageEnvironment.Action;
import com.zalnovio.app.pages.IPageEnvironment.Action.ActionResponder;
import com.zalnovio.app.pages.IPageEnvironment.Action.Builder;
import com.zalnovio.app.pages.aboutus.data.IAboutUsPageData;
import com.zalnovio.app.pages.aboutus.data.IAboutUsPageData.IAboutUsDetailItem;
import com.zalnovio.app.pages.aboutus.data.IAboutUsPageData.IAboutUsFeedData;
import com.zalnovio.app.pages.aboutus.data.IAboutUsPageData.IAboutUsOpeningDates;
import com.zalnovio.app.pages.aboutus.data.IAboutUsPageData.IAboutUsOpeningHours;
import com.zalnovio.app.utils.ImageLoader;
import com.zalnovio.app.utils.ImageLoader.ImageLoaderCallback;
import com.zalnovio.app.views.EllipsizingTextView;
import com.zalnovio.app.views.OnSizeChangedListener;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class AboutUsFragment extends ConduitFragment  implements IMultiPaneSupport {

	/**
	 * Where the share-button header goes, as chosen by placeActionsOn: the description pane or the
	 * features list.
	 */
	private static final int ACTIONS_ON_DESCRIPTION = 0;
	private static final int ACTIONS_ON_FEATURES = 0x01;
		
	/**
	 * Cast to IAboutUsController in openInfoFragment and to IAboutUsPageData in onCreateView, so
	 * the controller must supply both.
	 */
	private IController mController;
	/**
	 * False until setMultiPaneDisplay is called. It drives the layout choice, the content-type
	 * styling of items and whether the description collapses.
	 */
	private boolean mMultiPaneSupport;
	/**
	 * Kept after onCreateView so that setPaneByConfiguration and buildHTMLItem can find containers
	 * later. It is null before the view is created.
	 */
	private View root;
	
	/**
	 * Read once, when the fragment is constructed, from the injected app data.
	 */
	private boolean mIsRtl = Injector.getInstance().inject(IAppData.class).isRtl();
	/**
	 * Gravity applied to every text view this class fills, so that text follows the reading
	 * direction.
	 */
	private int mGravity = mIsRtl ? Gravity.RIGHT : Gravity.LEFT;
	
	public AboutUsFragment(IController controller) {
		mController = controller;
	}	
	

	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
		// Single pane uses one shared layout; multi-pane picks a mirrored layout by direction.
		int layoutRes = R.layout.about_us_container;
		if(isMultiPaneDisplay()) {
            if(mIsRtl) {
                layoutRes = R.layout.about_us_container_multi_pane_rtl;
            } else {
                layoutRes = R.layout.about_us_container_multi_pane_ltr;
            }
		}

		root = layoutInflater.inflate(layoutRes, viewGroup, false);
		
		// Only feed 0 is shown. buildDescription and buildFeatures both return early when it is
		// null.
		IAboutUsPageData mPageData = (IAboutUsPageData)mController.getIPageData();
		IAboutUsPageData.IAboutUsFeedData info = mPageData.getFeed(0);
		
		// The description is built first: when the feed has no detail items, it may detach the
		// features container from root before buildFeatures runs.
		buildDescription(root, info);
		buildFeatures(root, info);
		// Weights are applied after content is built. A detached features container makes this a
		// no-op.
		setPaneByConfiguration(getResources().getConfiguration());

		// Runs after all content is built, so color tags set while building (see buildHTMLItem)
		// are already in place.
		LayoutApplier.getInstance().applyColors(root);

        View divider = root.findViewById(R.id.screen_divider);
        LayoutApplier.getInstance().setListDividerForTag(divider, "clr_navSidebar_scrnDiv_bg", !mIsRtl);
		return root;
	}
	
	@Override
	protected void buildActions(IPageEnvironment pageEnvironment) {
		// Adds a priority-1 info action. Its title is localized with feed 0's custom translation,
		// and pressing it follows the same path as the header's info button.
		pageEnvironment.addAction(
				new Builder()
				.setActionResponder(new ActionResponder() {
					public void onActionPressed(Action action) {
						openInfoFragment();
					}
				})
				.setActionIcon(R.drawable.ic_action_about)
				.setActionId(IPageEnvironment.Action.ACTION_INFO)
				.setActionTitle("HtmlTextAboutUsItemTitleGeneralInfo", mController.getIPageData().getFeed(0).getCustomTranslation())
				.setActionPriority(1)
				.build()
		);
	}
	
	private void openInfoFragment() {
		// Both branches open the info fragment. In single-pane mode the page environment's actions
		// are also emptied afterwards.
		if(isMultiPaneDisplay()) {
			((IAboutUsController)mController).openInfoFragment(getActivity(), true);
		} else {
			((IAboutUsController)mController).openInfoFragment(getActivity(), false);
			Injector.getInstance().inject(IPageEnvironment.class).emptyActions();
		}
	}
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setPaneByConfiguration(newConfig);
    }
	
	@SuppressLint("NewApi")
    private void setPaneByConfiguration(Configuration configuration) {
        // Only multi-pane layouts get their weights adjusted; single-pane layouts are left as
        // inflated.
        if(isMultiPaneDisplay()) {
            View descriptionContainer = root.findViewById(R.id.about_us_description_container);
            View featuresContainer = root.findViewById(R.id.about_us_features_container);
            float descWeight;
            float featWeight;
            // Landscape gives a weight of 1 to 2, so the description takes one third and the
            // features two thirds. Portrait and any other orientation give 0.45 to 0.55.
            switch(configuration.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                descWeight = 1;
                featWeight = 2;
                break;
            case Configuration.ORIENTATION_PORTRAIT:
            default:
                descWeight = 0.45f;
                featWeight = 0.55f;
                break;

            }
            
            // Returns without change when either container is missing, for example after
            // buildDescription removed the features container, or when root is not a LinearLayout.
            if(descriptionContainer == null || featuresContainer == null || !(root instanceof LinearLayout)) {
                return;
            }
            
            ((LinearLayout) root).setWeightSum(descWeight + featWeight);
            ((android.widget.LinearLayout.LayoutParams) descriptionContainer.getLayoutParams()).weight = descWeight;
            ((android.widget.LinearLayout.LayoutParams) featuresContainer.getLayoutParams()).weight = featWeight;
        }
    }
	
	/**
	 * A blank URL leaves the image view untouched. Otherwise the image is loaded asynchronously
	 * into R.id.image under the given view.
	 */
	private void loadDescriptionImageByConfiguration(View root, String imageUrl) {
		if(Strings.isBlankString(imageUrl)) {
			return;
		}
		
		AQuery binder = new AQuery(root);
		
		ImageLoader.getInstance().loadImage(binder.id(R.id.image).getImageView(), imageUrl, new ImageLoaderCallback() {
					
					@Override
					public void success(String url, ImageView iv, Bitmap bm, int status) {
						// The layout is requested again because the loaded bitmap can change the
						// image view's size.
						iv.setImageBitmap(bm);
						iv.requestLayout();
					}
				});
	}
	
	/**
	 * A null feed or zero detail items puts the header on the description. For example, a feed
	 * with 3 items puts it on the features list.
	 */
	private static int placeActionsOn(IAboutUsFeedData info) {
		return info != null && info.getFeedItemsCount() > 0 ? ACTIONS_ON_FEATURES : ACTIONS_ON_DESCRIPTION;
	}
	
	/**
	 * Fills the description pane. When there are no features it also hosts the share header and
	 * drops the features pane. It sets up the description text's read-more collapse.
	 */
	private void buildDescription(View view, IAboutUsFeedData info) {
		if(info == null) {
			return;
		}
		
		// Uses the root field, not the view parameter. The two are the same when called from
		// onCreateView.
		loadDescriptionImageByConfiguration(root, info.getImageUrl());
		setTextIfNotEmpty(view, R.id.name, info.getName());
		setTextIfNotEmpty(view, R.id.title, info.getTitle());
		setTextIfNotEmpty(view, R.id.about, info.getAbout());
		
		 
		// Tells the collapse logic below whether a features pane is still shown beside the
		// description.
		boolean displayingFeatures = true;
		
		/**
		 * if no features, put actions in header
		 */
		if(placeActionsOn(info) == ACTIONS_ON_DESCRIPTION) {
			
			displayingFeatures = false;
			
			Context context = view.getContext();
			ViewGroup descriptionsContainer = (ViewGroup) view.findViewById(R.id.about_us_description);
			// add top buttons:
			View item = buildHeader(context, info);
			// The features container is removed only if the header was actually added, so the
			// buttons are never lost with it.
			if(descriptionsContainer != null && item != null) {
				descriptionsContainer.addView(item);
				// and remove actions area
				View actionsContainer = view.findViewById(R.id.about_us_features_container);
				if(actionsContainer != null && view instanceof ViewGroup) {
					((ViewGroup)view).removeView(actionsContainer);
				}
			}
		}
		
		TextView descriptionHeader = (TextView)view.findViewById(R.id.description_title);
		// The section title is shown, localized and aligned, only when a description was set.
		// Otherwise it is hidden.
		if(setTextIfNotEmpty(view, R.id.description, info.getDescription())) {
			
			if(descriptionHeader != null) {
				descriptionHeader.setText(LocalizationManager.getInstance().getTranslatedString("HtmlTextAboutUsDescriptionTitle", info.getCustomTranslation(), null));
				descriptionHeader.setGravity(mGravity);
				descriptionHeader.setVisibility(TextView.VISIBLE);
			}

			final EllipsizingTextView description = (EllipsizingTextView) view.findViewById(R.id.description);
			
			// Collapsing applies in single pane, or when the description stands alone. Beside a
			// features pane in multi-pane, the full text is always shown.
			if(!isMultiPaneDisplay() || !displayingFeatures) {
				final TextView showMore = (TextView) view.findViewById(R.id.show_more);
				// Line counts need a laid-out Layout, so the check waits for a size change.
				description.setmOnSizeChangedListener(new OnSizeChangedListener() {
					@Override
					public void onSizeChanged(int w, int h) {
						final int maxLinesDisplay = getResources().getInteger(R.integer.description_lines_max);
						if(description.getLayout() != null) {
							final int currentLinesNum = description.getLayout().getLineCount();
							// With a max of 5 and 8 measured lines, the text is clamped to 5 and
							// the read-more link appears. Clicking it hides the link and lifts the
							// limit.
							if(currentLinesNum > maxLinesDisplay) {
								description.setMaxLines(maxLinesDisplay);
								showMore.setText(LocalizationManager.getInstance().getTranslatedString("HtmlTextAboutUsReadMore", info.getCustomTranslation(), null));
								showMore.setVisibility(TextView.VISIBLE);
								showMore.setOnClickListener(new OnClickListener() {
									
									@Override
									public void onClick(View v) {
										showMore.setVisibility(TextView.GONE);
										description.setMaxLines(Integer.MAX_VALUE);
									}
								});
							}
							// The listener removes itself once a Layout existed, so the check runs
							// at most once. If the Layout is still null, it stays for the next
							// size change.
							description.setmOnSizeChangedListener(null);
						}
					}
				});
			} else {
				description.setMaxLines(Integer.MAX_VALUE);
			}
		} else {
			if(descriptionHeader != null) {
				descriptionHeader.setVisibility(TextView.GONE);	
			}
		}
	}

	/**
	 * Returns true only when the view exists, is a TextView and the text is non-blank. A found
	 * view that fails the test is hidden. A missing view returns false without changing anything.
	 */
	private boolean setTextIfNotEmpty(View root, int id, String text) {
		boolean result = false;
		View view = root.findViewById(id);
		if(view != null) { 
			if(!Strings.isBlankString(text) && view instanceof TextView) {
				view.setVisibility(TextView.VISIBLE);
				((TextView) view).setText(text);
				((TextView) view).setGravity(mGravity);
				result = true;
			} else {
				view.setVisibility(TextView.GONE);
			}
		}
		return result;
	}
	
	/**
	 * Builds the features list with its action buttons and detail items
	 * @param view The root view to build in
	 * @param info The about us feed data
	 */
	private void buildFeatures(View view, IAboutUsFeedData info) {
		
		// Nothing is built without a root, a feed or an about_us_actions list.
		if(view == null || info == null) {
			return;
		}
		
		LinearLayout actionsList = (LinearLayout) view.findViewById(R.id.about_us_actions);
		if(actionsList != null) {
						
			Context context = view.getContext();
			
			// add top buttons:
			if(placeActionsOn(info) == ACTIONS_ON_FEATURES) {
				View item = buildHeader(context, info);
				if(item != null) {
					actionsList.addView(item);
				}
			}
			
			// Detail items follow the optional header in index order, all sharing the feed's
			// custom translation.
			int detailsCount = info.getFeedItemsCount();
			if(detailsCount > 0) {
			
				JSONObject translation = info.getCustomTranslation();
				
				for(int index = 0; index < detailsCount; index++) {
					buildListItem(actionsList, context, info.getFeedItem(index), translation);
				}
			}
		}
	}

	/**
	 * Inflated without a parent and returned for the caller to attach. Each share button is hidden
	 * when its link is blank.
	 */
	private View buildHeader(Context context, IAboutUsFeedData info) {
		View fl = LayoutInflater.from(context).inflate(R.layout.about_us_share_actions_flow, null);
		
		setActionButton(fl, R.id.twitter_button, info.getTwitterActionLink(), null);
		setActionButton(fl, R.id.facebook_button, info.getFacebookActionLink(), null);
		setActionButton(fl, R.id.linkedin_button, info.getLinkedInActionLink(), null);
		setActionButton(fl, R.id.link_button, info.getWebSite(), null);
		// The email button opens a mailto: link; a blank address hides the button.
		setActionButton(fl, R.id.email_button, Strings.isBlankString(info.getEmailActionLink()) ? null : "mailto:" + info.getEmailActionLink(), null);
		
		// The link "info" is never blank, so the info button is always visible. Its own listener
		// replaces the internal-browser click.
		setActionButton(fl, R.id.info_button, "info", new OnClickListener() {
			@Override
			public void onClick(View view) {
				openInfoFragment();
			}
		});
		
		return fl;
	}
	
	/**
	 * A blank link hides the button. Otherwise the button is shown and gets the given listener, or
	 * an OpenInternalClick for the link when the listener is null.
	 */
	private static void setActionButton(View container, int res, String link, OnClickListener listener) {
		if(container != null) {
			View button = container.findViewById(res);
			if(button != null) {
				if(Strings.isBlankString(link)) {
					button.setVisibility(View.GONE);
				} else {
					button.setVisibility(View.VISIBLE);
					button.setOnClickListener(listener == null ? new OpenInternalClick(link) : listener);
				}
			}
		}
	}
	
	/**
	 * Opens its stored link in the app's internal browser, passing true as the third argument.
	 */
	private static class OpenInternalClick implements OnClickListener {
		private String mLink;
		private OpenInternalClick(String link) {
			mLink = link;
		}
		
		@Override
		public void onClick(View view) {
			Navigation.openInternalBrowser(view.getContext(), mLink, true);
		}
	}

	/**
	 * Appends one feature row: icon, translated title and a body chosen by data type. Matching is
	 * case-insensitive: "text" and "list" become a text view, "html" a WebView and "hours" opening
	 * hours. Any other type gets only icon and title.
	 */
	private void buildListItem(LinearLayout actionsList, Context context, IAboutUsDetailItem dataItem, JSONObject translation) {
		LayoutInflater inflater = LayoutInflater.from(context);

		// Multi-pane rows use content type A and single-pane rows type B; buildTextItem and
		// buildHoursItem follow the same rule.
		View item = inflater.inflate(mIsRtl ? R.layout.about_us_feature_item_rtl : R.layout.about_us_feature_item_ltr, null);
        if(mMultiPaneSupport) {
            Utils.UI.changeContType(item, Utils.CONT_TYPE_REPLACE, "contTypeA");
        } else {
            Utils.UI.changeContType(item, Utils.CONT_TYPE_REPLACE, "contTypeB");
        }
		
		AQuery aq = new AQuery(item);
		ImageLoader.getInstance().loadImage(aq.id(R.id.icon).getImageView(), Utils.UI.getIconUrl(Utils.ABOUT_US_PLACEMENT, dataItem.getIcon()));
		
		aq.id(R.id.title).text(LocalizationManager.getInstance().getTranslatedString(dataItem.getTitle(), translation, null));
		LinearLayout container = (LinearLayout) item.findViewById(R.id.container);
		
		if(container != null) {
			
			if(dataItem.getDataType().equalsIgnoreCase("text") || dataItem.getDataType().equalsIgnoreCase("list")) {
				
				String text = dataItem.getText();
				buildTextItem(inflater, container, text);
			
			} else if(dataItem.getDataType().equalsIgnoreCase("html")) {
				
				buildHTMLItem(inflater, container, dataItem.getText());

			} else if(dataItem.getDataType().equalsIgnoreCase("hours")) {
					
				LocalizationManager localizationManager = LocalizationManager.getInstance();
					
				IAboutUsOpeningDates openingTimes = dataItem.getHours();
				// Always-open places show one translated line. Otherwise each opening-hours entry
				// adds a row, and a null or empty list shows a translated "no hours" line.
				if(openingTimes.isAlwaysOpen()) {
					
					buildTextItem(inflater, container, localizationManager.getTranslatedString("HtmlTextAboutUsItemHoursAlwaysOpen", translation, null));

				} else {
					
					List<IAboutUsOpeningHours> openedHours = openingTimes.getOpeningHours();
					if(openedHours != null && openedHours.size() > 0) { 
						// Day names are indexed 0 to 6 from the keys _day1s to _day7s, and
						// buildHoursItem reads them by day value modulo 7.
						String[] daysNames = new String[] {
                                localizationManager.getTranslatedString("_day1s", translation, null),
                                localizationManager.getTranslatedString("_day2s", translation, null),
                                localizationManager.getTranslatedString("_day3s", translation, null),
                                localizationManager.getTranslatedString("_day4s", translation, null),
                                localizationManager.getTranslatedString("_day5s", translation, null),
                                localizationManager.getTranslatedString("_day6s", translation, null),
                                localizationManager.getTranslatedString("_day7s", translation, null)
						};
						
						for (IAboutUsOpeningHours openingHour : openedHours) {
							buildHoursItem(inflater, container, daysNames, openingHour);
						}
						
					} else {	
						buildTextItem(inflater, container, localizationManager.getTranslatedString("HtmlTextAboutUsItemHoursNoHours", translation, null));
					}
				}
			}
		}

		actionsList.addView(item);
	}
	
	/**
	 * Adds one unparented text view, styled and aligned like the rest of the page.
	 */
	private void buildTextItem(LayoutInflater inflater, LinearLayout container, CharSequence text) {
		TextView textView = (TextView) inflater.inflate(R.layout.about_us_item_text, null);
        if(mMultiPaneSupport) {
            Utils.UI.changeContType(textView, Utils.CONT_TYPE_REPLACE, "contTypeA");
        } else {
            Utils.UI.changeContType(textView, Utils.CONT_TYPE_REPLACE, "contTypeB");
        }
		textView.setGravity(mGravity);
		textView.setText(text);
		container.addView(textView);
	}
	
	private void buildHTMLItem(LayoutInflater inflater, LinearLayout container, String html) {
		WebView webView = (WebView) inflater.inflate(R.layout.about_us_item_html, null);
		// The HTML is wrapped with the app's style for the current direction. It is loaded without
		// a base URL and on a transparent background.
		String wrappedHtml = Utils.UI.wrapHTMLWithStyle(getResources(), html, mIsRtl, null, null);
		webView.loadDataWithBaseURL(null, wrappedHtml, "text/html", "UTF-8", null);
		webView.setBackgroundColor(0);
		// On Kindle devices, the WebView is switched to software rendering.
		if(DeviceSettings.isKindle()) {
			webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
		}
		container.addView(webView);
		if (DeviceSettings.isKindle()) {
			// On Kindle, when the features pane is absent, the description container gets a color
			// tag before onCreateView calls applyColors.
			if (root.findViewById(R.id.about_us_features_container) == null) {
				final View view = root.findViewById(R.id.about_us_description_container);
				if (view != null) {
					view.setTag("clr_contTypeA_bg");
				}
			}
		}
	}
	
	/**
	 * Adds one row showing "start - end" hours and the listed days.
	 */
	private void buildHoursItem(LayoutInflater inflater, LinearLayout container, String[] daysNames, IAboutUsOpeningHours openingHours) {
		View root = inflater.inflate(mIsRtl ? R.layout.about_us_item_hours_rtl : R.layout.about_us_item_hours_ltr, null);
		if(mMultiPaneSupport) {
            Utils.UI.changeContType(root, Utils.CONT_TYPE_REPLACE, "contTypeA");
        } else {
            Utils.UI.changeContType(root, Utils.CONT_TYPE_REPLACE, "contTypeB");
        }
		TextView daysText = (TextView) root.findViewById(R.id.days_text);

		TextView hours = (TextView) root.findViewById(R.id.hours_text);
		hours.setText(openingHours.getStartHour() + " - " + openingHours.getEndHour());

		StringBuilder daysString = new StringBuilder();
		List<Integer> daysArray = openingHours.getDays();
		// Sorts the list returned by getDays in place, so the day runs below are detected in
		// ascending order.
		Collections.sort(daysArray);
		
		// consecutive days of three or more are collapsed into a range
		for (int k = 0, daysSize = daysArray.size(); k < daysSize; k++) {
			// For days [1,2,3,5,6]: the run 1 to 3 becomes "name1-name3", then ", name5, name6".
			// The pair 5 and 6 stays comma-separated because runs shorter than three are not
			// collapsed.
			daysString.append(daysNames[daysArray.get(k)%7]);
			int k2 = k + 1;
			for (; k2 < daysSize; k2++) {
				if (daysArray.get(k2 - 1) + 1 != daysArray.get(k2) ) {
					break;
				}
			}
			if (k2 > k + 2) {
				daysString.append('-');
				// k is set to the run's second-to-last index, so the loop's k++ lands on the run's
				// last day, which is appended next.
				k = k2 - 2;
			} else if (k + 1 < daysSize) {
				daysString.append(", ");
			}
		};
		daysText.setText(daysString);
		
		container.addView(root);
	}

	/**
	 * Only stores the flag. Views that were already built keep their layout and styling.
	 */
	@Override
	public void setMultiPaneDisplay(boolean multiPaneDisplay) {
		mMultiPaneSupport = multiPaneDisplay;
	}

	@Override
	public boolean isMultiPaneDisplay() {
		return mMultiPaneSupport;
	}
	
}
