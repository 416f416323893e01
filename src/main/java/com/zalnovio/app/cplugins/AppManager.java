package com.zalnovio.app.cplugins;

import com.zalnovio.app.R;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.pages.IPageEnvironment;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.api.CordovaInterface;
import org.apache.cordova.api.CordovaPlugin;

/**
 * Keeps the app's web view, so that native actions can reach the web layer. It is created with
 * the web view (onload in res/xml/config.xml).
 */
public class AppManager extends CordovaPlugin 
{
	/**
	 * Static, so addRefreshButton can reach the web view without an instance. It stays null until
	 * a plugin is initialized.
	 */
	private static CordovaWebView sWebView = null;
	
	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) 
	{
		super.initialize(cordova, webView);
		// Each initialized instance replaces the web view kept by an earlier one.
		sWebView = webView;
	}
	
	/**
	 * Adds a refresh button to the page's actions; pressing it reloads the web layer.
	 */
	public static void addRefreshButton()
	{
		IPageEnvironment pageEnvironment = Injector.getInstance().inject(IPageEnvironment.class);
		// Without a page environment no button is added.
		if (pageEnvironment != null)
		{
			pageEnvironment.addAction(new IPageEnvironment.Action.Builder()
			.setActionIcon(R.drawable.ic_action_refresh)
			.setActionTitle("HtmlTextPaginationRefreshButton", null)
			.setActionPriority(1)
			.setActionId(IPageEnvironment.Action.ACTION_REFRESH)
			.setActionResponder(new IPageEnvironment.Action.ActionResponder() 
			{
				@Override
				public void onActionPressed(IPageEnvironment.Action action) 
				{
					// A press before initialize has run does nothing.
					if (sWebView != null)
					{
						sWebView.reload();
					}
				}
			}).build());
		}
	}
}
