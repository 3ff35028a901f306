package com.lanviza.capture;

import android.content.Context;
import android.graphics.Canvas;
import android.opengl.GLSurfaceView;

public final class GlCaptureView extends GLSurfaceView {

	final Object lock = new Object();
	/** Set by the sink, under lock, once the queued read has drawn or failed. */
	boolean readDone;
	private GLSurfaceView glView;



	@SuppressWarnings("WeakerAccess")
	public GlCaptureView(Context context) {
		super(context);
	}

	@SuppressWarnings({"unused"})
	public GlCaptureView(Context context, GLSurfaceView glView) {
		super(context);
		this.glView = glView;
	}

	@SuppressWarnings("unused")
	public final void detachGlView(GLSurfaceView glView) {
		this.glView = null;
	}

	@Override
	protected final void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Nothing to draw without a GL view: after detachGlView or with the one-argument
		// constructor.
		if (this.glView == null || this.glView.getWidth() <= 0 || this.glView.getHeight() <= 0) {
			return;
		} else {
			GLSurfaceView glView = this.glView;
			CanvasSink sink = new CanvasSink(this, canvas);
			readDone = false;

			try {
				// the read task runs on the render thread
				glView.queueEvent(new GlReadTask(this, glView, sink));
			} catch (Exception e) {
				sink.logMessage("drawGLSurfaceViewOnTheCanvas Exception, " + e.getMessage());
			} catch (OutOfMemoryError e) {
				sink.logMessage("drawGLSurfaceViewOnTheCanvas OutOfMemoryError, " + e.getMessage());
			}

			// Blocks the drawing thread until the sink has drawn or logged a failure. readDone keeps
			// a notify that comes before the wait from being lost.
			synchronized(lock) {
				try {
					while (!readDone) {
						lock.wait();
					}
				} catch (InterruptedException e) {
				}
			}
		}
	}

	private void captureGlView(GLSurfaceView glView, CanvasSink sink) {
		try {
			// the read task runs on the render thread
			glView.queueEvent(new GlReadTask(this, glView, sink));
		} catch (Exception e) {
			sink.logMessage("drawGLSurfaceViewOnTheCanvas Exception, " + e.getMessage());
		} catch (OutOfMemoryError e) {
			sink.logMessage("drawGLSurfaceViewOnTheCanvas OutOfMemoryError, " + e.getMessage());
		}
	}
}
