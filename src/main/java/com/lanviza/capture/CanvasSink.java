/*
 * Receives the result of a GL read for a GlCaptureView. It either draws the read bitmap onto the
 * view's canvas or logs a failure, and in both cases it sets the view's readDone flag and notifies
 * its lock, so the drawing thread waiting on that lock can go on. Static helpers turn sets, lists,
 * maps and bundles into org.json values, and recurse into nested lists, maps and bundles.
 */
package com.lanviza.capture;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CanvasSink {

	/**
	 * The view whose lock and readDone flag are signalled after each draw or log. The package
	 * constructor sets it and the canvas; the public no-argument constructor leaves both null.
	 */
	GlCaptureView captureView;
	Canvas canvas;

	public CanvasSink() {
	}

	CanvasSink(GlCaptureView captureView, Canvas canvas) {
		super();
		this.captureView = captureView;
		this.canvas = canvas;
	}

	@SuppressWarnings("rawtypes")
	public static JSONArray toJsonArray(Set set) {
		// A null set yields null rather than an empty array.
		if (set == null) {
			return null;
		} else {
			JSONArray jsonArray = new JSONArray();
			for (Object o : set) {
				jsonArray.put(o);
			}
			return jsonArray;
		}
	}

	@SuppressWarnings({"rawtypes", "unused"})
	public static JSONArray toJsonArray(List list) {
		JSONArray jsonArray = new JSONArray();
		for (Object o : list) {
			jsonArray.put(o);
		}
		return jsonArray;
	}

	/**
	 * Draws at the canvas origin with an identity matrix, then wakes the waiting thread. Setting
	 * readDone under the lock before notify lets a thread that has not started waiting yet still
	 * see that the read is done.
	 */
	public void drawBitmap(Bitmap b) {
		canvas.drawBitmap(b, new Matrix(), new Paint());
		synchronized (captureView.lock) {
			captureView.readDone = true;
			captureView.lock.notify();
		}
	}

	@SuppressWarnings({"unused"})
	public static JSONObject toJsonObject(Map source) throws JSONException {
		JSONObject out = new JSONObject();
		for (Object keyObj : source.keySet()) {
			// Every key must be a String; a key of any other type throws ClassCastException here.
			String key = (String) keyObj;
			Object value = source.get(key);
			if (value instanceof List) {
				value = toJsonArray((List) value);
			} else if (value instanceof Map) {
				value = toJsonObject((Map) value);
			} else if (value instanceof Bundle) {
				value = toJsonObject((Bundle) value);
			}
			out.put(key, value);
		}
		return out;
	}

	public void logMessage( String message ) {
		Log.d( "TESTFAIRYSDK", message);
		synchronized (captureView.lock) {
			captureView.readDone = true;
			captureView.lock.notify();
		}
	}

	@SuppressWarnings({"unused"})
	public static JSONObject toJsonObject(Bundle source) throws JSONException {
		if (source == null) {
			return null;
		} else {
			JSONObject out = new JSONObject();
			for (String key : source.keySet()) {
				Object value = source.get(key);
				if (value instanceof List) {
					value = toJsonArray((List) value);
				} else if (value instanceof Map) {
					value = toJsonObject((Map) value);
				} else if (value instanceof Bundle) {
					value = toJsonObject((Bundle) value);
				}
				out.put(key, value);
			}
			return out;
		}
	}
}
