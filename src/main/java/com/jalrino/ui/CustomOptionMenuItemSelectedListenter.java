/*
 * Callback the settings dialog calls once OK has saved the settings.
 */
package com.jalrino.ui;

public interface CustomOptionMenuItemSelectedListenter {
	void onOKPressed();
}
