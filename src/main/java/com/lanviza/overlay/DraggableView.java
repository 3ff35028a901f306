/*
 * A FrameLayout shown as its own top-left-anchored system alert window that the user can drag:
 * each touch moves the window so the touch point sits at the view's center. show adds it to the
 * WindowManager and hide removes it. The last position is kept in static fields shared by all
 * instances, so the next show opens where the window was left.
 */
package com.lanviza.overlay;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.FrameLayout;

public class DraggableView extends FrameLayout {

	private static int lastX = 0;
	private static int lastY = 0;
	private int viewWidth;
	private int viewHeight;
	private WindowManager windowManager;
	private WindowManager.LayoutParams layoutParams;
	
	public DraggableView(Context context) {
		super(context);
		
		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
				
		// A fixed size in pixels, used only to center the window on the touch point.
		viewWidth = 144;
		viewHeight = 176;
	}
	
	private static final WindowManager.LayoutParams createLayoutParams()
	{
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
		// Not focusable and not touch modal, so touches outside the window go to the windows below
		// it.
		lp.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
		lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		lp.gravity = Gravity.TOP | Gravity.LEFT;
		lp.format = PixelFormat.TRANSLUCENT;
		
		lp.x = lastX;
		lp.y = lastY;
		
		return lp;
	}
	
	public void show(Context context) {
		try {
			layoutParams = createLayoutParams();
			windowManager.addView(this, layoutParams);
		} catch (Throwable t) {
			Log.e( "TESTFAIRYSDK", "Minor exception, ignored", t);
		}
	}

	public void hide(Context context) {
		try {
			layoutParams = null;
			windowManager.removeView(this);
		} catch (Throwable t) {
			Log.e( "TESTFAIRYSDK", "Minor exception, ignoring", t);
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// layoutParams is null before show and after hide, so touches then only reach the
		// FrameLayout.
		if (layoutParams != null) {
			// For example, a touch at raw (300, 500) gives l = 300 - 72 = 228 and t = 500 - 88 =
			// 412. The window position is clamped at 0, but lastX and lastY keep the unclamped
			// values.
			int l = (int)event.getRawX() - viewWidth / 2;
			int t = (int)event.getRawY() - viewHeight / 2;
					
			layoutParams.x = Math.max(l, 0);
			layoutParams.y = Math.max(t, 0);
			windowManager.updateViewLayout(this, layoutParams);
			lastX = l;
			lastY = t;
		}
		return super.onTouchEvent(event);
	}
	
}
