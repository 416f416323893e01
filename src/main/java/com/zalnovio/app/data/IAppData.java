package com.zalnovio.app.data;

import com.zalnovio.app.fragments.nav.modules.IModule;
import com.zalnovio.app.pages.IController;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.map.IMapDisplay;

import java.util.LinkedList;

import org.json.JSONObject;

/**
 * The application's data, read from the AMS: its meta, brand, header, pages and modules.
 */
public interface IAppData {

	/**
	 * The brand the app is made under (settings.brand).
	 */
	public interface IBrand {
		public boolean showBrandLinks();
		public String getBrandName();
		public String getBrandLink();
		/** @return The banner's image URL */
		public String getImageUrl();
		/** @return The URL the banner leads to */
		public String getRedirectUrl();
		public String getEulaType();
		public String getEulaText();
	}

	/**
	 * The application header (meta.header).
	 */
	public interface IHeader {
		/** @return 0 text, 1 image, 2 text and image */
		public int getType();
		public String getContent();
		public String getImageUrl();
		/**
		 * The header display from the AMS. INavigationProvider.getDefaultHeaderDisplayType gives
		 * the one used when the header has none.
		 */
		public int getDisplay();
	}

	/**
	 * Reads the AMS.
	 */
	public void setData(JSONObject appDataJson);

	public IPageData getPageData(int index);

	public IPageData getPageData(String pageId);

	/** @return The index of the page in getPages(), -1 when there is none */
	public int getPageIndexWithPageId(String pageId);

	/**
	 * The order of this list gives the page indexes. The home page's rows, cells and tiles report
	 * their position in it to onPageClicked.
	 */
	public LinkedList<IPageData> getPages();

	public IModule getModuleByID(String id);

	public boolean isRtl();

	public void setAppId(String appId);

	public String getAppId();

	public String getApplicationLabel();

	public String getApplicationIcon();

	public String getApplicationLink();

	public IHeader getApplicationHeader();

	public IBrand getApplicationBrand();

	public String getBackgroundImage();

	public String getAmsVersion();

	public void setCurrentPageControllerInFoucs(IController controller);

	public IController getCurrentPageControllerInFoucs();

	public IMapDisplay getMapDisplayer();
}
