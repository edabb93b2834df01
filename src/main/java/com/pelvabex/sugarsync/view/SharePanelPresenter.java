package com.pelvabex.sugarsync.view;

import androidx.fragment.app.FragmentActivity;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.SessionState;
import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.handlers.HandlerFactory;
import com.pelvabex.sugarsync.activity.InfoPanel;
import com.pelvabex.sugarsync.cache.RemoteCallbacks;
import com.pelvabex.sugarsync.cache.ServiceRegistry;

import java.util.ArrayList;

import app.config.AppSession;
import app.config.records.ChangeEvent;
import app.config.records.ShareListRecord;
import app.datastore.model.ArchiveInfo;

/**
 * Presenter for share panel.
 */
public class SharePanelPresenter implements RemoteCallbacks.ShareListListener, 
	RemoteCallbacks.SyncedDevicesListener, View.OnClickListener, RemoteCallbacks.ProtectedListener {

	/**
	 * Constructor.
	 * @param element ChangeEvent element.
	 * @param services Shared service registry.
	 */
	public SharePanelPresenter(ChangeEvent element, ServiceRegistry services) {
		// get the item id
		this.services = services;
		itemId = element.getPath();
		// The placeholders come first: a tracker that already knows the item answers at once, from
		// its own thread, and its answer must not be overwritten here.
		devicesSummary = "...";
		shareSummary = "...";
		// Listeners are keyed by item id and stay registered until subscribe() removes them.
		this.services.syncClient.addShareListListener(itemId, this);
		this.services.syncClient.addSyncedDevicesListener(itemId, this);
		// Only owned items get a protect section; a null label later hides it in bindView.
		if (Long.toString(AppSession.getUserId()).equals(element.getOwnerId())) {
			protectLabel = "...";
			item = element;
			services.syncClient.addProtectedListener(itemId, this);
		} else {
			protectLabel = null;
		}
	}

	/**
	 * Load the current folder and open the info panel for the clicked section.
	 * @param viewId id of the clicked section. 
	 */
	private void openContactFolder(final int viewId) {
		// skip while a request is in progress
		if (!busy) {
			
			busy = true;
			// get information about current folder
			services.syncClient.addMetadataListener(itemId, new RemoteCallbacks.MetadataListener(){
				
				// The listener removes itself on the first answer, so each request is handled
				// once.
				public void onChanged(ChangeEvent current) {
					// unsubscribe
					services.syncClient.removeMetadataListener(itemId, this);
					busy = false;
					
					// When the view has been unbound, the loaded folder is ignored.
					if (shareCountText != null) {
						// context is always activity
						FragmentActivity activity = (FragmentActivity) shareCountText.getContext();
						
						// show information
						SessionState.getInstance().setCurrentItem(current);
						// Section 1 is devices; any other clicked section opens panel 2.
						InfoPanel.show(activity, viewId == R.id.devices_section? 1: 2);						
					}
				}
			});
		}
	}
	
	/**
	 * Update information in view.
	 * @param list Shared contacts.
	 */
	public void onSharesChanged(final ArrayList<ShareListRecord> list) {
		// Cached so a later bindView can show the last count immediately.
		shareSummary = String.valueOf(list.size());

		// The trackers call from their own thread; the views change on the main thread.
		AndroidApp.runOnMainThread(new Runnable() {
			public void run() {
				if (shareCountText != null) {
					shareCountText.setText(shareSummary);
				}
			}
		});
	}

	/**
	 * Update information in the view.
	 * @param protectionInfo protection information.
	 */
	public void onFolderChanged(
			ChangeEvent newItem,
			final ArchiveInfo protectionInfo) {
		// The item is replaced only when protection info is present; a null info keeps the
		// previous item.
		if (protectionInfo != null) {
			item = newItem;
			protectLabel = AndroidApp.getString(R.string.menu_protected);
		} else {
			protectLabel = AndroidApp.getString(R.string.menu_protect);
		}
		AndroidApp.runOnMainThread(new Runnable() {
			public void run() {
				if (protectText != null) {
					protectText.setText(protectLabel);
					protectIcon.setImageResource(protectionInfo == null? R.drawable.infobar_protect:
						R.drawable.infobar_protected);
				}
			}
		});
	}

	/**
	 * Update information in view.
	 * @param list List of devices.
	 */
	public void onWorkspacesUpdated(ArrayList<String> list, boolean inShare) {
		// Shared items show a view-only label whatever the device list; for example devices A, B,
		// C show "A + 2".
		if (inShare) {
			devicesSummary = AndroidApp.getString(R.string.infobar_devices_viewOnly);
		} else if (list.size() > 0) {
			// show the first device name and the count of the others
			String first = list.get(0);
			if (list.size() > 1)
				devicesSummary = first + " + " + (list.size() - 1);
			else
				devicesSummary = first;
		} else {
			devicesSummary = "0";
		}
		
		AndroidApp.runOnMainThread(new Runnable() {
			public void run() {
				if (devicesText != null) {
					devicesText.setText(devicesSummary);
				}
			}
		});
	}
	
	/**
	 * Bind view section to presenter.
	 */
	public void bindView(ViewStacks fragment) {
		this.fragment = fragment;
		
		// get the InfoBar view
		View infoBarView = fragment.showInfoBar();

		// update share summary: text view
		shareCountText = (TextView)infoBarView.findViewById(R.id.text_share_count);
		shareCountText.setText(shareSummary);
		
		// update devices summary: text view
		devicesText = (TextView)infoBarView.findViewById(R.id.text_devices);
		devicesText.setText(devicesSummary);
		
		// prepare sections
		infoBarView.findViewById(R.id.devices_section).setOnClickListener(this);
		infoBarView.findViewById(R.id.share_section).setOnClickListener(this);
		View protectSection = infoBarView.findViewById(R.id.protect_section);
		// Must run after the constructor chose the label; protectText stays null for unowned
		// items, so later protection updates skip the view.
		if (protectLabel == null)
			protectSection.setVisibility(View.GONE);
		else {
			protectSection.setVisibility(View.VISIBLE);
			protectText = (TextView)protectSection.findViewById(R.id.text_protect);
			protectIcon = (ImageView)protectSection.findViewById(R.id.image_protect);
			protectText.setText(protectLabel);
			protectSection.setOnClickListener(this);
		}
	} 
	
	/**
	 * Despite its name, this removes all three listeners.
	 */
	public void subscribe() {
		services.syncClient.removeShareListListener(itemId, this);
		services.syncClient.removeSyncedDevicesListener(itemId, this);

		services.syncClient.removeProtectedListener(itemId, this);
	}

	/**
	 * Unbind view from presenter.
	 */
	public void unbind() {
		shareCountText = null;
		devicesText = null;
		
		if (this.fragment != null) {
			fragment.decrementInfoBar();
			fragment = null;
		}
	}

	/**
	 * Share section click.
	 */
	public void onClick(View v) {
		if (v.getId() == R.id.protect_section) {
			// "..." means the protection state has not arrived yet, so clicks are ignored until
			// then.
			if (!protectLabel.equals("...")) {
				HandlerFactory.ActionHandler handler = 
					HandlerFactory.createHandler((FragmentActivity)v.getContext(),
					490);
				handler.addItem(item);
				handler.start();
			}
		} else {
			openContactFolder(v.getId());
		}
	}
	
	/**
	 * Activity/fragment context.
	 */
	private ViewStacks fragment;
	
    /**
     * Share count summary information displayed in view, like '10 shares', '0 shares', ...
     */
    private String shareSummary;

    /**
     * Devices summary information displayed in view, like a device name, 'name + 2', '0'.
     */
    private String devicesSummary;

    /**
     * Protection summary inforamtion displayed in view.
     */
    private String protectLabel;
    
    /**
     * Text view that displays share information.
     */
    private TextView shareCountText;

    /**
     * Text view that displays devices information.
     */
    private TextView devicesText;
    
    private TextView protectText;
    private ImageView protectIcon;
    
    /**
     * True if operations in progress.
     */
    private boolean busy;
    
    /**
     * Service registry.
     */
    private ServiceRegistry services;
    
    /**
     * File item we are working with.
     */
    private ChangeEvent item;
    
    /**
     * Item id
     */
    private String itemId;
}
