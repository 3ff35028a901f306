/*
 * Wraps a SurfaceHolder so that drawing can be captured. lockCanvas hands out a canvas backed by
 * an offscreen bitmap of the surface's size, unlockCanvasAndPost copies that bitmap onto the real
 * canvas before posting, and drawMirror redraws the last frame onto another canvas. Every other
 * method forwards to the wrapped holder. Lock and unlock share the source canvas, mirror canvas
 * and bitmap fields, so each lock must be followed by its unlock on the same instance before the
 * next lock.
 */
package com.lanviza;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;

public final class ScreenshotSurfaceHolder implements SurfaceHolder {
	private SurfaceHolder delegate;

	private Canvas sourceCanvas = null;
	private Canvas mirrorCanvas = null;

	private Bitmap mirrorBitmap = null;

	private static int instanceCount = 0;

	public ScreenshotSurfaceHolder(SurfaceHolder delegate) {
		this.delegate = delegate;
	}

	@Override
	public void addCallback(Callback callback) {
		delegate.addCallback(callback);
	}

	@Override
	public void removeCallback(Callback callback) {
		delegate.removeCallback(callback);
	}

	@Override
	public boolean isCreating() {
		return delegate.isCreating();
	}

	@Override
	public void setType(int type) {
		delegate.setType(type);
	}

	@Override
	public void setFixedSize(int width, int height) {
		delegate.setFixedSize(width, height);
	}

	@Override
	public void setSizeFromLayout() {
		delegate.setSizeFromLayout();
	}

	@Override
	public void setFormat(int format) {
		delegate.setFormat(format);
	}

	@Override
	public void setKeepScreenOn(boolean screenOn) {
		delegate.setKeepScreenOn(screenOn);
	}

	@Override
	public Canvas lockCanvas() {
		sourceCanvas = delegate.lockCanvas();
		if (sourceCanvas == null) {
			return null;
		}
		try {
			// A new ARGB_8888 bitmap is allocated on every lock at 4 bytes per pixel, so a
			// 1080x1920 surface costs 8,294,400 bytes each time. If allocation fails, the real
			// canvas is returned instead.
			mirrorBitmap = Bitmap.createBitmap(sourceCanvas.getWidth(), sourceCanvas.getHeight(), Bitmap.Config.ARGB_8888);
			mirrorCanvas = new Canvas(mirrorBitmap);
			return mirrorCanvas;
		} catch (Exception e) {
			return sourceCanvas;
		} catch (OutOfMemoryError e) {
			return sourceCanvas;
		}
	}

	@Override
	public Canvas lockCanvas(Rect dirty) {
		sourceCanvas = delegate.lockCanvas(dirty);
		try {
			mirrorBitmap = Bitmap.createBitmap(sourceCanvas.getWidth(), sourceCanvas.getHeight(), Bitmap.Config.ARGB_8888);
			mirrorCanvas = new Canvas(mirrorBitmap);
			return mirrorCanvas;
		} catch (Exception e) {
			return sourceCanvas;
		} catch (OutOfMemoryError e) {
			return sourceCanvas;
		}
	}

	@Override
	public void unlockCanvasAndPost(Canvas canvas) {
		// Only the mirror canvas is copied back; a canvas returned by the fallback path is posted
		// directly.
		if (canvas == mirrorCanvas) {
			sourceCanvas.drawBitmap(mirrorBitmap, new Matrix(), new Paint());
			delegate.unlockCanvasAndPost(sourceCanvas);
		} else {
			delegate.unlockCanvasAndPost(canvas);
		}
	}

	@Override
	public Rect getSurfaceFrame() {
		return delegate.getSurfaceFrame();
	}

	@Override
	public Surface getSurface() {
		return delegate.getSurface();
	}

	public void drawMirror(Canvas canvas) {
		if (mirrorBitmap != null)
			canvas.drawBitmap(mirrorBitmap, new Matrix(), new Paint());
	}
}
