package com.lanviza.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One node of the captured view tree. It is a JSONObject so that it is written out as it is when
 * the view-tree event puts it in its data.
 */
public final class ViewNode extends JSONObject {

    /**
     * The same array object is stored under "children", so children added after the first show up
     * in the JSON too.
     */
    private final JSONArray children = new JSONArray();

    /**
     * Each setter replaces any earlier value under its key.
     */
    public final void setClassName(String className) {
        set("className", className);
    }

    public final void setVisibility(int visibility) {
        set("visibility", visibility);
    }

    public final void setX(int x) {
        set("x", x);
    }

    public final void setY(int y) {
        set("y", y);
    }

    public final void setWidth(int width) {
        set("width", width);
    }

    public final void setHeight(int height) {
        set("height", height);
    }

    /**
     * Stored as a String copy, so later changes to the view's text do not show up in the node.
     */
    public final void setContentDescription(CharSequence contentDescription) {
        set("contentDescription", contentDescription == null ? null : contentDescription.toString());
    }

    public final void setId(int id) {
        set("id", id);
    }

    /**
     * Widened to double for the JSON value; a NaN or infinite alpha is rejected by put.
     */
    public final void setAlpha(float alpha) {
        set("alpha", (double) alpha);
    }

    public final void setFocusable(boolean focusable) {
        set("focusable", focusable);
    }

    public final void setEnabled(boolean enabled) {
        set("enabled", enabled);
    }

    public final void setText(CharSequence text) {
        set("text", text == null ? null : text.toString());
    }

    public final void addChild(ViewNode child) {
        // The array goes in with the first child, so leaves carry no "children" key.
        if (children.length() == 0) {
            set("children", children);
        }
        children.put(child);
    }

    /**
     * A null value leaves the key out.
     */
    private void set(String key, Object value) {
        try {
            // put with a null value removes the key, so setting null after a value takes the
            // earlier value out.
            put(key, value);
        } catch (JSONException e) {
            // only a NaN or infinite alpha gets here; the key is left out
        }
    }
}
