/*
 * Request codes passed to startActivityForResult; distinct values let onActivityResult tell which
 * launched screen is returning.
 */
package com.ralrizo.android.util;

public abstract class Defs {

    // Activity request codes
    public static final int ARC_FOLDER_SELECTION = 101;
    public static final int ARC_PRIVATE_KEY_SELECTION = 102;
    public static final int ARC_CERTIFICATE_INFO = 103;
    public static final int ARC_ARCHIVE_EXPLORER = 104;
    public static final int ARC_ARCHIVE_INFO = 105;

}
