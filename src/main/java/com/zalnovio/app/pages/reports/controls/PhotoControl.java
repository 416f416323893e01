/*
 * The add button starts a content picker through the reports fragment with this control's request
 * code. onActivityResult keeps the sampled bitmap in mPhoto and shows it. getControlResult
 * compresses mPhoto afresh on each call, and isValid needs it for a mandatory control. clear,
 * which the remove button also runs, drops the photo and hides the preview.
 */
package com.zalnovio.app.pages.reports.controls;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.pages.reports.ReportsFragment;
import com.zalnovio.app.pages.reports.data.IReportsPageData;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

/**
 * A photo picked from the device's pictures: the add button opens the picker, the picked photo
 * shows beside the caption with a remove button. The result is the photo as a base64 JPEG, at
 * most MAX_SIZE pixels a side, or an empty string.
 */
public class PhotoControl extends ReportsControl {

	private static final int MAX_SIZE = 1024;
	private static final int JPEG_QUALITY = 85;
	/** Each photo control takes its own request code, so it knows its picker's answer. */
	private static int sNextRequestCode = 0x7100;

	private final int mRequestCode;
	private Bitmap mPhoto;

	public PhotoControl(IReportsPageData.IReportFeedData.IReportControl controlData, ReportsFragment reportsFragment) {
		super(controlData, reportsFragment);
		// The code is masked to 16 bits, since the support fragment's startActivityForResult only
		// takes codes in that range; the first control gets 0x7100 and the next gets 0x7101.
		mRequestCode = sNextRequestCode++ & 0xffff;
	}

	@Override
	public View createControl(LayoutInflater inflater, ViewGroup parent, boolean isRtl) {
		View photoView = inflater.inflate(R.layout.report_page_control_photo, parent, false);
		if (isRtl) {
			// RTL only flips the layout direction of this one layout; there is no separate RTL
			// layout.
			photoView.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
		}
		mViewAq = new AQuery(photoView);
		mViewAq.id(R.id.report_control_photo_caption).text(mControlData.getCaption());
		mViewAq.id(R.id.report_control_photo_add).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Starting a new pick clears any error isValid set on the caption.
				mViewAq.id(R.id.report_control_photo_caption).getTextView().setError(null);
				Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
				// Started from the fragment, so the answer comes back to the fragment with this
				// request code.
				mReportsFragment.startActivityForResult(Intent.createChooser(pick, mControlData.getCaption()), mRequestCode);
			}
		});
		mViewAq.id(R.id.report_control_photo_img_delete).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clear();
			}
		});
		return photoView;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Answers with other controls' codes, cancelled picks and results without a URI are
		// ignored, and a photo that can't be read leaves the earlier one in place.
		if (requestCode == mRequestCode && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
			Bitmap photo = Utils.Images.sampleBitmapFromUri(data.getData(), mReportsFragment.getActivity().getContentResolver(), MAX_SIZE);
			if (photo != null) {
				mPhoto = photo;
				mViewAq.id(R.id.report_control_photo_img).image(photo);
				mViewAq.id(R.id.report_control_photo_img_container).visible();
			}
		}
	}

	@Override
	public Object getControlResult() {
		if (mPhoto == null) {
			return "";
		}
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// JPEG at quality 85; NO_WRAP makes the base64 a single line with no line breaks.
		mPhoto.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, jpeg);
		return Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP);
	}

	@Override
	public boolean isValid() {
		boolean isValid = !(mControlData.isMandatory() && mPhoto == null);
		if (!isValid) {
			HashMap<String, String> controlNameMap = new HashMap<String, String>();
			controlNameMap.put("name", mControlData.getCaption());
			mViewAq.id(R.id.report_control_photo_caption).getTextView()
					.setError(getTranslatedString("ReportsInvalidInputMessage", controlNameMap));
		}
		return isValid;
	}

	@Override
	public void clear() {
		mPhoto = null;
		// The preview goes back to the camera placeholder while its container is hidden, ready for
		// the next pick.
		mViewAq.id(R.id.report_control_photo_img).image(R.drawable.report_page_photo_camera);
		mViewAq.id(R.id.report_control_photo_img_container).gone();
	}
}
