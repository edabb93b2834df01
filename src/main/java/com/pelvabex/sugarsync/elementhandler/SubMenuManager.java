/*
 * Builds a pop-up menu for an Android dialog. Callers add Option entries to a list, then
 * showSubMenuList wraps this adapter in an AlertDialog: each row is drawn by its Option's getView,
 * and a click runs that Option's execute. The list is shared by the adding methods, the adapter
 * callbacks and the click listener, so items should be added before the dialog is shown. Options
 * come either from an integer code paired with a BBRecord, which maps to a built-in SimpleOption
 * subclass, or from a name resource paired with an ElementHandlerFactory.ElementHandler.
 */
package com.pelvabex.sugarsync.elementhandler;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvabex.app.recordwrapper.BBRecord;
import com.pelvabex.sugarsync.R;

import java.util.ArrayList;

public class SubMenuManager extends BaseAdapter {
    /**
     * Codes accepted by addItem(int, BBRecord); any other value adds nothing.
     */
    public static final int SHARE_CTL_EDIT_EXPIRY = 5;
    public static final int SHARE_CTL_EDIT_PASSWORD = 6;
    public static final int SHARE_CTL_ADD_PASSWORD = 7;
    protected ArrayList<Option> array = new ArrayList<Option>();

    /**
     * Zero means no title, because showSubMenuList sets the dialog title only when this is
     * non-zero.
     */
    protected int titleResId = 0;

    public void setTitle(int resId){
        titleResId = resId;
    }

    public void addItem(Option item){
        array.add(item);
        // Tells any attached list view to refresh, so items added while the dialog is open also
        // appear.
        notifyDataSetChanged();
    }

    public void addItem(int id, BBRecord rec){
        Option opt = null;
        switch(id){
            case SHARE_CTL_EDIT_EXPIRY:
                opt = new EditExpiryOption(rec);
                break;
            case SHARE_CTL_EDIT_PASSWORD:
                opt = new EditPasswordOption(rec);
                break;
            case SHARE_CTL_ADD_PASSWORD:
                opt = new AddPasswordOption(rec);
                break;
        }
        // An unrecognised id, such as 4, leaves opt null, and the call is then ignored without
        // error.
        if(opt != null){
            addItem(opt);
        }
    }

    public void addItem(int nameResId, ElementHandlerFactory.ElementHandler handler){
        Option opt = new HandlerOption(nameResId, handler);
        addItem(opt);
    }

    public void showSubMenuList(Activity parent){
        AlertDialog.Builder adb=new AlertDialog.Builder(parent);
        adb.setAdapter(this, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // which is the clicked row position, and it indexes the same list that getView and
                // getItem read, so the row shown and the option executed always match.
                array.get(which).execute();
            }
        });
        if(titleResId != 0){
            adb.setTitle(titleResId);
        }
        AlertDialog dlg = adb.create();
        // Links the dialog to the activity that launched it.
        dlg.setOwnerActivity(parent);
        dlg.show();
    }

    //*****************************************
    // BaseAdapter abstract methods implementation
    //*****************************************
    public int getCount() {
        return array.size();
    }

    public Object getItem(int position) {
        return array.get(position);
    }

    public long getItemId(int position) {
        return 0;
    }

    /**
     * Drawing is delegated to the option at that position, so each Option type decides its own
     * layout and how it reuses convertView.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        Option opt = array.get(position);
        return opt.getView(convertView, parent);
    }

    public static interface Option{
        public void execute();
        public View getView(View convertView, ViewGroup parent);
    }

    public static class HandlerOption implements Option{
        private int nameResId;
        private ElementHandlerFactory.ElementHandler handler;

        public HandlerOption(int nameResId, ElementHandlerFactory.ElementHandler handler) {
            this.nameResId = nameResId;
            this.handler = handler;
        }

        public View getView(View convertView, ViewGroup parent) {
            // Take view from convert view only if it is proper (allocated from sub_list_element)
            ViewGroup gr;
            if(convertView != null && convertView.getId() == R.id.sub_list_element){
                gr = (ViewGroup)convertView;
            }
            else{
                LayoutInflater vi =
                        (LayoutInflater)parent.getContext().getSystemService(
                                Context.LAYOUT_INFLATER_SERVICE);
                gr = (ViewGroup) vi.inflate(R.layout.sub_list_element, parent, false);
            }
            // A recycled row may have had its icons made visible by another option, so both are
            // hidden again on every call.
            gr.findViewById(R.id.icon_right_1).setVisibility(View.GONE);
            gr.findViewById(R.id.icon_right_2).setVisibility(View.GONE);
            TextView tvMain = (TextView)gr.findViewById(R.id.text_main);
            // nameResId must be a string resource, since setText with an int looks up a resource
            // rather than printing the number.
            tvMain.setText(nameResId);
            return gr;
        }

        public void execute() {
            handler.execute();
        }
    }

    /**
     * Shared base for record-based options: it keeps the record and label, and builds the row from
     * sub_list_element.
     */
    public static abstract class SimpleOption implements Option{
        protected int textResId;
        /**
         * When true, both right icons are hidden and configureView is skipped; every subclass in
         * this class passes true.
         */
        private boolean simpleText;
        protected BBRecord rec;

        public SimpleOption(BBRecord rec, int textResId, boolean simpleText) {
            this.textResId = textResId;
            this.simpleText = simpleText;
            this.rec = rec;
        }

        public View getView(View convertView, ViewGroup parent) {
            // Take view from convert view only if it is proper (allocated from sub_list_element)
            ViewGroup gr;
            if(convertView != null && convertView.getId() == R.id.sub_list_element){
                gr = (ViewGroup)convertView;
            }
            else{
                LayoutInflater vi =
                        (LayoutInflater)parent.getContext().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                gr = (ViewGroup) vi.inflate(R.layout.sub_list_element, parent, false);
            }
            TextView tvMain = (TextView)gr.findViewById(R.id.text_main);
            ImageView ivFIcon = (ImageView)gr.findViewById(R.id.icon_right_1);
            ImageView ivSIcon = (ImageView)gr.findViewById(R.id.icon_right_2);
            tvMain.setText(textResId);
            if(simpleText){
                ivFIcon.setVisibility(View.GONE);
                ivSIcon.setVisibility(View.GONE);
            }
            else{
                // Otherwise the subclass sets up the text and icons, and the default hook below
                // changes nothing, leaving them as inflated or as a recycled row last left them.
                configureView(tvMain, ivFIcon, ivSIcon);
            }
            return gr;
        }

        /**
         * Hook for subclasses that display icons; it receives the already-labelled text view and
         * both icon views.
         */
        protected void configureView(TextView text, ImageView first, ImageView second){

        }
    }

    private static class EditExpiryOption extends SimpleOption{
        public EditExpiryOption(BBRecord rec) {
            // Plain-text row labelled with the edit-expiry string; rec is stored in the base
            // class.
            super(rec, R.string.option_edit_expiry, true);
        }

        public void execute() {
        }
    }

    private static class EditPasswordOption extends SimpleOption{
        public EditPasswordOption(BBRecord rec) {
            // Plain-text row labelled with the edit-password string.
            super(rec, R.string.option_edit_password, true);
        }

        public void execute() {
        }
    }

    private static class AddPasswordOption extends SimpleOption{
        public AddPasswordOption(BBRecord rec) {
            // Plain-text row labelled with the add-password string.
            super(rec, R.string.option_add_password, true);
        }

        public void execute() {
        }
    }
}
