package com.pelvabex.sugarsync.elementhandler;

import androidx.fragment.app.FragmentActivity;

import com.pelvabex.app.android.sync.SyncController;
import com.pelvabex.app.recordwrapper.BBRecord;
import com.pelvabex.sugarsync.single.Single;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * UI control element handler
 */
public class ElementHandlerFactory {
	/**
	 * uploading state id. Used when querying handler about element state using
	 * {@link #getElementInState(int, Object)}
	 */
	public static final int UPLOADING = 1;
	/**
	 * Upload state values share a numbering space with the NONE result of getElementInState, so 0
	 * must stay free.
	 */
	public static final int WAIT_UPLOAD = UPLOADING+1;

	public static final int RECORD_UPLOAD_STATE = 1;

	/**
	 * Allows to know when sync operation is complete
	 */
	public static final int WAIT_SYNC_LISTENER = 0x01;
	/**
	 * Allows to know when a contact is updated
	 */
	public static final int CONTACT_UPDATE_LISTENER = 0x03;

	/**
	 * Listener ids are matched in manageListener, and each id uses a different registration
	 * mechanism.
	 */
	public static final int ELEMENT_ACCEPTOR_LISTENER = 0x00;

	public static final int WAIT_SYNC_UPDATE_LISTENER = 0x02;

	public static final int NONE = 0;
	// control based handlers
	/**
	 * Handler for <b>Send</b>, <b>Open In</b>,<b>Email</b> actions
	 */
	public static final int SHARE_FILE_FOLDER_CONTROL = 10;
	/**
	 * Handler for <b>Share Photos by Email</b> action
	 */
	public static final int SHARE_ALBUM_CONTROL = SHARE_FILE_FOLDER_CONTROL + 10;
	/**
	 * Handler for <b>Send Link by Email</b> action
	 */
	public static final int SHARE_WEB_LINK_CONTROL = SHARE_ALBUM_CONTROL + 10;
	public static final int DELETE_RECORD_CONTROL = SHARE_WEB_LINK_CONTROL + 10;
	public static final int DELETE_FILE_CONTROL = DELETE_RECORD_CONTROL + 10;

	/**
	 * Sync action
	 */
	public static final int SYNC_CONTROL = DELETE_FILE_CONTROL + 10;
	public static final int MOVE_RECORD_CONTROL = SYNC_CONTROL + 10;
	public static final int COPY_RECORD_CONTROL = MOVE_RECORD_CONTROL + 10;
	public static final int COPY_FILE_CONTROL = COPY_RECORD_CONTROL + 10;
	public static final int RENAME_FILE_CONTROL = COPY_FILE_CONTROL + 10;
	public static final int UNSYNC_CONTROL = RENAME_FILE_CONTROL + 10;
	public static final int CLIPBOARD_WEB_LINK_CONTROL = UNSYNC_CONTROL + 10;
	/**
	 * Disable Web Link action
	 */
	public static final int DISABLE_WEB_LINK_CONTROL = CLIPBOARD_WEB_LINK_CONTROL+10;

	/**
	 * The ADD group uses steps of 5, 3 and 4 rather than 10, so it can sit between
	 * DISABLE_WEB_LINK_CONTROL and ADD_TEXT_FILE_CONTROL.
	 */
	public static final int ADD_CONTROL = DISABLE_WEB_LINK_CONTROL + 10;
	
	public static final int ADD_MEDIA_CONTROL = ADD_CONTROL + 5;

	/**
	 * <b>Add New Folder</b> action
	 */
	public static final int ADD_ROOT_FOLDER_CONTROL = ADD_MEDIA_CONTROL + 5;
	
	/**
	 * <b>Add new root folder</b> action
	 */
	public static final int NEW_ROOT_FOLDER_CONTROL = ADD_ROOT_FOLDER_CONTROL + 3;

	/**
	 * <b>Sync to My SugarSync > Folder</b> action
	 */
	public static final int SYNC_TO_ROOT_FOLDER_CONTROL = NEW_ROOT_FOLDER_CONTROL + 3;

	/**
	 * <b>Add Folder</b> action
	 */
	public static final int ADD_SUGAR_FOLDER_CONTROL = SYNC_TO_ROOT_FOLDER_CONTROL + 4;
	/**
	 * <b>Add Text File</b> action
	 */
	public static final int ADD_TEXT_FILE_CONTROL = ADD_SUGAR_FOLDER_CONTROL + 10;
	/**
	 * <b>Add Local Folder</b> action
	 */
	public static final int ADD_LOCAL_FOLDER_CONTROL = ADD_TEXT_FILE_CONTROL + 10;
	/**
	 * <b>Remove Recipient</b> action
	 */
	public static final int REMOVE_RECIPIENT_CONTROL = ADD_LOCAL_FOLDER_CONTROL + 10;
	public static final int READ_ONLY_SHARE_CONTROL = REMOVE_RECIPIENT_CONTROL + 10;
	/**
	 * <b>Shared Folder</b> action
	 */
	public static final int COLLABORATION_SHARE_CONTROL = READ_ONLY_SHARE_CONTROL + 10;
	public static final int UNSHARE_CONTROL = COLLABORATION_SHARE_CONTROL + 10;
	public static final int UPLOAD_CONTROL = UNSHARE_CONTROL + 10;
	/**
	 * <b>Photos and videos from Local Folder</b> action
	 */
	public static final int UPLOAD_FILES_CONTROL = UPLOAD_CONTROL + 10;
	/**
	 * <b>Photos from Gallery</b> action
	 */
	public static final int UPLOAD_GALLERY_CONTROL = UPLOAD_FILES_CONTROL + 10;
	/**
	 * <b>Music from a Device</b> action
	 */
	public static final int UPLOAD_MUSIC_CONTROL = UPLOAD_GALLERY_CONTROL + 10;
	/**
	 * <b>Take Picture</b> action
	 */
	public static final int TAKE_PICTURE_CONTROL = UPLOAD_MUSIC_CONTROL + 10;
	/**
	 * <b>Take Video</b> action
	 */
	public static final int TAKE_VIDEO_CONTROL = TAKE_PICTURE_CONTROL + 10;
	
	/**
	 * Upload pending files
	 */
	public static final int UPLOAD_ELEMENTS_CONTROL = TAKE_VIDEO_CONTROL + 10;

	public static final int REMOVE_SHORTCUT_CONTROL = UPLOAD_ELEMENTS_CONTROL + 10;
	/**
	 * Add shorcut to My SugarSync action
	 */
	public static final int ADD_SHORTCUT_CONTROL = REMOVE_SHORTCUT_CONTROL + 1;
	/**
	 * Accept pending share action
	 */
	public static final int ACCEPT_PENDING_SHARE_CONTROL = ADD_SHORTCUT_CONTROL + 109;
	public static final int IGNORE_PENDING_SHARE_CONTROL = ACCEPT_PENDING_SHARE_CONTROL + 10;
	/**
	 * The fixed literal ids here and below must not collide with the computed chain above. Any
	 * overlap is reported as a duplicate case label in createImpl.
	 */
	public static final int RENAME_RECORD_CONTROL = 400;
	public static final int LEAVE_SHARE_CONTROL = 310; 	
	public static final int REMOVE_CONTACT_CONTROL = LEAVE_SHARE_CONTROL + 10;
	public static final int EDIT_CONTACT_CONTROL = REMOVE_CONTACT_CONTROL + 10;
	public static final int SHOW_DETAILS_CONTROL = EDIT_CONTACT_CONTROL + 10;
	public static final int OPEN_CONTROL = SHOW_DETAILS_CONTROL + 10;
	public static final int OPEN_DIRECT_CONTROL = OPEN_CONTROL + 10;
	public static final int OPEN_VIDEO_CONTROL = 370;
	public static final int OPEN_FOLDER_IN_CONTENT_CONTROL = OPEN_VIDEO_CONTROL + 10;
	public static final int OPEN_FOLDER_IN_SHARED = OPEN_FOLDER_IN_CONTENT_CONTROL + 10;
	
	public static final int EXPORT_CONTROL = 430;

	public static final int UPLOAD_CONTENT_ELEMENTS_CONTROL = EXPORT_CONTROL + 10;
	
	/**
	 * Step of 20, which leaves 450 free for UPLOAD_TEXT_CONTROL.
	 */
	public static final int COLLECT_LOG_CONTROL = UPLOAD_CONTENT_ELEMENTS_CONTROL + 20;
	
	public static final int UPLOAD_TEXT_CONTROL = 450;
	
	/**
	 * create a request to wipe current local data; 
	 */
	public static final int CREATE_WIPE_REQUEST_CONTROL = COLLECT_LOG_CONTROL + 10;	
	
	public static final int CHECK_DATASTORE_OBJECT_AVAILABILITY_CONTROL = CREATE_WIPE_REQUEST_CONTROL + 10;
	
	// extras keys used by UI based handlers
	/** extra value type is {@link String}. */
	public static final String READ_ONLY_EXTRA = "read_only";
	/** extra value type is {@link Button}. */
	public static final String BUTTON_EXTRA = "button";
	/** extra value type is {@link Integer}. */
	public static final String TYPE_EXTRA = "type";
	/** extra value type is {@link Intent}. */
	public static final String INTENT_EXTRA = "intent";
	/**
	 * extra value type is {@link String}. Value should be a valid relative path
	 * name.
	 */
	public static final String UPDATE_CONTENT_EXTRA = "update_content";
	/**
	 * extra value type is {@link String}. Used to pass message id to handler.
	 * Handler will use this id to obtain further info about Toast message to
	 * show.
	 */
	public static final String MESSAGE_EXTRA = "message";
	/**
	 * extra value type is {@link String}. Used to pass message id to handler.
	 * Handler will use this id to obtain header message.
	 */
	public static final String HEADER_EXTRA = "header";
	/**
	 * extra value type is {@link String}. Used to pass viewType id to handler
	 * {@link DisableWebLinkHandler}. Handler trough this id determines whether
	 * it run by single photo viewer.
	 */
	public static final String SHOW_ALL_IMAGES_EXTRA = "show_all_images";
	/**
	 * extra value type is {@link Boolean}.
	 */
	public static final String CHECK_EXISTING_EXTRA = "check_existing";
	/**
	 * extra value type is {@link Runnable}. Used by handlers to pass in
	 * callback to run when action is complete
	 */
	public static final String LISTENER_EXTRA = "listener";
	public static final String TOP_DIR_EXTRA = "top_dir";
	public static final String REMOVE_EXTRA = "remove";
	public static final String FIRST_NAME_EXTRA = "first_name";
	public static final String LAST_NAME_EXTRA = "last_name";
	public static final String PARENT_EXTRA = "parent";
	public static final String SHOW_NOTIFICATION_EXTRA = "show_notification";
	/** extra value type is {@link Integer}. */
	public static final String SILENT_EXTRA = "silent";
	/** extra value type is {@link String}. */
	public static final String TOAST_MESSAGE_EXTRA = "toast_message";
	/** extra value type is {@link Integer}. */
	public static final String REQUEST_CODE_FOR_RESULT_EXTRA = "start_for_result";
	/** extra value type is {@link String} used for upload handler*/
	public static final String TEXT_TO_UPLOAD_EXTRA = "text_to_upload";
	/** extra value type is {@link SuccessCallback}, used to pass
	 * {@link SuccessCallback} instance to handlers
	 */
	public static final String SUCCESS_CALLBACK_EXTRA = "success_callback";
	
	/** extra value type is FailureCallback, used to pass
	 * FailureCallback instance to handlers
	 */
	public static final String FAILURE_CALLBACK_EXTRA = "failure_callback";
	
	public static final String ADAPTER_EXTRA = "adapter";
	/**
	 * @param a
	 *            activity in which we expect to execute
	 * @param controlId
	 *            id of the control
	 * @return appropriate handler or null if handler not found
	 */
	public static ElementHandlerFactory.ElementHandler createImpl(FragmentActivity a, int controlId) {
		// Any id without a case falls through to default, so null is returned.
		ElementHandler result = null;
		switch (controlId) {
		case ADD_TEXT_FILE_CONTROL:
		case NEW_ROOT_FOLDER_CONTROL:
		case SYNC_TO_ROOT_FOLDER_CONTROL:
		case ADD_ROOT_FOLDER_CONTROL:
		case ADD_SUGAR_FOLDER_CONTROL:
		case ADD_CONTROL:
		case ADD_MEDIA_CONTROL:
		case ADD_LOCAL_FOLDER_CONTROL:
			result = new AddHandler(a, controlId);
			break;
		case DELETE_RECORD_CONTROL:
			result = new DeleteRecordHandler(a);
			break;
		case DELETE_FILE_CONTROL:
			result = new DeleteFileHandler(a);
			break;
		case SHARE_ALBUM_CONTROL:
		case SHARE_FILE_FOLDER_CONTROL:
		case SHARE_WEB_LINK_CONTROL:
		case CLIPBOARD_WEB_LINK_CONTROL:
			result = new SendToExternalHandler(controlId, a);
			break;
		case SYNC_CONTROL:
			result = new SyncHandler(a);
			break;
		case MOVE_RECORD_CONTROL:
		case COPY_RECORD_CONTROL:
			result = new CopierRecordHandler(a, controlId);
			break;
		case COPY_FILE_CONTROL:
			result = new CopyFileHandler(a);
			break;
		case RENAME_FILE_CONTROL:
			result = new RenameFileHandler(a);
			break;
		case UNSYNC_CONTROL:
			result = new UnsyncHandler(a);
			break;
		case DISABLE_WEB_LINK_CONTROL:
			result = new DisableWebLinkHandler(a);
			break;
		case REMOVE_RECIPIENT_CONTROL:
		case READ_ONLY_SHARE_CONTROL:
		case COLLABORATION_SHARE_CONTROL:
		case UNSHARE_CONTROL:
			result = new ShareRequestHandler(a, controlId);
			break;
		case UPLOAD_FILES_CONTROL:
		case UPLOAD_ELEMENTS_CONTROL:
		case UPLOAD_CONTENT_ELEMENTS_CONTROL:
		case UPLOAD_CONTROL:
		case UPLOAD_TEXT_CONTROL:
		case UPLOAD_GALLERY_CONTROL:
		case UPLOAD_MUSIC_CONTROL:
		case TAKE_PICTURE_CONTROL:
		case TAKE_VIDEO_CONTROL:
			result = new UploadHandler(a, controlId);
			break;
		case REMOVE_SHORTCUT_CONTROL:
		case ADD_SHORTCUT_CONTROL:
			result = new ShortcutHandler(a, controlId);
			break;
		case ACCEPT_PENDING_SHARE_CONTROL:
		case IGNORE_PENDING_SHARE_CONTROL:						
			// Both ids share one handler class, and a boolean selects accept or ignore.
			result = new PendingShareHandler(a, controlId == ACCEPT_PENDING_SHARE_CONTROL);
			break;
		case EDIT_CONTACT_CONTROL:
			result = new EditContactHandler(a);
			break;
		case OPEN_CONTROL:
		case OPEN_DIRECT_CONTROL:
		case OPEN_VIDEO_CONTROL:
		case OPEN_FOLDER_IN_CONTENT_CONTROL:
		case OPEN_FOLDER_IN_SHARED:	
			result = new OpenHandler(a, controlId);
			break;
		case REMOVE_CONTACT_CONTROL:
			result = new RemoveContactHandler(a);
			break;
		case SHOW_DETAILS_CONTROL:
			result = new ShowDetailsHandler(a);
			break;
		case LEAVE_SHARE_CONTROL:
			result = new LeaveShareHandler(a);
			break;
		case RENAME_RECORD_CONTROL:
			result = new RenameRecordHandler(a);
			break;
		case EXPORT_CONTROL:
			result = new ExportHandler(a);
			break;
		case COLLECT_LOG_CONTROL:
			result = new CopyLogHandler(a);
			break;
		case CREATE_WIPE_REQUEST_CONTROL:
			result = new WipeCreateHandler(a);
			break;
		case CHECK_DATASTORE_OBJECT_AVAILABILITY_CONTROL:
			result = new CheckDatastoreObjectAvailabilityHandler(a, Single.single);
			break;
		default:
		}
		return result;
	}

	public static void manageListener(int listenerId, Object listener,
			Object param, boolean addListener) {
		// Listeners whose type or param does not match the expected types are silently ignored.
		// Unknown ids do nothing.
		switch (listenerId) {
		case WAIT_SYNC_LISTENER:
			if (listener instanceof Runnable && param instanceof String) {
				if (addListener) {
					// Only one selective sync listener is held, so adding one replaces the
					// previous one. Removing clears it no matter which listener is passed.
					SyncController
							.setUnavailableListener(
									new SyncWaitNotifier(
											(Runnable) listener),
									(String) param);
				} else {
					SyncController.setUnavailableListener(null, null);
				}
			}
			break;
		case WAIT_SYNC_UPDATE_LISTENER:
			if (listener instanceof SyncController.SyncObserver) {
				if (addListener)
					SyncController
							.setListener((SyncController.SyncObserver) listener);
				else
					SyncController.setListener(null);
			}
			break;
		case CONTACT_UPDATE_LISTENER:
			// The cast throws ClassCastException if the listener is not an ElementsAcceptor,
			// unlike the instanceof checks in the other cases.
			manageListener(listenerId, (ElementsAcceptor)listener, addListener);
			break;
		case ELEMENT_ACCEPTOR_LISTENER:
			if (listener instanceof ElementsAcceptor && param instanceof String) {
				if (addListener) {
					UploadWorker.getInstance().registerAcceptor(
							(String) param, (ElementsAcceptor) listener);
				} else {
					UploadWorker.getInstance().unregisterAcceptor(
							(String) param);
				}
				// The acceptor is also added to or removed from the export file cache, on every
				// add and every remove.
				Single.single.getExportFileCache().registerAcceptor((ElementsAcceptor)listener, addListener);
			}
			break;
		default:
		}
	}

	public static int getElementInState(int stateId, Object element) {
		int result = NONE;
		switch (stateId) {
		case UPLOADING:
			String dsObjectId = (String) element;
			// A pending upload task is reported as UPLOADING first; only otherwise is the export
			// cache asked for its state.
			result = UploadWorker.isTaskPending(dsObjectId) ? UPLOADING : Single.single.getExportFileCache().getUploadState((String)element);
			break;
		default:
		}
		return result;
	}

	/**
	 * Internal api called by handlers when they fetch fresh data from server,
	 * to notify interested listeners.
	 * 
	 * @param reason
	 *            id the listeners were registered with
	 * @param rec
	 *            record fetched
	 * @param listenerType
	 *            type passed on to the listeners
	 */
	static void notifyListeners(int reason, BBRecord rec, int listenerType) {
		// The listener registry is created lazily by whichever of notify or manage runs first.
		// That creation itself is not synchronized.
		if (mList == null) {
			mList = new ManagedListeners();
		}
		mList.notifyAboutUpdates(reason, rec, listenerType);
	}

	private static void manageListener(int reason, ElementsAcceptor listener, boolean add) {
		if (mList == null) {
			mList = new ManagedListeners();
		}
		if (add) {
			mList.addListener(reason, listener);
		} else {
			mList.removeListener(reason, listener);
		}
	}	

	
    private static ManagedListeners mList;

    /**
     * Maps a reason id to its acceptors. Each acceptor is held at most once per reason.
     */
    private static class ManagedListeners {

        
        private java.util.Hashtable<java.lang.Integer, ArrayList<ElementsAcceptor>> listeners;
        /**
         * implement one listener for many reasons
         */
        public ManagedListeners() {
            listeners = new Hashtable<Integer, ArrayList<ElementsAcceptor>>();

        }

        /**
         * Add listener for the given reason.
         */
        public synchronized void addListener(int reason, ElementsAcceptor listener)
        {
            ArrayList<ElementsAcceptor> l = listeners.get(reason);

            if (l == null)
            {
                l = new ArrayList<ElementsAcceptor>();

                listeners.put(reason, l);
            }

            if (!l.contains(listener))
                l.add(listener);
        }

        /**
         * Remove listener for the given reason.
         */
        public synchronized void removeListener(int reason, ElementsAcceptor listener)
        {
            ArrayList<ElementsAcceptor> l = listeners.get(reason);

            if (l != null)
                l.remove(listener);
        }

        /**
         * Notify the listeners registered for the given reason.
         */
        public void notifyAboutUpdates(int reason, BBRecord rec, int listenerType)
        {
            // Unlike add and remove, this method is not synchronized. An add or remove on another
            // thread while it is iterating can make the iterator fail.
            ArrayList<ElementsAcceptor> l = listeners.get(reason);

            if (l != null)
            {
                Iterator<ElementsAcceptor> cursor = l.iterator();

                while (cursor.hasNext())
                {
                	ElementsAcceptor listener = cursor.next();
                    // Listeners run on the caller's thread; EditContactHandler calls this from the
                    // UI thread.
                    listener.onElementUpdate(rec, listenerType);
                }
            }
        }
    }

	public interface SuccessCallback {
		public void onHandlerSuccess(Object arg);
	}
	
	/**
	 * Defines external handler.
	 */
	public interface ElementHandler {
		public void execute();

		/**
		 * multiple elements can be passed to handler. Type and number of
		 * elements passed depends on actual nature of handler
		 */
		public void addElement(Object path);

		public void addExtra(String extraName, Object extraValue);
	}
	
	public interface ElementsAcceptor {
		public void onElementUpdate(final BBRecord rec, int actionType);
	}	
}
