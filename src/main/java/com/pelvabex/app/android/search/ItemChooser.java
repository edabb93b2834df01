/*
 * A folder loader built with no folder, offering name selection and a listener hook typed by an
 * empty nested interface.
 */
package com.pelvabex.app.android.search;

import app.folderlist.FolderLoader;

public class ItemChooser extends FolderLoader {
    protected ItemChooser() {
        super(null);
    }

    public boolean selectName(String targetName) {
        throw null;
    }

    public void setListener(ChooserListener listener) {
        throw null;
    }
    public static interface ChooserListener {

    }
}
