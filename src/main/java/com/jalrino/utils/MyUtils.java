/*
 * Keeps the reader's display settings and an ad-gating counter in the private "config"
 * preferences, and opens the app's store listing. The loadConfig method copies saved values into
 * static fields on ChapterAdapter and CustomMenuDialog and then applies the brightness to the
 * window; saveConfig writes those same fields back. A colour theme is stored as a single number
 * from 1 to 4, and the resource IDs it stands for are rebuilt on load. The methods checkAdvertise
 * and canAdvertise share the TO_ADVERTISEMENT counter: the first raises it and the second only
 * reads it.
 */
package com.jalrino.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.WindowManager;
import android.widget.Toast;

import com.jalrino.adapters.ChapterAdapter;
import com.jalrino.tangthuvien.R;
import com.jalrino.ui.CustomMenuDialog;

public class MyUtils {
	/**
	 * Theme numbers stored under STYLE; loadConfig and saveConfig translate them to and from
	 * colour and drawable resource IDs.
	 */
	public static final int style1 = 1;
	public static final int style2 = 2;
	public static final int style3 = 3;
	public static final int style4 = 4;
	public static String TEXTSIZE = "TEXTSIZE";
	public static String TEXTCOLOR = "TEXTCOLOR";
	public static String TEXTSTYLE = "TEXTSTYLE";
	public static String BACKGROUNDBUTTON = "BACKGROUNDSTYLE";
	public static String BACKGROUNDBUTTONOPEN = "BACKGROUNDBUTTONOPEN";
	public static String BACKGROUNDCOLOR = "BACKGROUNDTEXT";
	public static String BRIGHTNESS = "BRIGHTNESS";
	public static String ISJUSTIFY = "JUSTIFY";
	public static String FONT = "FONT";
	public static String STYLE = "STYLE";
	public static String TO_ADVERTISEMENT = "TO_ADVERTISEMENT";
	public static int totalPage = 0;
	/**
	 * Number of counted calls to checkAdvertise before it starts returning true.
	 */
	public static int countAdTotal = 4;

	// Counts calls until countAdTotal is reached, then reports that an ad may be shown
	public static boolean checkAdvertise(Context context){
		boolean check = false;
		SharedPreferences pre = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		int count = pre.getInt(TO_ADVERTISEMENT, 0);
		// Starting from 0, the first four calls store 1, 2, 3 and 4 and return false; from the
		// fifth call on the count stays at 4 and true is returned.
		if(count<countAdTotal){
			SharedPreferences.Editor editor = pre.edit();
			editor.putInt(TO_ADVERTISEMENT, count+1);
			editor.commit();
		}else{
			check = true;
		}
		return check;
	}
	/**
	 * Reads the same counter without changing it, so it answers the question without using up a
	 * call.
	 */
	public static boolean canAdvertise(Context context){
		SharedPreferences pre = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		int count = pre.getInt(TO_ADVERTISEMENT, 0);
		if(count>=countAdTotal){
			return true;
		}
		return false;
	}
	@SuppressLint("InlinedApi")
	public static void loadConfig(Activity context) {
		// Reads the same "config" file that the counter uses, so all keys live in one preferences
		// store.
		SharedPreferences pre = context.getSharedPreferences("config", Context.MODE_MULTI_PROCESS);
		ChapterAdapter.textSize = pre.getInt(TEXTSIZE, 18);
		ChapterAdapter.textStyle = pre.getInt(TEXTSTYLE, Typeface.BOLD);
		ChapterAdapter.isJustify = pre.getBoolean(ISJUSTIFY, true);
		ChapterAdapter.font = pre.getString(FONT, "Times New Roman");
		CustomMenuDialog.brightness = pre.getFloat(BRIGHTNESS,
				1.0F);

		// Any stored value other than 2, 3 or 4, including a missing key, falls to the default
		// branch and gives theme 1.
		int style = pre.getInt(STYLE, style1);
		switch (style) {
		case style2:
			ChapterAdapter.textColor = R.color.style_text_2;
			ChapterAdapter.background_color = R.color.style_bg_2;
			ChapterAdapter.background_button = R.drawable.bg_button_2_selector;
			ChapterAdapter.background_button_open = R.drawable.bg_button_2_selector;
			break;
		case style3:
			ChapterAdapter.textColor = R.color.style_text_3;
			ChapterAdapter.background_color = R.color.style_bg_3;
			ChapterAdapter.background_button = R.drawable.bg_button_3_selector;
			ChapterAdapter.background_button_open = R.drawable.bg_button_3_selector;
			break;
		case style4:
			ChapterAdapter.textColor = R.color.style_text_4;
			ChapterAdapter.background_color = R.color.style_bg_4;
			ChapterAdapter.background_button = R.drawable.bg_button_4_selector;
			ChapterAdapter.background_button_open = R.drawable.bg_button_4_selector;
			break;
		default:
			ChapterAdapter.textColor = R.color.style_text_1;
			ChapterAdapter.background_color = R.color.style_bg_1;
			ChapterAdapter.background_button = R.drawable.bg_button_1_selector;
			ChapterAdapter.background_button_open = R.drawable.bg_button_1_selector;
			break;
		}
		// Runs after the brightness field is loaded so the window picks up the saved value right
		// away.
		refreshBrightness(context);
	}

	@SuppressLint("InlinedApi")
	public static void saveConfig(Context context) {
		SharedPreferences pre = context.getSharedPreferences("config", Context.MODE_MULTI_PROCESS);

		SharedPreferences.Editor editor = pre.edit();
		editor.putInt(TEXTSIZE, ChapterAdapter.textSize);
		editor.putInt(TEXTSTYLE, ChapterAdapter.textStyle);
		editor.putFloat(BRIGHTNESS, CustomMenuDialog.brightness);
		editor.putBoolean(ISJUSTIFY, ChapterAdapter.isJustify);
		editor.putString(FONT, ChapterAdapter.font);
		// The theme is worked out from the text colour and background colour together; a pair that
		// matches no theme, for example text 2 with background 3, is saved as theme 1.
		if (ChapterAdapter.textColor == R.color.style_text_2
				&& ChapterAdapter.background_color == R.color.style_bg_2) {
			editor.putInt(STYLE, style2);
		} else if (ChapterAdapter.textColor == R.color.style_text_3
				&& ChapterAdapter.background_color == R.color.style_bg_3) {
			editor.putInt(STYLE, style3);
		} else if (ChapterAdapter.textColor == R.color.style_text_4
				&& ChapterAdapter.background_color == R.color.style_bg_4) {
			editor.putInt(STYLE, style4);
		} else {
			editor.putInt(STYLE, style1);
		}
		editor.commit();
	}

	public static void refreshBrightness(Activity context) {
		// A value of 1.0 is skipped, so the window keeps whatever brightness it already has rather
		// than being set to full.
		if (CustomMenuDialog.brightness != 1.0F) {
			WindowManager.LayoutParams lp = context.getWindow().getAttributes();
			lp.screenBrightness = CustomMenuDialog.brightness;
			context.getWindow().setAttributes(lp);
		}
	}

	public static void launchMarket(Context context) {
		Uri uri = Uri.parse("market://details?id=com.jalrino.tangthuvien");
		Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
		try {
			// If no installed app can open the market URI, the exception is caught and a short
			// toast is shown instead.
			context.startActivity(myAppLinkToMarket);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(context, " Unable to find market app!",
					Toast.LENGTH_SHORT).show();
		}
	}
}
