/*
 * Declares one operation: scan a barcode from an image inside a given FragmentActivity.
 */
package com.zalnovio.app.pages.qrcode.data;

import android.support.v4.app.FragmentActivity;

public interface IQRScannerController {
    void scanBarcodeFromImage(FragmentActivity activity);
}
