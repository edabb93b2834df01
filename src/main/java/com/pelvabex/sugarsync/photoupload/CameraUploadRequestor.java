/*
 * Starts a photo backup for a set of files once the service is bound. It builds a session from
 * empty parameters, attaches a listener, adds every file and starts the session. When the session
 * reports completion, the listener checks whether step index 2 of the getting-started status is
 * active. If it is, the listener marks that step complete and opens the GettingStartedGame
 * activity.
 */
package com.pelvabex.sugarsync.photoupload;

import android.content.Context;
import android.content.Intent;

import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.sync.ManagedDownloader;
import com.pelvabex.app.sync.ManagedDownloaderListener;
import com.pelvabex.app.sync.TransferStatus;
import com.pelvabex.log.Logger;
import com.pelvabex.sugarsync.GettingStartedGameStatus;
import com.pelvabex.sugarsync.activity.GettingStartedGame;
import com.pelvabex.sugarsync.service.ISugarSyncService;
import com.pelvabex.sugarsync.service.ServiceAccessor;

import java.io.File;
import java.util.Collection;

public class CameraUploadRequestor {
	public static void requestUploads(final Collection<File> images) {
		ServiceAccessor.bindAndRun(new ServiceAccessor.ServiceAction () {
			public void run(ISugarSyncService service) {
				Logger.getInstance().debug("Requesting uploads for " + images.size() + " images");
				// The fields are left null, so the session is named "DEFAULT" and generates its
				// own transfer ID when it starts.
				PhotoBackupSessionFactory.Params p = new PhotoBackupSessionFactory.Params();
				MediaUploadListener mul = new MediaUploadListener(GettingStartedGameStatus.getInstance());
				PhotoBackupSession backup = PhotoBackupSessionFactory.createSession(p);
				// The listener is attached before start so it receives the started, completed or
				// error callback that start issues from its service action.
				backup.addListener(mul);
				for (File f : images)
					backup.addFile(f);
				// An empty collection makes start log a warning and return, so the listener is
				// never called.
				backup.start();
			}
		});
	} 
    
	private static class MediaUploadListener implements ManagedDownloaderListener {
		
		private GettingStartedGameStatus gameStatus;
		
		private MediaUploadListener(GettingStartedGameStatus gameStatus) {
			this.gameStatus = gameStatus;
		}

		public void currentTransferStatus(TransferStatus status) {
		}
    	
    	/**
    	 * The session calls this once for the whole batch, after every file reaches 100, including
    	 * a batch that finished with some failures. The status ID is the session's transfer ID.
    	 */
    	public void transferCompleted(TransferStatus status) {
    		boolean active[] = gameStatus.activeStatus;
    		Logger.getInstance().debug("MediaUploadListener: transfer completed: " + status.getID());
    		// index 2 is the take-picture task
    		if(active[2]) {
    			Logger.getInstance().debug("Take picture action completed");
    			gameStatus.completeStatus[2] = true;
    			
    			Context appContext = AndroidApp.getApplicationContext(); 
    			Intent i = new Intent(appContext, GettingStartedGame.class);
    			// NEW_TASK is required because the activity is started from the application
    			// context rather than from an activity.
    			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
    			appContext.startActivity(i);
    		}
        }
    	
    	public void transferError(TransferStatus status) {}
    	
    	public void transferStarted(TransferStatus status) {}

    	public void transferManagerWorkStateChanged(ManagedDownloader manager) {}

	}

}
