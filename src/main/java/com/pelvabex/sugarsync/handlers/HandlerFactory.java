package com.pelvabex.sugarsync.handlers;

import com.pelvabex.app.android.sync.SyncController;
import com.pelvabex.sugarsync.cache.ServiceRegistry;

import app.config.records.ChangeEvent;

import java.util.ArrayList;
import java.util.Hashtable;

public class HandlerFactory {

	/**
	 * Action handler may have different actions.
	 * This interface provides the set of supported calls.
	 */
	public interface ActionHandler{
		/**
		 * Executes action.
		 */
		void start();

		/**
		 * Assigns application activity context for the action.
		 * Some handlers may have screens, so we need to have activity context.
		 * 
		 * @param activity main UI activity of app
		 */
		void setActivity(androidx.fragment.app.FragmentActivity activity);
		
		/**
		 * New entry for the action; each handler accepts its own item type.
		 */
		void addItem(Object item);
		
		/**
		 * Set extra parameter needed for specific handler. 
		 * @param name unique name of parameter
		 * @param value value
		 */
		void setParameter(String name, Object value);
	}
	
	/**
	 * External listener for action handlers.
	 */
	public static interface RecordListener {
		
		/**
		 * Notification on completion of specific data
		 * @param obtained ChangeEvent object which was involved in a process
		 * @param event - unique event identifier.
		 */
		public void onRecordResult(ChangeEvent obtained, int event);
	}
	
	public interface SuccessCallback{
		void onSuccess(Object value);
	}

	private static class ListenerRegistry {
		
		private Hashtable<Integer, ArrayList<RecordListener>> listeners;
		
		public ListenerRegistry(){
			listeners = new Hashtable<Integer, ArrayList<RecordListener>>();
		}
		
		/**
		 * Synchronized with unregister; the same listener is stored at most once per id.
		 */
		public synchronized void register(int id, RecordListener listener){
			ArrayList<RecordListener> dest = listeners.get(id);
			if(dest == null){
				dest = new ArrayList<RecordListener>();
				listeners.put(id, dest);
			}
			if(!dest.contains(listener))
				dest.add(listener);
		}
		
		/**
		 * Not synchronized, so a register or unregister during iteration can throw
		 * ConcurrentModificationException.
		 */
		public void notify(int id, ChangeEvent data, int event){
			ArrayList<RecordListener> dest = listeners.get(id);
			if(dest != null){
				for(RecordListener l : dest)
					l.onRecordResult(data, event);
			}
		}
	
		public synchronized void unregister(int id, RecordListener listener){
			ArrayList<RecordListener> dest = listeners.get(id);
			if(dest != null)
				dest.remove(listener);
		}
	}

	/**
	 * Created lazily, without locking, by the first updateListener or notifyListeners call.
	 */
	private static ListenerRegistry registry = null;
	
	/**
	 * Creates action handler to process action
	 * @param activity activity the handler works with
	 * @param ctrl control ID we are handling
	 * @return action handler for action above
	 */
	public static ActionHandler createHandler(final androidx.fragment.app.FragmentActivity activity, int ctrl) {
		ActionHandler result = null;
		switch (ctrl) {
		case 10:
		case 30:
		case 120: {
			result = new SendHandler(ctrl, activity);
			break;
		}
		case 40: {
			result = new DeleteRecordHandler(activity);
			break;
		}
		case 50: {
			result = new DeleteFileHandler(activity);
			break;
		}
		case 60: {
			result = new SyncHandler(activity);
			break;
		}
		case 70:
		case 80: {
			result = new CopyHandler(activity, ctrl);
			break;
		}
		case 90: {
			result = new CopyFileHandler(activity);
			break;
		}
		case 100: {
			result = new RenameHandler(activity);
			break;
		}
		case 110: {
			result = new UnsyncHandler(activity);
			break;
		}
		case 130:{
			result = new DisableWebLinkHandler(activity);
			break;
		}
		case 140:
		case 145:
		case 150:
		case 153:
		case 156:
		case 160:
		case 170:
		case 180: {
			result = new NewItemHandler(activity, ctrl);
			break;
		}
		case 190:
		case 200:
		case 210:
		case 220: {
			result = new ShareRequestHandler(activity, ctrl);
			break;
		}
		case 230:
		case 240:
		case 245:
		case 246:
		case 250:
		case 270:
		case 280:
		case 290:
		case 440:
		case 445:
		case 450: {
			result = new UploadHandler(activity, ctrl);
			break;
		}
		case 300:case 301:{
			result = new ShortcutHandler(activity, ctrl);
			break;
		}
		case 310: {
			result = new LeaveShareHandler(activity);
			break;
		}
		case 330:
			result = new EditContactHandler(activity);
			break;
		case 340: {
			result = new LogFileActionHandler(activity);
			break;
		}
		case 350:case 360:case 370:
		case 380:case 390:case 395: {
			result = new OpenHandler(activity, ctrl);
			break;
		}
		case 400:
			result = new RenameFolderHandler(activity);
			break;
		case 410:
		case 420: {
			// 410 and 420 share a handler; the boolean tells them apart.
			result = new PendingShareHandler(activity, ctrl == 410);
			break;
		}
		case 430: {
			result = new ExportHandler(activity);
			break;
		}
		case 460: {
			result = new LogCollectionHandler(activity);
			break;
		}
		case 480:{
			result = new LinkCreateCallback(activity, ServiceRegistry.instance);
			break;
		}
		case 490: case 495:
		case 500:{
			result = new ProtectArchivesHandler(activity, ctrl);
			break;
		}
		case 510:
			result = new ProtectedRestoreHandler(activity);
			break;
		default:
			throw new RuntimeException("Not supported control!");
		}
		
		return result;
	}
	
	
	/**
	 * Validation of preference values.
	 * 
	 * @param key identifier of preference type
	 * @param value new value
	 * @return check code, 0 for unsupported keys
	 */
	public static int checkValue(int key, Object value){
		switch(key){
		case 1:
			// Key 1 expects a String value; any other type throws ClassCastException.
			String svalue = (String)value;
			if(UploadWorker.hasPendingUpload(svalue))
				return 1;
			else
				return ServiceRegistry.instance.getPreferences().getUploadStatus(svalue);
		default:
			return 0;
		}
	}

	/**
	 * Registers or unregisters listeners and callbacks.
	 * @param cmd kind of registration
	 * @param p1 - first operation parameter
	 * @param p2 - second operation parameter
	 * @param enable true to register, false to unregister
	 */
	public static void applyAction(int cmd, Object p1, Object p2, boolean enable){
		switch(cmd){
		case 1:
			if((p1 instanceof Runnable)&&(p2 instanceof String)){
				if(enable)
					SyncController.setUnavailableListener(new PostedRunnable((Runnable)p1), (String)p2);
				else
					SyncController.setUnavailableListener(null, null);
			}
			return;
		case 2:
			if(p1 instanceof SyncController.SyncObserver){
				if(enable)
					SyncController.setListener((SyncController.SyncObserver)p1);
				else
					SyncController.setListener(null);
			}
			return;
		case 0:
			if((p1 instanceof RecordListener)&&(p2 instanceof String)){
				RecordListener listener = (RecordListener)p1;
				String path = (String)p2;

				if(enable)
					UploadWorker.getInstance().registerCallback(path, listener);
				else
					UploadWorker.getInstance().unregisterCallback(path);
				ServiceRegistry.instance.getPreferences().registerObserver(listener, enable);
			}
			return;
		case 3:
			// Key 3 is used both as the command and as the registry event id, matching the key
			// passed to notifyListeners.
			updateListener(cmd, (RecordListener)p1, enable);
			return;
		default:
			return;
		}
	}

	private static void updateListener(int event, RecordListener listener, boolean set){
		if(registry == null)
			registry = new ListenerRegistry();
		if(set)
			registry.register(event, listener);
		else
			registry.unregister(event, listener);
	}

	/**
	 * Notification on completion of specific data
	 * @param obtained ChangeEvent object which was involved in a process
	 * @param event - unique event identifier.
	 */
	static void notifyListeners(int key, ChangeEvent obtained, int event){
		if(registry == null)
			registry = new ListenerRegistry();
		registry.notify(key, obtained, event);
	}
}
