/*
 * Decides whether two image files hold the same photo by comparing a fixed list of EXIF
 * attributes. A static initializer makes the class fail to initialize when ExifInterface cannot be
 * loaded.
 */
package com.pelvabex.sugarsync.photoupload;

import android.media.ExifInterface;

import java.io.File;
import java.io.IOException;

class ExifDataComparator {
    static {
        try {
            // fail early if ExifInterface is not available
            Class.forName("android.media.ExifInterface");
        } catch (Exception ex) {
            // Because this is thrown from a static initializer, the first use of the class fails
            // with an ExceptionInInitializerError.
            throw new RuntimeException(ex);
        }
    }
    
    private static final String[] ATTR_CHECKLIST = {
        ExifInterface.TAG_DATETIME,
        ExifInterface.TAG_IMAGE_WIDTH, 
        ExifInterface.TAG_IMAGE_LENGTH, 
        ExifInterface.TAG_MODEL,
        ExifInterface.TAG_FLASH,
        ExifInterface.TAG_ORIENTATION, 
        ExifInterface.TAG_WHITE_BALANCE
    };

    boolean imagesEqual(File one, File two) throws IOException {
        // Equal File objects count as the same image without reading either file.
        if (one.equals(two))
            return true;
        // The ExifInterface constructor throws IOException when a file cannot be read, and that
        // exception passes to the caller.
        ExifInterface ei1 = new ExifInterface(one.getAbsolutePath());
        ExifInterface ei2 = new ExifInterface(two.getAbsolutePath());
        for (String tag : ATTR_CHECKLIST) {
            String v1 = getAttributeSafe(ei1, tag);
            String v2 = getAttributeSafe(ei2, tag);
            // A missing tag reads as an empty string, so two images that both lack a tag match on
            // it. The first tag that differs returns false.
            if (!v1.equals(v2))
                return false;
        }
        return true;
    }
    
    private String getAttributeSafe(ExifInterface ei, String tag) {
        String r = ei.getAttribute(tag);
        if (r == null)
            r = "";
        return r;
    }
}
