/*
 * Types the QR scanner page data; its feed type uses Void items, so feeds carry no item payload.
 */
package com.zalnovio.app.pages.qrcode.data;

import com.zalnovio.app.pages.data.IPageData;

public interface IQRScannerPageData extends IPageData<IQRScannerPageData.IQRScannerFeedData> {

    public interface IQRScannerFeedData extends IPageFeedData<IQRScannerFeedData, Void> {
    }
}
