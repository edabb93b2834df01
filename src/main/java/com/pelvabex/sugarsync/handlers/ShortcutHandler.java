/*
 * Adds (code 301) or removes (code 300) the "shortcut" membership on one or more archives and
 * saves each through the service. start handles a single archive with executeFor; with several,
 * execute processes one archive per call through the tracker. Each save result posts
 * ShortcutHandler.run to the UI thread, and run calls execute again, so the archives are handled
 * one after another until the tracker stops or is cancelled. Only adding shows a closing toast,
 * singular or plural by archive count.
 */
package com.pelvabex.sugarsync.handlers;

import android.app.Activity;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import app.log.Logger;
import app.net.session.NoOpResultListener;
import app.net.session.ResultListener;
import app.config.AppSession;
import app.config.records.ChangeEvent;
import app.datastore.model.DatastoreObject;
import app.datastore.model.ObjectFactory;
import app.datastore.model.RecordContainer;
import app.datastore.model.VectorMembership;
import app.tables.Record;
import app.tables.RecordException;
import app.tables.StringValue;
import com.pelvabex.app.android.Analytics;
import com.pelvabex.sugarsync.R;

class ShortcutHandler extends BaseArchiveHandler implements Runnable
{
    private interface ShortcutStep
    {
        public void execute();
        public void executeFor(ChangeEvent archive);
    }

    private class ShortcutAddHandler extends NoOpResultListener implements ShortcutStep
    {
        /**
         * Adds the "shortcut" membership keyed by the user's shortcuts path; if that fails it is
         * only logged, and the item is still saved by the caller.
         */
        private void addShortcut(ChangeEvent archive) {
            DatastoreObject info = archive.getItem();
            String key = ObjectFactory.getShortcutsPath(AppSession.getUserId());
            try {
                info.addMembership(new StringValue(key), "shortcut", true);
            } catch (RecordException e) {
                services.logger.error("Fail to add shortcut membership", e);
            }
        }

        private void showMessage() {
            Activity a = ShortcutHandler.this.activity;
            int messageId = (archives.size() == 1) ? 
                            R.string.shortcut_create_message : 
                            R.string.shortcuts_create_message;
            Toast.makeText(a, messageId, Toast.LENGTH_LONG).show();            
        }
        
        public void execute() {
            // With a single archive, reaching execute means its save finished, so only the message
            // remains. With several, it advances to the next archive and saves it, or shows the
            // message once the tracker is done or cancelled.
            if (archives.size() == 1) {
                showMessage();
            } else if (!tracker.isCancelled() && tracker.advance()) {
                ChangeEvent archive = archives.get(tracker.getCurrentProgress());
                addShortcut(archive);
                AppSession.getInstance().getService().handleMessage(archive.getItem(), this);
            } else {
                showMessage();
            }
        }

        @Override
        public void onFailure(long code) {
            // Math.max keeps the lookup index at 0 or above. A single archive ends silently on
            // failure, while several continue with the next archive.
            Logger.getInstance().warn("Error " + code + "  while add shortcut = " + archives.get(Math.max(tracker.getCurrentProgress(), 0)).getDsid());
            if (archives.size() != 1) {
                activity.runOnUiThread(ShortcutHandler.this);
            }
        }

        /**
         * The single-archive path saves directly without advancing the tracker; its successful
         * save leads back through run to execute, which shows the message.
         */
        public void executeFor(ChangeEvent archive) {
            addShortcut(archive);
            AppSession.getInstance().getService().handleMessage(archive.getItem(), this); 
        }

        @Override
        public void onObjectSaved(Record rcrd) {
            Analytics.logEvent("ShortcutAdd");
            activity.runOnUiThread(ShortcutHandler.this);            
        }        
    }
        
    private class ShortcutRemoveHandler extends NoOpResultListener implements ShortcutStep
    {        
        /**
         * Marks an existing, not yet removed shortcut membership as removed and stores a copy with
         * the single-entry flag cleared under the qualified shortcuts key. The item is saved
         * whether or not such a membership was found. Record errors are logged and the chain
         * resumes through run.
         */
        private void removeShortcut(ChangeEvent archive, ResultListener listener) {
            try {
                DatastoreObject info = archive.getItem();
                RecordContainer schema = info.getMembershipVector();
                if (schema != null) {
                    VectorMembership field = info.findMembershipByName("shortcut", true);
                    if (field != null && !field.isRemoved()) {
                        field.setRemoved(Boolean.TRUE);
                        VectorMembership prev = field.copy();
                        // getSingleEntry() returns a Boolean here; the null check avoids unboxing null.
                        if (prev.getSingleEntry() != null && prev.getSingleEntry()) {
                            prev.setSingleEntry(Boolean.FALSE);
                        }
                        String key = ObjectFactory.getShortcutsPath(AppSession.getUserId());
                        String filter = RecordContainer.qualifyKey(new StringValue(key), "shortcut", false);
                        schema.putEntry(filter, prev);
                    }
                }
                // A null listener falls back to this step, so results still reach onFailure and
                // onObjectSaved.
                AppSession.getInstance().getService().handleMessage(info, listener != null ? listener : this);
            } catch (RecordException e) {
                services.logger.error("Fail to delete shortcut", e);
                activity.runOnUiThread(ShortcutHandler.this);
            }
        }

        private void removeCurrent() {
            removeShortcut(archives.get(tracker.getCurrentProgress()), this);
        }
        
        public void execute() {
            // Nothing happens once the tracker is cancelled or exhausted, so removal ends without
            // a message.
            if (!tracker.isCancelled() && tracker.advance()) {
                removeCurrent();
            }                      
        }        

        @Override
        public void onFailure(long code) {
            Logger.getInstance().warn("Error " + code + "  while remove shortcut = " + archives.get(tracker.getCurrentProgress()).getDsid());
            activity.runOnUiThread(ShortcutHandler.this);           
        }

        public void executeFor(ChangeEvent archive) {
            // Ignores the given archive and goes through the tracker, so a single archive is
            // advanced to like any other.
            execute();           
        }

        @Override
        public void onObjectSaved(Record rcrd) {
            Analytics.logEvent("ShortcutRemove");
            activity.runOnUiThread(ShortcutHandler.this);           
        }
    }
    
    /**
     * Progress source over archives; its current progress indexes the archive being processed.
     */
    private ArrayProgressSource tracker;
    private ShortcutStep handler;

    /**
     * Any other action code leaves handler null.
     */
    ShortcutHandler(FragmentActivity activity, int actionCode) {
        super(activity);
        tracker = new ArrayProgressSource(archives, activity);
        switch (actionCode) {
            case 301: 
                 handler = new ShortcutAddHandler(); 
                 break;
            case 300:
                 handler = new ShortcutRemoveHandler();
                 break;
        }
    }

    @Override
    public void start() {
        if (archives.size() == 1) {
            handler.executeFor(archives.get(0));
        } else {
            handler.execute();
        }
    }
    
    /**
     * UI-thread re-entry point posted after each save result, which continues with the next
     * archive.
     */
    public void run() {
        handler.execute();
    }
}
