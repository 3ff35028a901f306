/*
 * Holds a string key and value that only the constructor sets, plus two dialog helpers. One
 * dismisses a dialog, ignoring null and any exception; the other builds an AlertDialog themed for
 * the API level.
 */
package com.lanviza;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.view.ContextThemeWrapper;

public class KeyValuePair {

	private String key;

	private String value;



	public KeyValuePair() {

	}



	public KeyValuePair(String key, String value) {

		this.key = key;

		this.value = value;

	}



	public final String getKey() {

		return this.key;

	}



	public final String getValue() {

		return this.value;

	}



	public static void dismissDialog(DialogInterface dlg) {

		if (dlg != null) {

			try {

				dlg.dismiss();

			} catch (Exception e) { }

		}

	}



	public static AlertDialog.Builder createDialogBuilder(Activity currentContext) {

		// API 14 and up gets the device-default dialog theme, 11 to 13 gets Holo, and older levels
		// get the plain dialog theme; API 12, for example, uses Holo.
		if(Build.VERSION.SDK_INT >= 14) {

			return new AlertDialog.Builder(new ContextThemeWrapper(currentContext, android.R.style.Theme_DeviceDefault_Dialog));

		} else if(Build.VERSION.SDK_INT >= 11) {

			return new AlertDialog.Builder(new ContextThemeWrapper(currentContext, android.R.style.Theme_Holo_Dialog));

		} else {

			return new AlertDialog.Builder(new ContextThemeWrapper(currentContext, android.R.style.Theme_Dialog));

		}

	}

}
