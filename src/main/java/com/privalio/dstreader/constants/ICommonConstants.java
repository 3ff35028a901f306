package com.privalio.dstreader.constants;

/**
 * Constant fields used widely in application
 */
public interface ICommonConstants {

    //Key for passing byte data in bundle
    String BYTE_DATA = "byte-data";

    //Key for passing color array in bundle
    String COLOR_ARRAY = "color-list";

    //Key for passing file path in bundle
    String FILE_PATH = "file-path";

    //Key for accessing Gotham Medium Font from assets folder
    String FONT_GOTHAM_MEDIUM = "fonts/Gotham-Medium.otf";

    //Folder name on external storage
    String SDCARD_FOLDER_NAME = "DSTFOLDER";

    //Key for accessing Gotham Light Font from assets folder
    String FONT_GOTHAM_LIGHT = "fonts/Gotham-Light.otf";

    //Key for accessing Gotham Black Font from assets folder
    String FONT_GOTHAM_BLACK = "fonts/Gotham-Black.otf";

    //Default DST file name
    String DEFAULT_FILE_NAME = "FAYA_Logo.dst";
}
