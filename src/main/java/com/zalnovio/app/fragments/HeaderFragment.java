/*
 * Builds and drives the app's top bar: a text or image title, a back/home area, an optional feed
 * chooser popup, a row of actions and a pull-to-refresh status line. Pages reach it through the
 * IPageEnvironment methods, most of which forward to an IHeaderController chosen from the app
 * header's display type: HeaderControllerPageTitle for type 1, HeaderControllerAppHeader for any
 * other value. applyHeader has to run after the view exists, because it inflates the
 * direction-specific layout, wires the controller to it and sizes the bar; the methods that
 * forward to the controller depend on it having run. Back depth is the sum of fragment back stack
 * entries, records added with addBackRecord, and one more when the BackListener has a pending back
 * action. Every change to that depth re-runs onBackStackChanged, which updates the back icon,
 * title padding and title mode.
 */
package com.zalnovio.app.fragments;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.data.INavigationProvider;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.IPageEnvironment;
import com.zalnovio.app.utils.ImageLoader;
import com.zalnovio.app.views.ActionsContainer;
import com.zalnovio.app.views.PopupUtils;

import java.util.LinkedList;
import java.util.List;

public class HeaderFragment extends Fragment implements IPageEnvironment {

    /**
     * Size in scaled units that AQuery applies to a text title in applyHeader.
     */
    private static final float HEADER_TEXT_SIZE = 20.0f;
    /**
     * Actions in display order. addAction and addActions move an action that is already present to
     * the end instead of adding it twice, and every change rebuilds mActionsLayout from this list.
     */
    private final List<Action> mActionBarActions = new LinkedList<Action>();
    /**
     * Null until applyHeader inflates the stub, so emptyActions and rebuildActionsLayout skip
     * their view work before that point.
     */
    private ActionsContainer mActionsLayout;
    private View.OnClickListener mHomeClickListener = null;
    /**
     * Last statement shown in the refresh bar. Null means the bar is cleared, which lets a
     * repeated clear call in showRefreshState return early.
     */
    private String mRefreshStatement = "";
    private BackListener mBackListener = null;
    /**
     * Created on the first applyHeader call and kept afterwards. The forwarding methods below
     * dereference it without a check.
     */
    private IHeaderController mHeaderController;
    private boolean mIsRtl;

    /*
     * Empty constructor is required for fragment re-instantiation
     */
    public HeaderFragment() {
        // Registers this instance under IPageEnvironment with the injector, so the registration
        // also happens when the system recreates the fragment through this constructor.
        Injector.getInstance().registerInjection(IPageEnvironment.class, this);
    }

    /**
     * Display type 1 selects the page-title controller, and every other value, including unknown
     * ones, selects the app-header controller. Both controllers register a back stack listener
     * with getFragmentManager() when constructed, so this has to be called while the fragment is
     * attached.
     */
    protected IHeaderController getHeaderController(int headerDisplayType) {
        IHeaderController controller;
        switch (headerDisplayType) {
            case 1:
                controller = new HeaderControllerPageTitle();
                break;
            default:
                controller = new HeaderControllerAppHeader();
        }
        return controller;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates only the outer layout here. The direction-specific header sits behind a
        // ViewStub that applyHeader fills in once the RTL setting is known.
        return inflater.inflate(R.layout.header_action, container, false);
    }

    /**
     * Must run after onCreateView, since it needs getView(); the ViewStub is gone after its first
     * inflate, so later calls keep the existing controller and skip the view setup.
     */
    public void applyHeader() {
        View root = getView();

        // Reads the RTL flag again on every call. Only the first call that still finds the stub
        // uses it to pick a layout, but the controllers read mIsRtl later for gravity and padding.
        mIsRtl = Injector.getInstance().inject(IAppData.class).isRtl();
        IAppData.IHeader appHeader = Injector.getInstance().inject(IAppData.class).getApplicationHeader();
        // The controller is built once and kept on later calls, since setLayout is only called
        // while the stub is still present.
        if (mHeaderController == null) {
            mHeaderController = getHeaderController(appHeader.getDisplay());
        }

        if (root != null) {
            ViewStub stub = (ViewStub) root.findViewById(R.id.stub);
            if (stub != null) {
                // A ViewStub can be inflated only once and then leaves the hierarchy, which is why
                // the null check above makes this whole block run at most once per view.
                stub.setLayoutResource(mIsRtl ? R.layout.header_action_rtl : R.layout.header_action_ltr);
                stub.inflate();
                AQuery aq = new AQuery(getActivity(), root);

                AQuery headerLabel = aq.find(R.id.header_text);
                AQuery headerImage = aq.find(R.id.header_img);

                // Cast to ActionsContainer; the inflated RTL or LTR layout has to provide this id
                // with that type.
                mActionsLayout = (ActionsContainer) root.findViewById(R.id.actions_container);
                mActionsLayout.setIsRtl(mIsRtl);

                View titleView = null;

                // header type: 0 - text, 1 - image
                switch (appHeader.getType()) {
                    case 0:
                        headerImage.gone();
                        // Any header type other than 0 or 1 leaves titleView null and both title
                        // views at their layout defaults.
                        headerLabel.visible().text(appHeader.getContent()).textSize(HEADER_TEXT_SIZE);
                        titleView = headerLabel.getView();
                        break;

                    case 1:
                        headerLabel.gone();
                        headerImage.visible();
                        titleView = headerImage.getView();
                        break;
                }

                // Binds the controller to the inflated views. It has to come before
                // showRefreshState and configureHeaderHeight, because configureHeaderHeight calls
                // the controller's onConfigurationChanged, which uses the views captured here.
                mHeaderController.setLayout(root, titleView);

                // Adds the pull-to-refresh bar as a child of root. showRefreshState later finds
                // its text view by id and cross-fades it against its siblings.
                View.inflate(root.getContext(), R.layout.pull_to_refresh_action_bar, (ViewGroup) root);
                // mRefreshStatement must be non-null here, otherwise the clearing call on the next
                // line returns early in showRefreshState before it reaches the refresh view.
                mRefreshStatement = "a";
                showRefreshState(null);

                LayoutApplier.getInstance().applyColors(root);
                // Sizes the bar for the current orientation now. onConfigurationChanged repeats
                // this when the orientation changes.
                configureHeaderHeight(root, getResources().getConfiguration());

                ImageView headerIv = headerImage.getImageView();
                // The header image is requested even for a text header. The callback then scales
                // the bitmap and resizes whichever title view the controller holds.
                ImageLoader.getInstance().loadImage(headerIv, appHeader.getImageUrl(), new ImageLoader.ImageLoaderCallback() {

                    @Override
                    public void success(String url, ImageView iv, Bitmap bm, int status) {
                        Resources res = getResources();
                        int portraitHeight = res.getDimensionPixelSize(R.dimen.action_bar_height_portrait);
                        // Scales to the portrait bar height whatever the current orientation is.
                        // setHeaderImageWidth then derives the on-screen width from the drawable's
                        // intrinsic width, shrinking it for landscape when the controller does so.
                        Bitmap scaledImage = Utils.Images.scaleImage(bm, -1, portraitHeight, true);
                        iv.setImageBitmap(scaledImage);
                        mHeaderController.setHeaderImageWidth(res.getConfiguration());
                    }
                });
            }
        }
    }

    @Override
    public void setHomeClickListener(View.OnClickListener homeClickListener) {
        mHomeClickListener = homeClickListener;
    }

    @Override
    public void onNavigationPageDisplaying() {
        // Clears any refresh statement before the controller switches to the navigation-page
        // title.
        showRefreshState(null);
        mHeaderController.onNavigationPageDisplaying();
    }

    @Override
    public void onPageChanged(String pageTitle) {
        // Clears any refresh statement and lets the controller show the new page, which also
        // resets the manual back records.
        showRefreshState(null);
        mHeaderController.onPageChanged(pageTitle);
    }

    @Override
    public void setFeedsNavigation(List<String> feedsTitles, OnFeedChangeListener listener) {
        mHeaderController.setFeedsNavigation(feedsTitles, listener);
    }

    @Override
    public void displayFeed(int feedIndex) {
        // The controller reads the feed list from the popup built in setFeedsNavigation, so that
        // has to be called first.
        mHeaderController.setCurrentFeed(feedIndex);
    }

    @Override
    public void emptyActions() {
        // Clears the list even before the layout exists, so actions added before applyHeader are
        // also dropped.
        mActionBarActions.clear();
        if (mActionsLayout != null) {
            mActionsLayout.removeAllViews();
        }
    }

    @Override
    public void addAction(Action action) {
        if (action != null) {
            // indexOf uses equals, so an equal action already in the list is moved to the end. For
            // example, adding B to [A, B, C] gives [A, C, B].
            int actIndex = mActionBarActions.indexOf(action);
            if (actIndex >= 0) {
                mActionBarActions.remove(actIndex);
            }
            mActionBarActions.add(action);
            rebuildActionsLayout();
        }
    }

    @Override
    public void addActions(List<Action> actions) {
        if (actions != null) {
            // True whenever the list holds at least one element, so the layout is rebuilt once for
            // the whole batch instead of once per action.
            boolean modified = false;
            for (Action act : actions) {
                int actIndex = mActionBarActions.indexOf(act);
                if (actIndex >= 0) {
                    mActionBarActions.remove(actIndex);
                }
                mActionBarActions.add(act);
                modified = true;
            }
            if (modified) {
                rebuildActionsLayout();
            }
        }
    }

    @Override
    public void removeAction(int actionId) {
        Action toRemove = null;
        // Matches on getId and removes only the first action with that id.
        for (Action act : mActionBarActions) {
            if (act.getId() == actionId) {
                toRemove = act;
                break;
            }
        }

        if (toRemove != null) {
            synchronized (mActionBarActions) {
                mActionBarActions.remove(toRemove);
            }
            rebuildActionsLayout();
        }
    }

    @Override
    public void showRefreshState(final String statement) {
        // Posts to the UI thread so any thread can call this. A detached fragment has no activity,
        // and then the call does nothing.
        final Activity act = getActivity();
        if (act != null) {
            act.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    boolean changeVisibility;
                    boolean display;
                    View root = getView();
                    if (root != null) {
                        // Looks up the refresh container by id inside the fragment view. When the
                        // view is gone the statement bookkeeping below still runs but no view
                        // changes.
                        root = root.findViewById(R.id.root);
                    }
                    display = !Utils.Strings.isBlankString(statement);

                    // A visible statement that equals the current one, ignoring case, is a no-op.
                    // A clear when the bar is already cleared returns too, so neither case
                    // restarts the fade animations.
                    if (display) {
                        if (statement.equalsIgnoreCase(mRefreshStatement)) {
                            return;
                        } else {
                            mRefreshStatement = statement;
                        }
                    } else if (mRefreshStatement == null) {
                        return;
                    } else {
                        mRefreshStatement = null;
                    }

                    if (root != null && root instanceof ViewGroup) {
                        ViewGroup group = (ViewGroup) root;
                        View refreshView = root.findViewById(R.id.pull_to_refresh_text_view);
                        if (refreshView != null) {
                            // True only when the current visibility differs from the requested
                            // one. For example, a new statement while the bar is already visible
                            // changes only the text.
                            changeVisibility = (refreshView.getVisibility() == View.VISIBLE) != display;
                            if (changeVisibility) {
                                int count = group.getChildCount();
                                // Fades out every other child of the container over 300 ms and
                                // sets it to GONE when the statement appears, and does the reverse
                                // when it is cleared, so the refresh text takes the place of the
                                // normal header content.
                                for (int i = 0; i < count; i++) {
                                    View temp = group.getChildAt(i);
                                    if (temp != refreshView) {
                                        AlphaAnimation aa;
                                        int anothervisibility;
                                        if (display) {
                                            aa = new AlphaAnimation(1.0f, 0.0f);
                                            anothervisibility = View.GONE;
                                        } else {
                                            aa = new AlphaAnimation(0.0f, 1.0f);
                                            anothervisibility = View.VISIBLE;
                                        }
                                        aa.setDuration(300);
                                        temp.startAnimation(aa);
                                        temp.setVisibility(anothervisibility);
                                    }
                                }

                                AlphaAnimation aa;
                                int visibilityToSet;
                                if (display) {
                                    aa = new AlphaAnimation(0.0f, 1.0f);
                                    visibilityToSet = View.VISIBLE;
                                } else {
                                    aa = new AlphaAnimation(1.0f, 0.0f);
                                    visibilityToSet = View.GONE;
                                }
                                aa.setDuration(300);

                                refreshView.startAnimation(aa);
                                refreshView.setVisibility(visibilityToSet);
                            }
                            ((TextView) refreshView).setText(statement);
                        }
                    }
                }
            });
        }
    }

    @Override
    public void addBackButton() {
        // Counts one manual back level on top of the fragment back stack. The back area then acts
        // as back until removeBackButton or a page change resets the count.
        mHeaderController.addBackRecord();
    }

    @Override
    public void removeBackButton() {
        mHeaderController.resetBackStack();
    }

    @Override
    public void setBackHandler(BackListener listener) {
        mBackListener = listener;
    }

    @Override
    public boolean handleBackAction() {
        // Returns false when no listener is set, which leaves back handling to the caller.
        return (mBackListener != null) && mBackListener.handleBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The action limit depends on orientation, so the actions are laid out again under the new
        // configuration.
        rebuildActionsLayout();

        configureHeaderHeight(getView(), newConfig);
    }

    /*
     * Utility methods
     */
    private void rebuildActionsLayout() {
        // Does nothing before applyHeader has created the actions container.
        if (mActionsLayout != null) {
            Resources res = getResources();
            boolean isTablet = res.getBoolean(R.bool.isMultipane);
            boolean isLandScape = Configuration.ORIENTATION_LANDSCAPE == res.getConfiguration().orientation;

            // Number of actions shown directly, chosen by device class and orientation: 5 or 4 on
            // multipane (tablet) layouts in landscape or portrait, 3 on phones in landscape, and 1
            // on phones in portrait. That last case drops to 0 under the condition below.
            int maxItemsCount;
            if (isTablet) {
                if (isLandScape) {
                    maxItemsCount = 5;
                } else {
                    maxItemsCount = 4;
                }
            } else {
                if (isLandScape) {
                    maxItemsCount = 3;
                } else {
                    maxItemsCount = 1;

                    // don't show overflow on image header
                    if (Injector.getInstance().inject(IAppData.class).getApplicationHeader().getType() == 1
                            && mHeaderController != null
                            && mHeaderController instanceof HeaderControllerAppHeader) {
                        maxItemsCount = 0;
                    }
                }
            }

            // The limit has to be set before buildAction, which lays out the whole action list.
            mActionsLayout.setActionDisplayLimit(maxItemsCount);
            mActionsLayout.buildAction(mActionBarActions);
        }
    }

    private void configureHeaderHeight(View view, Configuration config) {
        int heightInDp;

        if (Configuration.ORIENTATION_LANDSCAPE == config.orientation) {
            heightInDp = getResources().getDimensionPixelSize(R.dimen.action_bar_height_landscape);
        } else {
            heightInDp = getResources().getDimensionPixelSize(R.dimen.action_bar_height_portrait);
        }
        // Writes the height into the existing layout params, so the view must already have params,
        // as an inflated and attached view does.
        view.getLayoutParams().height = heightInDp;

        if (mHeaderController != null) {
            // Lets the controller resize fonts, the feed area and the image title for the same
            // configuration.
            mHeaderController.onConfigurationChanged(config);
        }
    }

    /**
     * Header mode that swaps between a title view on the navigation page and a back area with app
     * icon plus page title on other pages, with an optional feed chooser. It listens to the
     * fragment back stack and adds its own counter of manual back records.
     */
    private class HeaderControllerPageTitle implements IHeaderController, FragmentManager.OnBackStackChangedListener {
        protected OnFeedChangeListener mFeedChangeListener;
        protected View mBackArea;
        protected TextView mPageTitle;
        protected TextView mFeedSpinnerTitle;
        protected ImageView mFeedSpinnerIcon;
        protected View mFeedSelectionView;
        protected PopupWindow mFeedWindow;
        protected ImageView mBackIcon;
        /**
         * Back levels added with addBackRecord that are not fragment transactions.
         * getBackStackSize adds them to the fragment count.
         */
        protected int mBackStackSize = 0;
        protected View mAppIcon;
        protected View mTitleView;

        public HeaderControllerPageTitle() {
            getFragmentManager().addOnBackStackChangedListener(this);
        }

        @Override
        public void setLayout(final View layout, View titleView) {
            mTitleView = titleView;
            mBackArea = layout.findViewById(R.id.back_area);
            mPageTitle = (TextView) layout.findViewById(R.id.title);
            mBackIcon = (ImageView) mBackArea.findViewById(R.id.back_icon);
            mAppIcon = mBackArea.findViewById(R.id.icon);

            String iconUrl = Injector.getInstance().inject(IAppData.class).getApplicationIcon();
            // The last argument is the id of the package's drawable named icon, looked up by name
            // at runtime. The callback replaces the image only when a bitmap actually arrived.
            ImageLoader.getInstance().loadImage((ImageView) mAppIcon, iconUrl, new ImageLoader.ImageLoaderCallback() {
                @Override
                public void success(String url, ImageView iv, Bitmap bm, int status) {
                    if (bm != null) {
                        iv.setImageBitmap(bm);
                    }
                }
            }, getResources().getIdentifier("icon", "drawable", getActivity().getPackageName()));

            mBackArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The depth includes manual records and a pending BackListener action, so the
                    // back area acts as back even when the fragment back stack is empty.
                    int backStackSize = getBackStackSize();
                    InputMethodManager inputMgr = (InputMethodManager) getActivity()
                            .getSystemService(Activity.INPUT_METHOD_SERVICE);
                    View focused = getActivity().getCurrentFocus();
                    // Hides the soft keyboard before navigating so it does not stay open over the
                    // previous page.
                    if (focused != null) {
                        inputMgr.hideSoftInputFromWindow(focused.getWindowToken(),
                                InputMethodManager.HIDE_NOT_ALWAYS);
                    }

                    if (backStackSize > 0) {
                        // Sends a full BACK key press (down then up) through the activity, so the
                        // activity's normal back path handles it, including any back listener it
                        // consults.
                        getActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                        getActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                    } else if (mHomeClickListener != null) {
                        mHomeClickListener.onClick(v);
                    }
                }
            });

            mFeedSpinnerTitle = (TextView) layout.findViewById(R.id.description);
            mFeedSpinnerIcon = (ImageView) layout.findViewById(R.id.spinner_icon);
            mFeedSelectionView = layout.findViewById(R.id.feed_selection_area);

            mFeedSelectionView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    PopupUtils.handlePopupWindowDisplaying(mFeedWindow, v, layout);
                }
            });

            // The feed chooser stays hidden and unclickable until setFeedsNavigation receives more
            // than one title.
            mFeedSelectionView.setClickable(false);
            mFeedSpinnerTitle.setVisibility(View.GONE);
            mFeedSpinnerIcon.setVisibility(View.GONE);

            onBackStackChanged();
        }

        /*
         * Method enables title visibility and disables icon visibility if isVisible = true
         */
        protected void setTitleVisible(boolean isVisible) {
            // True shows the title view and hides the app icon and page title; false does the
            // opposite. The feed spinner is hidden in both cases.
            int pageTitleVisibility = isVisible ? View.GONE : View.VISIBLE;

            mTitleView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
            mAppIcon.setVisibility(pageTitleVisibility);

            mPageTitle.setVisibility(pageTitleVisibility);

            mFeedSpinnerTitle.setVisibility(View.GONE);
            mFeedSpinnerIcon.setVisibility(View.GONE);
        }

        @Override
        public void onNavigationPageDisplaying() {
            setTitleVisible(true);

            // Hides the whole feed selection container on the navigation page, not just its
            // contents.
            mFeedSelectionView.setClickable(false);
            ((View) mFeedSelectionView.getParent()).setVisibility(View.GONE);

            if (mTitleView instanceof ImageView) {
                DisplayMetrics displayMetric = getResources().getDisplayMetrics();
                // On the navigation page an image title may use the full screen width.
                // setPageTitle limits it to half the width on other pages.
                int maxWidth = Utils.UI.getScreenDimensions(getActivity(), null, displayMetric).x;
                ((ImageView) mTitleView).setMaxWidth(maxWidth);
            }
            if (mHomeClickListener == null) {
                // With no home listener there is nothing to do at depth zero, so the back area
                // stops taking clicks. setPageTitle turns clicks back on.
                mBackArea.setClickable(false);
            }
        }

        @Override
        public void onPageChanged(String pageTitle) {
            setPageTitle(pageTitle, true);
        }

        /**
         * The back stack is reset only when the reset flag is set.
         */
        protected void setPageTitle(String pageTitle, boolean shouldResedBackStack) {
            // Only page changes reset the manual back records. onBackStackChanged calls this
            // without the reset, so reaching a deeper level does not clear them.
            if (shouldResedBackStack) {
                resetBackStack();
            }

            setTitleVisible(false);

            // Null keeps the previous title text; onBackStackChanged relies on this when it
            // switches modes without a new title.
            if (pageTitle != null) {
                mPageTitle.setText(pageTitle);
            }

            // Drops the previous page's feed listener, so a page has to call setFeedsNavigation
            // again to get a feed chooser.
            mFeedChangeListener = null;

            mFeedSelectionView.setClickable(false);
            ((View) mFeedSelectionView.getParent()).setVisibility(View.VISIBLE);
            mActionsLayout.setVisibility(View.VISIBLE);

            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mPageTitle.getLayoutParams();
            // Centers the title vertically on its leading side. setFeedsNavigation moves it to the
            // top when a feed spinner is shown below it.
            params.gravity = (mIsRtl ? Gravity.RIGHT : Gravity.LEFT) | Gravity.CENTER_VERTICAL;

            mBackArea.setClickable(true);

            if (mTitleView instanceof ImageView) {
                DisplayMetrics displayMetric = getResources().getDisplayMetrics();
                int maxWidth = Utils.UI.getScreenDimensions(getActivity(), null, displayMetric).x / 2;
                ((ImageView) mTitleView).setMaxWidth(maxWidth);
            }
        }

        @Override
        public void setFeedsNavigation(List<String> feedsTitles, OnFeedChangeListener listener) {
            // Builds the popup for any non-null list, even one with a single title, so
            // setCurrentFeed can read from it. The visible spinner appears only with two or more
            // titles.
            if (feedsTitles != null) {
                mFeedChangeListener = listener;
                mFeedWindow = PopupUtils.getPopupWindow(mFeedSelectionView.getContext(), feedsTitles,
                        mIsRtl, new AdapterView.OnItemClickListener() {

                            @Override
                            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                                // Notifies the listener before updating the spinner text to the
                                // chosen title's toString.
                                mFeedChangeListener.onFeedChanged(position);
                                Object item = adapterView.getAdapter().getItem(position);
                                mFeedSpinnerTitle.setText(item.toString());
                            }
                        });

                if (feedsTitles.size() > 1) {
                    mFeedSpinnerTitle.setVisibility(View.VISIBLE);
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mPageTitle.getLayoutParams();
                    params.gravity = (mIsRtl ? Gravity.RIGHT : Gravity.LEFT) | Gravity.TOP;

                    mFeedSelectionView.setClickable(true);
                    mFeedSpinnerIcon.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public void setCurrentFeed(int feedIndex) {
            // Requires mFeedWindow from setFeedsNavigation. Indexes outside the adapter's range
            // are ignored and leave the current text.
            ListView listView = (ListView) mFeedWindow.getContentView().findViewById(android.R.id.list);
            Adapter adapter = listView.getAdapter();
            if (feedIndex >= 0 && feedIndex < adapter.getCount()) {
                Object item = adapter.getItem(feedIndex);
                mFeedSpinnerTitle.setText(item.toString());
            }
        }

        @Override
        public void onConfigurationChanged(Configuration configuration) {
            Resources res = getResources();
            int containerHeight = res.getDimensionPixelSize(R.dimen.action_bar_feed_selection_height);
            // Reads the dimension resource as text and then drops a three-character unit suffix
            // before parsing, so a value such as 20.0dip becomes 20.0 and is applied in dip.
            String valuePageTitle = res.getString(R.dimen.action_bar_page_title_font_size);
            String valueFeedTitle = res.getString(R.dimen.action_bar_feed_title_font_size);
            boolean isFeedTitleBold = false;

            // Bold feed titles are used only on non-multipane layouts in landscape.
            if (!res.getBoolean(R.bool.isMultipane)) {
                if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    isFeedTitleBold = true;
                }
            }

            mPageTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
                    Float.parseFloat(valuePageTitle.substring(0, valuePageTitle.length() - 3)));
            mFeedSpinnerTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
                    Float.parseFloat(valueFeedTitle.substring(0, valueFeedTitle.length() - 3)));

            mFeedSpinnerTitle.setTypeface(null, isFeedTitleBold ? Typeface.BOLD : Typeface.NORMAL);
            mFeedSelectionView.getLayoutParams().height = containerHeight;

            setHeaderImageWidth(configuration);
        }

        /**
         * Extra back icon padding on the side facing the title. It is 0 here; the app-header
         * subclass overrides it for image titles.
         */
        protected int getAdditionalPadding() {
            return 0;
        }

        @Override
        public void onBackStackChanged() {
            mBackIcon.setImageResource(mIsRtl ? R.drawable.ic_action_back_rtl : R.drawable.ic_action_back_ltr);
            int pBottom = mBackIcon.getPaddingBottom();
            int pTop = mBackIcon.getPaddingTop();
            int sidesPadding = getResources().getDimensionPixelSize(R.dimen.action_bar_back_icon_padding);

            // The shared side padding goes on both sides, and the extra padding goes on the left
            // in RTL and on the right in LTR. For example, with 12 px sides and 80 px extra in LTR
            // the padding is 12 left and 92 right.
            mBackIcon.setPadding(sidesPadding + (mIsRtl ? getAdditionalPadding() : 0), pTop, sidesPadding
                    + (!mIsRtl ? getAdditionalPadding() : 0), pBottom);
            int stackSize = getBackStackSize();
            Injector.getInstance().inject(INavigationProvider.class).handleBackIcon(mBackIcon, stackSize);
            // Runs the padding step before the mode switch below, so the title view is already
            // padded for the new depth.
            handleBackStackChanged(stackSize);

            // Any depth past the page (a home page puts the page itself on the stack) switches to
            // the page title, dropping the page's feed chooser, and keeps records added via
            // addBackRecord.
            if (stackSize > (Injector.getInstance().inject(INavigationProvider.class).hasHomePage() ? 1 : 0)) {
                setPageTitle(null, false);
            }
        }

        private int getBackStackSize() {
            // Depth is fragment entries plus manual records plus one when the listener reports a
            // back action. For example, 2 entries, 1 record and a pending action give 4.
            int stackSize = getFragmentManager().getBackStackEntryCount();
            stackSize += mBackStackSize;
            if (mBackListener != null && mBackListener.hasBackAction()) {
                stackSize++;
            }
            return stackSize;
        }

        protected void handleBackStackChanged(int stackSize) {
            if (mTitleView instanceof TextView) {
                int rightPadding = 0;
                int leftPadding = 0;
                if (mIsRtl) {
                    // Only text titles are padded: 5 dp on the leading side when there is any back
                    // depth, and 18 dp at depth zero.
                    rightPadding = Utils.UI.convertDpToPx(stackSize != 0 ? 5 : 18);
                } else {
                    leftPadding = Utils.UI.convertDpToPx(stackSize != 0 ? 5 : 18);
                }
                mTitleView.setPadding(leftPadding, 0, rightPadding, 0);
            }
        }

        @Override
        public void setHeaderImageWidth(Configuration configuration) {
            if (mTitleView instanceof ImageView) {
                // Starts from the screen width and uses the drawable's intrinsic width once an
                // image is set. In landscape that width is scaled by the landscape-to-portrait bar
                // height ratio; for example, heights of 40 and 56 px turn a 280 px image into 200
                // px.
                int imageWidth = Utils.UI.getScreenDimensions(getActivity(), null, null).x;
                Drawable headerImage = ((ImageView) mTitleView).getDrawable();
                if (headerImage != null) {
                    imageWidth = headerImage.getIntrinsicWidth();
                }

                float ratio = 1f;

                if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    Resources res = getResources();
                    ratio = (float) res.getDimensionPixelSize(R.dimen.action_bar_height_landscape)
                            / res.getDimensionPixelSize(R.dimen.action_bar_height_portrait);
                }
                mTitleView.getLayoutParams().width = (int) (imageWidth * ratio);
            }
        }

        @Override
        public void addBackRecord() {
            // The counter changes right away, but the UI update is posted to the UI thread, so a
            // caller on another thread still gets the header refreshed safely.
            mBackStackSize++;
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    onBackStackChanged();
                }
            });
        }

        @Override
        public void resetBackStack() {
            // Posts an update only when records existed, so page changes with no manual records do
            // not redraw the back icon.
            if (mBackStackSize != 0) {
                mBackStackSize = 0;
                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        onBackStackChanged();
                    }
                });
            }
        }
    }

    /**
     * Variant for the app-header display type: the app icon is always hidden and the title view
     * stays visible on every page, with the page title shown beside it off the navigation page.
     */
    private class HeaderControllerAppHeader extends HeaderControllerPageTitle {

        @Override
        public void setLayout(View layout, View titleView) {
            super.setLayout(layout, titleView);

            mAppIcon.setVisibility(View.GONE);

            // Adds 8 dp to the existing bottom margins of the spinner title and icon, on top of
            // whatever the layout set.
            int additionalMargin = Utils.UI.convertDpToPx(8);
            ((FrameLayout.LayoutParams) mFeedSpinnerTitle.getLayoutParams()).bottomMargin += additionalMargin;
            ((RelativeLayout.LayoutParams) mFeedSpinnerIcon.getLayoutParams()).bottomMargin += additionalMargin;
        }

        @Override
        protected void setTitleVisible(boolean isVisible) {
            int pageTitleVisibility = isVisible ? View.GONE : View.VISIBLE;

            // Unlike the parent, this keeps the title view visible in both modes and only toggles
            // the page title.
            mTitleView.setVisibility(View.VISIBLE);

            mAppIcon.setVisibility(View.GONE);

            mPageTitle.setVisibility(pageTitleVisibility);

            mFeedSpinnerTitle.setVisibility(View.GONE);
            mFeedSpinnerIcon.setVisibility(View.GONE);
        }

        @Override
        public void onPageChanged(String pageTitle) {
            // Passes null so the page title text is left unchanged; only the back stack reset and
            // the mode switch happen.
            setPageTitle(null, true);
        }

        @Override
        protected void setPageTitle(String pageTitle, boolean shouldResedBackStack) {
            super.setPageTitle(pageTitle, shouldResedBackStack);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mPageTitle.getLayoutParams();
            // Re-centers the title after the parent's setup and hides the spinner icon's
            // container, which setFeedsNavigation shows again.
            params.gravity = (mIsRtl ? Gravity.RIGHT : Gravity.LEFT) | Gravity.CENTER_VERTICAL;
            ((View) mFeedSpinnerIcon.getParent()).setVisibility(View.GONE);
        }

        @Override
        public void setFeedsNavigation(List<String> feedsTitles, OnFeedChangeListener listener) {
            super.setFeedsNavigation(feedsTitles, listener);

            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mPageTitle.getLayoutParams();
            // Keeps the title centered even when the parent moved it to the top for a feed
            // spinner.
            params.gravity = (mIsRtl ? Gravity.RIGHT : Gravity.LEFT) | Gravity.CENTER_VERTICAL;
            ((View) mFeedSpinnerIcon.getParent()).setVisibility(View.VISIBLE);
        }

        @Override
        public void setHeaderImageWidth(Configuration configuration) {
            if (mTitleView instanceof ImageView) {
                Resources res = getResources();

                boolean isTablet = res.getBoolean(R.bool.isMultipane);

                // Multipane layouts keep whatever width the title view already has.
                if (!isTablet) {
                    boolean isLandScape = Configuration.ORIENTATION_LANDSCAPE == configuration.orientation;

                    int maxWidth = Utils.UI.getScreenDimensions(getActivity(), null, null).x;
                    int imageWidth = maxWidth;
                    Drawable headerImage = ((ImageView) mTitleView).getDrawable();
                    if (headerImage != null) {
                        imageWidth = headerImage.getIntrinsicWidth();
                    }

                    if (!isLandScape) {
                        // max width is screen width minus the back area width and additional spacing
                        maxWidth = maxWidth - Utils.UI.convertDpToPx(56 + 8);

                        mTitleView.getLayoutParams().width = (maxWidth >= imageWidth) ? imageWidth : maxWidth;
                    } else {
                        // in landscape mode the image width = intrinsic width * height ratio
                        float ratio = (float) res.getDimensionPixelSize(R.dimen.action_bar_height_landscape)
                                / res.getDimensionPixelSize(R.dimen.action_bar_height_portrait);
                        mTitleView.getLayoutParams().width = (int) (imageWidth * ratio);
                    }
                }
            }
        }

        @Override
        protected int getAdditionalPadding() {
            // An image title gets 40 dp of extra back icon padding toward the title. Text titles
            // fall back to the parent's 0.
            return (mTitleView instanceof ImageView) ? Utils.UI.convertDpToPx(40) : super.getAdditionalPadding();
        }
    }

    /**
     * Operations HeaderFragment forwards to its active header mode. setLayout has to be called
     * before the other methods, since the implementations read the views it captures.
     */
    private interface IHeaderController {
        void addBackRecord();

        void onConfigurationChanged(Configuration configuration);

        void onNavigationPageDisplaying();

        void onPageChanged(String pageTitle);

        void resetBackStack();

        void setCurrentFeed(int feedIndex);

        void setFeedsNavigation(List<String> feedsTitles, OnFeedChangeListener listener);

        void setHeaderImageWidth(Configuration configuration);

        void setLayout(View layout, View titleView);
    }
}
