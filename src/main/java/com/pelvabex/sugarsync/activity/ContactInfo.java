/*
 * Displays a contact's name, email addresses and picture, plus two lists of shared folders:
 * folders shared with the contact and folders the contact shares. afterOnCreate takes the contact
 * from SugarSyncDataExchange, builds the static views, and adds a RetainedFragment unless one is
 * already present. The fragment owns two GroupElement instances whose queries survive activity
 * recreation. Each GroupElement keeps a sorted folder list that its query callbacks update on the
 * UI thread, and shows at most four of those folders as rows in its container, plus a "see all"
 * row. It also serves as the adapter for the full-list dialog, and tapping a row's delete icon
 * runs a remove-recipient or leave-share handler that drops the row on success.
 */
package com.pelvabex.sugarsync.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.SugarSyncDataExchange;
import com.pelvabex.app.android.handler.FoldersSharedByContactHandler;
import com.pelvabex.app.android.handler.FoldersSharedWithContactHandler;
import com.pelvabex.app.handler.QueryResultListener;
import com.pelvabex.app.handler.SugarSyncListViewHandler;
import com.pelvabex.app.recordwrapper.BBContactRecord;
import com.pelvabex.app.recordwrapper.BBRecord;
import com.pelvabex.datastore.recordwrapper.ContactRecord;
import com.pelvabex.log.Logger;
import com.pelvabex.net.Cursor;
import com.pelvabex.record.RecordException;
import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.elementhandler.ElementHandlerFactory;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

/**
 * Shows information about a contact.
 *
 */
public class ContactInfo extends SugarActivity implements View.OnClickListener
{
    /**
     * The contact being shown; it is set only when the exchanged record is a BBContactRecord, and
     * the layout code below relies on it being non-null.
     */
    private BBContactRecord rec;

    @Override
    protected void afterOnCreate(Bundle savedBundle)
    {
        BBRecord rc = SugarSyncDataExchange.getInstance().getRecord();
        // Any other record type, or null, ends the activity before a layout or fragment is set up.
        if(!(rc instanceof BBContactRecord))
        {
            Logger.getInstance().error("ContactInfo the provided record not is contact record");
            finish();
        }
        else
        {
            rec = (BBContactRecord)rc;
            setContentView(R.layout.contact_info);
            setupLayout();

            final FragmentManager fm = getSupportFragmentManager();
            // The tag lookup finds a fragment retained across a configuration change, so a
            // recreated activity reuses its running folder queries instead of adding a second
            // fragment.
            RetainedFragment workFragment = (RetainedFragment)fm.findFragmentByTag(RetainedFragment.NAME);
            if(workFragment == null)
            { // create fragment
                workFragment = new RetainedFragment();
                fm.beginTransaction().add(workFragment, RetainedFragment.NAME).commit();
            }
        }
    }

    private void setupLayout()
    {
        findViewById(R.id.button_edit).setOnClickListener(this);
        findViewById(R.id.button_share).setOnClickListener(this);

        TextView tv = (TextView)findViewById(R.id.text_contact_name);
        tv.setText(rec.toString());
        setContactSectionTitle(R.id.text_owned_folder_title, true);
        setContactSectionTitle(R.id.text_contact_folder_title, false);

        setupEmails();  // Add emails if they exist
    }

    private void setContactSectionTitle(int viewId, boolean owned)
    {
        TextView tv = (TextView)findViewById(viewId);
        tv.setText(getContactSectionTitle(owned));
    }

    private String getContactSectionTitle(boolean owned)
    {
        // owned selects the shared_by template, otherwise owned_by; the contact's first name, or
        // its toString when there is no first name, is the template's first argument.
        String template = getString(owned ? R.string.ContactInfo_shared_by :
                R.string.ContactInfo_owned_by);
        String name = rec.getFirstName();
        if(name == null) name = rec.toString();
        return MessageFormat.format(template, name);
    }

    private void setupEmails()
    {
        ViewGroup emails = (ViewGroup)findViewById(R.id.group_emails);

        Vector<ContactRecord.ContactEntry> v = null;
        try
        {
            // A RecordException is only logged, which leaves v null so the email group stays
            // empty.
            v = rec.getContactObject().parseEmails();
        }
        catch (RecordException e)
        {
            Logger.getInstance().error("ContactInfo exception:", e);
        }
        if(v != null)
        { // add all emails for a contact
            for(int i=0;i<v.size();i++)
            {
                ContactRecord.ContactEntry addr = v.get(i);
                View emailElement = getLayoutInflater().inflate(R.layout.contact_info_email_element,
                                                                emails, false);
                TextView tv = (TextView)emailElement.findViewById(R.id.text_type);
                // Type 1 is labelled personal and every other type work; the selection image marks
                // the primary address, and INVISIBLE rather than GONE keeps its space on the other
                // rows.
                tv.setText(addr.type == 1 ?
                            R.string.ContactInfo_personal_email : R.string.ContactInfo_work_email);
                tv = (TextView)emailElement.findViewById(R.id.text_email);
                tv.setText(addr.entry);
                emailElement.findViewById(R.id.image_selection).setVisibility(addr.primary ?
                        View.VISIBLE : View.INVISIBLE);
                emails.addView(emailElement);
            }
        }
    }

    @Override
    public void onClick(View v)
    {
        switch(v.getId())
        {
            case R.id.button_edit:
            {
                // Opens ContactEdit with type_extra set to 1 and finishes this activity.
                Intent i = new Intent(this, ContactEdit.class);
                i.putExtra("type_extra", 1);
                startActivity(i);
                finish();
            }break;
            default:
        }
    }

    /**
     * Keeps one section's folders sorted and mirrors them into a container whose first child
     * precedes the folder rows, so folder i sits at child i + 1. At most MAX_ITEMS_COUNT rows are
     * shown. With more folders, a see-all row is appended last (EXPAND_STATE). With none once the
     * query completes, a "nothing" row sits at child 1 (NOTHING_STATE). state records which extra
     * row is present so that inserts and removals keep child indexes in step.
     */
    private static class GroupElement extends BaseAdapter implements
                            QueryResultListener, Comparator<BBRecord>, View.OnClickListener
    {
        private static final int MAX_ITEMS_COUNT = 4;
        //---------------------------------------------
        private static final int NORMAL_STATE = 0;  // just elements
        private static final int NOTHING_STATE = 1; // Nothing to show
        private static final int EXPAND_STATE = 3;  // expanded group
        //---------------------------------------------
        private SugarSyncListViewHandler handler;
        private boolean owned;  // shows shared folders or owned folders list
        /**
         * Starts as NORMAL because a freshly attached container holds no extra row; setUiGroup
         * resets it for the same reason.
         */
        private int state = NORMAL_STATE;

        /**
         * Kept sorted by compare(); addRecord's binary search depends on that order, and the
         * dialog adapter reads the same list.
         */
        private ArrayList<BBRecord> folders;
        private ViewGroup ui;   // UI container group for this group of elements
        /**
         * The empty placeholder can appear only after this is set, so no "nothing" row shows while
         * results are still loading.
         */
        private boolean complete;   // indicate that list compeleted
        /**
         * Row inflation and strings go through this activity, so it must be set before a container
         * is attached.
         */
        private ContactInfo host;   // activity currently showing this group

        public GroupElement(SugarSyncListViewHandler handler, boolean owned)
        {
            this.handler = handler;
            this.owned = owned;
            folders = new ArrayList<BBRecord>();
            // Registering before startQuery means the query's results are delivered to this
            // listener.
            handler.addQueryListener(this);
            complete = false;
            //-----------------------------
            handler.startQuery();
        }

        /**
         * Attaches a new container, for example after recreation, or detaches with null. On
         * attach, rows are rebuilt from the kept list and then the placeholder or see-all row is
         * added as the counts require. While detached, updates change only the list.
         */
        public void setUiGroup(ViewGroup ui)
        {
            this.ui = ui;
            if(ui != null)
            {
                state = NORMAL_STATE;
                fillGroup();    // filling group right now
                checkForEmpty();    // check for emptyness
                addExpandButton();  // add expand button if it is need
            }
        }

        public void destroy()
        {
            handler.closeQuery();
        }

        @Override
        public void updateAvailable(final Vector updates)
        {
            // Applies a batch on the UI thread. Each entry first removes any folder with the same
            // path, and only type 1 entries are inserted again, so a changed folder is replaced
            // rather than duplicated and other types act as removals.
            AndroidApp.runOnUi(new Runnable()
            {
                @Override
                public void run()
                {
                    int size = updates.size();
                    for(int i=0;i<size;i++)
                    {
                        Cursor.CursorEntry entry = (Cursor.CursorEntry)updates.get(i);
                        BBRecord rec = BBRecord.getWrapperForRecord(entry.record);
                        removeRecordWithPath(rec.getPath());
                        if(entry.type == 1)
                        {
                            addRecord(rec);
                        }
                    }
                }
            });
        }

        @Override
        public void updatesComplete()
        {
            // Marks the query finished on the UI thread and shows the "nothing" row if no folder
            // arrived.
            AndroidApp.runOnUi(new Runnable()
            {
                public void run()
                {
                    complete = true;
                    checkForEmpty();
                }
            });
        }

        @Override
        public void queryError()
        {
            // On error the query is closed and complete stays false, so this section never shows
            // the empty placeholder.
            Logger.getInstance().error("ContactInfo query error.");
            handler.closeQuery();
        }

        @Override
        public int compare(BBRecord lhs, BBRecord rhs)
        {
            // addRecord's binary search uses this; a zero result there means the record counts as
            // already present.
            return lhs.compareTo(rhs);
        }

        private void fillGroup()
        {
            int size = folders.size();
            // Appends rows for the first min(size, 4) folders after the container's existing
            // child; for example, 7 folders give 4 rows, and addExpandButton supplies the see-all
            // row.
            if(size > MAX_ITEMS_COUNT) size = MAX_ITEMS_COUNT;

            for(int i=0;i<size;i++)
            {
                BBRecord rec = folders.get(i);
                ui.addView(createViewForRecord(rec, ui));
            }
        }

        private void checkForEmpty()
        {
            // The placeholder needs an attached container, no folders, no extra row already
            // present, and a finished query; in EXPAND_STATE or NOTHING_STATE nothing is added
            // again.
            if((ui != null) && (folders.size() == 0) && (state == NORMAL_STATE) && complete)
            {
                View v = createViewWithText(host.getString(R.string.ContactInfo_nothing));
                ui.addView(v);
                state = NOTHING_STATE;
            }
        }

        private View createViewForRecord(BBRecord rec, ViewGroup parent)
        {
            View v = host.getLayoutInflater().inflate(R.layout.share_list_element, parent, false);
            TextView tv = (TextView)v.findViewById(R.id.text_main);
            tv.setText(rec.toString());
            ((ImageView)v.findViewById(R.id.icon_main)).setImageResource(R.drawable.ic_filetype_folder_shared);
            View deleteIcon = v.findViewById(R.id.icon_delete);
            // The delete icon carries its record as a tag, and onClick uses that tag to tell a
            // delete tap from a tap on the untagged see-all row. Rows built for the dialog share
            // this listener, so deleting works there too.
            deleteIcon.setTag(rec);
            deleteIcon.setOnClickListener(this);
            return v;
        }

        private View createViewWithText(String text)
        {
            // Text-only row used for the placeholder and the see-all entry: the icon group and
            // delete icon are hidden, and a -1 top margin is applied when the view has margin
            // params.
            View v = host.getLayoutInflater().inflate(R.layout.share_list_element, ui, false);
            TextView tv = (TextView)v.findViewById(R.id.text_main);
            tv.setText(text);
            v.findViewById(R.id.group_left).setVisibility(View.GONE);
            v.findViewById(R.id.icon_delete).setVisibility(View.GONE);

            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)v.getLayoutParams();
            if(params != null)
            {
                params.topMargin = -1;
                v.setLayoutParams(params);
            }
            return v;
        }

        // remove from group static elements and entry of list
        private void removeRecordWithPath(String path)
        {
            int i;
            // Linear search by path; when nothing matches, i ends equal to the size and nothing
            // changes.
            for(i=0;i<folders.size();i++) if(folders.get(i).getPath().equals(path)) break;
            if(i != folders.size()) // found entry
            {
                folders.remove(i);
                if(ui != null)  // possible group is not attached to UI right now
                {
                    // Only the first four folders have rows, so removing a later one changes just
                    // the see-all count.
                    if(i < MAX_ITEMS_COUNT)
                    { // this view is located on the static group
                        ui.removeViewAt(i + 1);
                        // The folder now at index 3 was previously hidden, so its row fills the
                        // gap. For example, with 6 folders and index 1 removed, the old fifth
                        // folder moves to index 3 and its row is inserted at child 4, just before
                        // the see-all row.
                        if(folders.size() >= MAX_ITEMS_COUNT)
                        { // get record for adding its at end of static list
                            BBRecord rc = folders.get(MAX_ITEMS_COUNT - 1);
                            View v = createViewForRecord(rc, ui);
                            ui.addView(v, MAX_ITEMS_COUNT);
                        }
                    }
                    // Refreshes the see-all count while more than four folders remain.
                    addExpandButton();
                    // At exactly four folders every folder has a row, so the see-all row, kept as
                    // the last child, is removed.
                    if((folders.size() == MAX_ITEMS_COUNT) && (state == EXPAND_STATE))
                    {
                        state = NORMAL_STATE;
                        ui.removeViewAt(ui.getChildCount() - 1);
                    }
                    checkForEmpty();
                }
                // Keeps an open see-all dialog in step with the list, whether or not a container
                // is attached.
                notifyDataSetChanged();
            }
        }

        private void addRecord(BBRecord rec)
        {
            // binarySearch returns -(insertion point) - 1 when the record is absent, so -3 means
            // insert at 2. A non-negative result means an equal record is present and the record
            // is dropped.
            int index = Collections.binarySearch(folders, rec, this);
            if(index < 0)
            {
                index = -(index + 1);
                folders.add(index, rec);
                if(ui != null)
                {
                    // The first folder to arrive replaces the placeholder, which sits at child 1.
                    if((folders.size() == 1) && (state == NOTHING_STATE))
                    {
                        state = NORMAL_STATE;
                        ui.removeViewAt(1);
                    }
                    if(folders.size() > MAX_ITEMS_COUNT)
                    { // adding to expandable group
                        addExpandButton();
                        // An index of up to 4 lands among or just after the visible rows: the new
                        // row is inserted and the row just before see-all, now in fifth place, is
                        // removed. For example, with 4 rows plus the new see-all row, inserting at
                        // index 0 puts the new row at child 1 and removes the old fourth folder's
                        // row at child 5.
                        if(index <= MAX_ITEMS_COUNT)
                        { // part or all group is visible
                            View v = createViewForRecord(rec, ui);
                            ui.addView(v, index + 1);
                            ui.removeViewAt(ui.getChildCount() - 2);
                        }
                    }
                    else
                    { // adding regular entry
                        // With at most four folders every folder has a row, placed at child index
                        // + 1.
                        View v = createViewForRecord(rec, ui);
                        ui.addView(v, index + 1);
                    }
                }
                notifyDataSetChanged();
            }
        }

        // add see all view if needed
        private void addExpandButton()
        {
            // In NORMAL state there is no see-all row yet, so one is appended as the last child.
            // Otherwise the last child is that row and only its count text changes. With four or
            // fewer folders nothing happens.
            if(folders.size() > MAX_ITEMS_COUNT)
            { // change last element
                String text = host.getString(R.string.ContactInfo_see_all);
                text = MessageFormat.format(text, folders.size());
                if(state == NORMAL_STATE)
                {
                    View v = createViewWithText(text);
                    v.setOnClickListener(this);
                    ui.addView(v); // add new element
                    state = EXPAND_STATE;
                }
                else
                { // just update content of last text view
                    TextView tv = (TextView)ui.getChildAt(ui.getChildCount() - 1).findViewById(R.id.text_main);
                    tv.setText(text);
                }
            }
        }

        @Override
        public void onClick(View v)
        {
            if(v.getTag() != null)
            { // remove entry by clicking on delete icon
                removeSharing((BBRecord) v.getTag());
            }
            else
            { // "see all" clicked: show the full list
                AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                builder.setAdapter(this, null); // use same overrided getView method
                builder.setCancelable(true);
                // The dialog title reuses this group's section title, and its rows come from
                // getView over the full list.
                builder.setTitle(host.getContactSectionTitle(owned));
                builder.setPositiveButton(R.string.JavaApp_ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }

        private void removeSharing(final BBRecord folder)
        {
            // Runs once the handler reports success; the list and views are only changed on the UI
            // thread, so the removal is posted there.
            Runnable finishCallback = new Runnable()
            {
                @Override
                public void run()
                {
                    AndroidApp.runOnUi(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeRecordWithPath(folder.getPath());
                            checkForEmpty();
                        }
                    });
                }
            };

            // For folders shared with the contact, the contact is removed as a recipient of that
            // folder; for folders the contact shares, the user leaves the share.
            if(owned)
            {
                ElementHandlerFactory.ElementHandler h = ElementHandlerFactory.createImpl(
                                                         host, ElementHandlerFactory.REMOVE_RECIPIENT_CONTROL);
                h.addElement(host.rec);
                h.addExtra("parent", folder);
                h.addExtra("success_callback", finishCallback);
                h.execute();
            }
            else
            {
                ElementHandlerFactory.ElementHandler h = ElementHandlerFactory.createImpl(
                                                         host, ElementHandlerFactory.LEAVE_SHARE_CONTROL);
                h.addElement(folder);
                h.addExtra("success_callback", finishCallback);
                h.execute();
            }
        }

        //________________ Adapter methods ___________________

        @Override
        public int getCount()
        {
            return folders.size();
        }

        @Override
        public Object getItem(int position)
        {
            return folders.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // A new row is inflated every time, ignoring convertView, so each row gets its own
            // tagged delete icon.
            BBRecord rec = folders.get(position);
            return createViewForRecord(rec, parent);
        }
    }

    //------------------- Internal class --------------------------------

    public static class RetainedFragment extends Fragment implements Runnable
    {
        /**
         * Tag that afterOnCreate uses to find an existing fragment.
         */
        public static final String NAME = "ContaceInfo.retained";
        //--------------------
        private BBContactRecord rec;
        /**
         * Created once in onActivityCreated and kept while the fragment is retained, so their
         * queries and folder lists survive recreation.
         */
        private GroupElement contactManager = null;
        private GroupElement ownedManager = null;

        private Bitmap bmp;
        private ImageView view;
        private int thumbSize;

        public RetainedFragment()
        {
            // Reads the same exchanged record as the activity, which adds this fragment only after
            // checking that the record is a contact.
            rec = (BBContactRecord)SugarSyncDataExchange.getInstance().getRecord();
            contactManager = null;
            ownedManager = null;
        }

        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);

            if(rec != null)
            { // We have valid record so okay
                // Retention is enabled only when there is a record, so later recreations reuse
                // this instance and its GroupElements.
                setRetainInstance(true);
                thumbSize = AndroidApp.getDimensionPixelSize(R.dimen.contact_icon_size);
            }
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState)
        {
            super.onActivityCreated(savedInstanceState);
            ContactInfo ci = (ContactInfo)getActivity();
            // The fragment is passed as the callback, and run() fetches the bitmap again when
            // invoked; the image is set here only if it is already available.
            bmp = AndroidApp.getInstance().getExtraBitmap(rec, thumbSize, this);
            view = (ImageView)ci.findViewById(R.id.image_contact_icon);
            if(bmp != null)
            {
                view.setImageBitmap(bmp);
            }

            // Null only on the first attach; a retained instance keeps its managers and only
            // rebinds the host and containers below.
            if(ownedManager == null)
            {
                ownedManager = new GroupElement(new FoldersSharedWithContactHandler(rec), true);
                contactManager = new GroupElement(new FoldersSharedByContactHandler(rec), false);
            }
            ownedManager.host = ci;
            contactManager.host = ci;

            ownedManager.setUiGroup((ViewGroup)getActivity().findViewById(R.id.group_owned_by_me));
            contactManager.setUiGroup((ViewGroup)getActivity().findViewById(R.id.group_owned_by_contact));
        }

        @Override
        public void onDetach()
        {
            // Clears the image view and both containers so later callbacks do not touch the old
            // activity's views.
            view = null;
            ownedManager.setUiGroup(null);
            contactManager.setUiGroup(null);
            super.onDetach();
        }

        @Override
        public void onDestroy()
        {
            // Queries are closed only when the fragment is truly destroyed, not on configuration
            // changes.
            ownedManager.destroy();
            contactManager.destroy();
            super.onDestroy();
        }

        //_________________ Runnable implementation ________________________

        @Override
        public void run()
        {
            bmp = AndroidApp.getInstance().getExtraBitmap(rec, thumbSize, this);
            // view is null while the fragment is detached, so a late bitmap stays in bmp without
            // being shown.
            if((bmp != null) && (view != null))
            {
                view.setImageBitmap(bmp);
            }
        }
    }
}
