/*
 * Draws a ScreenshotSurfaceHolder's mirror onto the canvas on each onDraw; until setRenderer is
 * called, it draws only the base View content.
 */
package com.lanviza.capture;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import com.lanviza.ScreenshotSurfaceHolder;

public final class CustomDrawView extends View {
	private ScreenshotSurfaceHolder renderer;

	public CustomDrawView(Context context) {
		super(context);
	}

	public final void setRenderer(ScreenshotSurfaceHolder renderer) {
		this.renderer = renderer;
	}

	@Override
	protected final void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (renderer != null) {
			renderer.drawMirror(canvas);
		}
	}
}
