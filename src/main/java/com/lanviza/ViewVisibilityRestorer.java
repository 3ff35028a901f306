/*
 * Records a view's visibility at construction, and restore sets the view back to that value,
 * undoing any change made in between.
 */
package com.lanviza;

import android.view.View;

import com.lanviza.capture.Restorable;

public class ViewVisibilityRestorer implements Restorable {
	public View view;
	public int savedVisibility;
	private static boolean initialized = false;

	public ViewVisibilityRestorer() {
	}

	private ViewVisibilityRestorer(View view) {
		this.view = view;
		this.savedVisibility = view.getVisibility();
	}

	@Override
	public void restore() {
		view.setVisibility(savedVisibility);
	}
}
