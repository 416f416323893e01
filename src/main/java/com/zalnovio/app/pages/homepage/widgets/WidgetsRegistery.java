package com.zalnovio.app.pages.homepage.widgets;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.zalnovio.app.Utils;

import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

/**
 * Maps the home page widget types to their class names, read like the pages in PagesRegistery from
 * the "widget" entries of the XML resources base_conduit_settings and then conduit_settings (a type
 * in the second replaces the one in the first).
 */
public class WidgetsRegistery {

	private static final String TAG = "WidgetsRegistery";

	private static WidgetsRegistery mInstance;
	private HashMap<String, String> mWidgets = new HashMap<String, String>();

	public static WidgetsRegistery getInstance() {
		// Made on the first call, without locking.
		if (mInstance == null) {
			mInstance = new WidgetsRegistery();
		}
		return mInstance;
	}

	public void registerWidgets(Context context) {
		// Order matters: conduit_settings is read second, so its types replace those of the base
		// file.
		registerWidgetsByPackage(context, "base_conduit_settings");
		registerWidgetsByPackage(context, "conduit_settings");
	}

	private void registerWidgetsByPackage(Context context, String packageName) {
		int id = context.getResources().getIdentifier(packageName, "xml", context.getPackageName());
		// A settings resource that does not exist is skipped.
		if (id != 0) {
			XmlResourceParser xml = context.getResources().getXml(id);
			try {
				int eventType = xml.getEventType();
				while (eventType != XmlPullParser.END_DOCUMENT) {
					if (eventType == XmlPullParser.START_TAG && "widget".equals(xml.getName())) {
						// A missing type attribute stores under the null key; a missing class
						// stores null.
						mWidgets.put(xml.getAttributeValue(null, "type"), xml.getAttributeValue(null, "class"));
					}
					eventType = xml.next();
				}
			} catch (Exception e) {
				Utils.Log.e(TAG, "Error while reading widgets: ", e);
			}
			// Closed whether or not reading failed.
			xml.close();
		}
	}
}
