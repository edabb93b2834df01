/*
 * Shows the user's contacts as a list on top of SugarSyncListView, with a ContactListViewHandler
 * supplying the data. Each cursor entry is wrapped as a BBContactRecord and cached in DBManager
 * under its user ID. An update removes the old row, re-inserts the record in sorted position and
 * requests its thumbnail. Tapping a row shows details, while the quick-action list offers edit,
 * delete and info, each a MenuItem2 that is also a Runnable run by onSelect. The bottom menu swaps
 * upload and new for an add-contact action that opens ContactEdit.
 */
package com.pelvabex.sugarsync.list;

import android.content.Intent;
import android.widget.ImageView;

import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.DBManager;
import com.pelvabex.app.android.SugarSyncDataExchange;
import com.pelvabex.app.android.handler.ContactListViewHandler;
import com.pelvabex.app.recordwrapper.BBContactRecord;
import com.pelvabex.app.recordwrapper.BBRecord;
import com.pelvabex.net.Cursor;
import com.pelvabex.sugarsync.MenuItem2;
import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.activity.ContactEdit;
import com.pelvabex.sugarsync.elementhandler.ElementHandlerFactory;
import com.pelvabex.sugarsync.view.BottomMenu;
import com.pelvabex.sugarsync.view.SortSelector;

import java.util.ArrayList;

/**
 * List view for contacts
 */
public class ContactListView extends SugarSyncListView {
    /**
     * Menu action: sort by first name a_z
     */
    public static final int SORT_BY_FIRST_NAME_A_Z = 100;

    /**
     * Menu action: sort by last name
     */
    public static final int SORT_BY_LAST_NAME = 101;

    /**
     * Bottom menu: add new contact
     */
    public static final int SUGAR_ADD_CONTACT_ID = 250;

    /**
     * Constructor
     */
    public ContactListView() {
        // The contact list has no base record, and the cast makes the null argument match the
        // BBRecord-taking constructor.
        super((BBRecord)null);
        handler = new ContactListViewHandler();
        titleResId = R.string.contacts;
    }

    // get default icon resource ID
    @Override
    public int getIconResID(BBRecord rec) {
        return R.drawable.ic_contact;
    }

    @Override
    protected boolean supportMultiSelection() {
        return false;
    }

    @Override
    protected String getEmptyListString() {
        return AndroidApp.getString(R.string.EmptyState_contacts);
    }

    @Override
    public void makeSelection(int position) {
        // A position of -1 means no row was chosen, so nothing happens.
        if(position != -1) {
            // Uses the same details control as ContactInfoAction, so tapping a row and choosing
            // info behave alike.
            ElementHandlerFactory.ElementHandler elementHandler = ElementHandlerFactory.createImpl(parentActivity, ElementHandlerFactory.SHOW_DETAILS_CONTROL);
            elementHandler.addElement(filesAdapter.getItem(position));
            elementHandler.execute();
        }
    }

    @Override
    public boolean hasQuickActions() {
        return true;
    }

    @Override
    public ArrayList<MenuItem2> loadChildren(String representation) {
        ArrayList<MenuItem2> actions = new ArrayList<MenuItem2>();
        // All three actions are built around this one record, looked up by the representation
        // string of the row whose quick actions were opened.
        BBRecord rec = filesAdapter.findElement(representation);
        actions.add(new ContactEditAction(rec));
        actions.add(new ContactDeleteAction(rec));
        actions.add(new ContactInfoAction(rec));
        return actions;
    }

    /**
     * The cast works because every MenuItem2 built in loadChildren also implements Runnable; any
     * other MenuItem2 passed here would throw ClassCastException.
     */
    @Override
    public void onSelect(MenuItem2 action) {
        ((Runnable)action).run();
    }

    @Override
    protected void setupBottomMenu(BottomMenu menu) {
        // The base menu is built first so that the upload and new actions exist before they are
        // removed.
        super.setupBottomMenu(menu);
        menu.removeAction(UPLOAD_BOTTOM_ID);
        menu.removeAction(NEW_BOTTOM_ID);
        // Its ID, 250, is handled in onBottomAction, which opens a blank contact editor.
        menu.addAction(SUGAR_ADD_CONTACT_ID, R.string.menu_small_add_contact, R.drawable.option_bt_add_contact);
    }

    @Override
    protected BBRecord getExpectedRecord(Cursor.CursorEntry entry) {
        BBContactRecord result = new BBContactRecord(entry.record);
        // Ensure that contact always exists in our hashtable
        if (result.getUserID() != null) {
            // Records without a user ID are returned but not cached; the cache key is the string
            // form of the ID.
            DBManager.getInstance().setContactRecord(result.getUserID().toString(), result);
        }
        return result;
    }

    @Override
    protected SortSelector createSortSelector(BBRecord rec) {
        SortSelector sortSelector = new SortSelector("contacts");
        sortSelector.setupSortModesForContacts();
        return sortSelector;
    }

    @Override
    public void cleanup() {
        super.cleanup();
    }

    @Override
    protected void updateAvailable(BBRecord newRec, int flagAvailable) {
        // The old row is removed whatever the flag is, so a flag of 1 means remove and re-add, and
        // any other value, for example 0, only removes the record.
        clearExisting(newRec);
        if(flagAvailable == 1) {
            insertSorted(newRec);
            // A thumbnail is requested only for contact records and only while the view is
            // attached to an activity; the result goes to filesAdapter at thumbSize.
            if (newRec instanceof BBContactRecord && parentActivity != null) {
                AndroidApp.getInstance().getExtraBitmap(newRec, thumbSize, filesAdapter);
            }
        }
    }

    @Override
    protected boolean setThumbImage(BBRecord oneRec, ImageView mainIcon) {
        // Only contact records get a decoded thumbnail; false leaves other records with their
        // default icon from getIconResID.
        if (oneRec instanceof BBContactRecord) {
            return decodeBitmap(oneRec, mainIcon);
        }
        return false;
    }

    @Override
    public void onBottomAction(int id) {
        switch(id) {
            case SUGAR_ADD_CONTACT_ID:
                Intent intent = new Intent(parentActivity,ContactEdit.class);
                // A type_extra of 0 opens the editor for a new contact, while ContactEditAction
                // passes 1 for an existing one.
                intent.putExtra("type_extra", 0);
                parentActivity.startActivity(intent);
                break;
            default:
                super.onBottomAction(id);
                break;
        }
    }

    private class ContactDeleteAction extends MenuItem2 implements Runnable {
        private BBRecord rec;
        public ContactDeleteAction(BBRecord rec) {
            this.rec = rec;
            overrideTitleRes = R.string.menu_delete;
            iconRes = R.drawable.option_delete_white;
            // All three quick actions use the same flags value of 2.
            flags = 2;
        }
        @Override
        public void run() {
            ElementHandlerFactory.ElementHandler elementHandler = ElementHandlerFactory.createImpl(parentActivity, ElementHandlerFactory.REMOVE_CONTACT_CONTROL);
            elementHandler.addElement(rec);
            elementHandler.execute();
        }
    }

    private class ContactInfoAction extends MenuItem2 implements Runnable {
        private BBRecord rec;
        public ContactInfoAction(BBRecord rec) {
            this.rec = rec;
            flags = 2;
            titleRes = R.string.menu_details;
            iconRes = R.drawable.ic_info_white;
            overrideTitleRes = R.string.option_info;
        }

        @Override
        public void run() {
            ElementHandlerFactory.ElementHandler elementHandler = ElementHandlerFactory.createImpl(parentActivity, ElementHandlerFactory.SHOW_DETAILS_CONTROL);
            elementHandler.addElement(rec);
            elementHandler.execute();
        }
    }

    private class ContactEditAction extends MenuItem2 implements Runnable {
        private BBRecord rec;
        public ContactEditAction(BBRecord rec) {
            this.rec = rec;
            overrideTitleRes = R.string.MultiSelection_edit;
            iconRes = R.drawable.ic_edit_white;
            flags = 2;
        }

        @Override
        public void run() {
            Intent intent = new Intent(parentActivity,ContactEdit.class);
            intent.putExtra("type_extra", 1);
            // The record goes through the SugarSyncDataExchange singleton, not the Intent, which
            // carries only the type, so it must be set before startActivity.
            SugarSyncDataExchange.getInstance().setRecord(rec);
            parentActivity.startActivity(intent);
        }
    }
}
