/*
 * Opens a details screen for one record. Contacts get the ContactInfo activity and every other
 * record gets the InfoPanel. In both cases the record is handed over through the shared
 * SugarSyncDataExchange instance rather than the Intent.
 */
package com.pelvabex.sugarsync.elementhandler;

import android.app.Activity;
import android.content.Intent;

import com.pelvabex.app.android.SugarSyncDataExchange;
import com.pelvabex.app.android.TestBridge;
import com.pelvabex.app.recordwrapper.BBContactRecord;
import com.pelvabex.app.recordwrapper.BBRecord;
import com.pelvabex.sugarsync.activity.ContactInfo;
import com.pelvabex.sugarsync.activity.InfoPanel;

/**
 * Handler for show details action.
 */
class ShowDetailsHandler implements ElementHandlerFactory.ElementHandler {

    private BBRecord instance;
    private Activity activity;
    private Integer requestCodeForResult = null;

    public ShowDetailsHandler(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void addElement(Object el) {
        // Elements that are not BBRecords are ignored, which leaves instance unchanged and
        // possibly null.
        if (el instanceof BBRecord) {
            instance = (BBRecord) el;
        }
    }

    @Override
    public void addExtra(String name, Object value) {
        // The value must be an Integer or null, because it is cast without a check.
        if (name.equals("start_for_result")) {
            requestCodeForResult = (Integer) value;
        }
    }

    @Override
    public void execute() {
        if (instance instanceof BBContactRecord) {
            Intent i = new Intent(activity, ContactInfo.class);
            TestBridge.onFlurryEvent("ViewContactDetails");
            SugarSyncDataExchange.getInstance().setRecord(instance);
            activity.startActivity(i);
        } else {
            SugarSyncDataExchange.getInstance().setRecord(instance);
            // Folders and other records open the panel with different mode values. Here activity
            // must be a FragmentActivity and instance must be non-null, because of the cast and
            // the isFolder call.
            InfoPanel.show((androidx.fragment.app.FragmentActivity) activity, instance.isFolder() ? 0 : 3);
        }
    }
}
