/*
 * Shows a swipeable set of photos whose data arrives as string arrays in the launching intent, all
 * indexed by the same photo position. onCreate reads the arrays once into fields, puts a ViewPager
 * over them and jumps to the selected photo. Each page change calls showPhotoInfo, which refills
 * the caption, time and counter and decides whether a share button appears. Pages are built one at
 * a time by the inner adapter.
 */
package com.zalnovio.app.gallery;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.ImageOptions;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.data.SocialInfo;

/**
 * Full screen photos, opened by Utils.Navigation.showGallery: the photos of "ImageUrls" to swipe
 * through, starting at "SelectedImageIndex", each with its caption ("Titles"), time ("TimesArr")
 * and place in the set. While a photo loads, its smaller copy ("ImageTempUrls") is shown when it
 * is cached. A photo with share info ("ShareInfoTitles", "ShareInfoSubjects", "ShareInfoTexts")
 * can be shared.
 */
public class PhotoGalleryActivity extends FragmentActivity {

	/**
	 * Sets the page count and is indexed directly, so it must be present; every other array goes
	 * through item and may be missing or shorter.
	 */
	private String[] mImageUrls;
	private String[] mImageTempUrls;
	private String[] mTitles;
	private String[] mTimes;
	private String[] mShareInfoTitles;
	private String[] mShareInfoSubjects;
	private String[] mShareInfoTexts;

	private AQuery mAq;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_gallery);
		mImageUrls = getIntent().getStringArrayExtra("ImageUrls");
		mImageTempUrls = getIntent().getStringArrayExtra("ImageTempUrls");
		mTitles = getIntent().getStringArrayExtra("Titles");
		mTimes = getIntent().getStringArrayExtra("TimesArr");
		mShareInfoTitles = getIntent().getStringArrayExtra("ShareInfoTitles");
		mShareInfoSubjects = getIntent().getStringArrayExtra("ShareInfoSubjects");
		mShareInfoTexts = getIntent().getStringArrayExtra("ShareInfoTexts");
		mAq = new AQuery(this);

		ViewPager pager = (ViewPager) findViewById(R.id.photo_gallery_pager);
		pager.setAdapter(new PhotosAdapter());
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showPhotoInfo(position);
			}
		});
		// Defaults to the first photo; false jumps there without a scroll animation.
		int selected = getIntent().getIntExtra("SelectedImageIndex", 0);
		pager.setCurrentItem(selected, false);
		showPhotoInfo(selected);
	}

	private void showPhotoInfo(int position) {
		mAq.id(R.id.photo_gallery_caption).text(item(mTitles, position));
		mAq.id(R.id.photo_gallery_time).text(item(mTimes, position));
		mAq.id(R.id.photo_gallery_counter).text((position + 1) + " / " + mImageUrls.length);

		SocialInfo socialInfo = null;
		// Share info exists only when a title or a text is non-blank; a subject alone does not
		// count. For example, a blank title with the text "Sunset" shares with an empty title, and
		// "Sunset" as both short description and email body.
		if (!Utils.Strings.isBlankString(item(mShareInfoTitles, position)) || !Utils.Strings.isBlankString(item(mShareInfoTexts, position))) {
			socialInfo = new SocialInfo(mImageUrls[position]);
			socialInfo.setTitle(item(mShareInfoTitles, position));
			socialInfo.setEmailSubject(item(mShareInfoSubjects, position));
			socialInfo.setShortDesc(item(mShareInfoTexts, position));
			socialInfo.setEmailBody(item(mShareInfoTexts, position));
		}
		// Visibility is set on every call, so moving from a shareable photo to one without share
		// info hides the button again.
		mAq.id(R.id.share_button_container).visibility(socialInfo == null ? View.GONE : View.VISIBLE);
		if (socialInfo != null) {
			Utils.UI.addShareButton(socialInfo, mAq, this, null);
		}
	}

	/**
	 * @return The array's string at the position, "" when the array is missing or shorter
	 */
	private static String item(String[] array, int position) {
		// For example, a two-entry array at position 3, or a null entry, gives "".
		return array != null && position < array.length && array[position] != null ? array[position] : "";
	}

	private class PhotosAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return mImageUrls.length;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Each page gets a new ImageView that is both added to the container and returned as
			// the page key; isViewFromObject matches them by identity and destroyItem removes
			// them.
			ImageView imageView = new ImageView(PhotoGalleryActivity.this);
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			imageView.setImageResource(R.drawable.gallery_placeholder);
			container.addView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			AQuery aq = new AQuery(imageView);
			String tempUrl = item(mImageTempUrls, position);
			ImageOptions options = new ImageOptions();
			options.memCache = true;
			options.fileCache = true;
			options.fallback = R.drawable.gallery_placeholder;
			// Shows the smaller copy's cached bitmap until the full photo loads, or nothing when
			// it is not cached; the placeholder stays if loading fails.
			options.preset = Utils.Strings.isBlankString(tempUrl) ? null : aq.getCachedImage(tempUrl);
			options.animation = AQuery.FADE_IN;
			aq.image(mImageUrls[position], options);
			return imageView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}
}
