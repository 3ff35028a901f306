package com.privalio.dstreader.customclasses;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.privalio.dstreader.Utils.Utils;
import com.privalio.dstreader.constants.ICommonConstants;

/**
 * TextView that always draws with the Gotham Light font from assets.
 */
public class GothamLightTextView extends TextView {
    public GothamLightTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        createFont(context);
    }

    public GothamLightTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        createFont(context);
    }

    public GothamLightTextView(Context context) {
        super(context);
        createFont(context);
    }

    /**
     * Called from every constructor so the font applies whether the view is built in code or
     * inflated from XML.
     */
    public void createFont(Context context) {
        this.setTypeface(Utils.getTypeface(context, ICommonConstants.FONT_GOTHAM_LIGHT));
    }
}
