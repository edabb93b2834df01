/*
 * Builds an upload transfer whose displayName is the collection and whose fileName joins the user
 * id and the source with a colon. For example, user u1 and /a/b.jpg give u1:/a/b.jpg.
 */
package com.pelvabex.sugarsync.handlers;

import android.net.Uri;

import app.mobile.sync.UploadTransfer;
import com.pelvabex.app.android.http.FileTransfer;

import java.io.File;

class UploadSource extends UploadTransfer {

    UploadSource(String userId, File file, String collection) {
        this(null, userId, file, collection);
    }

    UploadSource(FileTransfer ft, String userId, File file, String collection) {
        super(ft);
        this.displayName = collection;
        fileName = userId + ":" + file.getAbsolutePath();
    }

    /**
     * Uri sources use uri.toString() in place of a path.
     */
    UploadSource(FileTransfer ft, String userId, Uri uri, String collection) {
        super(ft);
        this.displayName = collection;
        fileName = userId + ":" + uri.toString();
    }

}
