/*
 * Records a view's alpha at construction and reapplies it on restore; it also holds static string
 * helpers for joining, URL decoding, hex encoding and email checks.
 */
package com.lanviza.capture;

import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;

public class ViewAlphaRestorer implements Restorable {

    private float savedAlpha;

    private View view;

    /**
     * Leaves view null, so restore needs the View constructor.
     */
    public ViewAlphaRestorer() {}

    public ViewAlphaRestorer(View viewToHide) {
        view = viewToHide;
        savedAlpha = view.getAlpha();
    }

    @Override
    public final void restore() {
        view.setAlpha(savedAlpha);
    }

    /**
     * Joins with commas and no spaces; an empty list gives an empty string, and a non-String
     * element throws ClassCastException.
     */
    public static String join(List list) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (String s : (List<String>) list) {
            if (!first) sb.append(',');
            sb.append(s);
            first = false;
        }
        return sb.toString();
    }

    private static String joinArray(String[] array) {
        return join(Arrays.asList(array));
    }

    private static String urlEncode(String s) {
        String encoded = null;
        try {
            encoded = URLEncoder.encode(s, "UTF-8");
        } catch (Throwable ignored) { }
        return encoded;
    }

    public static String urlDecode(String s) {
        try {
            // Turns \xHH escapes into %HH before decoding as UTF-8, so a\x41b becomes aAb; '+'
            // becomes a space, and a malformed escape returns the input unchanged.
            return URLDecoder.decode(s.replaceAll("\\\\x([0-9a-fA-F][0-9a-fA-F])", "%$1"), "UTF-8");          
        } catch (Exception e) {
            return s;
        }
    }

    /**
     * Adding 0x100 forces a leading digit that substring drops, giving two lowercase digits per
     * byte: 0x0A gives 10a, then 0a.
     */
    public static String toHex(byte[] bytes) {
        StringBuffer hexString = new StringBuffer();
        for (int i=0;i<bytes.length;i++) {
            hexString.append(Integer.toString(( bytes[i] & 0xff ) + 0x100, 16).substring(1));
        }
        return hexString.toString();
    }

    private static String joinObjects(List list) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (Object o : list) {
            if (!first) sb.append(',');
            first = false;
            sb.append(o);
        }
        return sb.toString();
    }

    public static boolean isEmail(CharSequence target) {
        // Null or empty input gives false; otherwise the platform email pattern must match the
        // whole sequence.
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }
}
