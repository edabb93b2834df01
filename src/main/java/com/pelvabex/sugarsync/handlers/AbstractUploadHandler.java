/*
 * Base for upload action handlers: it keeps the activity and gathers File items into a shared
 * list. Parameters are ignored unless a subclass overrides setParameter.
 */
package com.pelvabex.sugarsync.handlers;

import java.io.File;
import java.util.ArrayList;

abstract class AbstractUploadHandler implements HandlerFactory.ActionHandler {

    protected androidx.fragment.app.FragmentActivity activity;
    protected ArrayList<File> files;

    AbstractUploadHandler(androidx.fragment.app.FragmentActivity activity) {
        this.activity = activity;
        this.files = new ArrayList<>();
    }

    @Override
    public void setParameter(String name, Object obj) {
        // parameters are ignored by default
    }

    @Override
    public void addItem(Object obj) {
        // Only File items are accepted. Anything else, null included, throws a RuntimeException
        // and leaves the list unchanged.
        if (obj instanceof File) {
            files.add((File) obj);
        } else {
            throw new RuntimeException("The type of the element is not supported");
        }
    }

}
