/*
 * Keeps a list header showing how many contacts a folder is shared with and which devices sync it.
 * Construction registers this object for share-list and synced-device updates for the folder, and
 * each update caches a text that is written to the header views whenever they exist. setupHeader
 * attaches those views, willBeInvisible drops them while updates keep being cached, and
 * willBeClosed must be called to unregister both trackers. A click on either section asks for the
 * folder's metadata once, then opens the info panel in devices or shares mode.
 */
package com.pelvabex.sugarsync.view;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.SugarSyncDataExchange;
import com.pelvabex.app.recordwrapper.BBRecord;
import com.pelvabex.app.recordwrapper.BBShareListElemRecord;
import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.activity.InfoPanel;
import com.pelvabex.sugarsync.single.IObjectTrackerFactory;
import com.pelvabex.sugarsync.single.Single;

import java.util.ArrayList;

public class InfoBarHandler implements IObjectTrackerFactory.SharedListElementsStateObserver,
		IObjectTrackerFactory.SyncedOnDevicesStateObserver, View.OnClickListener {
	
	private TextView sharesView;
	private TextView devicesView;
	private Single root;
	private String folderDsid;
	/**
	 * Blocks further clicks until the pending metadata callback arrives.
	 */
	private boolean requestInProgress;
	private String sharesDescription;
	private String devicesDescription;
	private boolean added;
	
	public InfoBarHandler(String folderDsid, Single singletonDispatcher){
		root = singletonDispatcher;
		this.folderDsid = folderDsid;
		root.objectTrackerFactory.startShareListTracking(folderDsid, this);
		root.objectTrackerFactory.startSyncedOnDeviceTracking(folderDsid, this);
		// Placeholder texts shown until the first tracker update arrives.
		devicesDescription = "...";
		sharesDescription = "...";
	}
	
	public void setupHeader(Activity activity, ViewGroup parent){
		// For any other parent type nothing is attached and added stays false.
		if(parent instanceof ListView){
			View headerLayout = activity.getLayoutInflater().inflate(R.layout.infobar, parent, false);
			((ListView)parent).addHeaderView(headerLayout, null, false);
			added = true;
			sharesView = (TextView) headerLayout.findViewById(R.id.text_share_count);
			sharesView.setText(sharesDescription);
			devicesView = (TextView) headerLayout.findViewById(R.id.text_devices);
			devicesView.setText(devicesDescription);
			headerLayout.findViewById(R.id.devices_section).setOnClickListener(this);
			headerLayout.findViewById(R.id.share_section).setOnClickListener(this);
		}
	}
	
	public boolean isAdded(){
		return added;
	}
	
	public void willBeInvisible(){
		// Views are released but texts keep updating, so the latest values appear when setupHeader
		// runs again.
		sharesView = null;
		devicesView = null;
	}
	
	public void willBeClosed(){
		root.objectTrackerFactory.stopShareListTracking(folderDsid, this);
		root.objectTrackerFactory.stopSyncedOnDeviceTracking(folderDsid, this);
	}

	@Override
	public void onSharedListElementsUpdate(ArrayList<BBShareListElemRecord> contacts) {
		sharesDescription = String.valueOf(contacts.size());
		if(sharesView != null){
			sharesView.setText(sharesDescription);
		}
	}

	@Override
	public void onSyncedOnDevicesListUpdate(ArrayList<String> devices,
			boolean viewOnly) {
		// View-only takes precedence over the device list; otherwise ["Phone", "Tablet", "Laptop"]
		// becomes "Phone + 2", one device is its own name, and none is "0".
		if(viewOnly){
			devicesDescription = AndroidApp.getString(R.string.infobar_devices_viewOnly);
		} else if (devices.size() > 0){
			String firstDevice = devices.get(0);
			if(devices.size() > 1){
				devicesDescription = firstDevice + " + " + (devices.size() - 1);
			}else{
				devicesDescription = firstDevice;
			}
		} else {
			devicesDescription = "0";
		}	
		if(devicesView != null){
			devicesView.setText(devicesDescription);
		}
	}

	@Override
	public void onClick(View v) {		
		if(!requestInProgress){
			// Captured before the asynchronous request so the callback knows which section was
			// tapped.
			final int buttonId = v.getId();
			requestInProgress = true;
			root.objectTrackerFactory.startMetadataTracking(folderDsid, new IObjectTrackerFactory.MetadataStateObserver() {
				
				@Override
				public void onMetadataChange(BBRecord updatedRecord) {
					// Unregisters inside the callback, so this observer handles a single metadata
					// result.
					root.objectTrackerFactory.stopMetadataTracking(folderDsid, this);
					requestInProgress = false;
					// If the header views were released meanwhile, the click is cleared without
					// opening the panel.
					if(sharesView != null){
						Activity parentActivity = (Activity)sharesView.getContext();
						SugarSyncDataExchange.getInstance().setRecord(updatedRecord);
						// mode 1 shows devices, mode 2 shows shares
						InfoPanel.show((androidx.fragment.app.FragmentActivity) parentActivity, (buttonId == R.id.devices_section ? 1 : 2));
					}
				}
			});		
		}
	}
}
