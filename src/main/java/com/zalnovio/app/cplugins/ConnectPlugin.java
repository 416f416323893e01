package com.zalnovio.app.cplugins;

import org.apache.cordova.api.CordovaPlugin;

/**
 * Base of the plugins that the web layer's Connect API calls (see res/xml/config.xml).
 */
public abstract class ConnectPlugin extends CordovaPlugin 
{
}
