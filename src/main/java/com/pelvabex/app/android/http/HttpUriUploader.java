/*
 * Lets the uploader send content from an Android content Uri, read through a ContentResolver, or
 * from a UriFile that it opens directly. createBody and getSourceLength replace the base class's
 * file-path reading, and the Uri's string form only stands in as the path for display. A file
 * name, a resolver for the Uri case, and a length must all be set first; otherwise startTransfer
 * throws a RuntimeException before any network request. The UriFile constructor supplies both the
 * name and the size itself.
 */
package com.pelvabex.app.android.http;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import app.storage.uri.UriFile;

import java.io.IOException;

/**
 * Upload backend for content given by a Uri or a UriFile
 */
public class HttpUriUploader extends HttpFileUploader {

    /**
     * Each constructor sets exactly one of uri and source; createBody prefers source.
     */
    private Uri uri;
    private ContentResolver contentResolver;
    /**
     * Boxed so that a missing size can be told apart from zero in startTransfer.
     */
    private Long sourceLength;
    private UriFile source;

    public HttpUriUploader(Uri uri, String parent, TransferListener listener) {
        super(uri.toString(), parent, listener);
        this.uri = uri;
    }

    public HttpUriUploader(UriFile file, String parent, TransferListener listener) {
        super(file.toString(), parent, listener);
        fileName = file.getName();
        source = file;
        sourceLength = file.getSize();
    }

    public void setContext(Context context) {
        contentResolver = context.getContentResolver();
    }
    /**
     * Also replaces a size taken from the UriFile.
     */
    public void setSourceLength(long length) {
        sourceLength = length;
    }

    @Override
    public void startTransfer() {
        if (fileName == null) {
            throw new RuntimeException("HTTPUriUploader supports only uploading elements with custom file name, you should provide it before uploading");
        }
        if (contentResolver == null && source == null ) {
            throw new RuntimeException("For obtain data from the uri HTTPUriUploader need access to the resolver, use setContext before uploading, or use constructor with UriFile");
        }
        if (sourceLength == null) {
            throw new RuntimeException("For correct work HTTPUriUploader need to know the data size, use setSourceLength before uploading");
        }
        super.startTransfer();
    }

    @Override
    protected boolean isSourceEmpty() {
        // Reports an empty source only when neither a Uri nor a UriFile was given.
        return uri == null && source == null;
    }

    @Override
    protected UploadEntity createBody(long can, InactivityTimer inactivityTimer) throws IOException {
        if (source != null) {
            return new UploadEntity(source.openInputStream(), can, inactivityTimer);
        } else {
            // The descriptor is opened read-only; AutoCloseInputStream closes it when the stream
            // is closed, which UploadEntity.writeTo does once the body has been sent.
            ParcelFileDescriptor input = contentResolver.openFileDescriptor(uri, "r");
            ParcelFileDescriptor.AutoCloseInputStream stream = new ParcelFileDescriptor.AutoCloseInputStream(input);
            return new UploadEntity(stream, can, inactivityTimer);
        }
    }

    @Override
    protected long getSourceLength() {
        // The unboxing cannot hit null here, because startTransfer refuses to start while
        // sourceLength is null.
        return sourceLength;
    }

}
