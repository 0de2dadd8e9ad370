/*
 * Loads three typefaces from the app's assets on the first request and caches them in a static
 * array, indexed by the FONT_ constants. Later calls return the cached object for any context.
 */
package com.jalrino.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

public class CustomFontLoader {
	public static final int FONT_MINION_PRO = 0;
	public static final int FONT_TIMES_NEW_ROMAN = 1;
	public static final int FONT_CALIBRI = 2;
	private static String fontPaths[] = { "fonts/minion_pro.ttf",
			"fonts/time_new_roman.ttf", "fonts/calibri.ttf" };
	private static boolean fontsLoaded = false;
	/**
	 * The cache size comes from the path table, so FONT_ constants must stay below
	 * fontPaths.length.
	 */
	private static int NUM_OF_CUSTOM_FONTS = fontPaths.length;
	private static Typeface[] fonts = new Typeface[NUM_OF_CUSTOM_FONTS];

	public static Typeface getTypeface(Context context, int fontIndentifier) {
		// Any first call loads every font, whichever one was asked for.
		if (!fontsLoaded) {
			loadFonts(context);
		}

		Typeface result = null;
		Log.e("fonts " + fontIndentifier, "true");
		// Identifiers at or above the font count give null. For example, 3 returns null and 2
		// returns the font from fonts/calibri.ttf.
		if (fontIndentifier >= NUM_OF_CUSTOM_FONTS) {
			result = null;
		} else {
			Log.e("fonts " + fontIndentifier, "true");
			result = fonts[fontIndentifier];
		}

		return result;
	}

	private static void loadFonts(Context context) {
		for (int i = 0; i < NUM_OF_CUSTOM_FONTS; i++) {
			fonts[i] = Typeface.createFromAsset(context.getAssets(),
					fontPaths[i]);
		}

		fontsLoaded = true;
	}
}
