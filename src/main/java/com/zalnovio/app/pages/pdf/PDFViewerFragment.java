/*
 * Shows a PDF given by URL and picks a renderer by platform level. Below API 11 it loads the URL
 * into a WebView through the Google Docs viewer; otherwise it downloads the file with DownloadTask
 * and shows it in a PDFView. openLink starts either path, and the download listener, WebView
 * client and load callbacks move the fragment between loading, error and loaded states. Each state
 * change rebuilds the page actions: refresh after an error, share once loaded. onDestroyView
 * detaches the listener and drops the view references.
 */
package com.zalnovio.app.pages.pdf;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalnovio.app.LocalizationManager;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.DownloadTask;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.SocialInfo;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.pages.IController;
import com.zalnovio.app.pages.IPageEnvironment;
import com.zalnovio.app.pages.pdf.data.IPdfPageData;
import com.joanzapata.pdfview.PDFView;
import com.joanzapata.pdfview.listener.OnLoadCompleteListener;
import com.joanzapata.pdfview.listener.OnPageChangeListener;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;

public class PDFViewerFragment extends ConduitFragment {

	/**
	 * These states are kept in mDisplayState, and buildActions uses them to decide which action to
	 * add.
	 */
	private static final int DISPLAY_LOADING = 0;
	private static final int DISPLAY_ERROR = 1;
	private static final int DISPLAY_LOADED = 2;
	
	private String mPDFUrl = null;
	private JSONObject mTranslationOverride = null;
	private ProgressBar mLoading = null;
	private WebView mWebViewer;
	
	private View mProgress = null;
	private TextView mProgressText = null;
	private ProgressBar mProgressBar = null;
	
	private PDFView mDisplayer = null;
	private TextView mPages = null;
	private AlphaAnimation mPagesFade = new AlphaAnimation( 1.0f, 0.0f );
	private int mDisplayState = DISPLAY_LOADING;
	
	/**
	 * The first feed of the controller's page data is taken as the PDF entry; a null controller,
	 * null data or null feed leaves the URL null. displayPDFLink runs before any view exists, so
	 * openLink only sets the loading state here, and the real load starts in onCreateView.
	 */
	public PDFViewerFragment(IController controller) {
		IPdfPageData.IPdfFeedData item = null;
		if(controller != null && controller.getIPageData() != null){
			item = (IPdfPageData.IPdfFeedData) controller.getIPageData().getFeed(0);
		}
		if (item != null) {
			mTranslationOverride = item.getCustomTranslation();
			displayPDFLink(item.getPdfUrl());
		}
	}
	
	/**
	 * Stores the URL and starts loading without forcing a new download; views must already be
	 * bound for anything to be shown.
	 */
	public void displayPDFLink(String link){
		mPDFUrl = link;
		openLink(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		int resource = R.layout.web_module_native;
		// API 11 and later use the native PDFView layout; lower levels fall back to the web
		// layout.
		if (Build.VERSION.SDK_INT >= 11) {
			resource = R.layout.pdf_viewer;
		}
		View view = inflater.inflate(resource, container, false);
		mLoading = (ProgressBar) view.findViewById(R.id.loadingBarIndeterminate);
		if (R.layout.web_module_native == resource) {
			mWebViewer = (WebView) view.findViewById(R.id.web_module_web_view);
			mWebViewer.setWebViewClient(new WebViewClient(){

				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					super.onPageStarted(view, url, favicon);
					mLoading.setVisibility(View.VISIBLE);
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
					mLoading.setVisibility(View.GONE);
					mWebViewer.setVisibility(View.VISIBLE);
					setDisplayState(DISPLAY_LOADED);
				}

				@Override
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
					super.onReceivedError(view, errorCode, description, failingUrl);
					setDisplayState(DISPLAY_ERROR);
				}
				
			});
		} else {
			mProgress = view.findViewById(R.id.loading);
			mProgressText = (TextView) view.findViewById(R.id.title);
			mProgressBar = (ProgressBar) view.findViewById(R.id.loading_progress);
			mDisplayer = (PDFView) view.findViewById(R.id.viewer);
			mPages = (TextView) view.findViewById(R.id.description);
			mDisplayer.setVisibility(View.GONE);
			mPages.setVisibility(View.GONE);
			// The page indicator stays visible for 1100 ms and then fades over 500 ms; the
			// listener shows it when the animation starts and hides it when it ends.
			mPagesFade.setStartOffset(1100);
			mPagesFade.setDuration(500);
			mPagesFade.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					if (null != mPages) mPages.setVisibility(View.VISIBLE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {}

				@Override
				public void onAnimationEnd(Animation animation) {
					if (null != mPages) mPages.setVisibility(View.GONE);
				}
			});
		}
		
		int color = LayoutApplier.getInstance().getDefaultBgColorForTag("clr_appHeaderAndroid_refresh");
		Utils.UI.setProgressBarProgressColor(mLoading, color);

		// Loading starts here because the view fields are now bound; this is the load that takes
		// effect for a URL set in the constructor.
		openLink(false);
		return view;
	}
	
	/**
	 * When a task for the URL already exists, it is reused and only this fragment's listener is
	 * attached. forceDownload therefore applies only when a new DownloadTask is created, as on
	 * refresh or after a NoSuchFieldError.
	 */
	private void openLink(boolean forceDownload){
		setDisplayState(DISPLAY_LOADING);
		if (null != mProgressText) {
			mProgressText.setText(LocalizationManager.getInstance().getTranslatedString("IndicatorLoading", mTranslationOverride, null));
		}
		if (!Utils.Strings.isBlankString(mPDFUrl)) {
			if (mWebViewer != null) {
				// The web path has no download step; the hosted viewer fetches and renders the
				// document from its URL.
				String url = "https://docs.google.com/gview?embedded=true&url="+mPDFUrl;
				mWebViewer.loadUrl(url);
			} else if(mDisplayer != null){
				DownloadTask task = DownloadTask.getTaskForURL(mPDFUrl);
				if(task == null && !Utils.Strings.isBlankString(mPDFUrl)){
					task = new DownloadTask(forceDownload);
					task.execute(mPDFUrl);
				}
				if(task != null){
					task.setDownloadListener(mDownloadListener);
				}
			}
		}
	}
	
	private DownloadTask.DownloadListener mDownloadListener = new DownloadTask.DownloadListener() {
		
		@Override
		public void onDownloadStarted() {
			mLoading.setVisibility(View.VISIBLE);
			mProgress.setVisibility(View.VISIBLE);
			mProgressText.setVisibility(View.VISIBLE);
			mProgressBar.setVisibility(View.INVISIBLE);
			setDisplayState(DISPLAY_LOADING);
		}
		
		@Override
		public void onDownloadProgress(int progress) {
			mLoading.setVisibility(View.VISIBLE);
			mProgressText.setText(LocalizationManager.getInstance().getTranslatedString("IndicatorLoading", mTranslationOverride, null));
			mProgressBar.setVisibility(View.VISIBLE);
			// progress is treated as a percentage, so a report of 42 fills the bar to 42 of 100.
			mProgressBar.setMax(100);
			mProgressBar.setProgress(progress);
			setDisplayState(DISPLAY_LOADING);
		}
		
		@Override
		public void onDownLoadCompleted(File file) {
			// A null file counts as a failed download and leads to the error state with its
			// refresh action.
			if (null != file) {
				openFile(file);
			} else {
				downloadFailed();
			}
		}
	};
	
	private void downloadFailed(){
		mLoading.setVisibility(View.GONE);
		mProgressBar.setVisibility(View.INVISIBLE);
		mProgressText.setText(LocalizationManager.getInstance().getTranslatedString("HtmlTextFailItemsTitle", mTranslationOverride, null));
		setDisplayState(DISPLAY_ERROR);
	}
	
	/**
	 * Acts only in the PDFView layout; the spinner stays visible until loadComplete hides it.
	 */
	private void openFile(File file) {
		if (null != mDisplayer) {
			mLoading.setVisibility(View.VISIBLE);
			mDisplayer.setVisibility(View.VISIBLE);
//			Hide all progress markers from screen
			mProgress.setVisibility(View.GONE);
			mProgressText.setVisibility(View.GONE);
			mProgressBar.setVisibility(View.GONE);
//			Set file to be shown
			try {
				mDisplayer.fromFile(file)
				.defaultPage(0)
				.showMinimap(false)
				.enableSwipe(true)
				.onLoad(new OnLoadCompleteListener() {
					
					@Override
					public void loadComplete(int nbPages) {
						if (null != mLoading) {
							mLoading.setVisibility(View.GONE);
						}
						setDisplayState(DISPLAY_LOADED);
					}
				})
				.onPageChange(new OnPageChangeListener() {
					
					@Override
					public void onPageChanged(int page, int pageCount) {
						// The page numbers fill the "index" and "total" placeholders, so page 3 of
						// 12 gives "3" and "12". Restarting the fade on each change shows the
						// indicator for another 1.1 s.
						HashMap<String, String> args = new HashMap<String, String>();
						args.put("index", String.valueOf(page));
						args.put("total", String.valueOf(pageCount));
						mPages.setText(LocalizationManager.getInstance().getTranslatedString("HtmlTextQuizQuestionPosition", mTranslationOverride, args));
						mPages.startAnimation(mPagesFade);
					}
				})
				.load();
			} catch (NoSuchFieldError e){
				// A NoSuchFieldError from the PDF library is handled by reloading with
				// forceDownload set.
				openLink(true);
			}
		}
	}
	
	/**
	 * Each state change rebuilds the actions through the injected page environment, so the actions
	 * always follow the current state.
	 */
	private void setDisplayState(int state){
		mDisplayState = state;
		IPageEnvironment pageEnvironement = Injector.getInstance().inject(IPageEnvironment.class);
		buildActions(pageEnvironement);
	}
	
	@Override
	protected void buildActions(IPageEnvironment pageEnvironment) {
		super.buildActions(pageEnvironment);
		// Existing actions are cleared first so a refresh or share action from the previous state
		// does not remain; the loading state adds none.
		pageEnvironment.emptyActions();
		switch (mDisplayState) {
		case DISPLAY_ERROR:
			pageEnvironment.addAction(new IPageEnvironment.Action.Builder()
			.setActionIcon(R.drawable.ic_action_refresh)
			.setActionTitle("HtmlTextPaginationRefreshButton",mTranslationOverride)
			.setActionPriority(1)
			.setActionId(IPageEnvironment.Action.ACTION_REFRESH)
			.setActionResponder(new IPageEnvironment.Action.ActionResponder() {
				@Override
				public void onActionPressed(IPageEnvironment.Action refreshAction) {
					openLink(true);
				}
			}).build());
			break;
		case DISPLAY_LOADED:
			pageEnvironment.addAction(new IPageEnvironment.Action.Builder()
			.setActionResponder(new IPageEnvironment.Action.ActionResponder() {
				
				@Override
				public void onActionPressed(IPageEnvironment.Action action) {
					String title = LocalizationManager.getInstance().getTranslatedString("HtmlTextShareButtonText", mTranslationOverride, null);
					// Shares the PDF URL, not the downloaded file.
					Utils.UI.openShareIntent(new SocialInfo(mPDFUrl), title, getActivity(), mTranslationOverride);
				}
				
			}).setActionTitle("HtmlTextShareButtonText", mTranslationOverride)
			.setActionIcon(R.drawable.ic_action_share)
			.setActionId(IPageEnvironment.Action.ACTION_SHARE)
			.setActionPriority(4)						
			.build());
			break;
		}
		
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		DownloadTask task = DownloadTask.getTaskForURL(mPDFUrl);
		if(task != null){
			// The listener is cleared only if it is still this fragment's, so a listener attached
			// by another fragment to the same task stays in place.
			if(task.getDownloadListener() == mDownloadListener){
				task.setDownloadListener(null);
			}
		}
		mTranslationOverride = null;
		mLoading = null;
		mWebViewer = null;
		mProgress = null;
		mProgressText = null;
		mProgressBar = null;
		mDisplayer = null;
		mPages = null;
		// A fresh animation replaces the one tied to the destroyed view; onCreateView sets its
		// timing and listener again.
		mPagesFade = new AlphaAnimation( 1.0f, 0.0f );
	}

}
