/*
 * Provides side-menu navigation with a SlidingMenu attached to the activity.
 * createNavigationLayout builds the menu on the left, or on the right for RTL apps, and fills its
 * list with the pages from IAppData. List clicks go to the NavigationListener, and a Handler is
 * created to open the initial page. applicationLoaded must come after that: it checks the initial
 * row, makes the home button toggle the menu, and posts message 0 so the handler opens
 * INIT_PAGE_INDEX. The menu offset is recomputed on configuration changes, and back presses may
 * open the menu instead of leaving. Before createNavigationLayout runs, the methods that test
 * mSlidingMenu do no menu work.
 */
package com.zalnovio.app.data.navigations;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.zalnovio.app.DeviceSettings;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.data.NavigationProviderImpl;
import com.zalnovio.app.fragments.nav.NavigationListener;
import com.zalnovio.app.fragments.nav.SlidingMenuAdapter;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.IPageEnvironment;
import com.slidingmenu.lib.SlidingMenu;

import org.json.JSONObject;

public class NavigationImplementationSlidingMenu extends NavigationProviderImpl.NavigationImplementationBase {

    /*******************
     * Member Variable *
     *******************/

    private SlidingMenu mSlidingMenu;
    /**
     * Set in createNavigationLayout and used by both the list click handler and mHandler.
     */
    private NavigationListener mListener;
    /**
     * Built in createNavigationLayout with no explicit Looper, so it runs on the thread that built
     * the layout.
     */
    private Handler mHandler;
    // index of the page opened and selected once the application is loaded
    public static int INIT_PAGE_INDEX = 0;

    /******************
     * Public Methods *
     ******************/
    public NavigationImplementationSlidingMenu(int type, JSONObject config){
        super(type, config);
        // Starts at exit method 2, the same value getDefaultExitMethod returns; setExitMethod
        // accepts only 0 to 2.
        setExitMethod(2);
    }


    /*********************
     * Abstract Methods *
     ********************/
    @Override
    public int getDefaultHeaderDisplayType(){
        return 1;
    }

    @Override
    public void createNavigationLayout(final FragmentActivity activity, final NavigationListener listener, final int layoutResourceId){
        mListener = listener;
        // create and initialize the Sliding Menu object
        boolean isRtl = Injector.getInstance().inject(IAppData.class).isRtl();
        mSlidingMenu = new SlidingMenu(activity);

        // set the Behind View
        int mode = SlidingMenu.LEFT;
        if (isRtl)
            mode = SlidingMenu.RIGHT;
        mSlidingMenu.setMode(mode);

        // set the gesture mode
        mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
        mSlidingMenu.setShadowWidth(10);

        // How much content stays visible while the menu is open; see getSlidingMenuOffset.
        mSlidingMenu.setBehindOffset(getSlidingMenuOffset(activity));
        mSlidingMenu.attachToActivity(activity, SlidingMenu.SLIDING_CONTENT);

        int listItemLayout = isRtl ? R.layout.sliding_menu_list_item_view_rtl : R.layout.sliding_menu_list_item_view_ltr;
        LinearLayout slidingMenuContent = (LinearLayout)activity.getLayoutInflater().inflate(R.layout.sliding_menu_list_layout, null, false);
        SlidingMenuAdapter adapter = new SlidingMenuAdapter(activity, listItemLayout, R.id.list_item_text, Injector.getInstance().inject(IAppData.class).getPages(), Utils.LIST_PLACEMENT);

        // display the header
        setSlidingMenuHeader(slidingMenuContent);
        ListView listView = (ListView)slidingMenuContent.findViewById(android.R.id.list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // Holds the last index the listener accepted and starts one below INIT_PAGE_INDEX,
            // which is -1 with the default 0. When onPageClicked returns false, the check mark
            // moves back to this row.
            int mPrevPage = INIT_PAGE_INDEX - 1;
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int index, long arg3) {
                if(mListener.onPageClicked(index)){
                    mPrevPage = index;
                } else {
                    ((ListView)adapter).setItemChecked(mPrevPage, true);
                }
                // The menu closes after every click, whether or not the page was accepted.
                mSlidingMenu.showContent(true);
            }
        });
        listView.setAdapter(adapter);
        LayoutApplier.getInstance().applyColors(slidingMenuContent);
        mSlidingMenu.setMenu(slidingMenuContent);

        // Message 0 opens the initial page. Any other what value is ignored but still reported as
        // handled.
        mHandler = new Handler(new Handler.Callback(){

            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what){
                    case 0:{
                        mListener.onPageClicked(INIT_PAGE_INDEX);
                        break;
                    }
                }
                return true;
            }
        });
    }

    @Override
    public void handleBackIcon(ImageView backIcon, int backStackCount){
        // Only at the bottom of the back stack is the icon replaced by the drawer icon. Top and
        // bottom padding are kept, and left and right padding are zeroed.
        if (backStackCount == 0){
            int paddingBottom = backIcon.getPaddingBottom();
            int paddingTop = backIcon.getPaddingTop();
            boolean isRtl = Injector.getInstance().inject(IAppData.class).isRtl();
            if(isRtl){
                backIcon.setImageResource(R.drawable.ic_drawer_rtl);
            } else {
                backIcon.setImageResource(R.drawable.ic_drawer_ltr);
            }
            backIcon.setPadding(0, paddingTop, 0, paddingBottom);
        }
    }

    @Override
    public void setExitMethod(int navigationExit){
        // Values 0, 1 and 2 are stored. Any other value leaves mExitMethod unchanged.
        switch (navigationExit){
            case 0:
            case 1:
            case 2:
                mExitMethod = navigationExit;
                break;
            default:
                // use the default
        }
    }

    @Override
    public void onConfigurationChange(FragmentActivity activity, Configuration newConfig){
        super.onConfigurationChange(activity, newConfig);
        if (mSlidingMenu != null){
            // Recomputed because the screen width, and so the offset, changes with the new
            // configuration.
            mSlidingMenu.setBehindOffset(getSlidingMenuOffset(activity));
        }
    }

    @Override
    public int getDefaultAnimationMethod(){
        return 2;
    }

    @Override
    public void applicationLoaded(){
        super.applicationLoaded();

        // Before createNavigationLayout has run, only the base class work is done.
        if (mSlidingMenu != null){
            // select the first list item
            ListView listView = (ListView)mSlidingMenu.getMenu().findViewById(android.R.id.list);
            // Checks the row of the page that the message sent below opens, so the list matches
            // the content.
            listView.setItemChecked(INIT_PAGE_INDEX, true);

            Injector.getInstance().inject(IPageEnvironment.class).setHomeClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    mSlidingMenu.toggle(true);


                }

            });

            try{
                // Sending through the handler means onPageClicked runs on a later pass of the
                // looper, after applicationLoaded returns.
                mHandler.sendEmptyMessage(0);
            }catch(Throwable tr){
                Utils.Log.w("NavigationImplementationSlidingMenu", "applicationLoaded", tr);
            }
        }
    }

    @Override
    public boolean performNavigationAnimation(){
        if (mSlidingMenu != null){
            // launch a new handler that opens the slide menu and closes it again after 1.4 sec
            Handler handler = new Handler(mSlidingMenu.getHandler().getLooper(), new Handler.Callback(){

                @Override
                public boolean handleMessage(Message msg) {
                    switch (msg.what){
                        case 0:{
                            mSlidingMenu.showMenu(true);
                            break;
                        }

                        case 1:{
                            mSlidingMenu.showContent(true);
                            break;
                        }
                    }
                    return true;
                }
            });

            handler.sendEmptyMessage(0);
            handler.sendEmptyMessageDelayed(1, 1400);

        }
        return true;
    }

    /*******************
     * Private Methods *
     *******************/
    private void setSlidingMenuHeader(View slidingMenuContent){
        IAppData.IHeader appHeader = Injector.getInstance().inject(IAppData.class).getApplicationHeader();
        AQuery aq = new AQuery(slidingMenuContent);
        AQuery headerLabel = aq.find(R.id.header_text);
        AQuery headerImage = aq.find(R.id.header_img);
        // Type 0 shows text and type 1 loads an image; any other type leaves both views as
        // inflated.
        switch (appHeader.getType()){
            case 0:{
                headerImage.gone();
                headerLabel.visible().text(appHeader.getContent());
                break;
            }
            case 1:{
                headerLabel.gone();
                headerImage.visible();
                headerImage.image(appHeader.getImageUrl(), true, true, 0, 0, new BitmapAjaxCallback(){
                    @Override
                    protected void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
                        super.callback(url, iv, bm, status);

                        if (iv != null){
                            Resources res = iv.getResources();
                            int portraitHeight = res.getDimensionPixelSize(R.dimen.action_bar_height_portrait);
                            // Rescales the loaded bitmap using the portrait action bar height
                            // before showing it.
                            bm = Utils.Images.scaleImage(bm, -1, portraitHeight, true);
                            iv.setImageBitmap(bm);
                        }
                    }
                });
                break;
            }
        }
    }

    private int getSlidingMenuOffset(FragmentActivity activity){
        DisplayMetrics metrics = new DisplayMetrics();
        Point screenDimensions = Utils.UI.getScreenDimensions(activity, null, metrics);
        int offset = 0;
        if (DeviceSettings.isTablet()){
            // On tablets the offset is the screen width minus 2.5 inches in pixels. For example,
            // 1280 px wide at xdpi 160 gives 1280 - 400 = 880.
            offset = (int)(screenDimensions.x - (metrics.xdpi * 2.5));
        } else {
            // On phones it is 30% of the width; for example, 720 px gives 216.
            offset = (int)(screenDimensions.x * 0.3f);
        }
        return offset;
    }

    @Override
    public boolean handleBackPressed(final Context activityContext)
    {
        // With exit method 2, a back press while the menu is closed opens it and consumes the
        // event. When the menu is already open, the base class handles the press.
        if(mSlidingMenu != null && mExitMethod == 2 && !mSlidingMenu.isMenuShowing())
        {
            mSlidingMenu.toggle();
            return true;
        }
        return super.handleBackPressed(activityContext);
    }

    @Override
    public int getDefaultExitMethod(){
        return 2;
    }

}
