package com.pelvabex.app.util;

import com.pelvabex.app.recordwrapper.BBFolderRecord;

/* Receives the outcome of cover image downloads
for folder records */
public interface CoverImageDownloadListener {
    void coverImageAvailable(BBFolderRecord folder);
    void coverImageError(BBFolderRecord folder);
}
