/*
 * Runs on the GL render thread. It reads the current EGL context's framebuffer into a bitmap the
 * size of the GL view and hands the bitmap to the CanvasSink to draw, or tells the sink to log
 * when no bitmap was made. Either sink call releases the thread waiting in GlCaptureView.onDraw.
 */
package com.lanviza.capture;

import android.graphics.Bitmap;
import android.opengl.GLException;
import android.opengl.GLSurfaceView;

import java.nio.Buffer;
import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

import com.lanviza.util.BitmapChecker;

final class GlReadTask implements Runnable {
	private GlCaptureView owner;
	private GLSurfaceView glView;
	private CanvasSink sink;

	GlReadTask(GlCaptureView owner, GLSurfaceView glView, CanvasSink sink) {
		this.glView = glView;
		this.sink = sink;
	}

	public final void run() {
		EGL10 egl = (EGL10) EGLContext.getEGL();
		// eglGetCurrentContext returns the surface's context only on its render thread, which is
		// where GlCaptureView queues this task.
		GL10 gl = (GL10) egl.eglGetCurrentContext().getGL();
		Bitmap bitmap = createBitmapFromGl(0, 0, this.glView.getWidth(),
				this.glView.getHeight(), gl);
		if (bitmap == null) {
			sink.logMessage("createBitmapFromGLSurface returned null");
		} else {
			sink.drawBitmap(bitmap);
		}
	}

	private static Bitmap createBitmapFromGl(int x, int y, int w, int h, GL10 glCtx) {
		Bitmap bmp = null;
		// One int holds one RGBA pixel, so a 100x50 view needs 5000 ints. A GLException from the
		// read or the conversion returns null.
		int bitmapBuffer[] = new int[w * h];
		int bitmapSource[];
		IntBuffer intBuffer = IntBuffer.wrap(bitmapBuffer);
		intBuffer.position(0);
		try {
			glCtx.glReadPixels(0, 0, w, h, GL10.GL_RGBA,
					GL10.GL_UNSIGNED_BYTE, intBuffer);
			bitmapSource = BitmapChecker.convertGlPixels(bitmapBuffer, w, h);
		} catch (GLException e) {
			return bmp;
		}
		bmp = Bitmap.createBitmap(bitmapSource, w, h,
				Bitmap.Config.ARGB_8888);
		return bmp;
	}
}
