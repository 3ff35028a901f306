/*
 * Takes a screenshot of a view tree into a reused ARGB bitmap and publishes it, with a view-node
 * tree and a region list, through CaptureManager. Before drawing, collectOverlays changes the
 * tree: it adds sibling views over GL and certain surface views so their content is drawn, makes
 * password text transparent (or all visible edit text in secure mode), and sets views whose ids
 * are in the secure set to alpha 0. Each change records a restore action, and runRestores undoes
 * them in finally blocks after each draw. Any exception publishes an empty result.
 */
package com.lanviza.capture;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.text.InputType;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.lanviza.Constants;
import com.lanviza.ScreenshotSurfaceHolder;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Class for finding and manipulating (e.g. hiding) password fields for
 * screenshot. Also performs screenshot-capturing
 */

public final class ViewTreeCapturer {

    /**
     * A view counts as a password field only when all of these bits are set in its input type.
     */
    private static final int passwordInputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
    private static final String unityPlayerClass = "com.unity3d.player.UnityPlayer";

    private static final int transparentColor = Color.argb(0 , 0, 0, 0);

    private final CaptureManager manager;
    private Bitmap cachedBitmap = null;
    /**
     * When true, every visible EditText is hidden, not only password TextViews.
     */
    private boolean secureMode = false;


    public ViewTreeCapturer(CaptureManager manager) {
        this.manager = manager;
    }

    public final void setSecure(boolean secure) {
        this.secureMode = secure;
    }

    /**
     * set holds the Integer ids of views to hide, and list holds extra views drawn on top at their
     * screen positions. list may be null; a null set throws in the API check, and the catch then
     * publishes an empty result.
     */
    @SuppressLint("NewApi")
    public final void capture(View view, Set set, List list) {
        try {
            // setAlpha needs API level 11, so below it secure ids cannot be hidden, and nothing is
            // captured.
            if (isApiLevelInvalidToScreenshot(set)) {
                Log.v(
                        "TESTFAIRYSDK",
                        "API<11 and secure-view-id is set, won't be able to protected views. Disabling screenshots");
                this.manager.publishEmpty(null, null);
            } else if (view.getWidth() <= 0 || view.getHeight() <= 0) {
                this.manager.publishEmpty(null, null);
            } else {
                // The bitmap is reused between captures and only reallocated when the view size
                // changes; it is cleared before each draw, so no earlier pixels show through.
                if (this.cachedBitmap != null
                        && (this.cachedBitmap.getWidth() != view.getWidth() || this.cachedBitmap
                        .getHeight() != view.getHeight())) {
                    cachedBitmap = null;
                }

                // A failed allocation publishes an empty result and returns, leaving the field
                // null so the next capture tries again.
                if (this.cachedBitmap == null) {
                    try {
                        this.cachedBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
                    } catch (OutOfMemoryError e) {
                        Log.e( "TESTFAIRYSDK", Constants.BITMAP_OOM_MESSAGE);
                        this.cachedBitmap = null;
                        this.manager.publishEmpty(null, null);
                        return;
                    }
                }

                // Overlays are collected before the erase and draw, so the added views and hidden
                // text take part in this draw.
                RestoreList rl = this.collectOverlays(view, set, manager);
                this.cachedBitmap.eraseColor(Color.TRANSPARENT);
                Canvas canvas = new Canvas(this.cachedBitmap);
                try {
                    view.draw(canvas);
                } finally {
                    runRestores(rl);
                }

                // Extra views are drawn after the restores, and drawRegions applies its own hiding
                // to each of them.
                if (list != null) {
                    this.drawRegions(canvas, set, list);
                }

                // buildViewNode gets the same secure id set; regions may be null.
                List regions = findRegions(view);
                this.manager.publishWithRegions(this.cachedBitmap, ViewHelper.buildViewNode(view, set), regions);
            }
        } catch (Exception exception) {
            Log.e( "TESTFAIRYSDK", "Exception while drawing view tree", exception);
            this.manager.publishEmpty(null, null);
        }

    }

    /**
     * True only below API level 11 with at least one secure id.
     */
    private boolean isApiLevelInvalidToScreenshot(Set set) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && set.size() > 0;
    }

    /**
     * Hide password fields and returns a set of views that should be reverted
     */
    @SuppressLint("NewApi")
    private RestoreList collectOverlays(View view, Set set, CaptureManager captureManager) {

        // Every change to the tree adds one item to this list, so runRestores can undo each of
        // them after the draw.
        RestoreList restoreList = new RestoreList();

        // surface views are not drawn by a plain draw, so they get extra handling
        List surfaceViews = ViewHelper.findViewsByClass(view, SurfaceView.class);
        for (Object item : surfaceViews) {
            SurfaceView surfaceView = (SurfaceView) item;
            // Views flagged willNotDraw skip onDraw. Clearing the flag lets the surface draw, and
            // a DrawDisabler for it goes on the restore list.
            if (surfaceView.willNotDraw()) {
                surfaceView.setWillNotDraw(false);
                DrawDisabler drawDisabler = new DrawDisabler(surfaceView);
                restoreList.items.add(drawDisabler);
            }
            // The parent is cast to ViewGroup; any other parent type throws ClassCastException,
            // which capture catches.
            ViewGroup viewGroup = (ViewGroup) surfaceView.getParent();

            if (surfaceView instanceof GLSurfaceView) {
                // place a view over GL surfaces that draws their content into the capture
                int myViewOrder = ViewHelper.indexInParent(surfaceView);
                // Inserting at index + 1 puts the new view right after the surface, so it draws
                // above it in the same parent. layout is called by hand so it has the surface's
                // bounds for this draw without waiting for a layout pass.
                Context context = surfaceView.getContext();
                GlCaptureView newView = new GlCaptureView(context, (GLSurfaceView) surfaceView);
                newView.layout(surfaceView.getLeft(),
                        surfaceView.getTop(),
                        surfaceView.getRight(),
                        surfaceView.getBottom());
                newView.invalidate();
                newView.setWillNotDraw(false);
                viewGroup.addView(newView, myViewOrder + 1);

                NetworkChecker an = new NetworkChecker(newView);
                restoreList.items.add(an);
            }

            if (surfaceView.getClass().getName().equals(Constants.OVERLAID_SURFACE_CLASS)) {
                viewGroup = (ViewGroup) surfaceView.getParent();

                // + 1 means the next view
                int myViewOrder = ViewHelper.indexInParent(surfaceView);
                // For this surface class, a capture view with no GL source is added at the same
                // place, so its onDraw returns at once.
                final GlCaptureView captureView = new GlCaptureView(surfaceView.getContext());
                // This view has no GL source, so its onDraw draws nothing.
                captureView.detachGlView(null);

                captureView.layout(surfaceView.getLeft(), surfaceView.getTop(),
                        surfaceView.getRight(), surfaceView.getBottom());

                viewGroup.addView(captureView, myViewOrder + 1);
                captureView.invalidate();

                NetworkChecker an = new NetworkChecker(captureView);
                restoreList.items.add(an);
            }

            if (surfaceView.getClass().getName().equals(Constants.RENDERER_SURFACE_CLASS)) {
                // draw the surface through its own renderer
                ScreenshotSurfaceHolder holder = findRenderer(surfaceView, captureManager);
                // findRenderer gives null when the field is missing or holds another type, and
                // then no view is added.
                if (holder != null) {
                    // + 1 means the next view
                    viewGroup = (ViewGroup) surfaceView.getParent();
                    int myViewOrder = ViewHelper.indexInParent(surfaceView);
                    final CustomDrawView drawView = new CustomDrawView(surfaceView.getContext());
                    drawView.setRenderer(holder);
                    drawView.layout(surfaceView.getLeft(), surfaceView.getTop(),
                            surfaceView.getRight(), surfaceView.getBottom());
                    viewGroup.addView(drawView, myViewOrder + 1);
                    drawView.invalidate();
                    restoreList.items.add(new NetworkChecker(drawView));
                }
            }
        }

        // Outside secure mode, only visible TextViews with both password bits get transparent
        // text. Each ViewHelper is made before the color change and recorded for restoring.
        if (!secureMode) {
            List textViews = ViewHelper.findViewsByClass(view, TextView.class);
            for (Object item : textViews) {
                TextView textView = (TextView) item;
                if ((textView.getInputType() & passwordInputType) == passwordInputType
                        && textView.getVisibility() == View.VISIBLE) {
                    ViewHelper tr = new ViewHelper(textView);
                    textView.setTextColor(transparentColor);
                    restoreList.items.add(tr);
                }
            }
        }

        if (secureMode) {
            List editTextViews = ViewHelper.findViewsByClass(view, EditText.class);

            for (Object item : editTextViews) {
                EditText editText = (EditText) item;
                if (editText.getVisibility() == View.VISIBLE) {
                    ViewHelper tr = new ViewHelper(editText);
                    editText.setTextColor(transparentColor);
                    restoreList.items.add(tr);
                }
            }
        }

        // Each id must be an Integer. Every view with that id gets a ViewAlphaRestorer built
        // before its alpha is set to 0.
        for (Object o : set) {
            int id = (Integer) o;

            List views = ViewHelper.findViewsById(view, id);
            for (Object value : views) {
                View hiddenView = (View) value;
                ViewAlphaRestorer restorer = new ViewAlphaRestorer(hiddenView);
                hiddenView.setAlpha(0);

                restoreList.items.add(restorer);
            }
        }

        return restoreList;
    }

    /**
     * Reads a field named by Constants.RENDERER_FIELD_NAME, and getDeclaredField looks only at the
     * view's own class, not its superclasses. A value of another type is logged and the field is
     * set to null. Any reflection failure gives null.
     */
    @SuppressWarnings("rawtypes")
    private static ScreenshotSurfaceHolder findRenderer(SurfaceView surfaceView, CaptureManager captureManager) {
        ScreenshotSurfaceHolder holder = null;
        try {
            Class clz = surfaceView.getClass();
            Field fieldRender = clz.getDeclaredField(Constants.RENDERER_FIELD_NAME);
            fieldRender.setAccessible(true);
            Object o = fieldRender.get(surfaceView);
            if (o instanceof ScreenshotSurfaceHolder) {
                holder = (ScreenshotSurfaceHolder)o;
            } else {
                Log.d("TESTFAIRYSDK", Constants.UNEXPECTED_RENDERER_MESSAGE);
                fieldRender.set(surfaceView, null);
                Log.d("TESTFAIRYSDK", Constants.RENDERER_CLEARED_MESSAGE + o);
                holder = null;
            }
            fieldRender.setAccessible(false);
        } catch (Exception e) {
            holder = null;
        }
        return holder;
    }

    /**
     * Runs the restores in the order they were added.
     */
    private static void runRestores(RestoreList restoreList) {
        for (Object item : restoreList.items) {
            Restorable restorable = (Restorable) item;
            restorable.restore();
        }
    }

    /**
     * Bounds come from the measured size and the on-screen location; for example, a 200x100 view
     * at (40, 300) gives Rect(40, 300, 240, 400). Views with zero width or height are skipped, so
     * the result is an empty list when all are skipped, but null when no region views exist at
     * all.
     */
    public static List findRegions(View view) {
        List regionList = null;

        List listOfRegionViews = ViewHelper.findViewsByClassName(view, Constants.REGION_VIEW_CLASS);
        if (listOfRegionViews.size() != 0) {
            regionList = new ArrayList();

            for (Object o : listOfRegionViews) {
                View regionView = (View) o;
                int width = regionView.getMeasuredWidth();
                int height = regionView.getMeasuredHeight();

                if (width > 0 && height > 0) {
                    int[] loc = new int[2];
                    regionView.getLocationOnScreen(loc);

                    Rect rect = new Rect(loc[0], loc[1], loc[0] + width, loc[1] + height);

                    ViewRegion region = new ViewRegion(Constants.REGION_VIEW_CLASS, regionView, rect);
                    regionList.add(region);
                }
            }
        }

        return regionList;
    }

    /**
     * For each view not in the secure set, the canvas matrix is replaced by a translation to the
     * view's screen position, so the view draws where it sits on screen. The matrix stays set
     * after the loop. Hiding and restores are done around each view's draw.
     */
    private void drawRegions(Canvas canvas, Set set, List list) {
        int[] location = new int[2];
        Matrix matrix = new Matrix();

        for (Object o : list) {
            View view = (View) o;
            // getId() autoboxes to Integer, so it matches the Integer ids held in the set.
            if (!set.contains(view.getId())) {
                view.getLocationOnScreen(location);
                matrix.setTranslate(location[0], location[1]);
                canvas.setMatrix(matrix);
                RestoreList rl = this.collectOverlays(view, set, null);
                try {
                    view.draw(canvas);
                } finally {
                    runRestores(rl);
                }
            }
        }
    }
}
