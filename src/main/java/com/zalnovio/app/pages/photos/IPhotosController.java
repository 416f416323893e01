/*
 * Callback a photos page uses to report which album feed was picked, by index.
 */
package com.zalnovio.app.pages.photos;

import android.support.v4.app.FragmentActivity;

public interface IPhotosController {

	void onPhotosAlbumSelected(FragmentActivity parentActivity, int feedIndex);
}
