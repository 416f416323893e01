/*
 * Stand-in for svg-android's SVG (a renderer, not served): holds the Picture that
 * SVGParser recorded from the document.
 */
package com.larvalabs.svgandroid;

import android.graphics.Picture;
import android.graphics.drawable.PictureDrawable;

public class SVG {

	private final Picture mPicture;

	SVG(Picture picture) {
		mPicture = picture;
	}

	public Picture getPicture() {
		return mPicture;
	}

	/**
	 * A drawable of the picture; its intrinsic size is the document's width and height.
	 */
	public PictureDrawable createPictureDrawable() {
		return new PictureDrawable(mPicture);
	}
}
