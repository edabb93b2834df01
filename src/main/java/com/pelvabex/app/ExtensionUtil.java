/*
 * Platform-supplied classification of file names, with each query deciding from the name's
 * extension alone; implementations hold the type tables.
 */
package com.pelvabex.app;

/**
 * File types and mime types told from file name extensions.
 */
public interface ExtensionUtil {
    boolean isAudio(String filename);

    boolean isStreamableAudio(String filename);

    boolean isStreamableVideo(String filename);

    boolean isProtectedAudio(String filename);

    boolean isDocument(String filename);

    boolean isImage(String filename);

    boolean isJPEG(String filename);

    String getMimeType(String filename);

    String getExtension(String filename);
}
