package com.privalio.dstreader.customclasses;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView that zooms its image with a pinch and moves it with a drag.
 */
public class TouchImageView extends ImageView {

    /**
     * The most the image can be zoomed, as a multiple of its fitted size.
     */
    private static final float MAX_SCALE = 8f;

    private final Matrix imageMatrix = new Matrix();
    private final PointF last = new PointF();
    private ScaleGestureDetector scaleDetector;
    /**
     * Zoom over the fitted image; 1 shows the whole image.
     */
    private float scale = 1f;

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factor = detector.getScaleFactor();
                // Clamps to 1..MAX_SCALE. Example: at scale 7.5 a factor of 1.2 would give 9, so
                // newScale is 8.
                float newScale = Math.max(1f, Math.min(MAX_SCALE, scale * factor));
                // Applies only the allowed part of the pinch (8 / 7.5 is about 1.067), so the
                // matrix and scale stay in step.
                factor = newScale / scale;
                scale = newScale;
                imageMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                setImageMatrix(imageMatrix);
                return true;
            }
        });
        // The view only honours setImageMatrix with the MATRIX scale type.
        setScaleType(ScaleType.MATRIX);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new view size refits the image and drops any zoom.
        fitImage();
    }

    @Override
    public void setImageBitmap(android.graphics.Bitmap bm) {
        super.setImageBitmap(bm);
        fitImage();
    }

    /**
     * Shows the whole image centred in the view, unzoomed.
     */
    private void fitImage() {
        // Nothing to fit before a drawable is set or before layout; onSizeChanged fits it once the
        // view has a size.
        if (getDrawable() == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        float dw = getDrawable().getIntrinsicWidth();
        float dh = getDrawable().getIntrinsicHeight();
        // Example: a 1000x500 image in a 500x500 view gives fit 0.5, so it is drawn 500x250 and
        // moved down 125.
        float fit = Math.min(getWidth() / dw, getHeight() / dh);
        imageMatrix.setScale(fit, fit);
        imageMatrix.postTranslate((getWidth() - dw * fit) / 2, (getHeight() - dh * fit) / 2);
        scale = 1f;
        setImageMatrix(imageMatrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event first so a pinch is tracked even while a drag is going on.
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                last.set(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                // Drags only with one finger and no pinch; last is updated either way, so the
                // image does not jump when a pinch ends.
                if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
                    imageMatrix.postTranslate(event.getX() - last.x, event.getY() - last.y);
                    setImageMatrix(imageMatrix);
                }
                last.set(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The remaining finger continues the drag from where it is.
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                last.set(event.getX(remaining), event.getY(remaining));
                break;
        }
        // Consumes every event so the whole gesture comes to this view.
        return true;
    }
}
