package com.jalrino.ui;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.actionbarsherlock.internal.nineoldandroids.view.animation.AnimatorProxy;

/**
 * Pages on the left slide normally, while pages on the right fade and shrink in place.
 */
public class DepthPageTransformer implements ViewPager.PageTransformer {
	private static final float MIN_SCALE = 0.75f;

	public void transformPage(View view, float position) {
		int pageWidth = view.getWidth();
		// The proxy wrapper lets these property setters be used on views across platform levels.
		AnimatorProxy proxy = AnimatorProxy.wrap(view);
		if (position < -1) { // [-Infinity,-1)
			// This page is way off-screen to the left.
			proxy.setAlpha(0);

		} else if (position <= 0) { // [-1,0]
			// Use the default slide transition when moving to the left page
			proxy.setAlpha(1);
			// Resets values left over from the right-hand branch, since the same page view moves
			// between positions.
			proxy.setTranslationX(0);
			proxy.setScaleX(1);
			proxy.setScaleY(1);

		} else if (position <= 1) { // (0,1]
			// Fade the page out.
			proxy.setAlpha(1 - position);

			// Counteract the default slide transition
			proxy.setTranslationX(pageWidth * -position);

			// Scale the page down (between MIN_SCALE and 1)
			float scaleFactor = MIN_SCALE
					+ (1 - MIN_SCALE) * (1 - Math.abs(position));
			// At position 0.5 the scale is 0.75 + 0.25 * 0.5 = 0.875 and alpha is 0.5.
			proxy.setScaleX(scaleFactor);
			proxy.setScaleY(scaleFactor);

		} else { // (1,+Infinity]
			// This page is way off-screen to the right.
			proxy.setAlpha(0);
		}
	}
}
