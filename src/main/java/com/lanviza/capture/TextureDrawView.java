/*
 * On each onDraw, copies the TextureView's current frame as a bitmap and draws it at the canvas
 * origin. With no texture view set, it draws only the base View. Out-of-memory errors and
 * exceptions from the copy or the draw are caught, and that frame is skipped.
 */
package com.lanviza.capture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.TextureView;
import android.view.View;

public final class TextureDrawView extends View {
	private TextureView textureView;

	private TextureDrawView(Context context) {
		super(context);
	}

	private void setTextureView(TextureView textureView) {
		this.textureView = textureView;
	}

	@Override
	protected final void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		try {
			if (textureView != null) {
				Bitmap bitmap = textureView.getBitmap();
				canvas.drawBitmap(bitmap, new Matrix(), new Paint());
			}
		} catch (OutOfMemoryError e) {
		} catch (Exception e) {
		}
	}
}
