/*
 * Holds a photo file with its date taken, its source type and a completion flag. Equality and
 * hashing use only the file.
 */
package com.pelvabex.sugarsync.photoupload;

import java.io.File;

class CameraPhoto {
    enum Type {
        CUSTOM,
        NATIVE;
    }
    
    private File file;
    private long dateTaken;
    private boolean complete;
    private Type type;
    
    CameraPhoto(File f, long dateTaken, Type type) {
        this.file = f;
        this.dateTaken = dateTaken;
        this.type = type;
    }
    
    public String toString() {
        return file.getAbsolutePath() + " : " + dateTaken;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof CameraPhoto))
            return false;
        CameraPhoto o = (CameraPhoto)other;
        // Two entries for the same file are equal even when their dates or types differ, which
        // keeps equals consistent with hashCode.
        return file.equals(o.file);
    }

    @Override
    public int hashCode() {
        return file.hashCode();
    }
    
    void setComplete() {
        complete = true;
    }
    
    boolean isComplete() {
        return complete;
    }
    
    File getFile() {
        return file;
    }
    
    Type getType() { return type; }
}
