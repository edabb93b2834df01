/*
 * Checks that GeneralExtensionUtil classifies file names by their last extension, ignoring case,
 * and maps extensions to MIME types: an exact type for some, a family wildcard for others, and
 * null for unknown ones.
 */
package com.pelvabex.app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GeneralExtensionUtilTest {
    private final GeneralExtensionUtil util = new GeneralExtensionUtil();

    @Test
    public void typeFlagsComeFromTheLastExtension() {
        assertTrue(util.isVideo("clip.MP4"));
        assertTrue(util.isStreamableVideo("clip.mp4"));
        assertTrue(util.isProtectedAudio("song.m4p"));
        assertFalse(util.isStreamableAudio("song.m4p"));
        // Only the final extension counts, so the .tar before .jpeg is ignored; getExtension
        // returns that extension in lower case, or an empty string when the name has no dot.
        assertTrue(util.isJPEG("archive.tar.jpeg"));
        assertFalse(util.isImage("readme"));
        assertEquals("gz", util.getExtension("a.TAR.GZ"));
        assertEquals("", util.getExtension("name"));
    }

    @Test
    public void mimeTypesFollowTheExtensionRules() {
        assertEquals("application/msword", util.getMimeType("A.DOC"));
        assertEquals("audio/mpeg", util.getMimeType("song.mp3"));
        assertEquals("audio/*", util.getMimeType("sound.wav"));
        assertEquals("image/*", util.getMimeType("icon.png"));
        assertEquals("text/plain", util.getMimeType("trace.log"));
        assertNull(util.getMimeType("data.bin"));
        assertTrue(util.forceWebViewType("text/html"));
        assertFalse(util.forceWebViewType("application/pdf"));
    }
}
