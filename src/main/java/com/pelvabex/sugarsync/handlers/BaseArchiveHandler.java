/*
 * Shared base for archive action handlers: it keeps the host activity, a service registry fetched
 * once at construction, and a list of ChangeEvent items collected through addItem before the
 * handler is started. Subclasses read these fields and may override addItem and setParameter.
 */
package com.pelvabex.sugarsync.handlers;

import java.util.ArrayList;

import androidx.fragment.app.FragmentActivity;
import app.config.records.ChangeEvent;
import com.pelvabex.sugarsync.cache.ServiceRegistry;

abstract class BaseArchiveHandler implements HandlerFactory.ActionHandler {
    protected FragmentActivity activity;
    protected ArrayList<ChangeEvent> archives;
    protected ServiceRegistry services;

    BaseArchiveHandler(FragmentActivity activity) {
        this.activity = activity;
        this.services = getServiceLocator();
        this.archives = new ArrayList<ChangeEvent>();
    }

    @Override
    public void setActivity(FragmentActivity activity) {
        this.activity = activity;
    }

    protected ServiceRegistry getServiceLocator() {
        return ServiceRegistry.instance;
    }

    @Override
    public void addItem(Object item) {
        // Null passes this check and is stored as a null entry, while any other type that is not a
        // ChangeEvent throws.
        if (item != null && !(item instanceof ChangeEvent)) {
            throw new RuntimeException("The type of the element is not supported");
        }
        archives.add((ChangeEvent)item);
    }

    @Override
    public void setParameter(String key, Object value) {
    }
}
