/*
 * Decides whether two image files hold the same photo by comparing a fixed set of EXIF attributes.
 * Equal File objects match at once, and files of different length never match. Otherwise every
 * listed tag must be equal, with a missing tag read as an empty string, so two files both lacking
 * a tag still agree on it.
 */
package com.pelvabex.sugarsync.contentsync;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.media.ExifInterface;

import java.io.File;
import java.io.IOException;

/**  
 * Compare 2 images using Exif
 * Requires API level 5
 */
@TargetApi(5)
class ExifComparator {
    static {
        try {
            // Loading ExifInterface here makes a missing class fail class initialisation instead
            // of a later call.
            Class.forName("android.media.ExifInterface");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    
    private static final String[] exifTags = new String[] {
            ExifInterface.TAG_DATETIME,
            ExifInterface.TAG_IMAGE_WIDTH,
            ExifInterface.TAG_IMAGE_LENGTH,
            ExifInterface.TAG_MODEL,
            ExifInterface.TAG_FLASH,
            ExifInterface.TAG_ORIENTATION,
            ExifInterface.TAG_WHITE_BALANCE};
    
    //Get tag from ExifInterface and return an empty string if the tag is null
    @SuppressLint("NewApi")
    private String getAttributeOrEmpty(ExifInterface exif, String tag) {
        String s = exif.getAttribute(tag);
        return s == null ? "" : s;
    } 
    
    @SuppressLint("NewApi") 
    boolean isSameExif(File file1, File file2) throws IOException {
        if(file1.equals(file2)) return true;
        // The length check avoids reading EXIF from files that cannot match.
        if(file1.length() != file2.length()) return false;
        ExifInterface exif1 = new ExifInterface(file1.getAbsolutePath());
        ExifInterface exif2 = new ExifInterface(file2.getAbsolutePath());
        for(String tag: exifTags) {
            String val1 = getAttributeOrEmpty(exif1, tag);
            String val2 = getAttributeOrEmpty(exif2, tag);
            if(!val1.equals(val2)) return false;
        }
        return true;
    }
}
