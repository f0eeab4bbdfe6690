/*
 * Reads an EditText's text with surrounding whitespace removed.
 */
package com.zero.app.scenicmap.util;

import android.widget.EditText;

public class WidgetUtil {
	public static String getEditTextValue(EditText text){
		return text.getText().toString().trim();
	}
}
