/*
 * The contract for any source that can list its pinned items and its visible items.
 */
package com.pelvabex.app.android.search;

import app.config.records.ChangeEvent;

import java.util.Vector;

public interface ItemSource {
    Vector<ChangeEvent> getPinnedItems();

    Vector<ChangeEvent> getVisibleItems(boolean showVersions);
}
