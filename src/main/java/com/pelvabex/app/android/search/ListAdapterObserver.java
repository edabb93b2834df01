package com.pelvabex.app.android.search;

import android.view.View;
import android.view.ViewGroup;

import app.config.records.ChangeEvent;

public interface ListAdapterObserver {
    /**
     * This method is called after new data become available
     */
    void onDataChanged();

    /**
     * This method is called before an item is added to the collection
     * @param item item being added
     */
    void onItemAdding(ChangeEvent item);

    /**
     * getView delegates here with the adapter's position. The position indexes the list that
     * getCount reports.
     */
    View createView(int position, View convertView, ViewGroup parent);
}
