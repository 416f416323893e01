/*
 * Renders a mail-us page by handing off to the device's mail app: it reads the feed at the given
 * index and, when that feed has an email address, starts an ACTION_SEND intent addressed to it.
 */
package com.zalnovio.app.pages.mailus;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import com.zalnovio.app.pages.BasePageController;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.mailus.data.IMailUsPageData;

public class MailUsController extends BasePageController {
	
	public MailUsController(IPageData pageData, Context appContext) {
		super(pageData, appContext);
	}
	
	@Override
	protected boolean renderUI(FragmentActivity activity, int index) {		
		// The cast assumes IMailUsFeedData feeds; any other feed type throws ClassCastException
		// here.
		IMailUsPageData.IMailUsFeedData myFeed = (IMailUsPageData.IMailUsFeedData) getIPageData().getFeed(index);
    	
    	if (myFeed != null) {
    		String appAdminEmail = myFeed.getEmail();
    		
    		// Only a null address skips the intent; an empty string, which MailUsFeedDataImpl
    		// passes as its fallback, still opens the mail app with an empty recipient.
    		if (appAdminEmail != null) {
        		final Intent emailIntent = new Intent( android.content.Intent.ACTION_SEND);
                emailIntent.setType("plain/text");
                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { appAdminEmail });
                
            	try {
            		activity.startActivity(emailIntent);
            	}
            	catch(ActivityNotFoundException anfe) {
            		// if no mail send app, don't crash
            	}
    		}
    	}
		
		// Returns false on every path, whether or not an intent was started.
		return false;
	}
}
