/*
 * Screen for adding a new contact or editing an existing one, chosen by TYPE_EXTRA. In edit mode
 * the contact comes from the shared SugarSyncDataExchange record and pre-fills the name and the
 * first two email fields. A retained fragment survives recreation and holds the contact photo and
 * each email's personal/work flag. Saving and deleting are delegated to ElementHandlerFactory
 * handlers, whose success callbacks finish the activity; after an add, the new contact's details
 * are also shown.
 */
package com.pelvabex.sugarsync.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvabex.app.android.SugarSyncDataExchange;
import com.pelvabex.app.android.TestBridge;
import com.pelvabex.app.android.util.ListThumbnailDownloadUtil;
import com.pelvabex.app.recordwrapper.BBContactRecord;
import com.pelvabex.app.recordwrapper.BBRecord;
import com.pelvabex.app.util.ContactPhotoDownloadUtil;
import com.pelvabex.datastore.recordwrapper.ContactRecord;
import com.pelvabex.log.Logger;
import com.pelvabex.record.RecordException;
import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.elementhandler.ElementHandlerFactory;

import java.util.Vector;

/**
 * Contact add/edit activity. 
 * 
 */
public class ContactEdit extends SugarActivity implements View.OnClickListener {
	
	
	// add/edit contact indicator
	public static final int ADD_CONTACT_TYPE	= 0;
	public static final int EDIT_CONTACT_TYPE	= 1;
	
	// a type flag intent extra
	public static final String TYPE_EXTRA		= "type_extra";
	
	/**
	 * True in edit mode and false in add mode; it controls titles, button labels, delete
	 * visibility and the follow-up after saving.
	 */
	private boolean edit;
	
	private BBContactRecord rec;
	
	private RetainedFragment retained;
	
	@Override
	protected void afterOnCreate(Bundle savedInstanceState) {
		Intent intent = getIntent();
		int type = intent.getIntExtra(TYPE_EXTRA, ADD_CONTACT_TYPE);
		edit = type == EDIT_CONTACT_TYPE;
		if (edit) {
			// Edit mode relies on the record being stored in SugarSyncDataExchange before this
			// activity starts.
			BBRecord record = SugarSyncDataExchange.getInstance().getRecord();
			if (!(record instanceof BBContactRecord)) {
				Logger.getInstance().error("ContactInfo the provided record not is contact record");
				finish();
				return;
			}
			rec = (BBContactRecord)record;
		}
		else {
			rec = null;
			// Clearing the shared record before the fragment is created makes RetainedFragment's
			// constructor see null, so no stale contact's photo is downloaded.
			SugarSyncDataExchange.getInstance().setRecord(null);
		}
		setContentView(R.layout.contact_edit);
		
		FragmentManager fm = getSupportFragmentManager();
        // Reusing the fragment by its "work" tag keeps the photo and email selectors across a
        // configuration change.
        retained = (RetainedFragment)fm.findFragmentByTag("work");
		// If the Fragment is non-null, then it is currently being
        // retained across a configuration change.
        if (retained == null) {
        	retained = new RetainedFragment();
            fm.beginTransaction().add(retained, "work").commit();
        }
		
		setupLayout();
	}
	
	/**
	 * Creates the layout
	 */
	private void setupLayout () {
		TextView tv = (TextView)findViewById(R.id.text_title);
		tv.setText(edit ? R.string.ContactInfo_EditContact : R.string.menu_small_add_contact);
		
		tv = (TextView)findViewById(R.id.btn_action);
		tv.setText(edit ? R.string.option_save : R.string.option_add);
		tv.setOnClickListener(this);
		
		// Setup email selectors
		findViewById(R.id.btn_first_email_selector).setOnClickListener(this);
		findViewById(R.id.btn_second_email_selector).setOnClickListener(this);
		
		View v = findViewById(R.id.btn_delete);
		v.setOnClickListener(this);
		v.setVisibility(edit ? View.VISIBLE : View.GONE);

		// Fill fields only in edit mode and only when the activity is created the first time,
		// i.e. the retained fragment is new
		if (edit && retained.isFirstInit()) {
			
			String name = rec.getFirstName();
			if (name != null) {
				EditText edit = (EditText)findViewById(R.id.edit_first_name);
				edit.setText(name);
			}
			
			name = rec.getLastName();
			if (name != null) {
				EditText edit = (EditText)findViewById(R.id.edit_last_name);
				edit.setText(name);
			}
			
			setupEmails();
		}
	}

	/**
	 * Fills emails
	 */
	private void setupEmails () {
		Vector<ContactRecord.ContactEntry> emails = null;
		try {
			ContactRecord rd = rec.getContactObject();
			emails = rd.parseEmails();
		} catch (RecordException ex) {
			Logger.getInstance().error("ContactInfo exception:", ex);
		}

		if (emails != null) {
			// Only the first two emails fit the two fields; type 2 marks a work address.
			for (int i = 0; i < emails.size() && i < 2; i ++) {
				ContactRecord.ContactEntry addr = emails.get(i);
				EditText edit = (EditText)findViewById(i == 0 ? R.id.edit_first_email : R.id.edit_second_email);
				edit.setText(addr.entry);
				// If the fragment is not yet attached, only the flag is stored here, and
				// onActivityCreated applies it to the views later.
				retained.setEmailSelector(i, addr.type == 2);
			}
		}
	}
	
	/* OnClickListener interface  methods */
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_first_email_selector: // spawn email selector
			showEmailSelector(0);
			break;
		case R.id.btn_second_email_selector: // spawn email selector
			showEmailSelector(1);
			break;
		case R.id.btn_action:
			editContact ();
			break;
		case R.id.btn_delete:
			executeDelete ();
			break;
		}
	}
	
	/**
	 * Handles add/edit contact
	 */
	private void editContact () {
		// Empty fields are left out of the handler, and the existing record is passed as "parent"
		// only when editing.
		ElementHandlerFactory.ElementHandler handler = ElementHandlerFactory.createImpl(this, ElementHandlerFactory.EDIT_CONTACT_CONTROL);
		
		if (edit) {
			handler.addExtra("parent", rec);
		}
		
		// retrieve names
		EditText edit = (EditText)findViewById(R.id.edit_first_name);
		String name = edit.getText().toString();
		if (name != null && name.length() > 0) {
			handler.addExtra("first_name", name);
		}
		
		edit = (EditText)findViewById(R.id.edit_last_name);
		name = edit.getText().toString();
		if (name != null && name.length() > 0) {
			handler.addExtra("last_name", name);
		}
		
		// retrieve emails
		for (int i = 0; i < 2; i ++) {
			edit = (EditText)findViewById(i == 0 ? R.id.edit_first_email : R.id.edit_second_email);
			name = edit.getText().toString();
			if (name != null && name.length() > 0) {
				ContactRecord.ContactEntry e = new ContactRecord.ContactEntry();
				e.entry = name;
				// Each address is sent with entry_type 1, and getEmailType supplies 1 for personal
				// or 2 for work.
				e.entry_type = 1;
				e.type = retained.getEmailType(i);
				handler.addElement(e);
			}
		}
		
		handler.addExtra("success_callback", new ElementHandlerFactory.SuccessCallback() {
			@Override
			public void onHandlerSuccess(Object result) {
				TestBridge.onFlurryEvent(ContactEdit.this.edit ? "EditContactDetails" : "AddContact");
				finish();
				
				// run the follow-up handler for the newly added contact
				if (!ContactEdit.this.edit) {
					ElementHandlerFactory.ElementHandler handler = ElementHandlerFactory.createImpl(ContactEdit.this, ElementHandlerFactory.SHOW_DETAILS_CONTROL);
					handler.addElement(result);
					handler.execute();
				}
			}
		});
		
		handler.execute();
	}
	
	/**
	 * Deletes contact
	 */
	private void executeDelete() {
		ElementHandlerFactory.ElementHandler handler = ElementHandlerFactory.createImpl(this, ElementHandlerFactory.REMOVE_CONTACT_CONTROL);
		handler.addElement(rec);
		handler.addExtra("success_callback", new Runnable() {
			
			@Override
			public void run() {
				finish();
			}
		});
		handler.execute();
	}
	
	
	/**
	 * Spawns email type selector
	 * 
	 * @param pos - position
	 */
	private void showEmailSelector (final int pos) {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.select_dialog_item);
        // Adapter order matters: index 0 is personal and index 1 is work, which is why which == 1
        // below means work.
        adapter.add(getString(R.string.ContactInfo_personal));
        adapter.add(getString(R.string.ContactInfo_work));
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Automatically dismiss when an item is selected.
                dialog.dismiss();
                // set email and its type
                retained.setEmailSelector(pos, which == 1);
            }
        });
        builder.setTitle(R.string.ContactInfo_SelectLabel);
        builder.create().show();
	}
	
	
	/**
	 * Retained fragment to keep the work even when activity recreated
	 * 
	 */
	public static class RetainedFragment extends Fragment implements ContactPhotoDownloadUtil.ContactPhotoListener {
		
		/**
		 * Read from the shared record when the fragment is constructed; it is null in add mode.
		 */
		private BBContactRecord rec;
		private ImageView view;
		/**
		 * Kept after download so a recreated activity can show the photo without downloading it
		 * again.
		 */
		private Bitmap bmp;
		/**
		 * One flag per email field; false means personal and true means work.
		 */
		private boolean[] selectors;
		private boolean firstInit;
		
		public RetainedFragment() {
			rec = (BBContactRecord)SugarSyncDataExchange.getInstance().getRecord(); // rec can be null
			selectors = new boolean[2];
			firstInit = true;
		}
		
		public void setEmailSelector(int pos, boolean work) {
			selectors [pos] = work;
			Activity act = getActivity();
			if (act != null) {
				// Views are updated only while attached; onActivityCreated reapplies the stored
				// flags to a new activity.
				TextView tv = (TextView)act.findViewById(pos == 0 ? R.id
						.edit_first_email_selector : R.id.edit_second_email_selector);
				tv.setText(work ? R.string.ContactInfo_work : R.string.ContactInfo_personal);
				tv.setCompoundDrawablesWithIntrinsicBounds(work ? R.drawable.contact_work : R.drawable.contact_personal, 0, 0, 0);
			}
		}
		
		public int getEmailType(int pos) {
			// Maps the flag to the email type code: 1 for personal, 2 for work.
			return selectors[pos] ? 2 : 1;
		}
		
		/**
		 * Checks if the fragment is just initialized and this is the first
		 * time that it is used. 
		 *  
		 * @return boolean indicator
		 */
		public boolean isFirstInit () {
			return firstInit;
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// The instance survives activity recreation, so the download and cached state are not
			// lost on rotation.
			setRetainInstance(true);
			
			if (rec != null) {
				ContactPhotoDownloadUtil photoUtil = new ContactPhotoDownloadUtil(this);
				photoUtil.setThumbDownloader(new ListThumbnailDownloadUtil(photoUtil));
				// The thumbnail is sized to the contact icon dimension; photoAvailable reports
				// back to this fragment.
				photoUtil.setThumbSize(getResources().getDimensionPixelSize(R.dimen.contact_icon_size));
				photoUtil.addContact(rec);
			}
		}
		
		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			// Rebinds to the current activity's image view, since any earlier view belonged to a
			// destroyed activity.
			view = (ImageView)((ContactEdit)getActivity()).findViewById(R.id.image_contact_icon);
			if (bmp != null) {
				view.setImageBitmap(bmp);
			}
			
			setEmailSelector(0, selectors[0]);
			setEmailSelector(1, selectors[1]);
			
			// fragment is not after first initialization time
			firstInit = false;
		}
		
		
		@Override
		public void onDetach() {
			// Dropping the view keeps a late photo callback from writing into a detached
			// activity's layout.
			view = null;
			super.onDetach();
		}
		
		@Override
		public void photoAvailable(BBContactRecord contact) {
			// The bitmap is stored even when no activity is attached, and onActivityCreated shows
			// it later.
			bmp = BitmapFactory.decodeFile (contact.getPhotoFileName());
			Activity ceAct = getActivity();
			if (ceAct != null) {
				// The image view is updated only on the UI thread; the view is re-checked there
				// because it may be cleared before the posted runnable runs.
				ceAct.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						if (view != null) {
							view.setImageBitmap(bmp);
						}
					}
				});
			}
		}
		
		@Override
		public void photoError(BBContactRecord contact) {
			// On failure the icon is left unchanged, and the error is only logged.
			Logger.getInstance().error("ContactInfo fail to download contact icon for " + contact);
		}
	}
	
}
