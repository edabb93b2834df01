package com.pelvabex.sugarsync.view;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.search.ListAdapter2;
import com.pelvabex.app.android.search.ListAdapterObserver;
import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.cache.ServiceRegistry;
import com.pelvabex.sugarsync.handlers.HandlerFactory;

import app.config.AppSession;
import app.config.records.ChangeEvent;
import app.config.records.Contact;
import app.config.records.FolderItem;
import app.datastore.model.DatastoreObject;
import app.datastore.model.ObjectFactory;
import app.folderlist.AllRootFolderList;
import app.folderlist.EventListener;
import app.folderlist.FolderLoader;
import app.net.session.NoOpResultListener;
import app.net.session.QueryCursor.ChangeEntry;
import app.tables.ByteTable;
import app.tables.LongValue;
import app.tables.Record;
import app.tables.RecordException;

import java.util.Vector;

/**
 * Fragment for browsing folders when selecting a target folder.
 * Items and header are rendered by the connected {@link SelectorListener}.
 */
public class ElementSelectorFragment extends androidx.fragment.app.Fragment implements ListAdapterObserver, EventListener, View.OnClickListener {
	
	/**
	 * States of the fragment.
	 */
	public static final int LOADING_FOLDER = 2;
	public static final int SEARCHING_FOLDER = 1;
	public static final int LOADING_PARENT_FOLDERS = 0;
	public static final int IDLE = 3;
	
	/**
	 * Path node is used string together fetched ascendent folder hierarchy.
	 */
	private static class PathNode {
		public ChangeEvent element;
		public PathNode parent;
	}
	/**
	 * Sentinel parent meaning "the next step up is the root listing"; a null parent instead means
	 * the ancestors have not been fetched yet.
	 */
	private static final PathNode ROOT_NODE = new PathNode();	
	
	/**
	 * Folder loader that queries the contents of the given folder. Files are
	 * left out when only folders are wanted.
	 */
	private static class FolderListLoader extends FolderLoader {
		
		private boolean folderOnly;
		private String ownerId;
		
		@Override
		protected String getKey() {
			// The key includes folderOnly so that a folders-only listing and a full listing of the
			// same path are cached separately.
			return account.getPath()+":ElementSelector:"+folderOnly;
		}

		private FolderListLoader(ChangeEvent rootFolder, boolean folderOnly) {
			super(rootFolder);
			this.ownerId = rootFolder.getOwnerId();
			this.folderOnly = folderOnly;
		}

		@Override
		protected Record buildRemoteQuery() {
			String id = account.getPath();
			// One query for folders, plus a second one for files unless only folders are wanted;
			// queries.length tells buildQuery how many to use.
			String[] queries = new String[folderOnly ? 1 : 2];
			// Unlike buildQuery, this adds the [rm == false (true)] condition to both queries.
			queries[0] = "ScFolder.ScCollection.ScDatastoreObject[vm{*}#[vn == 'filefolder'][vp == '"+id+"'p][rm == false (true)]]&max-results=1500";
			if (!folderOnly) {
				queries[1] = "ScFileGroup.ScDatastoreObject[vm{*}#[vn == 'filefolder'][vp == '"+id+"'p][rm == false (true)]]&orderby=last_modified&ascending=false&max-results=3500";
			}
			// Shared folders are queried under their owner's id; own folders fall back to the
			// session user id.
			return new ByteTable().buildQuery(queries, queries.length, new LongValue(getCacheDuration()), 
					ownerId == null ? AppSession.getBaseUrl() : "/sc/" + ownerId);
		}

		@Override
		protected Record buildLocalQuery() {
			String id = account.getPath();
			String[] queries = new String[folderOnly ? 1 : 2];
			queries[0] = "ScFolder.ScCollection.ScDatastoreObject[vm{*}#[vn == 'filefolder'][vp == '"+id+"'p]]&max-results=1500";
			if (!folderOnly) {
				queries[1] = "ScFileGroup.ScDatastoreObject[vm{*}#[vn == 'filefolder'][vp == '"+id+"'p]]&orderby=last_modified&ascending=false&max-results=3500";
			}
			return new ByteTable().buildQuery(queries, queries.length, new LongValue(getCacheDuration()), 
					ownerId == null ? AppSession.getBaseUrl() : "/sc/" + ownerId);
		}
		
	}
	
	private int loadState;
	private PathNode currentNode= null;
	private String topPath;
	private FolderLoader loader = null;
	private ListAdapter2 adapter = new ListAdapter2(this);
	private SelectorListener listener = null;
	private ParentChainLoader parentChainLoader;
	private boolean folderOnly = false;
	private boolean sharedFolders = false;
	private boolean shareInherited = false;
	private boolean hideShared = false;
	private ServiceRegistry services = ServiceRegistry.getInstance();
	
	/**
	 * Cancels the current query and clears the listed elements.
	 */
	private void resetLoader() {
		if (loader != null) {
			loader.cancel();
		}
		loader = null;
		services.networkMonitor.removeListener(this);
		adapter.clearAll();
	}
	
	/**
	 * Notify the listener about closing, or remove this fragment.
	 */
	private void closeOrBack() {
		if (listener != null) {
			listener.onClosed();
		}
		else {
			androidx.fragment.app.FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.remove(this);
			ft.commit();
		}
	}
	
    /**
     * Moves to the parent folder of the current folder.
     */
    private void navigateUp() {
    	// A parent of ROOT_NODE means going up shows the root listing, which has no current node.
    	if (currentNode.parent == ROOT_NODE) {
    		currentNode = null;
            topPath = "root";
            resetLoader();
            loadFolder();
    	}
    	else if (currentNode.parent != null) {
    		currentNode = currentNode.parent;
    		topPath = currentNode.element.getPath();
            resetLoader();
            loadFolder();
    	}
    	else {
            String parentPath = null;
            DatastoreObject file = currentNode.element.getItem();
            try {
                String parent = file.getParentFolderPath();
                parentPath = parent != null ? parent : "root";
            } catch (RecordException e) {
                services.logger.error("Exception while calculate parent folder path ", e);
            }
            // If the parent path can't be computed, the fragment stays where it is.
            if (parentPath != null) {
                topPath = parentPath;
                currentNode = null;
                resetLoader();
                loadFolderWithAncestors();
            }
    	}
    }
	
	/**
	 * Load start is for loading parent path nodes.
	 */
	private void loadStart() {
		setLoadState(LOADING_PARENT_FOLDERS);
		long userId = AppSession.getUserId();
		// Any of the user's own root, devices or shared root paths is treated as "root", so that
		// list is shown instead of a single folder.
		if (topPath.equals("root") || topPath.equals(ObjectFactory.getRootPath(userId)) || 
			topPath.equals(ObjectFactory.getDataPath(userId))  || topPath.equals(ObjectFactory.getEventsPath(userId))) {
			topPath = "root";
			loadFolder();
		}
		else {
			AppSession.getInstance().getService().loadQuery(topPath, new NoOpResultListener() {
				
				@Override
				public void onObjectLoaded(Record result) {
					PathNode node = new PathNode();
					node.element = ChangeEvent.fromRecord(result);
					// navigateUp runs on the main thread with this unlinked node, so it goes up to
					// the parent of topPath rather than opening topPath itself.
					node.parent = null; // null means it hasn't loaded yet
	                currentNode = node;
	                AndroidApp.runOnMainThread(new Runnable() {
		                public void run() {
		                	navigateUp();
		                }
	                });
				}
				
				@Override
				public void onFailure(long error) {
					services.logger.error("ElementSelector error while request = "+error+ " go to root folders");
		            // If the element can't be fetched, the root listing is shown instead.
		            topPath = "root";
		            currentNode = null;
	                AndroidApp.runOnMainThread(new Runnable() {
		                public void run() {
		                	loadFolder();
		                }
	                });
				}
			});
		}
	}
	
	/**
	 * Looks up the folder of the top path and gathers its parent folders
	 * before the folder is loaded.
	 */
	private void loadFolderWithAncestors() {
		setLoadState(SEARCHING_FOLDER);
		final Runnable loadChain = new Runnable() {
			public void run() {
				loadFolder();
			}
		};
		if (topPath.equals("root")) {
			loadFolder();
		}
		else {
			AppSession.getInstance().getService().loadQuery(topPath, new NoOpResultListener() {
				
				@Override
				public void onObjectLoaded(Record result) {
					PathNode node = new PathNode();
					node.element = ChangeEvent.fromRecord(result);
					node.parent = null; // null means it hasn't loaded yet
	                currentNode = node;
	                // Only folders owned by others have their ancestors fetched, since
	                // inheritsShare needs the chain; parentChainLoader exists only after
	                // setSharedFolders.
	                if (!(node.element.isInSyncRoot())) {
	                	parentChainLoader.start(node, loadChain);
	                }
	                else {
	                	// This runs on the main thread in both branches, because the chain loader
	                	// posts its own completion.
	                	AndroidApp.runOnMainThread(loadChain);
	                }
				}
				
				@Override
				public void onFailure(long error) {
					services.logger.error("ElementSelector error while request = "+error+ " go to root folders");
		            topPath = "root";
		            currentNode = null;
	                AndroidApp.runOnMainThread(loadChain);
				}
			});
		}
	}
	
	private void setLoadState(int state) {
		loadState = state;
		if (listener != null) {
			listener.onStateChanged();
		}
	}
	
	/**
	 * Determines whether this folder should be visible in the result set.
	 * @return true if element is ok to be shown.
	 */
	private boolean acceptsElement(ChangeEvent ce) {
		// With hideShared set, any element counted as shared, including one that inherits sharing
		// from the current folder, is left out.
		if (hideShared && this.isShared(ce)) {
			return false;
		}
		// Returns true for any element when files are wanted too.
		return this.folderOnly ? (ce instanceof FolderItem) : true;
	}
	
	/**
	 * Opens the options dialog for the current folder, or for the root
	 * folders when at the root.
	 */
	public void showElementDialog() {
		HandlerFactory.ActionHandler h;
		if (topPath.equals("root"))
			h = HandlerFactory.createHandler(getActivity(), 153);
		else {
			h = HandlerFactory.createHandler(getActivity(), 160);
			h.addItem(currentNode.element);
		}
		h.setParameter("adapter", adapter);
		h.start();
	}
	
	public void updateHeader(TextView title, TextView subtitle, View arrow, View progressBar) {
		progressBar.setVisibility(loadState == IDLE ? View.GONE : View.VISIBLE);
		if (topPath.equals("root")) {
			arrow.setVisibility(View.INVISIBLE);
			title.setVisibility(View.VISIBLE);
			title.setText(R.string.DeviceFilter_AllFolders);
			if (subtitle != null) {
				subtitle.setVisibility(View.GONE);;
			}
		}
		else {
			arrow.setVisibility(View.VISIBLE);
			// Until the folder and its ancestors are known, currentNode may be null or incomplete,
			// so the title is hidden and not read.
			if (loadState == SEARCHING_FOLDER || loadState == LOADING_PARENT_FOLDERS) {
				arrow.setVisibility(View.INVISIBLE);
				title.setVisibility(View.INVISIBLE);
				if (subtitle != null) {
					subtitle.setVisibility(View.GONE);
				}
			}
			else {
				arrow.setVisibility(View.VISIBLE);
				title.setVisibility(View.VISIBLE);
				title.setText(currentNode.element.toString());
				if (subtitle != null) {
					if (!currentNode.element.isInSyncRoot()) {
						// For someone else's folder the subtitle shows the owner; if no contact
						// matches, the subtitle keeps its previous state.
						Contact c = services.dataStore.findContact(currentNode.element.getOwnerId());
						if (c != null) {
							subtitle.setVisibility(View.VISIBLE);
							subtitle.setText(c.toString());
						}
					}
					else {
						subtitle.setVisibility(View.GONE);
					}
				}
			}
		}
	}

	@Override
	public void onCompleted() {
        AndroidApp.runOnMainThread(new Runnable() {
			public void run() {
				setLoadState(IDLE);
			}
        });
	}

	@Override
	public void onDataChanged() {
	}
	
	@Override
	public void onItemAdding(ChangeEvent ce) {
	}

	/**
	 * Loads the folder that is specified by current folder path. 
	 */
	private void loadFolder() {
		setLoadState(LOADING_FOLDER);
		// Reset before every load so that a value from the previous folder never carries over to
		// the root listing.
		shareInherited = false;
		if (topPath.equals("root")) {
			AllRootFolderList rfl = new AllRootFolderList();
			rfl.skipSyncExclusion();
			loader = rfl;
			if (sharedFolders) {
				// Network changes are followed only for the root listing with shared folders
				// enabled.
				services.networkMonitor.addListener(this);
			}
		}
		else {
			if (!(currentNode.element.isInSyncRoot())) {
				// Sharing is decided by the nearest ancestor that has a share state, or is false
				// if none has one.
				shareInherited = parentChainLoader.inheritsShare(currentNode);
			}
			loader = new FolderListLoader(currentNode.element, folderOnly);
		}
		loader.addListener(this);
		loader.unregister();
	}

	@Override
	public void onLoaded(Vector<ChangeEntry> v) {
		// onLoaded can arrive off the main thread: the field is set at once to avoid posting
		// repeatedly, and the listener is told on the main thread.
		if (loadState != LOADING_FOLDER) {
			loadState = LOADING_FOLDER;
            AndroidApp.runOnMainThread(new Runnable() {
    			public void run() {
    				setLoadState(LOADING_FOLDER);
    			}
            });
		}
		for (int i = 0; i < v.size(); i++) {
			ChangeEntry ce = v.get(i);
			ChangeEvent ev = ChangeEvent.fromRecord(ce.record);
			// Every entry is removed first, so an update replaces the old copy; only action 1
			// entries that pass the filter are added back.
			adapter.removeItem(ev);
			if (ce.type == 1 && acceptsElement(ev)) {
				adapter.addItem(ev);
			}
		}
	}
	
	/**
	 * Fragment uses this interface to communicate with its listener.
	 */
	public interface SelectorListener {
		public void onClosed();
		public void onStateChanged();
		public View getItemView(int position, View convertView, ViewGroup parent, ChangeEvent element);
	}
	
    public ListAdapter2 getAdapter() {
    	return adapter;
    }
	
	public void navigateInto(int pos) {
		ChangeEvent element = adapter.getItem(pos);
		PathNode node = new PathNode();
		node.element = element;
		// Opening a folder from the root listing makes ROOT_NODE its parent, so going up returns
		// to the root.
		node.parent = currentNode == null ? ROOT_NODE : currentNode;
		currentNode = node;
		topPath = node.element.getPath();
        resetLoader();
        loadFolder();
	}
	
	/**
	 * Tells the share state of the element: own folders are not shared, folders
	 * with their own share state use it, others inherit it from the current folder.
	 */
	public boolean isShared(ChangeEvent element) {
		// An own folder is never shared. A folder with its own share state uses it, and
		// anything else, files included, takes the current folder's inherited state.
		if (element instanceof FolderItem) {
			FolderItem fi = (FolderItem)element;
			if (fi.isInSyncRoot()) {
				return false;
			}
			else if (fi.isShared()) {
				return fi.isShared();
			}
			else {
				return shareInherited;
			}
		}
		return shareInherited;
	}
	
	public boolean isShareInherited() {
		return shareInherited;
	}
	
	/**
	 * Sets select only folders to view.
	 */
	public void setFolderOnly() {
		this.folderOnly = true;
	}
	
	/**
	 * Hides shared folders from selection.
	 */
	public void setHideShared() {
		this.hideShared = true;
	}
	
	/**
	 * Enables handling of shared folders. Selection needs
	 * to take in consideration whether target is shared or not.
	 */
	public void setSharedFolders() {
		this.sharedFolders = true;
		if (parentChainLoader == null) {
			parentChainLoader = new ParentChainLoader();
		}
	}
	
	/**
	 * Set top path to view folders from.
	 */
	public void setTopPath(String topPath) {
		this.topPath = topPath;
	}
	
	public boolean isRoot() {
		return topPath.equals("root");
	}
	
	/**
	 * Sets listener for the fragment.
	 */
	public void setListener(SelectorListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Walks up from a folder, requesting each parent folder until a top-level
	 * folder is reached, and links the fetched folders as path nodes.
	 */
	private class ParentChainLoader extends NoOpResultListener {
		
		private PathNode node;
		private Runnable onDone;
		
		private void notifyDone() {
            AndroidApp.runOnMainThread(onDone);
		}
		
		private void resolveNextParent() {
			if (node.element.isRootFolder()) {
				node.parent = ROOT_NODE;
				notifyDone();
			}
			else {
		        String parentPath = null;
	            DatastoreObject file = node.element.getItem();
	            try {
	                String parent = file.getParentFolderPath();
	                parentPath = parent != null ? parent : "root";
	            } catch (RecordException e) {
	                services.logger.error("Exception while calculate parent folder path", e);
	                // A parent path that can't be computed is treated as the root, so the chain
	                // still ends.
	                parentPath = "root";
	            }
	            if (parentPath.equals("root")) {
	            	node.parent = ROOT_NODE;
	            	notifyDone();
	            }
	            else {
	                // This object is the callback; onSuccess links the parent and continues, one
	                // request per level.
	                services.account.loadQuery(parentPath, this);
	            }
			}
		}
		
		private void start(PathNode node, Runnable action) {
			this.node = node;
			this.onDone = action;
			resolveNextParent();
		}
		
		private boolean inheritsShare(PathNode n) {
			while (n != ROOT_NODE) {
				// Assumes every node in the chain holds a FolderItem.
				FolderItem fi = (FolderItem)n.element;
				if (fi.isShared()) {
					return fi.isShared();
				}
				n = n.parent;
			}
			return false;
		}
		
		@Override
		public void onObjectLoaded(Record result) {
			ChangeEvent ev = ChangeEvent.fromRecord(result);
			PathNode newNode = new PathNode();
			newNode.element = ev;
			node.parent = newNode;
			node = newNode;
			resolveNextParent();
		}
		
		@Override
		public void onFailure(long error) {
			services.logger.error("Fail to obtain parent folder while gather the hierarchy in ElementListFragment, error = "+error);
			// On failure the chain is cut short at the root and the load still goes ahead.
			node.parent = ROOT_NODE;
			notifyDone();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
		if (savedInstanceState != null) {
			topPath = savedInstanceState.getString("top_path");
			folderOnly = savedInstanceState.getBoolean("folder_only");
			sharedFolders = savedInstanceState.getBoolean("shared_folders"); 
			if (sharedFolders) {
				setSharedFolders();
			}
			// With no logged-in user, a restored path is not used and the root is shown.
			if (AppSession.getUserId() == 0) {
				topPath = "root";
			}
		}
		loadStart();
	}
	
	@Override
	public void onDestroy() {
		// loader is set during loadStart only for the root; otherwise it is assigned once the
		// request returns.
		if (loader != null) {
			loader.cancel();
		}
		services.networkMonitor.removeListener(this);
		super.onDestroy();
	}
	
	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.UpArrow) {
			navigateUp();
		}
	}
	
	@Override
	public View createView(int site, View view, ViewGroup parent) {
		ChangeEvent element = adapter.getItem(site);
		if (listener != null) {
			return listener.getItemView(site, view, parent, element);
		}
		return null;
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putString("top_path", topPath);
		savedInstanceState.putBoolean("folder_only", folderOnly);
		savedInstanceState.putBoolean("shared_folders", sharedFolders);
	}
	
	@Override
	public void onFailed() {
		services.logger.error("ElementSelectorFragment query error, finishing");
		closeOrBack();
	}
	
}
