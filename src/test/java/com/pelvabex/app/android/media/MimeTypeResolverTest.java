/*
 * Checks MimeTypeResolver lookups by file name. Extension matching ignores case, AVI and MKV get
 * different category flags, and an unknown extension gets null. MIME strings follow the extension,
 * and isText accepts text/html and returns false for null.
 */
package com.pelvabex.app.android.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MimeTypeResolverTest {
    @Test
    public void videoContainersGetTheirFlagsAndTypes() {
        MimeTypeResolver resolver = MimeTypeResolver.getInstance();
        assertEquals(Integer.valueOf(17), resolver.getCategoryFlags("clip.AVI"));
        assertEquals(Integer.valueOf(1), resolver.getCategoryFlags("clip.mkv"));
        assertNull(resolver.getCategoryFlags("notes.txt2"));
        assertEquals("video/x-matroska", resolver.getString("clip.mkv"));
        assertEquals("image/jpeg", resolver.getString("photo.JPG"));
        assertTrue(resolver.isText("text/html"));
        assertFalse(resolver.isText(null));
    }
}
