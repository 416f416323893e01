/*
 * Stands in for Apache Cordova 2.x's org.apache.cordova.Config (not served in that API): reads the
 * app's res/xml/config.xml, whose <plugin name="..." value="class" onload="true|false"/> entries name
 * the native plugins that the page can reach through CordovaWebView.
 */
package org.apache.cordova;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

public class Config
{
	private static final String TAG = "Config";
	
	private static Map<String, String> sPluginClasses = null;
	private static List<String> sOnloadPlugins = new ArrayList<String>();
	
	/**
	 * Reads res/xml/config.xml of the given context's package; reading again replaces what was read.
	 */
	public static synchronized void init(Context context)
	{
		Map<String, String> pluginClasses = new HashMap<String, String>();
		List<String> onloadPlugins = new ArrayList<String>();
		int id = context.getResources().getIdentifier("config", "xml", context.getPackageName());
		if (id == 0)
		{
			Log.e(TAG, "res/xml/config.xml is missing");
		}
		else
		{
			XmlResourceParser xml = context.getResources().getXml(id);
			try
			{
				for (int event = xml.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xml.next())
				{
					// Only plugin entries are read; Cordova's Config also reads access origins,
					// preferences and the log level.
					if (event == XmlPullParser.START_TAG && "plugin".equals(xml.getName()))
					{
						String name = xml.getAttributeValue(null, "name");
						pluginClasses.put(name, xml.getAttributeValue(null, "value"));
						if ("true".equals(xml.getAttributeValue(null, "onload")))
						{
							onloadPlugins.add(name);
						}
					}
				}
			}
			catch (Exception e)
			{
				Log.e(TAG, "Error reading config.xml", e);
			}
			finally
			{
				xml.close();
			}
		}
		sPluginClasses = pluginClasses;
		sOnloadPlugins = onloadPlugins;
	}
	
	static synchronized boolean isInitialized()
	{
		return sPluginClasses != null;
	}
	
	/**
	 * The class name of the plugin that config.xml names, or null.
	 */
	static synchronized String getPluginClass(String service)
	{
		return sPluginClasses != null ? sPluginClasses.get(service) : null;
	}
	
	/**
	 * The plugins that are created with the web view instead of at their first exec call.
	 */
	static synchronized List<String> getOnloadPlugins()
	{
		return sOnloadPlugins;
	}
}
