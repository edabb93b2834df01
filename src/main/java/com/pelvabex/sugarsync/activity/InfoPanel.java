package com.pelvabex.sugarsync.activity;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.config.AppSession;
import app.config.records.ChangeEvent;
import app.config.records.FileItem;
import app.config.records.FolderItem;
import app.config.records.ShareListRecord;
import app.config.records.PublicLinkInfo;
import app.storage.uri.UriFile;
import app.mobile.sync.QueueListener;
import app.mobile.sync.SyncRegistry;
import app.mobile.sync.SyncState;
import app.mobile.sync.FileTransfer;
import app.log.Logger;
import app.datastore.model.VectorMembership;
import app.tables.RecordException;
import app.tables.StringValue;

import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.DatabaseException;
import com.pelvabex.app.android.OfflineDatabase;
import com.pelvabex.app.android.SessionState;
import com.pelvabex.app.android.media.MiscUtil;
import com.pelvabex.app.android.sync.SyncController;
import com.pelvabex.app.android.sync.SyncUtil;
import com.pelvabex.sugarsync.MountInspector;
import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.cache.ProtectedFolderManager;
import com.pelvabex.sugarsync.cache.RemoteCallbacks;
import com.pelvabex.sugarsync.cache.ServiceRegistry;
import com.pelvabex.sugarsync.folders.SugarSyncListView;
import com.pelvabex.sugarsync.handlers.HandlerFactory;
import com.pelvabex.sugarsync.handlers.OptionsDialog;
import com.pelvabex.sugarsync.handlers.UnsyncHandler;
import com.pelvabex.sugarsync.view.ImageUtil;
import com.pelvabex.sugarsync.view.SyncBaseFragment;
import com.pelvabex.sugarsync.view.ViewStacks;
import com.pelvabex.sugarsync.view.ViewStacks.NativeFragmentEntry;
import com.pelvabex.sugarsync.view.ViewStacks.ViewEntry;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Fragment for displaying the information page
 */
public class InfoPanel extends SyncBaseFragment {
	/**
	 * Retained fragment containing the state of the InfoPanel
	 */
	public static class RetainedInfoFragment extends Fragment implements Runnable, QueueListener, RemoteCallbacks.MetadataListener, RemoteCallbacks.SyncedDevicesListener, ProtectedFolderManager.ProtectedFolderListener {
		/**
		 * The observed record
		 */
		public ChangeEvent item = SessionState.getInstance().getCurrentItem();
		/**
		 * Service registry
		 */
		public ServiceRegistry services = ServiceRegistry.getInstance();
		/**
		 * Panel to which the status updated are forwarded
		 */
		private InfoPanel panel;
		/**
		 * Panels shown by the info panel, by type
		 */
		public Hashtable<PanelType, Panel> panels;
		/**
		 * List of devices to which given folder is pushed
		 */
		private ArrayList<String> devices = null;
		/**
		 * Flag reported together with the list of devices
		 */
		private boolean devicesComplete = false;
		/**
		 * If true, the async task running rescan has been scheduled
		 */
		private boolean scheduled = false;
		/**
		 * Combination of flags of the panels requiring refresh
		 */
		private int pendingFlags;
		/**
		 * Path used to register the record and devices observers
		 */
		private String observedPath;

	    private void subscribe() {
	    	services.syncClient.addSyncedDevicesListener(item.getPath(), this);
	    }

	    /**
	     * Posted to the UI thread because record callbacks can arrive off it. With open false the
	     * page is only dismissed.
	     */
	    private void openRecord(final boolean open) {
			// run on the UI thread
			AndroidApp.invokeLater(new Runnable() {
				@Override
				public void run() {
					if (open) {
						final MainActivity activity = SessionState.getInstance().getMainActivity();
						if (activity != null) {
							final HandlerFactory.ActionHandler opener = HandlerFactory.createHandler(activity, 380);
							opener.addItem(item);
							opener.start();
						}
					}
					// dismiss the info panel
					if (panel != null) {
						ViewStacks.dismissFragmentHost(panel.getActivity());
					}
				}
			});
	    }

		/**
		 * Returns the flag reported together with the list of devices.
		 */
		private boolean isFolderOnly() {
			return devicesComplete;
		}

		/**
		 * Update method scheduling recalculation of the panels
		 *
		 * @param flags combination of flags
		 */
		private synchronized void scheduleUpdate(int flags) {
			pendingFlags |= flags;
			if (!scheduled) {
				scheduled = true;
				AndroidApp.invokeLater(this);
			}
		}

		@Override
		public void onQueueError(int errorCode, String errorMessage) {
			if (errorCode == 1) {
				scheduleUpdate(2);
			}
		}

		@Override
		public void onQueueMessage(String myId) {
			scheduleUpdate(2);
		}

		/**
		 * Registers the record, devices, transport and sync-registry observers, and takes the
		 * panel map from the InfoPanel. This relies on panel having been set before the fragment
		 * transaction ran.
		 */
		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			observedPath = item.getPath();
			services.syncClient.addMetadataListener(item.getPath(), this);
			subscribe();
			services.transport.addListener(this);
			// onDestroy removes the sync-registry listener added here.
			SyncRegistry.getInstance().addListener(this);
			panels = panel.panels;
		}

		@Override
		public void onWorkspacesUpdated(ArrayList<String> devices, boolean folderOnly) {
			this.devices = devices;
			devicesComplete = folderOnly;
			scheduleUpdate(4);
		}

		/**
		 * The setRetainInstance(true) call marks this fragment for retention across configuration changes, so the
		 * observers and panel map survive recreation of InfoPanel.
		 */
		@Override
		public void onCreate(Bundle args) {
			super.onCreate(args);
			this.setRetainInstance(true);
		}

		/**
		 * Unregisters the observers added in onActivityCreated using the path recorded when they were
		 * registered. Note that onRecordChanged may have replaced item since then.
		 */
		@Override
		public void onDestroy() {
			services.syncClient.removeMetadataListener(observedPath, this);
			services.syncClient.removeSyncedDevicesListener(observedPath, this);
			services.transport.removeListener(this);
			SyncRegistry.getInstance().removeListener(this);
			super.onDestroy();
		}

		/**
		 * Drops the link to the InfoPanel so a destroyed view is not refreshed. A recreated
		 * InfoPanel sets it again in onCreateView.
		 */
		@Override
		public void onDetach() {
			super.onDetach();
			panel = null;
		}

		@Override
		public void onQueueComplete(Vector synced, Vector failed, Vector warnings) {
			scheduleUpdate(2);
		}

		/**
		 * A null entry means the remote record is gone, and the page closes. A record whose type
		 * path ends in "/9" is opened in the main view stack and the info page is dismissed, still
		 * after a refresh is scheduled.
		 */
		@Override
		public void onChanged(ChangeEvent entry) {
			this.item = entry;
			if (entry != null) {
				boolean workspace = false;
				try {
					VectorMembership rec = entry.getItem().getFileFolderMembership();
					if (rec != null) {
						StringValue save = rec.getVirtualPath();
						if (save != null) {
							workspace = save.toString().endsWith("/9");
						}
					}
				} catch (RecordException ex) {
					Logger.getInstance().error("InfoPanel exception:", ex);
				}
				if (workspace) {
					openRecord(true);
				}
				scheduleUpdate(1);
			} else {
				// remote record has been removed - dismiss this info panel
				Logger.getInstance().info("InfoPanel: the observed record has been removed - close the page");
				openRecord(false);
			}
		}

		/**
		 * Compares by reference, so the sync record must carry the same item instance as this page
		 * for the update to trigger.
		 */
		@Override
		public void onTransferQueued(SyncState syncRecord) {
			if (this.item == syncRecord.getRemoteItem()) {
				scheduleUpdate(2);
			}
		}

		/**
		 * Runs on the UI thread and forwards the pending changes to the panel.
		 */
		@Override
		public synchronized void run() {
			// Cleared first so that a scheduleUpdate from another thread during the refresh posts
			// a new run; it cannot enter before this method ends because both hold the same lock.
			scheduled = false;
			if (panel != null) {
				panel.refreshPanels(pendingFlags);
			}
			pendingFlags = 0;
		}

		@Override
		public void onTransferCompleted(SyncState syncRecord) {
			if (this.item == syncRecord.getRemoteItem()) {
				scheduleUpdate(2);
			}
		}

		@Override
		public void onTransferChanged(SyncState syncRecord) {
			// ignore
		}

		public boolean hasDevices() {
			return devices != null;
		}

		/**
		 * Fires only for the observed path, and only after onRecordChanged has not cleared item.
		 */
		@Override
		public void onArchiveChanged(String path) {
			if (item != null && path.equals(item.getPath())) {
				scheduleUpdate(8);
			}
		}

		@Override
		public void onTransferUpdated(FileTransfer task) {
			// ignore
		}

		@Override
		public void onTransferCancelled(FileTransfer task) {
			// ignore
		}

		@Override
		public void onTransferAdded(FileTransfer task) {
			// ignore
		}

		@Override
		public void onTransferRemoved(FileTransfer task) {
			// ignore
		}
	}

	/**
	 * Index of all panels - order represent logical order of the panels
	 */
	public static enum PanelType {kNull, kMain, kSyncPath, kDevices, kShare, kWebLink, kNoShare, kShareAdd, kStopShare, kDisableWebLink, kSync, kRename, kDelete};

	/**
	 * Interface implemented by all classes refreshing the content of the panels
	 */
	interface Panel {
		/**
		 * Returns panel's content to be added into panelContainer Linear Layout
		 */
		public View getPanelView();

		/**
		 * Returns true if the panel is visible in the specified mode
		 */
		public boolean isVisibleFor(int mode);

		public PanelType getType();

		/**
		 *
		 * @return 1 if the panel should be shown; 2 if the panel should be hidden; 3 if the panel should not change
		 */
		public int getState(int changes);

		/**
		 * Called to update visible content of the panel
		 */
		public void update(int changes);
		
		/**
		 * Called when the panel is made not visible.
		 */
		public void onHide();
	}

	private static class ShareEntry {
		public String name;
		public long id;
		public boolean isOwner;
		public ShareListRecord share;
	}

	/**
	 * Base class for panels - using single resource xml layout to be instantiated and shown
	 */
	private abstract class BasePanel implements Panel {
		protected PanelType type;
		protected View view;
		protected int flags;
		private int layoutId;

		BasePanel(int layoutId, PanelType type) {
			this.layoutId = layoutId;
			this.view = null;
			this.type = type;
		}

		@Override
		public View getPanelView() {
			view = getLayoutInflater().inflate(layoutId, panelContainer, false);
			return view;
		}

		@Override
		public boolean isVisibleFor(int mode) {
			if (mode == 0 || mode == flags) {
				return true;
			}
			return false;
		}

		@Override
		public PanelType getType() {
			return type;
		}

		@Override
		public void onHide() {
			// do nothing
		}

		/**
		 * Called to update visible content of the panel
		 */
		@Override
		public void update(int mode) {
			// do nothing
		}
	}

	/**
	 * Panel displaying the path on disk where this record is synchronized.
	 */
	private class SyncPathPanel extends BasePanel implements View.OnClickListener {
		/**
		 * Field indicating whether text field is collapsed or expanded
		 */
		boolean expanded = false;

		/**
		 * Path of the record on disk
		 */
		String path = null;

		private SyncPathPanel() {
			super(R.layout.info_sync_path, PanelType.kSyncPath);
		}

		private void bindPath() {
			if (path != null && view != null) {
				TextView text = (TextView) view.findViewById(R.id.text_sync_path);
				text.setText(MountInspector.getInstance().getDisplayPath(new UriFile(path, false), false));
			}
		}

		@Override
		public View getPanelView() {
			if (view == null) {
				super.getPanelView();
				TextView text = (TextView) view.findViewById(R.id.text_sync_path);
				text.setOnClickListener(this);
				bindPath();
			}
			return view;
		}

		@Override
		public boolean isVisibleFor(int mode) {
			if (mode == 0 || mode == 1 || mode == 3) {
				return true;
			}
			return false;
		}

		/**
		 * Only a sync change (bit 2) looks up the path on disk again. The panel shows only when a
		 * path exists, and a database failure hides it.
		 */
		@Override
		public int getState(int changes) {
			if ((changes & 2) == 2) {
				try {
					final OfflineDatabase database = OfflineDatabase.getInstance();
					path = database.getFilePathByDsid(retained.item.getPath());
					bindPath();
					return path != null ? 1 : 2;
				} catch (DatabaseException ex) {
					Logger.getInstance().error("Exception thrown:", ex);
					return 2;
				}
			}
			return 3;
		}

		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.text_sync_path) {
				expanded = !expanded;
				TextView text = (TextView) v;
				if (expanded) {
					// Expands only when line 2 is actually ellipsized, so a click on text that
					// already fits changes nothing visible but still flips expanded.
					if (text.getLayout().getLineCount() >= 2 && text.getLayout().getEllipsisCount(1) > 0){
						text.setMaxLines(Integer.MAX_VALUE);
					}
				} else {
					text.setMaxLines(2);
				}
			}
		}
	}
	/**
	 * Panel displaying synced folders and list of devices.
	 */
	private class DevicesPanel implements Panel, View.OnClickListener {
		private ViewGroup panelView;
		private boolean limited = true;
		private int mode;

		@Override
		public View getPanelView() {
			if (panelView == null) {
				panelView = (ViewGroup) getLayoutInflater().inflate(R.layout.info_devices, panelContainer, false);
				bind();
			}
			return panelView;
		}

		/**
		 * With no device list yet, only the progress group shows. With an empty list, the
		 * cloud-only note shows only in mode 1. Otherwise up to 5 device rows show until the
		 * "more" text is clicked.
		 */
		private void bind() {
			if (retained.hasDevices()) {
				// show devices panel
				panelView.findViewById(R.id.group_progress).setVisibility(View.GONE);
				if (retained.devices.size() == 0) {
					if ( mode == 1 ) {
						panelView.findViewById(R.id.group_cloud_only).setVisibility(View.VISIBLE);
					} else {
						panelView.findViewById(R.id.group_cloud_only).setVisibility(View.GONE);
					}
					panelView.findViewById(R.id.group_devices).setVisibility(View.GONE);
				} else {
					panelView.findViewById(R.id.group_cloud_only).setVisibility(View.GONE);
					panelView.findViewById(R.id.group_devices).setVisibility(View.VISIBLE);
					// modify text header
					TextView text = (TextView) panelView.findViewById(R.id.text_header);
					int len = retained.devices.size();
					int max = 5;
					// The "more" group is hidden here but never made visible again, so a view
					// first bound with 5 or fewer devices keeps it hidden afterwards.
					if (len <= max || !limited) {
						panelView.findViewById(R.id.more_group).setVisibility(View.GONE);
					}
					text.setText(MessageFormat.format(getResources().getQuantityString(R.plurals.devices_control_many, retained.devices.size()), retained.devices.size()));
					// click text
					TextView more = (TextView) panelView.findViewById(R.id.text_more);
					// The count is devices minus 5. It can be zero or negative, but then the group
					// holding it is hidden.
					more.setText(MessageFormat.format(getString(R.string.devices_control_more), retained.devices.size() - max));
					more.setOnClickListener(this);
					// populate list
					ViewGroup devicesList = (ViewGroup) panelView.findViewById(R.id.devices);
					devicesList.removeAllViews();
					int max2 = retained.devices.size();
					if (limited && max2 > max) {
						max2 = max;
					}
					for (int i = 0; i < max2; ++i) {
						View row = getLayoutInflater().inflate(R.layout.devices_list_element, panelView, false);
						ImageView icon = (ImageView) row.findViewById(R.id.icon);
						icon.setImageResource(R.drawable.infopanel_computer);
						TextView name = (TextView) row.findViewById(R.id.text);
						name.setText(retained.devices.get(i));
						devicesList.addView(row);
					}
				}
			} else {
				// show message
				panelView.findViewById(R.id.group_progress).setVisibility(View.VISIBLE);
				panelView.findViewById(R.id.group_cloud_only).setVisibility(View.GONE);
				panelView.findViewById(R.id.group_devices).setVisibility(View.GONE);
			}
		}

		@Override
		public PanelType getType() {
			return PanelType.kDevices;
		}

		/**
		 * Records the mode as a side effect because bind uses it to decide about the cloud-only
		 * note; it is called before getState and getPanelView in both init and refresh.
		 */
		@Override
		public boolean isVisibleFor(int mode) {
			this.mode = mode;
			if (mode == 0 || mode == 1) {
				return true;
			}
			return false;
		}

		/**
		 * Hidden for records without a path. When the devices list is known, empty and the flag is
		 * false, visibility falls back to the sync registry: with no registry entry, show only if
		 * not synced; with an entry, show only when its status is non-zero.
		 */
		@Override
		public int getState(int changes) {
			if (retained.item.getPath() == null || retained.item.getPath().length() == 0) {
				return 2;
			}
			if (retained.hasDevices() && !retained.devicesComplete && retained.devices.size() == 0) {
				// no devices reported - consult sync registry
				SyncState registry = SyncRegistry.getInstance().findTransferByItem(retained.item);
				if ( registry == null ) {
					if (SyncUtil.isInSync(retained.item)) {
						return 2;
					} else {
						return 1;
					}
				}
				if ( registry.getProgress() != 0 ) {
					return 1;
				}
				return 2;
			}
			return 1;
		}

		@Override
		public void update(int mode) {
			bind();
		}

		@Override
		public void onClick(View v) {
			limited = false;
			bind();
		}
		
		@Override
		public void onHide() {
			// do nothing
		}

	}

    /**
     * Panel displaying "Sync" or "Unsync" control.
     */
    private class SyncPanel implements Panel, View.OnClickListener {
        private ViewGroup panelView;
        /**
         *  Value representing current state of the record - 0 if the record can be synced
         */
        private int result;
        /**
         * Value representing resource index with the state text to display
         */
        private int titleRes;

        /**
         * Works out the label and the result code. For synced or syncing records the result is the
         * conflict status. A view-only shared folder not owned by the user is unsynced silently
         * right away and marked -3. Other records use the list view's block reason, and a non-zero
         * reason turns the label into "not allowed".
         */
        private void resolveState() {
        	titleRes = R.string.sync_control_not_sync;
            if (SyncRegistry.getInstance().findTransferByItem(retained.item) != null) {
                titleRes = R.string.sync_control_syncing;
            } else if (SyncUtil.isInSync(retained.item)) {
                titleRes = R.string.menu_small_unsync;
            }
            if (titleRes == R.string.menu_small_unsync || titleRes == R.string.sync_control_syncing) {
                // when SYNCED/SYNCING then what matters is conflict status
                result = UnsyncHandler.checkConflict(retained.item);
                if (result == 0 && retained.item instanceof FolderItem) {
                	FolderItem folder = (FolderItem) retained.item; 
                	if (!Long.toString(AppSession.getUserId()).equals(folder.getOwnerId()) && folder.isOwner() && folder.isReadOnly()) {
            			// read-only shared folder - unsync it automatically
            			final HandlerFactory.ActionHandler factory = HandlerFactory.createHandler(getActivity(), 110);
            			factory.addItem(retained.item);
            			// results should not be reported
            			factory.setParameter("silent", Boolean.TRUE);
            			factory.start();
            			result = -3;
                	}
                }
            } else {
                result = SugarSyncListView.syncBlockReason(retained.item, syncListView);
                if (result != 0) {
                	titleRes = R.string.sync_control_not_allowed;
                }
            }
        }

        private void showSyncError() {
            int errorRes;
            switch (result) {
                case -1:
                	errorRes = R.string.sync_control_sync_unknown_type;
                    break;
                case -2:
                	errorRes = R.string.sync_control_exception;
                    break;
                case -3:
                	errorRes = R.string.sync_control_sync_nested;
                    break;
                case -4:
                	errorRes = R.string.sync_control_sync_workspace;
                    break;
                case -5:
                	errorRes = R.string.sync_control_sync_read_only;
                    break;
                case -8:
                	errorRes = R.string.sync_control_sync_nested;
                	break;
                default:
                	errorRes = -1;
                    break;
            }
            if (errorRes != -1) {
                MiscUtil.showMessage(getActivity(), getString(errorRes));
            }
        }

        private void showUnsyncError() {
        	int errorRes;
            switch (result) {
                case -1:
                	errorRes = R.string.sync_control_exception;
                    break;
                case -4:
                	errorRes = R.string.sync_control_unsync_nested;
                    break;
                default:
                	errorRes = -1;
                    break;
            }
            if (errorRes != -1) {
                MiscUtil.showMessage(getActivity(), getString(errorRes));
            }
        }

        private void bindView() {
        	panelView.setOnClickListener(this);
            TextView text = (TextView) panelView.findViewById(R.id.text_main);
            if (titleRes == R.string.menu_small_unsync) {
            	text.setCompoundDrawablesWithIntrinsicBounds(R.drawable.infopanel_unsync, 0, 0, 0);
            } else if (titleRes == R.string.sync_control_syncing) {
            	text.setCompoundDrawablesWithIntrinsicBounds(R.drawable.infopanel_sync_black, 0, 0, 0);
            } else {
            	text.setCompoundDrawablesWithIntrinsicBounds(R.drawable.infopanel_sync, 0, 0, 0);
            }
            text.setText(titleRes);
        }

        // implementation of Panel
        @Override
        public View getPanelView() {
            if (panelView == null) {
                panelView = (ViewGroup) getLayoutInflater().inflate(R.layout.info_sync, panelContainer, false);
                bindView();
            }
            return panelView;
        }

		@Override
		public PanelType getType() {
			return PanelType.kSync;
		}

        @Override
        public int getState(int changes) {
            resolveState();
            if (titleRes == R.string.menu_small_unsync || titleRes == R.string.sync_control_syncing) {
            	// Result -2 still shows the control for synced or syncing items, and a click on
            	// the unsync label then starts the unsync.
            	if (result == 0 || result == -2) {
            		return 1;
            	}
            } else {
            	if (result == 0) {
            		return 1;
            	}
            }
            return 2;
        }

        @Override
        public void update(int changes) {
            bindView();
        }

        @Override
        public void onClick(View v) {
            HandlerFactory.ActionHandler factory = null;
			// A click while the label reads "syncing" or "not allowed" does nothing.
			if (titleRes == R.string.menu_small_unsync) {
				if (result == 0 || result == -2) {
					factory = HandlerFactory.createHandler(getActivity(), 110);
				} else {
					showUnsyncError();
	            }
			} else if (titleRes == R.string.sync_control_not_sync) {
				if (result == 0) {
	            	factory = HandlerFactory.createHandler(getActivity(), 60);
	            } else {
	            	showSyncError();
	            }
            }
            if (factory != null) {
            	factory.addItem(retained.item);
                factory.start();
            }
        }
        
        @Override
        public void onHide() {
			// do nothing
		}

		@Override
		public boolean isVisibleFor(int mode) {
			return mode == 0;
		}
    }

	private class RenamePanel extends BasePanel implements View.OnClickListener {
		private RenamePanel() {
			super(R.layout.info_rename, PanelType.kRename);
			flags = 0;
		}

		@Override
		public View getPanelView() {
			if (view == null) {
				super.getPanelView();
				TextView text = (TextView) view.findViewById(R.id.maintText);
				text.setText(retained.item.isFolder() ? R.string.RenameFileHandler_FolderTemplate : R.string.RenameFileHandler_FileTemplate);
				view.setOnClickListener(this);
			}
			return view;
		}

		/**
		 * The bits checked are record (1) or devices (4). Read-only records are hidden and owners
		 * always see the control. For others, a device list and the item not being a shared folder
		 * decide from the devices flag; everything else is hidden.
		 */
		@Override
		public int getState(int changes) {
			if ((changes & 1) == 1 || (changes & 4) == 4) {
				if (retained.item.isLocked()) {
					return 2;
				}
				if (Long.toString(AppSession.getUserId()).equals(retained.item.getOwnerId())) {
					return 1;
				}
				if (retained.hasDevices() && !(retained.item instanceof FolderItem && ((FolderItem) retained.item).isOwner())) {
					return retained.isFolderOnly() ? 1 : 2;
				}
				return 2;
			}
			return 3;
		}

		@Override
		public void onClick(View v) {
			final HandlerFactory.ActionHandler factory = HandlerFactory.createHandler(getActivity(), 400);
			factory.addItem(retained.item);
			factory.start();
		}
	}

	/**
     * Panel displaying "Delete" control.
     */
    private class DeletePanel extends BasePanel implements View.OnClickListener {
        private DeletePanel() {
            super(R.layout.info_delete, PanelType.kDelete);
            flags = 0;
        }

        // implementation of Panel
        @Override
        public View getPanelView() {
            if (view == null) {
                super.getPanelView();
                view.setOnClickListener(this);
            }
            return view;
        }

        @Override
        public int getState(int changes) {
			// Needs all four bits (15), so in practice it is decided only at init or by a refresh
			// carrying every flag. Otherwise the current visibility is kept.
			if ((changes & 15) == 15) {
                if (retained.item.isLocked() || !Long.toString(AppSession.getUserId()).equals(retained.item.getOwnerId())) {
                    return 2;
                }
                return 1;
            }
            return 3;
        }

        @Override
        public void onClick(View v) {
            final HandlerFactory.ActionHandler handlerFactory = HandlerFactory.createHandler(getActivity(), 40);
            handlerFactory.addItem(retained.item);
            handlerFactory.start();
        }
    }

    /**
     * Panel displaying the web link with its expiration and password.
     */
    private class WebLinkPanel extends BasePanel {
        private WebLinkPanel() {
            super(R.layout.info_share_web_link, PanelType.kWebLink);
        }

        // implementation of Panel
        @Override
        public View getPanelView() {
            if (view == null) {
                super.getPanelView();
                update(15);
            }
            return view;
        }

        @Override
        public boolean isVisibleFor(int mode) {
			return mode == 0 || mode == 2 || mode == 3;
		}

        /**
         * Shown only for a folder or file owned by the user that has a web link. Changes without
         * the record bit keep the current state.
         */
        @Override
        public int getState(int mode) {
        	if ((mode & 1) == 1) {
				// web link option is only shown for an owned folder or file with a web link
				final boolean showWebLink = ((retained.item instanceof FolderItem || retained.item instanceof FileItem) && retained.item.getOwnerId().equals(Long.toString(AppSession.getUserId()))) &&
						PublicLinkInfo.hasPublicLink(retained.item.getItem());
				return showWebLink ? 1 : 2;
			}
            return 3;
        }

        /**
         * Redraws only when the record bit is set. getPanelView passes 15 so the first bind always
         * runs.
         */
        @Override
        @SuppressLint("SetTextI18n")
        public void update(int changes) {
            if ((changes & 1) != 1) {
                return;
            }
            final String link = retained.item.buildDownloadUrl();
            final PublicLinkInfo summary = PublicLinkInfo.attachPublicLink(retained.item) ? PublicLinkInfo.findPublicLink(retained.item) : null;
            int count = 0;
            long expires = 0;
            String password = null;
            if (summary != null) {
                // The count is narrowed to int only to pick the plural form; the shown number is
                // the full long value.
                count = (int)summary.getFileSize();
                expires = summary.getModifiedTime();
                password = summary.getLinkKey();
            }
            final TextView header = (TextView) view.findViewById(R.id.text_header);
            if (summary != null) {
                header.setText(getResources().getQuantityString(retained.item.isFolder() ? R.plurals.shares_control_wl_folder_header : R.plurals.shares_control_wl_file_header, count, Long.valueOf(summary.getFileSize())));
            }
            final TextView sub = (TextView) view.findViewById(R.id.text_link);
            sub.setText(link);
            sub.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	final HandlerFactory.ActionHandler factory = HandlerFactory.createHandler(mainActivity, 120);
                	factory.addItem(retained.item);
                	factory.setParameter("toast_message", mainActivity.getString(R.string.share_control_url_copied));
                    factory.start();
                }
            });
            final View expiresGroup = view.findViewById(R.id.group_expires);
            final TextView expiresText = (TextView) view.findViewById(R.id.text_expires);
            if (expires != 0) {
                expiresGroup.setVisibility(View.VISIBLE);
                expiresText.setText(expires+"");
            } else {
                expiresGroup.setVisibility(View.GONE);
            }
            final View passwordGroup = view.findViewById(R.id.group_password);
            final TextView passwordText = (TextView) view.findViewById(R.id.text_password);
            if (password != null) {
                passwordGroup.setVisibility(View.VISIBLE);
                passwordText.setText(password);
            } else {
                passwordGroup.setVisibility(View.GONE);
            }
        }
    }

	/**
	 * Panel in state Share without content
	 */
	private class EmptySharePanel extends BasePanel {
		private EmptySharePanel() {
			super(R.layout.info_empty, PanelType.kNoShare);
		}

		// implementation of Panel
		@Override
		public View getPanelView() {
			if (view == null) {
				super.getPanelView();
				TextView text = (TextView) view.findViewById(R.id.text_main);
				text.setText(R.string.share_control_empty_state);
			}
			return view;
		}

		@Override
		public boolean isVisibleFor(int mode) {
			return mode == 2;
		}

		/**
		 * Shown only for a folder that is not shared and where the user is not the owner or has no
		 * web link.
		 */
		@Override
		public int getState(int changes) {
			if ((changes & 1) == 1) {
				if (retained.item instanceof FolderItem && !((FolderItem) retained.item).isOwner() && (!Long.toString(AppSession.getUserId()).equals(retained.item.getOwnerId()) || !PublicLinkInfo.hasPublicLink(retained.item.getItem()))) {
					return 1;
				}
			} else {
				return 3;
			}
			return 2;
		}
	}

    /**
     * Panel displaying the share control.
     */
    private class ShareAddPanel extends BasePanel implements View.OnClickListener {
        private ShareAddPanel() {
            super(R.layout.info_share, PanelType.kShareAdd);
        }

        // implementation of Panel
        @Override
        public View getPanelView() {
            if (view == null) {
                super.getPanelView();
                TextView text = (TextView) view.findViewById(R.id.text_share);
                text.setText(retained.item.isFolder() ? R.string.share_control_share_button_folder : R.string.share_control_share_button_file);
                view.findViewById(R.id.button_main).setOnClickListener(this);
            }
            return view;
        }

        @Override
        public boolean isVisibleFor(int mode) {
			return mode == 0 || mode == 2 || mode == 3;
		}

        /**
         * Restricted sessions never show the share control, whatever the flags are.
         */
        @Override
        public int getState(int changes) {
            if (sugarSync.sessionService.checkGracePeriod(false)) {
                return 2;
            }
            if ((changes & 1) == 1) {
                final boolean isOwner = Long.toString(AppSession.getUserId()).equals(retained.item.getOwnerId());
				if (!(retained.item instanceof FolderItem) && !(retained.item instanceof FileItem)) {
					// only folders and files can be shared
					return 2;
				}
				return isOwner ? 1 : 2;
            } else {
                return 3;
            }
        }

        @Override
        public void onClick(View v) {
            final HandlerFactory.ActionHandler factory = HandlerFactory.createHandler(getActivity(), 10);
            factory.addItem(retained.item);
            factory.start();
        }

    }

    /**
     * Panel displaying "Stop sharing" control.
     */
    private class StopSharePanel extends BasePanel implements View.OnClickListener {
        private StopSharePanel() {
            super(R.layout.info_stop_share, PanelType.kStopShare);
            flags = 2;
        }

        // implementation of Panel
        @Override
        public View getPanelView() {
            if (view == null) {
                super.getPanelView();
                view.findViewById(R.id.button_main).setOnClickListener(this);
            }
            return view;
        }

        /**
         * Shown only for a shared folder owned by the user. Changes without the record bit keep
         * the state.
         */
        @Override
        public int getState(int changes) {
            if ((changes & 1) == 1) {
                final boolean isOwner = Long.toString(AppSession.getUserId()).equals(retained.item.getOwnerId());
                if (!isOwner || !(retained.item instanceof FolderItem) || !((FolderItem)retained.item).isOwner()) {
                    return 2;
                }
            } else {
                return 3;
            }
            return 1;
        }

        @Override
        public void onClick(View v) {
            final HandlerFactory.ActionHandler factory = HandlerFactory.createHandler(getActivity(), 220);
            factory.addItem(retained.item);
            factory.start();
        }
    }

    /**
     * Panel displaying the list of shares
     */
    private class SharePanel extends BasePanel implements RemoteCallbacks.ShareListListener, Comparator<ShareEntry>  {
		/**
		 * Previous panel of the same type or not
		 */
		private SharePanel previous;
        /**
         * List of shares
         */
        private ArrayList<ShareEntry> entries;
        /**
         * ViewGroup holding the list of shares
         */
        private ViewGroup listContainer;
        /**
         * Adapter
         */
        private BaseAdapter listAdapter;
        /**
         * True if observed folder is not owned by current user
         */
        private boolean notOwned;

		private SharePanel(Panel previous) {
			super(R.layout.info_share_list, PanelType.kShare);
			this.previous = (SharePanel) previous;
			this.flags = 2;
		}

		private View.OnClickListener showSharesDialogListener() {
			return new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final AlertDialog.Builder builder = OptionsDialog.createBuilder(getContext());
					listAdapter = new ShareListAdapter();
					builder.setTitle(getResources().getQuantityString(R.plurals.shares_control_many, listAdapter.getCount(), listAdapter.getCount()));
					builder.setAdapter(listAdapter, null);
					final Dialog dialog = builder.create();
					dialog.setOwnerActivity(getActivity());
					dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface arg0) {
							listAdapter = null;
						}
					});
					dialog.show();
					OptionsDialog.tintTitleDivider(dialog);
				}
			};
		}

		private View.OnClickListener stopShareListener() {
			return new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final HandlerFactory.ActionHandler handlerFactory = HandlerFactory.createHandler(getActivity(), 310);
					handlerFactory.addItem(retained.item);
					handlerFactory.setParameter("success_callback", new Runnable() {
						@Override
						public void run() {
							final MainActivity activity = SessionState.getInstance().getMainActivity();
							if (activity != null) {
								if (activity.getMenuHolder().getCurrentNav() == 1) {
									activity.showTab(1);
								}
							}
							// dismiss the share page
							ViewStacks.dismissFragmentHost(getActivity());
						}
					});
					handlerFactory.start();
				}
			};
		}

		private View.OnClickListener removeShareListener(final ShareEntry entry) {
			return new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final HandlerFactory.ActionHandler factory = HandlerFactory.createHandler(getActivity(), 190);
					factory.addItem(entry.share);
					factory.setParameter("parent", retained.item);
					// Removing the last remaining share also asks the handler to stop sharing.
					if (entries.size() == 1) {
						factory.setParameter("stop_share", null);
					}
					factory.start();
				}
			};
		}

		private ViewGroup createShareRow(ShareEntry entry, ViewGroup viewGroup) {
			ViewGroup row = (ViewGroup) getLayoutInflater().inflate(R.layout.share_list_element, viewGroup, false);
			TextView text = (TextView) row.findViewById(R.id.text_main);
			text.setText(entry.name);
			View remove = row.findViewById(R.id.icon_delete);
			if (notOwned) {
				// disable remove icon for shares except "you"
				if (entry.id == AppSession.getUserId()) {
					remove.setOnClickListener(stopShareListener());
				} else {
					remove.setVisibility(View.GONE);
				}
			} else {
				if (!entry.isOwner) {
					remove.setOnClickListener(removeShareListener(entry));
				} else {
					remove.setVisibility(View.GONE);
				}
			}
			View delimiter = row.findViewById(R.id.delimiter);
			delimiter.setVisibility(View.GONE);
			return row;
		}

		/**
		 * The listener is cleared before setChecked so the programmatic change does not trigger a
		 * permission request. Non-owners get a disabled toggle.
		 */
		private void updatePermission() {
			listContainer = (ViewGroup) view.findViewById(R.id.list_main);
			// update static panels
			TextView text = (TextView) view.findViewById(R.id.text_permissionDescription);
			final CompoundButton toggle = (CompoundButton) view.findViewById(R.id.toggle);
			final boolean viewOnly = ((FolderItem) retained.item).isReadOnly();
			toggle.setOnCheckedChangeListener(null);
			if (viewOnly) {
				text.setText(getString(notOwned ? R.string.share_control_not_owned_view_only : R.string.share_control_view_only));
				toggle.setChecked(false);
			} else {
				text.setText(getString(notOwned ? R.string.share_control_not_owned_add_and_edit : R.string.share_control_add_and_edit));
				toggle.setChecked(true);
			}
			if (!notOwned) {
				toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						// Reacts only when the new checked state differs from the shown permission
						// (checked means add-and-edit). On failure the toggle is set back from the
						// permission read at click time.
						if (isChecked == viewOnly) {
							final boolean nowViewOnly = ((FolderItem) retained.item).isReadOnly();
							final HandlerFactory.ActionHandler factory = HandlerFactory.createHandler(getActivity(), nowViewOnly ? 210 : 200);
							factory.addItem(retained.item);
							factory.setParameter("failure_callback", new Runnable() {
								@Override
								public void run() {
									toggle.setChecked(!nowViewOnly);
								}
							});
							factory.start();
						}
					}
				});
			} else {
				toggle.setEnabled(false);
			}
		}

		/**
		 * Sorts the owner first, then the current user, then by name ignoring case. Only the first
		 * 5 rows are listed inline, and a "more" row opens the full list in a dialog. An open
		 * dialog's adapter is notified of the new list.
		 */
		private void updateShareList(ArrayList<ShareListRecord> shares) {
			entries = new ArrayList<ShareEntry>();
			// update "shared with" label
			TextView text = (TextView) view.findViewById(R.id.text_shareHeader);
			text.setText(getResources().getQuantityString(R.plurals.shares_control_many, shares.size(), shares.size()));
			for (ShareListRecord share : shares) {
				ShareEntry entry = new ShareEntry();
				entry.share = share;
				entry.name = entry.share.toString();
				entry.id = entry.share.getShareSize();
				entry.isOwner = (Long.toString(entry.id).equals(retained.item.getOwnerId()));
				if (entry.isOwner) {
					entry.name += getString(R.string.share_control_owner);
				}
                if (notOwned && entry.id == AppSession.getUserId()) {
					entry.name = getString(R.string.share_control_you);
				}
				entries.add(entry);
			}
            Collections.sort(entries, this);
			if (listAdapter != null) {
				listAdapter.notifyDataSetChanged();
			}
			listContainer.removeAllViews();
			for (int i = 0; i < entries.size(); ++i) {
				if (i < 5) {
					ViewGroup row = createShareRow(entries.get(i), listContainer);
					listContainer.addView(row);
				} else {
					break;
				}
			}
			if (entries.size() > 5) {
				ViewGroup moreGroup = (ViewGroup) getLayoutInflater().inflate(R.layout.share_list_element, listContainer, false);
				TextView moreText = (TextView) moreGroup.findViewById(R.id.text_main);
				moreText.setText(MessageFormat.format(getString(R.string.share_control_more), entries.size() - 5));
				moreText.setPadding(10, 0, 0, 0);
                ImageView remove = (ImageView) moreGroup.findViewById(R.id.icon_delete);
                if (remove != null) {
                    remove.setVisibility(View.GONE);
                }
				moreGroup.setOnClickListener(showSharesDialogListener());
				listContainer.addView(moreGroup);
			}
		}

        @Override
        public void onSharesChanged(final ArrayList<ShareListRecord> shares) {
			// The tracker calls from its own thread; the list's views change on the main thread.
			// A report posted before onHide finds the panel gone (no view) and is dropped.
			AndroidApp.runOnMainThread(new Runnable() {
				public void run() {
					if (view != null) {
						updateShareList(shares);
					}
				}
			});
		}

		@Override
		public void onHide() {
			sugarSync.syncClient.removeShareListListener(retained.item.getPath(), this);
			// shown again, getPanelView makes a new view and listens again
			view = null;
		}

		/**
		 * Takes notOwned from the previous panel when there is one. updatePermission runs after
		 * notOwned is set here, so the first bind already uses it. The
		 * shares observer added here is removed in onHide.
		 */
		@Override
		public View getPanelView() {
			if (view == null) {
				super.getPanelView();
				if (previous != null) {
					// reuse the "not owned" flag of the previous panel
					notOwned = previous.notOwned;
				} else {
					notOwned = !retained.item.getOwnerId().equals(Long.toString(AppSession.getUserId()));
				}
				updatePermission();
				sugarSync.syncClient.addShareListListener(retained.item.getPath(), this);
			}
			return view;
		}

		@Override
		public int getState(int changes) {
			if ((changes & 1) == 1) {
				return (retained.item instanceof FolderItem && ((FolderItem) retained.item).isOwner()) ? 1 : 2;
			}
			return 3;
		}

		@Override
		public void update(int changes) {
			if ((changes & 1) == 1) {
				updatePermission();
			}
		}

		/**
		 * If both entries are owners, or both are the current user, this returns -1 either way,
		 * which is not a consistent ordering.
		 */
		@Override
		public int compare(ShareEntry o1, ShareEntry o2) {
            if (o1.isOwner) {
                return -1;
            }
            if (o2.isOwner) {
                return 1;
            }
            if (o1.id == AppSession.getUserId()) {
                return -1;
            }
            if (o2.id == AppSession.getUserId()) {
                return 1;
            }
            return o1.name.compareToIgnoreCase(o2.name);
        }

        private class ShareListAdapter extends BaseAdapter {
			@Override
			public int getCount() {
				return entries.size();
			}

			@Override
			public Object getItem(int position) {
				return entries.get(position);
			}

			@Override
			public long getItemId(int position) {
				return 0;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				return createShareRow(entries.get(position), parent);
			}
		}

	}

    /**
     * Panels currently shown, by type
     */
	private Hashtable<PanelType, Panel> panels;
	/**
	 * List of all panels available - some might be hidden
	 */
	private ArrayList<Panel> panelList;
	private LinearLayout panelContainer;

	private RetainedInfoFragment retained;
	/**
	 * The content of the fragment
	 */
	private View rootView;
	private ServiceRegistry sugarSync;
	private int mode;
	private SugarSyncListView syncListView;
	private MainActivity mainActivity;
	/**
	 * Factory method creating new instances of panels based on the type enum.
	 *
	 * @param type type of the panel from PanelType enum
	 * @return new panel instance
	 */
	private Panel createPanel(PanelType type) {
		switch (type) {
			case kMain:
				return new MainPanel();
			case kSyncPath:
				return new SyncPathPanel();
			case kSync:
				return new SyncPanel();
			case kDevices:
				return new DevicesPanel();
			case kShare:
				// The share panel gets the previously shown panel of the same type, if any, so it
				// can reuse its notOwned flag.
				return new SharePanel(panels.get(type));
			case kWebLink:
				return new WebLinkPanel();
			case kDelete:
				return new DeletePanel();
			case kNoShare:
				return new EmptySharePanel();
			case kShareAdd:
				return new ShareAddPanel();
			case kStopShare:
				return new StopSharePanel();
			case kDisableWebLink:
				return new DisableWebLinkPanel();
			case kRename:
				return new RenamePanel();
		}
		return null;
	}

	/**
	 * Creates all panels and shows those relevant for the current item
	 */
	private void initPanels(ViewEntry pageView) {
		if (pageView instanceof SugarSyncListView) {
			this.syncListView = (SugarSyncListView) pageView;
		}
		// iterate over all panels and initialize them based on the visibility mode
		panelList = new ArrayList<Panel>();
		for (PanelType type : PanelType.values()) {
			if (type != PanelType.kNull) {
                final Panel panel = createPanel(type);
				// every created panel becomes part of the list of all panels
                panelList.add(panel);
				// check if the panel is visible in the given mode
				if (panel != null && panel.isVisibleFor(mode)) {
					// get the status of the panel for this item
					int state = panel.getState(15);
					if (1 == state) {
						final Panel old = panels.put(type, panel);
						if (old != null) {
							old.onHide();
						}
						final View panelView = panel.getPanelView();
						if (type != PanelType.kMain) {
							panelContainer.addView(panelView);
						}
					}
				}
            }
        }
    }

	/**
	 * Deactivate panels which are no longer relevant and activates panels which now became relevant
	 *
	 * @param flags indicator of the changes that happened to this item
	 */
	private void refreshPanels(int flags) {
		// iterate over the list of all panels to check their visibility
		for (Panel panel : panelList) {
			if (panel.isVisibleFor(mode)) {
				// check if panel now became relevant
				int state = panel.getState(flags);
				if (1 == state) {
					if (panels.get(panel.getType()) == null) {
						attachPanel(panel, true);
					}
					// the state didn't change for this panel - keep this panel as is
				} else if (2 == state) {
					// check if panel is currently shown
					if (panels.get(panel.getType()) != null) {
						// the item has to be removed from the list of visible items
						attachPanel(panel, false);
					}
				}
			}
		}
		// sync the status of the views with the data model
		for (Enumeration<Panel> it = this.panels.elements(); it.hasMoreElements();) {
			Panel panel = it.nextElement();
			panel.update(flags);
		}
	}

	/**
	 * Helper method adding or removing the panel
	 */
	private void attachPanel(Panel panel, boolean show) {
		// Inserts the panel's view just after the nearest shown panel that precedes it in
		// PanelType order, so on-screen order follows the enum no matter which order panels appear
		// in. With kShare and kShareAdd shown and kNoShare hidden, attaching kWebLink walks back
		// kShare→kDevices→… and lands after the first one present.
		if (show) {
			int index = 0;
			PanelType priorType = panel.getType();
			PanelType[] types = PanelType.values();
			Panel prior;
			do {
				// Never underflows for real panels: the walk stops on kNull (ordinal 0), and
				// attachPanel is never given kNull since no panel reports that type. Moving kNull
				// from the first slot of the enum would break this.
				priorType = types[priorType.ordinal() - 1];
				// find prior item which has to exist and is visible
				prior = panels.get(priorType);
			} while (priorType != PanelType.kNull && prior == null);
			// When no earlier panel is shown, index stays 0 and the view goes to the top of the
			// container.
			if (prior != null) {
				// the result index = location of the previous item + 1
				index = panelContainer.indexOfChild(prior.getPanelView()) + 1;
			}
			// add the view to the container
			panels.put(panel.getType(), panel);
			panelContainer.addView(panel.getPanelView(), index);
		} else {
			panelContainer.removeView(panel.getPanelView());
			panels.remove(panel.getType());
			panel.onHide();
		}
	}

	private class MainPanel implements Panel {
		private ViewGroup panelView;

		@Override
		public View getPanelView() {
			if (panelView == null) {
				panelView = (ViewGroup) rootView.findViewById(R.id.group_info_main);
				bind();
			}
			return panelView;
		}

		@Override
		public PanelType getType() {
			return PanelType.kMain;
		}

		@Override
		public boolean isVisibleFor(int mode) {
			return true;
		}

		@Override
		public int getState(int changes) {
			return 1;
		}

		@Override
		public void update(int changes) {
			bind();
		}

		/**
		 * Status order is: active sync record, queued offline, synced to a local path, plain
		 * folder, then file. The synced check runs only without a sync record. A database failure
		 * is logged and counts as not synced. Text colours are set for the bind calls and reset at
		 * the end.
		 */
		private void bind() {
			int resId = !retained.item.isFolder() && retained.item.isShared() ? R.drawable.infopanel_shared_file : ImageUtil.getItemIcon(retained.item);
			ImageView image = (ImageView) panelView.findViewById(R.id.icon_main);
			image.setImageResource(resId);
			String status = null;
			if (retained.item instanceof FolderItem) {
				status = ((FolderItem) retained.item).getFolderId();
			}
			SyncState syncRecord = SyncRegistry.getInstance().findTransferByItem(retained.item);
			final boolean synced;
			if (syncRecord == null) {
				boolean sync = false;
				try {
					sync = OfflineDatabase.getInstance().getFilePathByDsid(retained.item.getPath()) != null;
				} catch (DatabaseException e) {
					Logger.getInstance().error("SugarSyncListView exception:", e);
				}
				synced = sync;
			} else {
				synced = false;
			}
			boolean inData = SyncController.isPathActive(retained.item.getPath());
			View layoutCount = panelView.findViewById(R.id.group_left);
			ImageUtil.setTextColorAt(1, Color.rgb(51, 51, 51));
			ImageUtil.setTextColorAt(2, Color.rgb(150, 150, 150));
			int numberSharing = 0;
			if (retained.item.isFolder()) {
				numberSharing = sugarSync.transport.buildOpenIntent(retained.item.getPath());
			}
			if (syncRecord != null) {
				ImageUtil.setSyncIcons(layoutCount, numberSharing, 4);
				ImageUtil.bindSyncStatus(panelView, retained.item.toString(), status, syncRecord.getProgress());
			} else if (inData) {
				ImageUtil.setSyncIcons(layoutCount, numberSharing, 3);
				ImageUtil.bindSyncStatus(panelView, retained.item.toString(), status, 3);
			} else if (synced) {
				// synced with local data
				ImageUtil.setSyncIcons(layoutCount, numberSharing, 2);
				String synStr = AndroidApp.getResourceString(R.string.main_control_synced);
				ImageUtil.bindWithStatus(panelView, retained.item.toString(), status, synStr);
			} else if (retained.item.isFolder()) {
				ImageUtil.setSyncIcons(layoutCount, numberSharing, 1);
				ImageUtil.bindWithTag(panelView, retained.item.toString(), status);
			} else {
				ImageUtil.setSyncIcons(layoutCount, numberSharing, 1);
				// Reached only for non-folders; the cast assumes every non-folder record here is a
				// FileItem.
				final FileItem item = (FileItem) retained.item;
				ImageUtil.setModifiedAndSize(panelView, retained.item.toString(), item.getLastModified(), item.getTotalSize());
			}
            ImageUtil.reloadResources();
		}

		@Override
		public void onHide() {
			// do nothing
		}
	}

	/**
	 * Panel displaying "Disable link" control.
	 */
	private class DisableWebLinkPanel extends BasePanel implements View.OnClickListener, Runnable {
		private DisableWebLinkPanel() {
			super(R.layout.info_stop_share, PanelType.kDisableWebLink);
		}

		@Override
		public View getPanelView() {
			if (view == null) {
				super.getPanelView();
				TextView text = (TextView) view.findViewById(R.id.text_main);
				text.setText(R.string.share_control_disable_link);
				view.findViewById(R.id.button_main).setOnClickListener(this);
            }
			return view;
		}

		@Override
		public boolean isVisibleFor(int mode) {
			return mode == 0 || mode == 2 || mode == 3;
		}

		@Override
		public int getState(int mode) {
			if ((mode & 1) == 1) {
				// web link option is only shown for an owned folder or file with a web link
				final boolean showWebLink = ((retained.item instanceof FolderItem || retained.item instanceof FileItem) && retained.item.getOwnerId().equals(Long.toString(AppSession.getUserId()))) &&
								PublicLinkInfo.hasPublicLink(retained.item.getItem());
				return showWebLink ? 1 : 2;
			}
			return 3;
		}

		/**
		 * On single-pane layouts the page closes itself after the link is disabled, through run().
		 */
		@Override
		public void onClick(View v) {
			final HandlerFactory.ActionHandler handlerFactory = HandlerFactory.createHandler(getActivity(), 130);
			handlerFactory.addItem(retained.item);
			if (mainActivity.isSinglePane()) {
				// close the page after success
				handlerFactory.setParameter("success_callback", this);
			}
			handlerFactory.start();
		}

		@Override
		public void run() {
			ViewStacks.dismissFragmentHost(getActivity());
		}
	}

	/**
	 * Opens the info panel in the given mode
	 */
	public static void show(FragmentActivity activity, int mode) {
		final int resId;
		if (mode == 3) {
			resId = R.string.info_panel_file;
		} else if (mode == 1) {
			resId = R.string.InfoPanel_title_computers;
		} else if (mode == 2) {
			resId = R.string.ShareAlbum_sending;
		} else {
			resId = R.string.info_panel_folder;
		}
		final NativeFragmentEntry entry = new NativeFragmentEntry(InfoPanel.class, activity.getString(resId));
		Bundle args = entry.getArguments();
		args.putInt("mode", mode);
		entry.launch(activity);
	}

	/**
	 * Mode falls back to 0 (all panels) when there are no arguments. It is read before super.onCreate.
	 */
	@Override
	public void onCreate(Bundle bundle) {
		final Bundle args = getArguments();
		if (args != null) {
            mode = args.getInt("mode");
		} else {
            mode = 0;
		}
        super.onCreate(bundle);
		sugarSync = ServiceRegistry.getInstance();
		mainActivity = SessionState.getInstance().getMainActivity();
	}

	/**
	 * Reuses a retained fragment when one exists, taking over its panel map so panels already
	 * created keep their state. Otherwise it creates one and commits it under the same tag used
	 * for the lookup.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.info_panel, container, false);
		final FragmentManager fragmentManager = getFragmentManager();
		retained = (RetainedInfoFragment) fragmentManager.findFragmentByTag("info_panel_retained");
		if (retained == null) {
		    // create new Fragment
			retained = new RetainedInfoFragment();
			retained.panel = this;
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.add(retained, "info_panel_retained");
			transaction.commit();
			panels = new Hashtable<PanelType, Panel>();
        } else {
			// update fragment link
			retained.panel = this;
			// use panels instantiated on the retained object
			panels = retained.panels;
        }
		// The container must be set before initPanels, because the panels inflate into it and
		// their views are added to it.
		panelContainer = (LinearLayout) rootView.findViewById(R.id.root);
		// initializing other panels
		initPanels(mainActivity.getViewStacks().getCurrentView());
		return rootView;
	}

	/**
	 * The key depends on the mode: 1 gives the devices page, 2 the share page, anything else the
	 * general info page.
	 */
	@Override
	protected String getSessionKey() {
		int mode = this.mode;
		if (mode != 1) {
			if (mode != 2) {
				return "InfoPanel";
			}
			return "SharePanel";
		}
		return "DevicesPanel";
	}

	/**
	 * Lets every shown panel release its observers, then removes the retained fragment so its
	 * observers are unregistered in onDestroy.
	 */
	@Override
	public void onDataChanged() {
		// hide shown panels
		for (Enumeration<Panel> iter = panels.elements(); iter.hasMoreElements();) {
			iter.nextElement().onHide();
		}
		// remove the retained fragment
		if (getFragmentManager() != null) {
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			transaction.remove(retained);
			transaction.commitAllowingStateLoss();
		}
	}

}
