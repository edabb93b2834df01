/*
 * Adds or removes the shortcut membership of each record in the inherited array, saving each
 * changed record through the session, one record at a time. The constructor picks AddControl or
 * RemoveControl by id, and execute starts the first step. Each save response, and each error
 * except when adding a single record, posts this handler to the UI thread, where run calls
 * handleMultipleShortcuts for the next step. A ProgressInterfaceHelper over the same array decides
 * through nextStep, getIndex and isCanceled which record comes next and when to stop. Adding ends
 * with a toast; removing ends without a message.
 */
package com.pelvabex.sugarsync.elementhandler;

import androidx.fragment.app.FragmentActivity;
import android.util.Log;
import android.widget.Toast;

import com.pelvabex.app.SessionManager;
import com.pelvabex.app.android.TestBridge;
import com.pelvabex.app.recordwrapper.BBRecord;
import com.pelvabex.datastore.recordwrapper.DatastoreObjectRecord;
import com.pelvabex.datastore.recordwrapper.Metadata;
import com.pelvabex.datastore.recordwrapper.RefVectorMembershipRecord;
import com.pelvabex.datastore.recordwrapper.VectorMembershipMapRecord;
import com.pelvabex.log.Logger;
import com.pelvabex.net.BasicVolumeListener;
import com.pelvabex.net.VolumeListener;
import com.pelvabex.record.Path;
import com.pelvabex.record.Record;
import com.pelvabex.record.RecordException;
import com.pelvabex.record.UnsignedLong;
import com.pelvabex.sugarsync.R;

/**
 * Handler for shortcuts operations.
 */
class ShortcutHandler extends RecordHandler implements Runnable {

    /**
     * handleOneShortcut starts a run on a single record, and handleMultipleShortcuts performs the
     * next step; run calls the latter after every completed save.
     */
    private interface Control {
        void handleOneShortcut(final BBRecord rec);

        void handleMultipleShortcuts();
    }

    private class AddControl extends BasicVolumeListener implements Control {

        public void handleOneShortcut(final BBRecord rec) {
            addShortcutMembership(rec);
            SessionManager.getInstance().getSession().saveObject(rec.getDatastoreObject(), this);
        }

        public void handleMultipleShortcuts() {
            // A single record is done once its save returns, so this path only shows the toast.
            // With several records, each call saves the record at the helper's new index, and the
            // toast appears once nextStep returns false or the helper is canceled.
            if (array.size() == 1) {
                showToastMessage();
            } else if (!helper.isCanceled() && helper.nextStep()) {
                BBRecord curRec = array.get(helper.getIndex());
                addShortcutMembership(curRec);
                SessionManager.getInstance().getSession().saveObject(curRec.getDatastoreObject(), this);
            } else {
                showToastMessage();
            }
        }

        protected void showToastMessage() {
            // The singular message is shown for exactly one record, the plural one otherwise.
            Toast.makeText(activity, array.size() == 1 ? R.string.shortcut_create_message : R.string.shortcuts_create_message, Toast.LENGTH_LONG).show();
        }

        private void addShortcutMembership(BBRecord rec) {
            DatastoreObjectRecord dR = rec.getDatastoreObject();


            String path = Metadata.getShortcutPath(SessionManager.getUserId());
            try {
                VectorMembershipMapRecord vmMap = dR.getVectorMembershipWrapper();
                RefVectorMembershipRecord refV = vmMap.findMemberhsip("shortcut");
                // A record with no shortcut membership gets a new one under the key "shortcut",
                // with rank 0, single-entry set and the creation time in Unix seconds. An existing
                // membership is revived instead: its removed flag is cleared, it is marked orphan
                // and its time is refreshed.
                if (refV == null) {
                    refV = new RefVectorMembershipRecord();
                    refV.setRank(new UnsignedLong(0L));
                    refV.setVMName("shortcut");
                    refV.setVMPath(new Path(path));
                    refV.setDateCreated(System.currentTimeMillis() / 1000);
                    refV.setSingleEntry(Boolean.TRUE);
                    vmMap.addMembership("shortcut", refV);
                }
                else {
                    refV.setRemoved(Boolean.FALSE);
                    refV.setOrphan(Boolean.TRUE);
                    refV.setDateCreated(System.currentTimeMillis() / 1000);
                }
            } catch (RecordException e) {
                // The exception is only logged; the caller still saves the record, unchanged or
                // partly changed.
                Log.e("ShortcutHandler.changeMembershipInRecord exception = ", e.toString());
                e.printStackTrace();
            }
        }

        @Override
        public void sendSaveObjectResponse(Record rc) {
            TestBridge.onFlurryEvent("ShortcutAdd");
            // On the UI thread, run calls handleMultipleShortcuts, which either shows the toast or
            // saves the next record.
            activity.runOnUiThread(ShortcutHandler.this);
        }

        @Override
        public void sendError(final long code) {
            // max clamps a negative helper index to 0 so that the lookup for the log stays inside
            // the array.
            Logger.getInstance().error("Error " + code + "  while add shortcut = " + array.get(Math.max(helper.getIndex(), 0)).getPath());
            // a single item has no next item, and a rerun would show the created message
            if (array.size() != 1)
                activity.runOnUiThread(ShortcutHandler.this);
        }
    }

    private class RemoveControl extends BasicVolumeListener implements Control {

        public void handleOneShortcut(BBRecord rec) {
            // rec is ignored; the helper's index picks the record, so a single record goes through
            // the same stepping as several.
            handleMultipleShortcuts();
        }

        public void handleMultipleShortcuts() {
            // Once the helper is canceled or has no further step, the run ends without any
            // message.
            if (!helper.isCanceled() && helper.nextStep())
                removeShortcut();
        }

        private void removeShortcut() {
            BBRecord curRec = array.get(helper.getIndex());
            deleteShortcut(curRec, this);
        }

        @Override
        public void sendSaveObjectResponse(Record rc) {
            TestBridge.onFlurryEvent("ShortcutRemove");
            activity.runOnUiThread(ShortcutHandler.this);
        }

        @Override
        public void sendError(final long code) {
            Logger.getInstance().error("Error " + code + "  while remove shortcut = " + array.get(helper.getIndex()).getPath());
            // An error still moves on to the next record.
            activity.runOnUiThread(ShortcutHandler.this);
        }


        private void deleteShortcut(BBRecord rec, VolumeListener listener) {
            try {
                DatastoreObjectRecord dR = rec.getDatastoreObject();

                VectorMembershipMapRecord vmMap = dR.getVectorMembershipWrapper();

                if (vmMap != null) {
                    RefVectorMembershipRecord refV = vmMap.findMemberhsip("shortcut");
                    // The active membership is marked removed and kept, and a clone with
                    // single-entry cleared is added under the key built from the user's shortcut
                    // path, so the map then holds both entries.
                    if (refV != null && !refV.isRemoved()) {
                        refV.setRemoved(Boolean.TRUE);
                        RefVectorMembershipRecord newRefV = refV.cloneMembership();
                        if (newRefV.getSingleEntry() != null && newRefV.getSingleEntry()) {
                            newRefV.setSingleEntry(Boolean.FALSE);
                        }
                        String shortcutPath = Metadata.getShortcutPath(SessionManager.getUserId());
                        String key = VectorMembershipMapRecord.getKey(new Path(shortcutPath), "shortcut", false);
                        vmMap.addMembership(key, newRefV);
                    }
                }
                // The record is saved whether or not a membership changed, so every step that gets
                // this far issues a save and waits on its listener.
                SessionManager.getInstance().getSession().saveObject(dR, listener != null ? listener : this);
            } catch (RecordException e) {
                Log.e("ShortcutsManager.deleteShortcut exception = ", e.toString());
                e.printStackTrace();
                // A failure while editing skips the save but still posts the next step.
                activity.runOnUiThread(ShortcutHandler.this);
            }
        }
    }

    /**
     * Built over the same array the records come from, so its index addresses array directly.
     */
    private ProgressInterfaceHelper helper;
    private Control control;

    /**
     * Id 300 selects removal and 301 selects adding; any other id leaves control null.
     */
    public ShortcutHandler(FragmentActivity activity, int id) {
        super(activity);
        helper = new ProgressInterfaceHelper(array, activity);
        switch (id) {
            case 300:
                control = new RemoveControl();
                break;
            case 301:
                control = new AddControl();
                break;
        }
    }

    @Override
    public void execute() {
        // Exactly one record goes through handleOneShortcut; any other count, including zero, goes
        // straight to the helper-driven step.
        if (array.size() == 1)
            control.handleOneShortcut(array.get(0));
        else
            control.handleMultipleShortcuts();
    }

    /**
     * Runs after each save response or error and advances the run by one record.
     */
    public void run() {// Execute this runnable in UI thread
        control.handleMultipleShortcuts();
    }
}
