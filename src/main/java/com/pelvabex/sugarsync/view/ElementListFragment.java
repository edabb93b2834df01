/*
 * Lets the user browse folders, or only folders when set, starting from a path, and lists each
 * level through a list-view query whose incremental results go into a PagedAdapter. Navigation
 * keeps a chain of ParentEntry links, so Up returns to a folder that was entered without asking
 * the server again. State moves from GET_CHILD_REC or GET_REC to GET_CONTENT, then to SELECTION
 * once all updates arrive. Each change is reported to the host UIBridge, which also renders rows
 * and handles closing. topPath must be non-null before onCreate, because onCreate immediately
 * calls requestChildRecord, which dereferences it.
 */
package com.pelvabex.sugarsync.view;

import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvabex.app.SessionManager;
import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.handler.PagedAdapter;
import com.pelvabex.app.android.handler.PagedAdapterListener;
import com.pelvabex.app.handler.AllRootFoldersListViewHandler;
import com.pelvabex.app.handler.QueryResultListener;
import com.pelvabex.app.handler.SugarSyncListViewHandler;
import com.pelvabex.app.recordwrapper.BBRecord;
import com.pelvabex.datastore.recordwrapper.DatastoreObjectRecord;
import com.pelvabex.datastore.recordwrapper.Metadata;
import com.pelvabex.datastore.recordwrapper.RefVectorMembershipRecord;
import com.pelvabex.log.Logger;
import com.pelvabex.net.BasicVolumeListener;
import com.pelvabex.net.Cursor;
import com.pelvabex.record.QueryParser;
import com.pelvabex.record.Record;
import com.pelvabex.record.RecordException;
import com.pelvabex.record.UnsignedLong;
import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.elementhandler.ElementHandlerFactory;

import java.util.Vector;

public class ElementListFragment extends Fragment 
		implements PagedAdapterListener, QueryResultListener, 
				   View.OnClickListener {
	public static final String NAME = "ElementListFragment";
	public static final String ROOT = "root";
	public static final int GET_CHILD_REC_STATE = 0;
	public static final int GET_REC_STATE = 1;
	public static final int GET_CONTENT_STATE = 2;
	public static final int SELECTION_STATE = 3;

	private static final String TOP_PATH_KEY = "top_path";
	private static final String FOLDER_ONLY_KEY = "folder_only";
	
	/**
	 * parent is non-null only for entries pushed by goToDeep; entries loaded from a path start
	 * with a null parent.
	 */
	private static class ParentEntry {			
		public ParentEntry parent;	
		public BBRecord rec;
	}
	
	public interface UIBridge {
		void onClose();
		void onStateUpdated();
		View getViewForOneRow(BBRecord rec, View convertView, 
														ViewGroup parent);		
	}
	
	/**
	 * Queries the direct children of rec's path: one spec for folders, plus a second for files
	 * unless folderOnly is set, each capped at 2500 results.
	 */
	private static class FolderHandler extends SugarSyncListViewHandler {
		private boolean folderOnly;
		
		public FolderHandler(BBRecord rec, boolean folderOnly) {
			super(rec);
			this.folderOnly = folderOnly;
		}
	
		/**
		 * Differs from getCachedQueryRecord only by the extra rm clause inside the membership
		 * filter.
		 */
		protected Record getQueryRecord() throws RecordException {		
			String parentPath = rec.getPath();
			QueryParser queryParser = new QueryParser();
			String folderType = "ScFolder.ScCollection.ScDatastoreObject";
			String fileType = "ScFileGroup.ScDatastoreObject";
			String querySuffix = "[vm{*}#[vn == 'filefolder']" + 
				 "[vp == '" + parentPath + "'p]" +
				 "[rm == false (true)]]&max-results=2500";

			String[] specs = new String[folderOnly ? 1: 2];
			specs[0] = folderType + querySuffix;
			if (!folderOnly)
				specs[1] = fileType + querySuffix;
			
			return queryParser.createQuery(
					specs, specs.length, new UnsignedLong(getQueryFlags()), 
					userPath != null ? userPath : SessionManager.getWorkingDirectory());
		}

		protected Record getCachedQueryRecord() throws RecordException {		
			String parentPath = rec.getPath();
			QueryParser queryParser = new QueryParser();
			String folderType = "ScFolder.ScCollection.ScDatastoreObject";
			String fileType = "ScFileGroup.ScDatastoreObject";
			String querySuffix = "[vm{*}#[vn == 'filefolder']" + 
				 "[vp == '" + parentPath + "'p]" +
				 "]&max-results=2500";

			String[] specs = new String[folderOnly ? 1: 2];
			specs[0] = folderType + querySuffix;
			if (!folderOnly)
				specs[1] = fileType + querySuffix;
			
			return queryParser.createQuery(
					specs, specs.length, new UnsignedLong(getQueryFlags()),
					userPath != null ? userPath : SessionManager.getWorkingDirectory());
		}
		
		/**
		 * folderOnly is part of the name, so the folder-only and full listings of one folder get
		 * distinct query names.
		 */
		protected String getQueryName() {
			return rec.getPath() + ":ElementSelector:" + folderOnly;
		}
	}

	private ParentEntry top = null;
	private SugarSyncListViewHandler handler = null;
	private PagedAdapter adapter = new PagedAdapter(this);
	private int state;
	private String topPath;
	private UIBridge bridge = null;
	private boolean folderOnly = false;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps the handler, adapter and navigation chain across
		// configuration changes.
		setRetainInstance(true);
		if ( savedInstanceState != null ) {
			topPath = savedInstanceState.getString(TOP_PATH_KEY);
			folderOnly = savedInstanceState.getBoolean(FOLDER_ONLY_KEY);
			// With no signed-in user, a restored user-specific path is replaced by the root
			// listing.
			if ( SessionManager.getUserId() == 0 )
				topPath = ROOT;
		}
		requestChildRecord();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(TOP_PATH_KEY, topPath);
		outState.putBoolean(FOLDER_ONLY_KEY, folderOnly);
	}
	
	public void setBridge(UIBridge bridge) {
		this.bridge = bridge;
	}
	
	public void setTopPath(String path) {
		this.topPath = path;
	}
	
	public void setFolderOnly() {
		folderOnly = true;
	}

	public PagedAdapter getAdapter() {
		return adapter;
	}
	
	@Override
	public View getViewForOneRow(int position, View v, ViewGroup parent) {
		BBRecord r = adapter.getItem(position);
		return bridge != null ? bridge.getViewForOneRow(r, v, parent) : null;
	}

	@Override
	public void preHandle(BBRecord rec) {		
	}

	@Override
	public void onDataSetUpdated() {
	}
	
	public void configureLayoutElements(TextView title, View backButton, View progressButton) {
		progressButton.setVisibility(state == SELECTION_STATE ? View.GONE: View.VISIBLE);
		// While the record is still loading, top may be null, so the title and back button are
		// hidden instead of reading top.rec.
		if ( topPath.equals(ROOT) ) {
			backButton.setVisibility(View.INVISIBLE);
			title.setVisibility(View.VISIBLE);
			title.setText(R.string.DeviceFilter_AllFolders);
		} else {
			backButton.setVisibility(View.VISIBLE);
			boolean skipTop = state == GET_REC_STATE || state == GET_CHILD_REC_STATE;
			if ( skipTop ) {
				backButton.setVisibility(View.INVISIBLE);
				title.setVisibility(View.INVISIBLE);
			} else {
				backButton.setVisibility(View.VISIBLE);
				title.setVisibility(View.VISIBLE);
				title.setText(top.rec.toString());
			}
		}
	}
	
	private void requestChildRecord() {
		setState(GET_CHILD_REC_STATE);
		long userId = SessionManager.getUserId();
		// The three special folders of the current user are shown as the root listing.
		if ( topPath.equals(ROOT) || 
				topPath.equals(Metadata.getMagicBriefcasePath(userId)) ||
				topPath.equals(Metadata.getMobilePhotosPath(userId)) ||
				topPath.equals(Metadata.getWebArchivePath(userId)) ) {
			topPath = ROOT;
			requestEntries();
		} else {
			// On success, handleGoToTop runs with a parentless top, so this lists the folder that
			// contains topPath, not topPath itself. On error, browsing falls back to root. Both
			// results switch to the UI thread before touching the list.
			SessionManager.getInstance().getSession().requestObject(topPath, 
				new BasicVolumeListener() {
					public void sendError(long code) {
						Logger.getInstance().error(
							"ElementSelector error while request = "+code+
							" go to root folders");
						topPath = ROOT;
						top = null;
						AndroidApp.runOnUi(new Runnable() {
							@Override
							public void run() {
								requestEntries();
							}
						});
					}
					
					public void sendGetObjectResponse(Record r) {
						ParentEntry p = new ParentEntry();
						p.rec = BBRecord.getWrapperForRecord(r);
						p.parent = null;
						top = p;
						AndroidApp.runOnUi(new Runnable() {
							@Override
							public void run() {
								handleGoToTop();
							}
						});						
					}
				});
		}
	}
	
	/**
	 * Unlike requestChildRecord, this lists the contents of topPath itself once its record
	 * arrives, falling back to root on error.
	 */
	private void requestRecord() {
		setState(GET_REC_STATE);
		final Runnable requestEntryTask = new Runnable() {
			public void run() {
				requestEntries();
			}			
		};
		
		if ( topPath.equals(ROOT) )
			requestEntries();
		else {
			SessionManager.getInstance().getSession().requestObject(topPath, 
				new BasicVolumeListener() {
					public void sendError(long code) {
						Logger.getInstance().error(
							"ElementSelector error while request = "+code+
							" go to root folders");
						topPath = ROOT;
						top = null;
						AndroidApp.runOnUi(requestEntryTask);
					}
					
					public void sendGetObjectResponse(Record r) {
						ParentEntry p = new ParentEntry();
						p.rec = BBRecord.getWrapperForRecord(r);
						p.parent = null;
						top = p;
						AndroidApp.runOnUi(requestEntryTask);
					}
				});
		}
	}
 	
	private void setState(int nextState) {
		state = nextState;
		if ( bridge != null )
			bridge.onStateUpdated();
	}
	
	/**
	 * When topPath is not ROOT, top must already hold a record, or the FolderHandler constructor
	 * dereferences null.
	 */
	private void requestEntries() {	
		setState(GET_CONTENT_STATE);
		if ( topPath.equals(ROOT) )
			handler = new AllRootFoldersListViewHandler().allowMobilePhotos();
		else  // need user folder handler
			handler = new FolderHandler(top.rec, folderOnly);
		handler.addQueryListener(this);
		handler.startQuery();
	}

	/**
	 * Callback for incremental updates from event engine
	 * called on a background thread
	 */
	public void updateAvailable(Vector array) {
		// The field is set on the calling thread so later batches skip the post; setState runs on
		// the UI thread so the bridge is notified there.
		if ( state != GET_CONTENT_STATE ) {
			state = GET_CONTENT_STATE;
			AndroidApp.runOnUi(new Runnable() {
				@Override
				public void run() {
					setState(GET_CONTENT_STATE);
				}
			});			
		}

		for (int i = 0; i < array.size(); i++) {
			Cursor.CursorEntry entry = 
					(Cursor.CursorEntry) array.get(i);
			// Every entry is removed first, so an added entry for a record already present is
			// moved to its sorted place rather than duplicated; entries of any other type are only
			// removed.
			BBRecord nr = BBRecord.getWrapperForRecord(entry.record);
			adapter.remove(nr);
			// type 1 marks an added entry
			if (entry.type == 1)
				adapter.insertSorted(nr);
		}

	}

	/**
	 * Updates for all elements have been delivered
	 */
	public void updatesComplete() {
		// SELECTION_STATE makes configureLayoutElements hide the progress button.
		AndroidApp.runOnUi(new Runnable() {
			public void run() {
				setState(SELECTION_STATE);
			}
		});
	}

	@Override
	public void queryError() {
		// Shutdown
		Logger.getInstance().error(
				"ElementSelectorFragment query error, finishing");
		endWork();
	}

	@Override
	public void onClick(View v) {
		if ( v.getId() == R.id.UpArrow )
			handleGoToTop();
	}
	
	private void handleGoToTop() {
		// Example: after goToDeep from folder A into B, top is B with parent A, so Up pops back to
		// A. Without a parent, the folder's file-folder membership supplies the parent path, and a
		// missing membership means root. A RecordException leaves newPath null, so nothing
		// changes.
		if ( top.parent != null ) {
			top = top.parent;
			topPath = top.rec.getPath();
			clearContent();
			requestEntries();
		} else {
			String newPath = null;
			DatastoreObjectRecord dR = top.rec.getDatastoreObject();
			try {
				RefVectorMembershipRecord mR = dR.getFileFolderRfm();
				if (mR == null)
					newPath = ROOT;
				else
					newPath = mR.getVMPath().toString();
			} catch (RecordException e) {
				Logger.getInstance().error(
						"FolderSelector exception", e);
			}
			if ( newPath != null ) {
				topPath = newPath;
				top = null;
				clearContent();
				requestRecord();
			}
		}		
	}
	
	private void clearContent() {
		if (handler != null)
			handler.closeQuery();
		handler = null;
		adapter.clearAll();
	}
	
	/**
	 * With no bridge, the fragment removes itself from its manager.
	 */
	private void endWork() {
		if ( bridge != null )
			bridge.onClose();
		else
			getFragmentManager().beginTransaction().remove(this).commit();
	}

	/**
	 * pos must be a valid adapter index; the selected item is linked to the current top so Up can
	 * return without a request.
	 */
	public void goToDeep(int pos) {
		BBRecord selected = adapter.getItem(pos);
		ParentEntry newTop = new ParentEntry();
		newTop.rec = selected;
		newTop.parent = top;
		top = newTop;
		topPath = top.rec.getPath();
		clearContent();
		requestEntries();		
	}
	
	/**
	 * At root, the action creates a new root folder; elsewhere it adds a folder under top.rec. The
	 * adapter is passed along so the handler can reach the listing.
	 */
	public void addFolderAction() {
		ElementHandlerFactory.ElementHandler h = null;
		if ( topPath.equals(ROOT) )
			h = ElementHandlerFactory.createImpl(getActivity(), ElementHandlerFactory.NEW_ROOT_FOLDER_CONTROL);
		else {
			h = ElementHandlerFactory.createImpl(getActivity(), ElementHandlerFactory.ADD_SUGAR_FOLDER_CONTROL);
			h.addElement(top.rec);
		}
		h.addExtra("adapter", adapter);		
		h.execute();
	}

	@Override
	public void onDestroy() {
		// Closes any live query before the fragment goes away.
		if (handler != null)
			handler.closeQuery();
		super.onDestroy();
	}
}
