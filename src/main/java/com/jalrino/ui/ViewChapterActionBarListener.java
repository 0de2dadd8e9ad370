/*
 * Declares two no-argument callbacks, one for each named button press.
 */
package com.jalrino.ui;

public interface ViewChapterActionBarListener {

	void onButtonDenTrangPressed();
	void onButtonHienThiPressed();
	
}
