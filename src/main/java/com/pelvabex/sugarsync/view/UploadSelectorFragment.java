/*
 * Shows a near-full-screen dialog where the user browses folders and picks one as a destination. A
 * headless ElementSelectorFragment, found or added under its own tag, supplies the browsing,
 * header state and list adapter; this fragment is its listener and builds rows through
 * getItemView. Picking a folder stores it as SessionState's current item. Then either the dialog
 * closes with "FolderSelectorDialog_select" sent through FragmentCallbackController, or, when
 * created with show_create_file, an input dialog first asks for a file name, and onDialogResult
 * handles the answer. Cancelling dispatches "FolderSelectorDialog_cancel".
 */
package com.pelvabex.sugarsync.view;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.SessionState;
import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.folders.FilteredFolderList;
import com.pelvabex.sugarsync.cache.ServiceRegistry;

import app.config.records.ChangeEvent;
import app.config.records.FolderItem;

public class UploadSelectorFragment extends androidx.fragment.app.DialogFragment implements
        ElementSelectorFragment.SelectorListener, AdapterView.OnItemClickListener, View.OnClickListener,
        FragmentCallbackController.FragmentCallback {
    /**
     * Folder picking only; no file-name prompt follows the selection.
     */
    public static UploadSelectorFragment newInstance(String topPath) {
        return newInstanceWithCreateFile(topPath, false);
    }
    
    public static UploadSelectorFragment newInstanceWithCreateFile(String topPath, boolean create_file) {
    	UploadSelectorFragment fragment = new UploadSelectorFragment();
        // Supply topPath as an argument.
        Bundle args = new Bundle();
        args.putString("top_path", topPath);
        args.putBoolean("show_create_file", create_file);
        // setArguments stores the arguments bundle; later reads through getArguments() expect both keys to be present.
        fragment.setArguments(args);
        return fragment;
    }
    
    /**
     * Redraws the current rows when the contact cache broadcasts an update; registered in onCreate
     * and unregistered in onDestroy.
     */
    private BroadcastReceiver contactUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null && action.equals("IContactCache.updated"))
                elementList.getAdapter().notifyDataSetChanged();
            }
    };
    
    private ElementSelectorFragment elementList;
    private ServiceRegistry services;

	private ViewGroup selectorView;

	/**
	 * Resizes the dialog window once it exists. The width is the display width minus 20 px. In
	 * landscape the height fills the parent; in portrait it is the display height minus twice
	 * panel_height, centred vertically. A 1080 by 1920 portrait display with a 100 px panel_height
	 * gives a 1060 by 1720 window.
	 */
	public void onActivityCreated(Bundle bundle) {
		super.onActivityCreated(bundle);

        // Make dialog almost full screen
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();

        Dialog dialog = getDialog();
        lp.copyFrom(dialog.getWindow().getAttributes());
        Display display = AndroidApp.getDefaultDisplay();
        int app_width = display.getWidth();
        int app_height = display.getHeight();
        
        lp.width = app_width - 20;
        if (app_width > app_height)
            lp.height = WindowManager.LayoutParams.FILL_PARENT;
        else {
            lp.height = app_height - AndroidApp.getDimensionPixelSize(R.dimen.panel_height) * 2;
            lp.gravity = Gravity.CENTER_VERTICAL;
        }
        
        dialog.getWindow().setAttributes(lp);
	}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		services = ServiceRegistry.getInstance();
		
	    // Only a fresh start clears the current path; after recreation the stored path is left as
	    // it is.
	    if (savedInstanceState == null)
        	SessionState.getInstance().setCurrentPath(null);
	    
        // Only the create-file flow waits for InputDialogFragment answers, so only then is this
        // registered with the controller.
        if (getArguments().getBoolean("show_create_file", false))
        	FragmentCallbackController.register(this, getActivity().getSupportFragmentManager());
        
        selectorView = null;

        //Get topPath from the fragment arguments
        String topPath = getArguments().getString("top_path");
        // A missing top_path falls back to "root".
        if (topPath == null)
        	topPath = "root";

        String tag = "ElementListFragment";
        androidx.fragment.app.FragmentManager fm = getFragmentManager();
        elementList = (ElementSelectorFragment) fm.findFragmentByTag(tag);
        
        // An element fragment already under this tag is reused and only given this as its
        // listener. A new one is set up to list folders only, with its sort order, before the add
        // is committed.
        if (elementList == null) {
        	elementList = new ElementSelectorFragment();
            elementList.setTopPath(topPath);
            elementList.setListener(this);
            elementList.setFolderOnly();
            elementList.setSharedFolders();
            elementList.setHideShared();
            elementList.getAdapter().setSortOrder(
            	new FilteredFolderList.FolderComparator(services, true), false);
            androidx.fragment.app.FragmentTransaction transaction = fm.beginTransaction();
            transaction.add(elementList, tag);
            transaction.commit();
        } else {
        	elementList.setListener(this);
        }
        // Unregistered in onDestroy(); every registration here must be matched there.
        services.localBroadcast.registerReceiver(contactUpdateReceiver, new IntentFilter("IContactCache.updated"));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		selectorView = (ViewGroup) inflater.inflate(R.layout.upload_selector, container, false);
	    
		// Needs elementList, so onCreate must have run before the view is built.
		selectorView.findViewById(R.id.UpArrow).setOnClickListener(elementList);
			// This listener is provisional; the onStateChanged call below removes it again while
			// loading or when the share is inherited.
			selectorView.findViewById(R.id.btn_add_folder).setOnClickListener(this);
			
	    ListView listView = (ListView)selectorView.findViewById(R.id.list);
	
	    listView.setAdapter(elementList.getAdapter());
	    listView.setDivider(null);
	    listView.setDividerHeight(0);
	    listView.setCacheColorHint(android.graphics.Color.TRANSPARENT);
	    listView.setOnItemClickListener(this);
	    
	    getDialog().setTitle(R.string.UploadHandler_FilesTitle);
	    
	    onStateChanged();
	    return selectorView;
	}
	
	
	/**
	 * Unregisters even if register was never called; then the lookup or the removal finds nothing
	 * and nothing changes. The listener and receiver set up in onCreate are released here.
	 */
	public void onDestroy() {
    	FragmentCallbackController.unregister(this, getActivity().getSupportFragmentManager());
		elementList.setListener(null);
        services.localBroadcast.unregisterReceiver(contactUpdateReceiver);
		super.onDestroy();
	}

	/**
	 * Marks the arguments so that onFolderSelected sets SessionState flag 1 when the destination
	 * changes; without arguments it does nothing.
	 */
	public void enableChangeDestination() {
		Bundle args = getArguments();
		if (args != null)
			args.putBoolean("enable_change_destination", true);
	}

	/**
	 * The element list fragment is removed with the dialog, so a later selector finds nothing
	 * under that tag and builds a new one.
	 */
	@Override
	public void onClosed() {
		androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.remove(elementList);
		transaction.commit();
		dismiss();
	}

	/**
	 * Does nothing until onCreateView has built selectorView. While the progress view is visible,
	 * the add-folder button is disabled and its image hidden; otherwise both are active only when
	 * the current folder's share is not inherited.
	 */
	@Override
	public void onStateChanged() {
		if (selectorView != null) {
			View v = selectorView.findViewById(R.id.progress);
	        elementList.updateHeader((TextView)selectorView.findViewById(R.id.titlestrip), 
	        		(TextView)selectorView.findViewById(R.id.text_owner_name), 
	        		selectorView.findViewById(R.id.UpArrow), 
	        		v);
	        if (v.getVisibility() == View.VISIBLE) {
	            selectorView.findViewById(R.id.btn_add_folder).setOnClickListener(null);
	            selectorView.findViewById(R.id.image_add_folder).setVisibility(View.INVISIBLE);
	        } else {
	            selectorView.findViewById(R.id.btn_add_folder).setOnClickListener(
	                            !elementList.isShareInherited()? this: null);
	            selectorView.findViewById(R.id.image_add_folder).setVisibility(
	                            !elementList.isShareInherited()? View.VISIBLE: View.INVISIBLE);
	        }
		}
	}

	/**
	 * Listeners receive the cancel result before the dialog and element list are removed.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
        FragmentCallbackController callback = FragmentCallbackController.getOrCreate(getFragmentManager());
        callback.dispatchResult("FolderSelectorDialog_cancel");
		onClosed();
	}

	/**
	 * Select buttons carry their row's ChangeEvent as the view tag, set in getItemView.
	 */
	public void onClick(final View v) {
	    switch (v.getId()) {
        case R.id.btn_add_folder:
            elementList.showElementDialog();
            break;
        case R.id.btn_select:
        	onFolderSelected((ChangeEvent)v.getTag());
        	break;
        default:
            break;
        }
	}

	private void onFolderSelected(ChangeEvent element) {
		SessionState state = SessionState.getInstance();
		Bundle args = getArguments();
		// This check runs before setCurrentItem overwrites the current item. With the option on, a
		// current item at "/A" and a pick of "/B" sets the flag, picking "/A" again does not, and
		// having no current item always sets it.
		if (args.getBoolean("enable_change_destination", false)
				&& (state.getCurrentItem() == null || !element.getPath().equals(state.getCurrentItem().getPath()))) {
			// the selected folder differs from the current destination
			SessionState.setFlag(1L, true);
		}
		SessionState.getInstance().setCurrentItem(element);
        // In the create-file flow the selector stays open until a file name is entered;
        // onDialogResult then completes the selection.
        if (args.getBoolean("show_create_file", false)) {
        	showCreateFileDialog();
        } else {
        	FragmentCallbackController callback = FragmentCallbackController.getOrCreate(getFragmentManager());
        	callback.dispatchResult("FolderSelectorDialog_select");
        	onClosed();
        }
	}
	
	private void showCreateFileDialog() {
		androidx.fragment.app.FragmentManager fm = getFragmentManager();
		String tag = "create_file_dialog";
    	// A dialog already under the tag is shown again instead of a second one being created.
    	androidx.fragment.app.DialogFragment dialog = (InputDialogFragment)fm.findFragmentByTag(tag);
    	
    	if (dialog == null) {
    		dialog = InputDialogFragment.newInstance(R.string.ForeignUpload_create_file_title);
    	}
    	dialog.show(fm, tag);
	}
	
	public boolean onDialogResult(String tag, FragmentCallbackController callback) {
		// Acts only on answers to the create-file prompt, recognised by the controller's request
		// tag; any other result returns false so that earlier callbacks can take it.
		if ("create_file_dialog".equals(callback.getRequestTag())) {
			if (tag.equals("InputDialogFragment_Positive")) {
				// The text is read before the nested dispatchResult, which replaces and then
				// clears the controller's results.
				String fileName = callback.getResults().getString("text");
		        SessionState.getInstance().setCurrentPath(fileName);
		        callback.dispatchResult("FolderSelectorDialog_select");
		        onClosed();
				return true;
			} else if (tag.equals("InputDialogFragment_Negative")) {
				// A cancelled name prompt clears the chosen folder but leaves the selector open
				// for another pick.
				SessionState.getInstance().setCurrentItem(null);
				return true;
			}
		}
		return false;
	}


	public void onItemClick(AdapterView<?> adapter, View view, int pos, long id) {
		// Tapping a row browses into that folder; a folder is chosen only through the row's select
		// button.
		elementList.navigateInto(pos);
	}
	
	@Override
	public View getItemView(int position, View convertView, ViewGroup parent,
			ChangeEvent element) {
	    View folderView;
        // convertView is recycled only when it is a row of this layout; any other view leads to a
        // fresh inflate.
        if(convertView == null || convertView.getId() != R.id.upload_selector_element)
        	folderView = getActivity().getLayoutInflater().inflate(R.layout.upload_selector_element, parent, false);
        else
        	folderView = convertView;

        // The folder's tag (its folder id), shown beside the name as in the content picker
        String path = null;

        // Only FolderItem rows have a folder id to show; for other elements path stays null.
        if (element instanceof FolderItem) {
        	FolderItem fi = (FolderItem)element; 
        	path = fi.getFolderId();
        }
        
	    ImageView icon = (ImageView)folderView.findViewById(R.id.icon_main);
	    icon.setImageResource(ImageUtil.getItemIcon(element));
	
	    // The select button is hidden for shared
	    // elements and shown otherwise.
	    int btnVisibility = elementList.isShared(element)? android.view.View.GONE: android.view.View.VISIBLE;
	    View selectButton = folderView.findViewById(R.id.btn_select);
	    selectButton.setVisibility(btnVisibility);
	    selectButton.setTag(element);
	    selectButton.setOnClickListener(this);
	    
	    
	    // Owner labels appear only for elements not owned by the user at the root level; elsewhere
	    // the folder's tag is shown.
	    if (element.isInSyncRoot() || !elementList.isRoot())
	        ImageUtil.bindWithTag((ViewGroup)folderView, element.toString(), path);
	    else
	        ImageUtil.bindWithStatus((ViewGroup)folderView, element.toString(), null,
	                    FilteredFolderList.ownerLabel(services, element, false));
	    
	    View customBackgroundView = folderView.findViewById(R.id.view_customBackground);
	    // Rows are striped: odd positions such as 1 and 3 show the background view, even ones such
	    // as 0 and 2 hide it.
	    customBackgroundView.setVisibility(position % 2 == 1 ? android.view.View.VISIBLE: android.view.View.GONE);
	    return folderView;
	}


	/**
	 * Always false, so the controller drops this callback on its next onDetach().
	 */
	public boolean isActive() {
		return false;
	}

	
}
