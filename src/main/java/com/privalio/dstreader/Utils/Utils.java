package com.privalio.dstreader.Utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.widget.Toast;

import com.privalio.dstreader.constants.ICommonConstants;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

/**
 * Small helpers shared by the screens: fonts from assets, toasts, and the files the viewer saves
 * and reads.
 */
public class Utils {

    /**
     * Typefaces already loaded, by asset path, so each font file is read once.
     */
    private static final HashMap<String, Typeface> typefaces = new HashMap<String, Typeface>();

    /**
     * Synchronized on the cache so threads never load one font twice; entries are kept for the
     * life of the process.
     */
    public static Typeface getTypeface(Context context, String assetPath) {
        synchronized (typefaces) {
            Typeface typeface = typefaces.get(assetPath);
            if (typeface == null) {
                // createFromAsset throws a RuntimeException for a missing asset, and nothing is
                // cached then.
                typeface = Typeface.createFromAsset(context.getAssets(), assetPath);
                typefaces.put(assetPath, typeface);
            }
            return typeface;
        }
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Saves the bitmap as a PNG named after fileName in the app's folder on external storage.
     *
     * @return the saved file's absolute path, or null if it could not be written
     */
    public static String saveBitmap(Context context, Bitmap bitmap, String fileName) {
        File folder = new File(context.getExternalFilesDir(null), ICommonConstants.SDCARD_FOLDER_NAME);
        // The result is ignored; if the folder cannot be made, opening the stream throws and null
        // is returned.
        folder.mkdirs();
        // ".png" is appended, and a file of the same name is overwritten.
        File file = new File(folder, fileName + ".png");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            return file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Closed in every case; an IOException from close is only logged, and the path is
            // still returned.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static Bitmap getfileToBitmap(String filePath) {
        // decodeFile returns null when the file is missing or cannot be decoded.
        return BitmapFactory.decodeFile(filePath);
    }

    /**
     * Reads the whole file into memory and throws IOException when it is missing or unreadable.
     */
    public static byte[] readFile(String filePath) throws IOException {
        return FileUtils.readFileToByteArray(new File(filePath));
    }
}
