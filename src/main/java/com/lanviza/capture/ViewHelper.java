/*
 * Restores a TextView's original text colors and collects static helpers that work over view
 * hierarchies. The search helpers walk a tree depth-first, parent before children, and return
 * matches in that order, by class, by class-name prefix or by id. dumpViewTree renders a tree as
 * indented text lines. buildViewNode copies a tree into a ViewNode tree, masking the text of
 * hidden ids. findActivity locates the activity behind a set of root views.
 */
package com.lanviza.capture;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.ColorStateList;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.lanviza.util.ViewNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ViewHelper implements Restorable {

    /**
     * Color state captured at construction, so restore can undo a later change to the text color.
     */
    private ColorStateList textColors;

    private TextView textView;

    public ViewHelper(TextView tv) {
        textView = tv;
        textColors = tv.getTextColors();
    }

    /**
     * Leaves textView null, so restore needs the TextView constructor.
     */
    public ViewHelper() {
    }

    @Override
    public final void restore() {
        textView.setTextColor(textColors);
    }

    static public String dumpViewTree(View v, int indent) {
        StringBuilder buf = new StringBuilder(32);
        // Pads with indent spaces, and children are dumped at indent + 4.
        while (buf.length() < indent) {
            buf.append(' ');
        }
        buf.append(v.getClass().toString());
        buf.append(" #");
        buf.append(v.getId());
        buf.append(' ');

        int[] location = new int[2];
        v.getLocationOnScreen(location);

        String args = "";
        // Text is copied verbatim, so the dump can contain user input.
        if (v instanceof TextView) {
            args += " TextView.text='" + ((TextView) v).getText() + "'";
        }
        if (v.willNotCacheDrawing()) {
            args += " willNotCacheDrawing";
        }
        if (v.willNotDraw()) {
            args += " willNotDraw";
        }
        if (v.getVisibility() != View.VISIBLE) {
            args += " visibility=" + v.getVisibility();
        }
        if (!v.isShown()) {
            args += " !isShown";
        }

        // GLSurfaceView extends SurfaceView, so such views get both tags.
        if (v instanceof android.opengl.GLSurfaceView) {
            buf.append(" GLSurfaceView");
        }

        if (v instanceof android.view.SurfaceView) {
            buf.append(" SurfaceView");
            // Classes whose names start with maps. get one extra tag.
            if (v.getClass().getName().startsWith("maps.")) {
                buf.append(" GoogleMaps");
            }
        }

        // TextureView check is guarded because TextureView only exists from API 14.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (v instanceof android.view.TextureView) {
                buf.append(" TextureView");
            }
        }

        // Example line at indent 0: class android.widget.TextView #12  (0,100 200x50)
        // TextView.text='Hi', with two spaces because a space already follows the id.
        buf.append(  " (" + location[0] + "," + location[1] + " " + v.getMeasuredWidth() + "x" + v.getMeasuredHeight() + ")" + args);

        if (v instanceof WebView) {
            buf.append(  " url: " + ((WebView) v).getUrl());
        }

        buf.append("\n");

        // Each child's subtree is returned as a string and appended here, so the whole dump is
        // depth-first.
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); ++i) {
                buf.append(dumpViewTree(vg.getChildAt(i), indent + 4));
            }
        }

        return buf.toString();
    }

    static public String describeView(View v) {
        return dumpViewTree(v, 0);
    }

    static private List describeShownChildren(View parent) {
        List list = new ArrayList();
        if (parent.isShown()) {
            list.add(parent.getClass().getName());
            if (parent instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) parent;
                List children = new ArrayList();
                for (int i = 0; i < vg.getChildCount(); ++i) {
                    View child = vg.getChildAt(i);
                    if (child.isShown()) {
                        if (child instanceof ViewGroup) {
                            // describe the whole hierarchy
                            children.add(describeView(child));
                        } else {
                            children.add(child.getClass().getName());
                        }
                    }
                }
                list.add(children);
            }
        }
        return list;
    }

    static private List collectInstances(View v, Class clazz, List instances) {
        // isInstance also matches subclasses, and the root itself is checked first.
        if (clazz.isInstance(v)) {
            instances.add(v);
        }
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            int n = vg.getChildCount();
            for (int i = 0; i < n; ++i) {
                collectInstances(vg.getChildAt(i), clazz, instances);
            }
        }
        return instances;
    }

    static public List findViewsByClass(View root, Class clazz) {
        List instances = new ArrayList();
        return collectInstances(root, clazz, instances);
    }

    static private List collectByClassName(View v, String classNamePrefix, List instances) {
        // Matches on the fully qualified name, so an empty prefix matches every view.
        if (v.getClass().getName().startsWith(classNamePrefix)) {
            instances.add(v);
        }
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            int n = vg.getChildCount();
            for (int i = 0; i < n; ++i) {
                collectByClassName(vg.getChildAt(i), classNamePrefix, instances);
            }
        }
        return instances;
    }

    static public List findViewsByClassName(View root, String classNamePrefix) {
        List instances = new ArrayList();
        return collectByClassName(root, classNamePrefix, instances);
    }

    static public int indexInParent(View child) {
        // The parent must be a ViewGroup, or the cast fails; a null parent throws, and a child not
        // found among the children also yields 0.
        ViewGroup parent = (ViewGroup) child.getParent();
        int n = parent.getChildCount();
        for (int i = 0; i < n; ++i) {
            if (parent.getChildAt(i) == child) {
                return i;
            }
        }
        return 0;
    }

    static public boolean containsView(View parent, View child) {
        // Uses identity comparison; a view counts as containing itself, and the search covers all
        // descendants depth-first.
        if (parent == child) {
            return true;
        }
        if (parent instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) parent;
            int n = vg.getChildCount();
            for (int i = 0; i < n; ++i) {
                if (containsView(vg.getChildAt(i), child))
                    return true;
            }
        }
        return false;
    }
    static public View getRootOf(View v) {
        // Repeats until v is its own root view; for a view with no parent, getRootView returns the
        // view itself, so the loop ends at once.
        while (v.getRootView() != null && v != v.getRootView()) {
            v = v.getRootView();
        }
        return v;
    }
    /**
     * Ids need not be unique, so every matching view is returned, in depth-first order.
     */
    static public List findViewsById(View root, int id) {
        List instances = new ArrayList();
        collectById(root, id, instances);
        return instances;
    }

    static private List collectById(View v, int id, List instances) {
        if (v.getId() == id) {
            instances.add(v);
        }
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); ++i) {
                collectById(vg.getChildAt(i), id, instances);
            }
        }
        return instances;
    }

    /**
     * Recursively snapshots a view and all its descendants: screen position from
     * getLocationOnScreen, measured size, visibility, alpha, focus and enabled state.
     */
    static public ViewNode buildViewNode(View child, Set hideIds) {
        ViewNode node = new ViewNode();
        node.setClassName(child.getClass().toString());
        node.setVisibility(child.getVisibility());
        int[] location = new int[2];
        child.getLocationOnScreen(location);
        node.setX(location[0]);
        node.setY(location[1]);
        node.setHeight(child.getMeasuredHeight());
        node.setWidth(child.getMeasuredWidth());
        node.setContentDescription(child.getContentDescription());
        node.setId(child.getId());

        // Below API 14, alpha is recorded as fully opaque.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            node.setAlpha(child.getAlpha());
        } else {
            node.setAlpha(1.0f);
        }

        node.setFocusable(child.isFocusable());
        node.setEnabled(child.isEnabled());

        if (child instanceof TextView) {
            TextView tv = (TextView) child;
            // Only a TextView's own id is checked, so a hidden container does not mask its
            // children; masked text is always five asterisks whatever its real length.
            if (hideIds.contains(child.getId())) {
                node.setText("*****");
            } else {
                node.setText(tv.getText());
            }
        }
        if (child instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) child;
            for (int i = 0; i < vg.getChildCount(); ++i) {
                node.addChild(buildViewNode(vg.getChildAt(i), hideIds));
            }
        }
        return node;
    }


    /**
     * Returns the Activity of the last root view whose context is one, or null if none or the
     * array is empty. From API 24 an activity's root view has a context of its own; the activity
     * is then found under the context of the window's content view.
     */
    static public Activity findActivity(View[] rootViews) {
        Activity result = null;
        if (rootViews != null && rootViews.length != 0) {
            for (View v : rootViews) {
                View content = v.findViewById(android.R.id.content);
                Context context = content != null ? content.getContext() : v.getContext();
                // Unwraps ContextWrapper layers until an Activity or a non-wrapper context is
                // reached; a root whose context is not an Activity leaves result unchanged.
                while (context instanceof ContextWrapper && !(context instanceof Activity)) {
                    context = ((ContextWrapper) context).getBaseContext();
                }
                if (context instanceof Activity) {
                    result = (Activity) context;
                }
            }
        }
        return result;
    }

}
