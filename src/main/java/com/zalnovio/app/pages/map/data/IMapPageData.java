/*
 * Declares page data whose feeds each carry a longitude, a latitude and an address string.
 */
package com.zalnovio.app.pages.map.data;

import com.zalnovio.app.pages.data.IPageData;

public interface IMapPageData extends IPageData<IMapPageData.IMapFeedData> {

	public interface IMapFeedData extends IPageFeedData {
		public double getLongitude();

		public double getLatitude();

		public String getAddress();

	}
	

}
