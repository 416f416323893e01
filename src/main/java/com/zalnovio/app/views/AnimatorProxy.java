package com.zalnovio.app.views;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

/**
 * Moves a view on platforms that have no View.setTranslationY (before Honeycomb): the proxy is an
 * endless animation set on the view, whose transformation holds the translation. Only the drawing
 * moves; touches stay where the view is laid out.
 */
public final class AnimatorProxy extends Animation {

	/**
	 * The weak keys, with the weak view reference, keep a proxy from holding its view in memory.
	 */
	private static final WeakHashMap<View, AnimatorProxy> PROXIES = new WeakHashMap<View, AnimatorProxy>();

	private final WeakReference<View> mView;
	private float mTranslationY;

	/**
	 * @return the view's proxy, made and set on the view the first time
	 */
	public static AnimatorProxy wrap(View view) {
		AnimatorProxy proxy = PROXIES.get(view);
		// When the view's animation was replaced, a new proxy is made and set. Its translation
		// starts again at 0.
		if (proxy == null || proxy != view.getAnimation()) {
			proxy = new AnimatorProxy(view);
			PROXIES.put(view, proxy);
		}
		return proxy;
	}

	private AnimatorProxy(View view) {
		// A zero duration with fill after keeps the transformation applied on every draw.
		setDuration(0);
		setFillAfter(true);
		view.setAnimation(this);
		mView = new WeakReference<View>(view);
	}

	public float getTranslationY() {
		return mTranslationY;
	}

	public void setTranslationY(float translationY) {
		if (mTranslationY != translationY) {
			mTranslationY = translationY;
			View view = mView.get();
			if (view != null) {
				view.invalidate();
				// The parent is redrawn too, because the moved drawing can leave the view's own
				// bounds.
				if (view.getParent() instanceof View) {
					((View) view.getParent()).invalidate();
				}
			}
		}
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		if (mView.get() != null) {
			t.getMatrix().setTranslate(0, mTranslationY);
		}
	}
}
