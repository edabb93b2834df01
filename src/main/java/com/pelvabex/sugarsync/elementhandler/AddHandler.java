/*
 * Runs the add action chosen by controlId. The actions are submenus offering photo, video or
 * folder creation, a file browser for syncing a device folder, and a name dialog that creates a
 * subfolder, a root folder or a local directory. Callers set the single parent through addElement,
 * and optionally the adapter through addExtra, before calling execute. Submenu choices build
 * further handlers through ElementHandlerFactory and forward the same parent and adapter. Folder
 * names come back through a FragmentCallbackController callback. Server folders are then saved
 * through the session, with a progress dialog that the save listener dismisses on the UI thread.
 */
package com.pelvabex.sugarsync.elementhandler;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.FragmentActivity;
import android.widget.Toast;

import com.pelvabex.app.SessionManager;
import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.TestBridge;
import com.pelvabex.app.android.handler.PagedAdapter;
import com.pelvabex.app.recordwrapper.BBFileRecord;
import com.pelvabex.app.recordwrapper.BBFolderRecord;
import com.pelvabex.app.recordwrapper.BBRecord;
import com.pelvabex.datastore.recordwrapper.FolderRecord;
import com.pelvabex.datastore.recordwrapper.RootFolderRecord;
import com.pelvabex.datastore.recordwrapper.ThreadSafeRecord;
import com.pelvabex.log.Logger;
import com.pelvabex.net.BasicVolumeListener;
import com.pelvabex.net.Session;
import com.pelvabex.record.Record;
import com.pelvabex.record.RecordException;
import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.activity.FileBrowser;
import com.pelvabex.sugarsync.view.FragmentCallbackController;
import com.pelvabex.sugarsync.view.InputDialogFragment;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;

/**
 *	These are 3 different "add" things: New (photos, videos, folder),
 *  Create New folder, Add New Root folder
 * 
 */
class AddHandler implements ElementHandlerFactory.ElementHandler {

    /**
     * Picks the action in execute, the folder kind in createFolder and the event in the save
     * listener.
     */
    private int controlId;
    private PagedAdapter adapter;
    /**
     * Replaced with the controller's activity when the name dialog returns, so later UI work uses
     * the current activity.
     */
    private FragmentActivity activity;
    /**
     * A File for control 180 and a BBRecord otherwise; null until addElement is called.
     */
    private Object parent;

    public AddHandler(Activity activity, int control) {
	this.activity = (FragmentActivity)activity;
	controlId = control;
	parent = null;
	adapter = null;
    }
    
    @Override
    public void addElement(Object element) {
	// A second call throws, since only one parent is kept.
	if(parent != null)
	    throw new RuntimeException("This handler does't support multiple elements");
	
	if(controlId == 180) {
	    if(element instanceof File)
		parent = element;
	    else
		throw new RuntimeException("This handler supports only File object");
	} else {
	    if(element instanceof BBRecord)
		parent = element;
	    else
		throw new RuntimeException("This handler supports only BBRecord object");
	}
    }

    @Override
    public void addExtra(String name, Object extra)
    {
    		// Other extra names are ignored.
    		if(name.equals("adapter"))
    			adapter = (PagedAdapter)extra;
    }
    
    @Override
    public void execute() {
	// Codes not listed here do nothing. 153 and 160 share the name prompt, but createFolder sends
	// 153 to root creation and 160 to normal creation.
	switch(controlId) {
	case 140:
	    showCreateList();
	    break;
	    
	case 145:
	    showMediaCreateList();
	    break;

	case 150:
            showAddRootFolderList();
	    break;
	    
	case 180:
	    askForFolderName(R.string.FileBrowser_new_folder);
	    break;
	    
	case 156:
	    showFileBrowserToSync();
	    break;

	case 153:
	case 160:
	    askForFolderName(R.string.AddHandler_NewFolderTitle);
	    break;
	case 170:
		Toast.makeText(activity, "Not implemented yet", Toast.LENGTH_LONG).show();
		break;
		
	}
	
    }
    
    private void showCreateList() {
	SubMenuManager man = new SubMenuManager();
	man.setTitle(R.string.option_new);
	ElementHandlerFactory.ElementHandler h;
	// Photo and video entries appear only on devices with a camera. The new-folder entry is always
	// offered and gets the adapter so its dialog can check existing names.
	if(AndroidApp.getInstance().hasCamera()) {
	    h = ElementHandlerFactory.createImpl(activity, ElementHandlerFactory.TAKE_PICTURE_CONTROL);
	    if(parent != null)
		h.addElement(parent);
	    man.addItem(R.string.UploadHandler_PhotosTitle, h);
        h = ElementHandlerFactory.createImpl(activity, ElementHandlerFactory.TAKE_VIDEO_CONTROL);
        if(parent != null)
    	h.addElement(parent);
        man.addItem(R.string.UploadHandler_VideosTitle, h);
	}
        h = ElementHandlerFactory.createImpl(activity, ElementHandlerFactory.ADD_SUGAR_FOLDER_CONTROL);
	if(parent != null)
	    h.addElement(parent);
	if(adapter != null)
		h.addExtra("adapter", adapter);
	man.addItem(R.string.UploadHandler_NewFolder, h);
	man.showSubMenuList(activity);
    }

    private void showMediaCreateList() {
	SubMenuManager man = new SubMenuManager();
	man.setTitle(R.string.option_new);
	ElementHandlerFactory.ElementHandler h;
	h = ElementHandlerFactory.createImpl(activity, ElementHandlerFactory.TAKE_PICTURE_CONTROL);
        if(parent != null)
    	h.addElement(parent);
        man.addItem(R.string.UploadHandler_PhotosTitle, h);
    h = ElementHandlerFactory.createImpl(activity, ElementHandlerFactory.TAKE_VIDEO_CONTROL);
    if(parent != null)
    	h.addElement(parent);
    man.addItem(R.string.UploadHandler_VideosTitle, h);
      
    man.showSubMenuList(activity);
    }
    
    /**
     * 	Offers to sync a folder from the device or to create a new root folder.
     */
    private void showAddRootFolderList() {
    	SubMenuManager man = new SubMenuManager();
	man.setTitle(R.string.option_add_folder);
	ElementHandlerFactory.ElementHandler h;
	// Both entries receive the parent; only the create-folder entry also receives the adapter.
	h = ElementHandlerFactory.createImpl(activity, ElementHandlerFactory.SYNC_TO_ROOT_FOLDER_CONTROL);
	if(parent != null)
	    h.addElement(parent);
	man.addItem(R.string.option_sync_a_folder, h);
	// To create a new root folder 
	h = ElementHandlerFactory.createImpl(activity, ElementHandlerFactory.NEW_ROOT_FOLDER_CONTROL);
	if(parent != null)
	    h.addElement(parent);
	if(adapter != null)
		h.addExtra("adapter", adapter);
	man.addItem(R.string.option_create_new_folder, h);
	
	man.showSubMenuList(activity);
    }

    private void showFileBrowserToSync() {
	Intent i= new Intent(activity, FileBrowser.class);
        // Work mode 2 is passed as the extra the browser reads.
        i.putExtra("com.sugarsync.sugarsync.intentparams.work_mode", 2);
        activity.startActivity(i);
    }

    private void askForFolderName(int titleId) {
    	FragmentCallbackController.FragmentCallback callback = 
    		new FragmentCallbackController.FragmentCallback()
    	{
    		@Override
    		public boolean onDialogResult(String action,
    				FragmentCallbackController controller)
    		{
    			// Returns false for every action. The callback unregisters itself only on a
    			// positive or negative answer.
    			if (action.equals("InputDialogFragment_Positive"))
    			{
    				// The stored activity is refreshed from the controller before the folder is
    				// created.
    				activity = controller.getActivity();
    				createFolder(controller.getResults().getString("text"));
    				controller.removeCallback(this);
    			}
    			else if (action.equals("InputDialogFragment_Negative"))
    			{
    				controller.removeCallback(this);
    			}
    			return false;
    		}
    		
    		@Override
    		public boolean isActive()
    		{
    			return true;
    		}
    	};
    	// Registered before the dialog is shown so that the dialog's result has a receiver.
    	FragmentCallbackController.register(callback, activity.getSupportFragmentManager());
    	
        InputDialogFragment d = InputDialogFragment.newInstance(titleId);
        Bundle args = d.getArguments();
        // check_file_name asks the dialog to validate the entered name.
        args.putBoolean("check_file_name", true);
        // Control 180 needs a File parent set beforehand, or the cast and call fail.
        if(controlId == 180 )
            args.putString("parent_file", ((File)parent).getAbsolutePath());
        
        // For subfolder and root creation, the names of file and folder rows in the adapter go in
        // as existing_names, so the dialog can reject duplicates. The adapter must be set for
        // these controls.
        if(controlId == 160 ||
        	controlId == 153) {
        		ArrayList<String> names = new ArrayList<String>();
        		for(int i = 0; i < adapter.getCount(); i++) {
        			BBRecord rec = adapter.getItem(i);
        			if((rec instanceof BBFileRecord) ||
        				(rec instanceof BBFolderRecord))
        				names.add(rec.toString());
        		}
        		args.putStringArrayList("existing_names", names);
        	}
        d.show(activity.getSupportFragmentManager());
}
    
    private void createFolder(String folderName) {
	// 140 also makes a normal subfolder. 180 creates the directory on local disk under the parent
	// File, with no progress dialog or server call. Other codes do nothing.
	switch(controlId) {
	case 160:
	case 140:
		createNormalFolder(folderName);
	    break;
	 case 153:
	    createRootFolder(folderName);
	    break;
	case 180:
	    File f = new File(((File)parent).getAbsolutePath() + "/" + folderName);
	    f.mkdir();
	    break;
	}
    }
    
    private ProgressDialog createProgressDialog(String message) {
    	// An indeterminate spinner the user can cancel; it is only shown inside saveNewObject.
    	ProgressDialog pd = new ProgressDialog(activity);
    	pd.setMessage(message);
    	pd.setIndeterminate(true);
    	pd.setCancelable(true);
    	pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    	return pd;
    }
    
    private void createNormalFolder(String folderName) {
    	String template = activity.getString(R.string.AddHandler_CreateFolderTemplate);
    	ProgressDialog pd = createProgressDialog(MessageFormat.format(template, folderName));
    	Session s = SessionManager.getInstance().getSession();
    	//we cast to directory object because we operate with folder records
    	BBRecord parent = (BBRecord)this.parent;
    	FolderRecord folderDSRec = new FolderRecord();
    	try {
    		// Builds the record under the parent's path with the session's local volume ID and
    		// file counter. Any build failure is logged and returns before the dialog is shown.
    		folderDSRec.buildFolderObject(folderName, parent.getPath(), s.getLocalVolumeId(), s.getFileCounter());
    	} catch(RecordException e) {
    		Logger.getInstance().error("AddHandler exception = ", e);
    		return;
    	} catch(IOException e) {
    		Logger.getInstance().error("AddHandler exception = ", e);
    		return;
    	}
    	saveNewObject(    			folderDSRec, pd);
    }
    
    private void createRootFolder(String folderName) {
    	String template = activity.getString(R.string.AddHandler_CreateFolderTemplate);
    	ProgressDialog pd = createProgressDialog(MessageFormat.format(template, folderName));
    	Session s = SessionManager.getInstance().getSession();
    	RootFolderRecord folderDSRec = new RootFolderRecord();
    	try {
    		// Root folders take the session user ID where subfolders take a parent path.
    		folderDSRec.buildFolderObject(folderName, s.getUserId(), s.getLocalVolumeId(), s.getFileCounter());
    	} catch(RecordException e) {
    		Logger.getInstance().error("AddHandler exception = ", e);
    		return;
    	} catch(IOException e) {
    		Logger.getInstance().error("AddHandler exception = ", e);
    		return;
    	}
    	saveNewObject(folderDSRec, pd);
    }

    private void saveNewObject(ThreadSafeRecord r, final ProgressDialog pd) {
        // The dialog is shown before the save request and is dismissed in both the error and the
        // success callbacks.
        pd.show();
        SessionManager.getInstance().getSession().saveObject(r, new BasicVolumeListener() {
            @Override
            public void sendError(final long errorCode) {
                // Dismissal is posted to the UI thread, since dialogs must be touched there
                // whatever thread calls the listener.
                activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run()
                        {
                        	Logger.getInstance().error("AddHandler, fail to create new folder, error = " + errorCode);
                            pd.dismiss();
                        }
                    });
            }
            @Override
            public void sendSaveObjectResponse(Record record) {
      		  // Only 153 and 160 record an event; the returned record is not used.
      		  switch(controlId) {
      		  case 153:
      			TestBridge.onFlurryEvent("CreateRootFolder");
      			  break;
      		  case 160:
      			TestBridge.onFlurryEvent("CreateSubfolder");
      			  break;
      		  }
            activity.runOnUiThread(new Runnable() {
                @Override
	                public void run()
	                {
	                    pd.dismiss();
	                }
	            });
            }
        });
    }
    

}
