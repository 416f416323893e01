/*
 * Reads page and module definitions from XML resources into maps keyed by type, then uses the
 * stored class names to create page data, page controllers and module data by reflection.
 * registerPages must run before the create methods; until then only the menu type and the web
 * fallbacks are available. Page data creation also writes orientation settings from the registry
 * into the page JSON before constructing the data object.
 */
package com.zalnovio.app;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.zalnovio.app.fragments.nav.modules.IModule;
import com.zalnovio.app.pages.BasePageController;
import com.zalnovio.app.pages.WebPageController;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.webmodule.WebModuleController;
import com.zalnovio.app.pages.webmodule.data.WebModulePageDataImpl;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.HashMap;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PagesRegistery {
    /**
     * A type that works without a registry entry and maps to the web module data and controller
     * classes.
     */
    private static final String MENU_TYPE = "8901e95e-4dc9-411f-835a-0f18a7872122";
    private static final String PAGE_TYPE_KEY = "type";

    private static PagesRegistery sInstance;
    /**
     * Keyed by the "type" attribute; an entry with no type attribute is stored under a null key.
     */
    private HashMap<String, PageEntry> mPages = new HashMap<>();
    private HashMap<String, ModuleEntry> mModules = new HashMap<>();

    public static PagesRegistery getInstance() {
        if (sInstance == null) {
            sInstance = new PagesRegistery();
        }
        return sInstance;
    }

    public void registerPages(Context context) {
        // The resources are read in this order and HashMap.put replaces existing keys, so an entry
        // in the second resource overrides an entry of the same type from the first.
        registerPagesByPackage(context, "base_conduit_settings");
        registerPagesByPackage(context, "conduit_settings");
    }

    private void registerPagesByPackage(Context context, String packageName) {
        int id = context.getResources().getIdentifier(packageName, "xml", context.getPackageName());
        // getIdentifier returns 0 when no such XML resource exists, and that resource is skipped.
        if (id != 0) {
            XmlResourceParser xml = context.getResources().getXml(id);

            try {
                int eventType = xml.getEventType();

                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.START_TAG) {
                        String name = xml.getName();
                        if (name.equals("page")) {
                            String type = xml.getAttributeValue(null, "type");
                            String controllerClass = xml.getAttributeValue(null, "controller-class");
                            String dataClass = xml.getAttributeValue(null, "data-class");
                            // Orientation attributes default to 0, which createPageData treats as
                            // "not set".
                            int orientationHandset = xml.getAttributeIntValue(null, "orientation-handset", 0);
                            int orientationTablet = xml.getAttributeIntValue(null, "orientation-tablet", 0);
                            mPages.put(type, new PageEntry(controllerClass, dataClass, orientationHandset, orientationTablet));
                        } else if (name.equals("module")) {
                            String type = xml.getAttributeValue(null, "type");
                            String dataClass = xml.getAttributeValue(null, "data-class");
                            mModules.put(type, new ModuleEntry(dataClass));
                        }
                    }
                    eventType = xml.next();
                }
            } catch (XmlPullParserException | IOException e) {
                // do nothing
            }

            xml.close();
        }
    }

    /**
     * Returns null when the type is neither registered nor the menu type, or when the registered
     * class cannot be loaded.
     */
    public Class<?> getPageDataClass(String type) {
        Class<?> dataClass = null;
        if (mPages.containsKey(type)) {
            try {
                dataClass = Class.forName(mPages.get(type).mDataClassName);
            } catch (ClassNotFoundException ex) {
            }
        } else if (MENU_TYPE.equals(type)) {
            dataClass = WebModulePageDataImpl.class;
        }
        return dataClass;
    }

    public IPageData createPageData(JSONObject pageDataJson) {
        IPageData out = null;
        // A missing type gives "", which falls through to the WebTemplateDataImpl branch unless ""
        // is registered.
        String type = pageDataJson.optString(PAGE_TYPE_KEY, "");
        Class<?> classType = null;
        if (mPages.containsKey(type)) {
            try {
                // The class is resolved before the JSON is changed, so an error during the
                // orientation step still leaves classType set and construction goes ahead.
                classType = Class.forName(mPages.get(type).mDataClassName);

                // Inject application orientation
                JSONObject meta = pageDataJson.optJSONObject("meta");
                if (meta == null) {
                    meta = new JSONObject();
                    pageDataJson.putOpt("meta", meta);
                }
                JSONObject layout = meta.optJSONObject("layout");
                if (layout == null) {
                    layout = new JSONObject();
                    meta.putOpt("layout", layout);
                }

                JSONObject layoutMeta = layout.optJSONObject("meta");

                if (layoutMeta == null) {
                    layoutMeta = new JSONObject();
                    layout.putOpt("meta", layoutMeta);
                }

                if (layoutMeta != null) {
                    // Only non-zero values are written; for an entry with handset 1 and tablet 0,
                    // layout.meta gets "orientation-handset": 1 and no tablet key.
                    if (mPages.get(type).mOrientationHandset != 0)
                        layoutMeta.putOpt("orientation-handset", mPages.get(type).mOrientationHandset);
                    if (mPages.get(type).mOrientationTablet != 0)
                        layoutMeta.putOpt("orientation-tablet", mPages.get(type).mOrientationTablet);
                }

            } catch (Exception e) {
                // do nothing

            }
        } else if (MENU_TYPE.equals(type)) {
            try {
                classType = Class.forName("com.zalnovio.app.pages.webmodule.data.WebModulePageDataImpl");
            } catch (Exception e) {
                // do nothing

            }
        } else {
            try {
                classType = Class.forName("com.zalnovio.app.pages.data.WebTemplateDataImpl");
            } catch (Exception e) {
                // do nothing
            }
        }

        // Needs a public constructor taking a JSONObject; when classType is still null,
        // getConstructor throws, the error is logged and null is returned.
        try {
            Constructor<?> ctor = classType.getConstructor(JSONObject.class);
            out = (IPageData) ctor.newInstance(pageDataJson);

        } catch (Exception e) {
            Utils.Log.v(getClass().getName(), e.getMessage());
        }

        return out;
    }

    /**
     * A registered type uses its configured controller, which needs a public (IPageData, Context)
     * constructor. If creating it fails, the error is logged and a WebPageController is returned.
     * A menu-type page gets a WebModuleController only when its first feed has type "menulink",
     * and every other case gets a WebPageController.
     */
    public BasePageController getPageController(IPageData itemData, Context activity) {
        String type = itemData.getType();

        if (mPages.containsKey(type)) {
            try {
                Class<?> classType = Class.forName(mPages.get(type).mControllerClassName);
                Constructor<?> ctor = classType.getConstructor(IPageData.class, Context.class);

                return (BasePageController) ctor.newInstance(itemData, activity);
            } catch (Exception e) {
                Utils.Log.e("PagesRegistry", "Error while creating controller: ", e);
            }
        } else if (MENU_TYPE.equals(type)) {
            // Relies on menu-type page data being a WebModulePageDataImpl; any other class throws
            // ClassCastException here.
            WebModulePageDataImpl menuPageData = (WebModulePageDataImpl) itemData;
            if (menuPageData.getFeed(0) != null) {
                if ("menulink".equals(menuPageData.getFeed(0).getType())) {
                    return new WebModuleController(itemData, activity);
                }
            }
        }
        return new WebPageController(itemData, activity);
    }

    /**
     * Returns null for an unregistered type or for any error while loading or constructing the
     * class.
     */
    public IModule createModuleData(JSONObject moduleDataJson) {
        IModule out = null;
        String type = moduleDataJson.optString(PAGE_TYPE_KEY, "");
        Class<?> classType = null;
        if (mModules.containsKey(type)) {
            try {
                classType = Class.forName(mModules.get(type).mDataClassName);
                Constructor<?> ctor = classType.getConstructor(JSONObject.class);
                out = (IModule) ctor.newInstance(moduleDataJson);
            } catch (Exception e) {
                // do nothing
            }
        }

        return out;
    }

    private class ModuleEntry {
        private String mDataClassName;

        private ModuleEntry(String dataClassName) {
            mDataClassName = dataClassName;
        }
    }

    /**
     * Orientation values are kept as read; 0 means the attribute was absent.
     */
    private static class PageEntry {
        private String mControllerClassName;
        private String mDataClassName;
        private int mOrientationHandset;
        private int mOrientationTablet;

        private PageEntry(String controllerClassName, String dataClassName, int orientationHandset, int OrientationTablet) {
            mControllerClassName = controllerClassName;
            mDataClassName = dataClassName;
            mOrientationHandset = orientationHandset;
            mOrientationTablet = OrientationTablet;
        }
    }
}
