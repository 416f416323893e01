/*
 * Page controller for the QR scanning page; it is built from page data and a context by its base
 * class, and it supplies the fragment that is shown before and after a scan.
 */
package com.zalnovio.app.pages.qrcode;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.zalnovio.app.pages.BaseCmsPageController;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.qrcode.data.IQRScannerController;

public class QRScannerController extends BaseCmsPageController implements IQRScannerController {

    public QRScannerController(IPageData pageData, Context context) {
        super(pageData, context);
    }

    @Override
    public void scanBarcodeFromImage(FragmentActivity activity) {
    }

    @Override
    public Fragment getPageFragment() {
        // Passes this controller so the fragment can read custom translations from its page data;
        // the link is null until a scan returns one.
        return new QRScannerPreResultsFragment(this, null);
    }

}
