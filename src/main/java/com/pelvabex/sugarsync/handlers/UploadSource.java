package com.pelvabex.sugarsync.handlers;

import android.net.Uri;

import common.core.model.transfer.TransferItem;
import com.pelvabex.app.android.http.FileTransfer;

import java.io.File;

class UploadSource extends TransferItem {

    UploadSource(String userId, File file, String collection) {
        this(null, userId, file, collection);
    }

    UploadSource(FileTransfer ft, String userId, File file, String collection) {
        super(ft);
        this.collection = collection;
        key = userId + ":" + file.getAbsolutePath();
    }

    UploadSource(FileTransfer ft, String userId, Uri uri, String collection) {
        super(ft);
        this.collection = collection;
        key = userId + ":" + uri.toString();
    }

}
