/*
 * Opens an item chosen in a list, using one of several strategies picked from an action code in
 * the constructor and run by start(). Callers supply the item or a parent path through addItem,
 * and the adapter, target folder, read-only flag and success callback through setParameter; the
 * strategies read these when they run, so they must be set before start(). The folder strategies
 * climb the parent chain with asynchronous loadQuery calls, prepending each loaded record, and
 * then start MainActivity with the serialized chain and a navigation index. FileOpener streams,
 * views in the app, plays audio, or goes through a share-target dialog, a download dialog and the
 * system chooser, reacting to their results by key through FragmentCallbackController.
 */
package com.pelvabex.sugarsync.handlers;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.Analytics;
import com.pelvabex.app.android.DatabaseException;
import com.pelvabex.app.android.OfflineDatabase;
import com.pelvabex.app.android.SessionState;
import com.pelvabex.app.android.search.ListAdapter2;
import com.pelvabex.app.android.audio.AudioPlayer;
import com.pelvabex.app.android.media.MiscUtil;
import com.pelvabex.app.android.http.HttpUtil;
import com.pelvabex.sugarsync.MessageHub;
import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.activity.MainActivity;
import com.pelvabex.sugarsync.activity.MusicPlayerFragment;
import com.pelvabex.sugarsync.activity.SugarSyncImageView;
import com.pelvabex.sugarsync.cache.ServiceRegistry;
import com.pelvabex.sugarsync.folders.AlbumsFragment;
import com.pelvabex.sugarsync.service.ExportContentProvider;
import com.pelvabex.sugarsync.view.ActivityResultDispatch;
import com.pelvabex.sugarsync.view.FragmentCallbackController;
import com.pelvabex.sugarsync.view.FragmentCallbackController.FragmentCallback;
import com.pelvabex.sugarsync.view.ProgressDialogFragment;
import com.pelvabex.sugarsync.view.ShareTargetAdapter;
import com.pelvabex.sugarsync.view.TransferUiFragment;
import com.pelvabex.sugarsync.view.ViewStacks;

import app.config.AppSession;
import app.config.records.ChangeEvent;
import app.config.records.FileItem;
import app.config.records.FolderItem;
import app.datastore.model.RootFolder;
import com.pelvabex.app.ExtensionUtil;
import app.mobile.sync.SyncRegistry;
import app.log.Logger;
import app.net.session.NoOpResultListener;
import app.tables.Record;
import app.tables.RecordException;

import java.text.MessageFormat;
import java.util.ArrayList;

/**
 * Open Handler
 * 
 */

class OpenHandler implements HandlerFactory.ActionHandler
{
    /**
     * Replaced by setActivity, and in FileOpener by the activity that a dialog result reports, so
     * later intents and fragment managers use that activity.
     */
    private FragmentActivity  host;
    /**
     * Set by addItem from a ChangeEvent; the shared openers and FileOpener start from it, while
     * ParentPathOpener also works when it is null.
     */
    private ChangeEvent     item;
    /**
     * Set by addItem from a String; ParentPathOpener queries it only when no item was given.
     */
    private String          parentPath;
    private ListAdapter2    adapter;
    /**
     * From the "parent" parameter; passed to the image viewer as an extra and to the audio player.
     */
    private String          targetFolder;
    private Runnable        openAction;
    private ServiceRegistry  services;
    /**
     * Run after MainActivity is launched, after a downloaded file is opened, after the chooser
     * result returns, and by ParentPathOpener on its failure paths as well.
     */
    private Runnable        successCallback;
    private boolean			readOnly;
    
    /**
     * Picks one strategy per action code; an unknown code leaves openAction null, so start() then
     * throws a NullPointerException.
     */
    OpenHandler(FragmentActivity host, int which)
    {
        services = getServiceLocator();
        this.host = host;
		readOnly = false;
        
        // Codes 350, 370 and 360 build FileOpener with (external, streaming) set to (false,false),
        // (false,true) and (true,false); 380, 390 and 395 pick the three parent-climbing openers.
        switch (which)
        {
        case 350: 
            openAction = new FileOpener(false,false);
            break;
        case 370:
        	openAction = new FileOpener(false,true);
            break;
        case 360: 
            openAction = new FileOpener(true, false);
            break;
        case 380: 
            openAction = new ParentPathOpener();
            break;
        case 390:
            openAction = new SharedFolderOpener();
            break;
        case 395:
        	openAction = new SharedItemOpener();
        }
    }
    
    /**
     * Paired with hideLoading, which the strategies call when they finish or fail.
     */
    private void showExecuting()
    {
        ProgressDialogFragment.showProgressIfAbsent(host.getSupportFragmentManager(), host.getString(R.string.Handlers_Execute));
    }

    /**
     * Returns null when the record cannot give a parent path; each caller then treats null as the
     * end of the climb, hides progress and logs an error.
     */
    private String getParentPath(ChangeEvent item)
    {
        try
        {
            return item.getItem().getParentFolderPath();
        }
        catch(RecordException rE)
        {
            Logger.getInstance().logException("OpenHandler exception:", rE);
        }
        return null;
    }
    
    /**
     * Posts the dismissal with zero delay, so it runs on the main thread even when it is called
     * from a network callback or from the stream fetcher thread.
     */
    private void hideLoading()
    {
        AndroidApp.postDelayedOnMainThread(new Runnable()
        {
            @Override
            public void run()
            {
                ProgressDialogFragment.dismissCurrentProgress();
            }
        },0);
    }

    /**
     * Builds a chain of records from the item up to a top-level folder, fetching one parent at a
     * time, then opens the main activity with that chain on navigation index 4.
     */
    private class SharedFolderOpener  extends NoOpResultListener implements Runnable
    {
        /**
         * The chain with the record nearest the root first; index 0 is the record whose parent is
         * fetched next, and the item itself ends up last.
         */
        private ArrayList<ChangeEvent>  records;

        /**
         * Stops at a RootFolder record; otherwise queries the parent path with this object as
         * listener, and onObjectLoaded prepends the result and loops back here. Example: a folder
         * F inside B inside root R gives [F], then [B,F], then [R,B,F], and then opens.
         */
        private void resolveParent()
        {
            FolderItem item = (FolderItem)records.get(0);
            if ( item.getItem() instanceof RootFolder )
                openInViewer();
            else
            {
                String path=getParentPath(item);  
                if ( path != null )
                    AppSession.getInstance().getService().loadQuery(path, this);
                else
                {
                    hideLoading();
                    Logger.getInstance().logError("Open in shared handler fail to get parent path for record = "+item.getRecord());
                }
            }
        }

        /**
         * Moves to the main thread before the next step, so the next query and the final activity
         * launch start from there whichever thread delivered the loaded record.
         */
        private void resolveLater()
        {
            AndroidApp.runOnMainThread(new Runnable()
            {
                @Override
                public void run()
                {
                    resolveParent();
                }
            });
        }

        private void openInViewer()
        {
            hideLoading();
            // Content (4), where shared folders are listed, as the older twin opens them.
            launchMainActivity(records, 4);
            if ( successCallback != null ) successCallback.run();
        }
        
        @Override
        public void onObjectLoaded(Record rec)
        {
            // The loaded parent goes to index 0, so it becomes the record that resolveParent
            // examines next.
            ChangeEvent item = ChangeEvent.fromRecord(rec);
            records.add(0,item);
            resolveLater();
        }
        
        /**
         * Ends the climb: progress is dismissed and successCallback is not run.
         */
        @Override
        public void onFailure(long err)
        {
            hideLoading(); 
            Logger.getInstance().logError("Open in shared fail to get record from server with error = "+err);
        }

        /**
         * Resets the chain to just the item on each run, so a reused opener does not keep an
         * earlier chain.
         */
        @Override
        public void run()
        {
            records = new ArrayList<ChangeEvent>();
            records.add(item);
            showExecuting();
            resolveParent();
        }
    }

    /**
     * Performs the same climb as SharedFolderOpener but stops on the parent path instead of the
     * record type. When the front record's parent path ends with "/32", the chain opens on
     * navigation index 9 without fetching that parent, so the "/32" folder itself is not in the
     * list.
     */
    private class SharedItemOpener extends NoOpResultListener implements Runnable
    {
        private ArrayList<ChangeEvent>  records;

        /**
         * Unlike SharedFolderOpener, this calls getParentPath before any stop test, so even the
         * first record needs a readable parent path.
         */
        private void resolveParent()
        {
            ChangeEvent item = (FolderItem)records.get(0);
            String path=getParentPath(item);  
            if ( path != null )
            {
                // Walk up the parents until the shared root is reached
                if ( path.endsWith("/32") )
                    openInViewer();
                else
                    AppSession.getInstance().getService().loadQuery(path, this);
            }
            else
            {
                hideLoading();
                Logger.getInstance().logError("Open in shared handler fail to get parent path for record = "+item.getRecord());
            }
        }

        private void resolveLater()
        {
            AndroidApp.runOnMainThread(new Runnable()
            {
                @Override
                public void run()
                {
                    resolveParent();
                }
            });
        }

        private void openInViewer()
        {
            hideLoading();
            launchMainActivity(records, 9);
            if ( successCallback != null ) successCallback.run();
        }
        
        @Override
        public void onObjectLoaded(Record rec)
        {
            ChangeEvent item = ChangeEvent.fromRecord(rec);
            // Prepending keeps the chain ordered from the root down to the item, as in
            // SharedFolderOpener.
            records.add(0,item);
            resolveLater();
        }
        
        @Override
        public void onFailure(long err)
        {
            hideLoading(); 
            Logger.getInstance().logError("Open in shared fail to get record from server with error = "+err);
        }

        @Override
        public void run()
        {
            records = new ArrayList<ChangeEvent>();
            records.add(item);
            showExecuting();
            resolveParent();
        }
    }


    /**
     * Climbs from the item, or from parentPath when no item was given, until canOpenDirectly
     * accepts the front record. It then opens MainActivity on index 3 when folderOpen was set and
     * on index 4 otherwise. Unlike the other climbers, it also runs successCallback on failure, so
     * the caller hears back either way.
     */
    class ParentPathOpener implements Runnable
    {
        /**
         * Set only by the two navigation-2 cases in canOpenDirectly; launchViewer reads it to
         * choose index 3 instead of 4.
         */
        private boolean folderOpen;
        private ArrayList<ChangeEvent>  records;

        private void resolveAndOpen()
        {
            // With no item the list starts empty, so current is null, canOpenDirectly returns
            // false and the climb starts from parentPath.
            ChangeEvent current = records.size() > 0? records.get(0):null;
            if ( canOpenDirectly(current) )
                launchViewer();
            else
            {
                String path = null;
                if ( current != null )
                    path = getParentPath(current);
                else
                    path = parentPath;
                if ( path != null )
                {
                    // Uses a fresh listener for each query; on success it prepends the loaded
                    // record and reruns this method on the main thread, so each step tests the
                    // newly loaded parent.
                    AppSession.getInstance().getService().loadQuery(path, new NoOpResultListener()
                    {
                        @Override
                        public void onObjectLoaded(Record rec)
                        {
                            ChangeEvent item = ChangeEvent.fromRecord(rec);
                            records.add(0,item);
                            AndroidApp.runOnMainThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    resolveAndOpen();
                                }
                            });
                        }
                        
                        // Posts successCallback to the main thread instead of running it on the
                        // thread that delivered the failure.
                        @Override
                        public void onFailure(long err)
                        {
                            Logger.getInstance().logError("OpenHandler could not get object, error = "+err);
                            hideLoading(); 
                            if ( successCallback != null )
                            {
                                AndroidApp.runOnMainThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        successCallback.run();
                                    }

                                });
                            }
                        }
                    });
                }
                else
                {
                    Logger.getInstance().logError("OpenHandler could not get parent path for "+current+" with path "+(current != null? current.getPath():"null"));
                    hideLoading(); 
                    if ( successCallback != null )
                        successCallback.run();
                }
            }
        }

        private void launchViewer()
        {
            hideLoading();
            launchMainActivity(records, folderOpen? 3:4);
            if ( successCallback != null ) successCallback.run();
        }

        /**
         * Outside navigation 2, or on it when neither special case matches, a record opens
         * directly only if it is a container. Example: on another tab a file record fails, its
         * folder is loaded and prepended, and if that folder reports isContainer it opens with
         * index 4.
         */
        private boolean canOpenDirectly(ChangeEvent record)
        {
            if ( record != null )
            {
                // On tab 2, records under "/3" or under the root albums view open in place
                MainActivity activity = SessionState.getInstance().getMainActivity();
                if ( activity != null && activity.getMenuHolder().getCurrentNav() == 2 )
                {
                    if ( record.getPath().endsWith("/3") )
                    {
                        folderOpen = true;
                        return true;
                    }
                    else        
                    {
                        ViewStacks.ViewStack stack = activity.getViewStacks().getCurrentStack();
                        // Only the bottom fragment of the current stack is checked, and only when
                        // it is an AlbumsFragment.
                        if ( stack.size() > 0 && stack.get(0) instanceof AlbumsFragment )
                        {
                            AlbumsFragment root = (AlbumsFragment)stack.get(0);
                            if ( root.containsPath(record.getPath()) ) 
                            {
                                folderOpen = true;
                                return true;
                            }
                        }
                    }
                } 
                return record.isContainer();
            }
            return false;
        }
        
        @Override
        public void run()
        {
            // Resets the chain and folderOpen on each run, so results from a previous start do not
            // carry over.
            records = new ArrayList<ChangeEvent>();
            folderOpen = false;

            if ( item != null ) records.add(item);
            showExecuting();
            resolveAndOpen();
        }
    }

    /**
     * Opens a file in one of three ways chosen by its flags. In external mode it always takes the
     * share-target path. In stream-only mode it streams remote audio or video that has no local
     * copy and otherwise takes the share-target path. In the in-app mode it uses the image viewer
     * or the audio player, or takes the share-target path. It is also the FragmentCallback that
     * receives the results of the share-target and transfer dialogs.
     */
    private class FileOpener implements Runnable, FragmentCallback
    {
        private boolean     openExternally;
        private boolean		streamOnly;
        
        FileOpener(boolean external, boolean streaming)
        {
        	openExternally = external;
        	streamOnly = streaming;
        }
        
        /**
         * The external form points ACTION_VIEW at an ExportContentProvider content URI with a
         * guessed MIME type; the internal form is built by the preferences service for a
         * downloaded file name.
         */
        private Intent buildIntent(String path, boolean external)
        {
        	Intent intent;
        	if ( external )
        	{
        		intent = new Intent(Intent.ACTION_VIEW);
        		intent.setDataAndType(ExportContentProvider.buildContentUri(path),ExportContentProvider.guessMimeType(path));
        	}
        	else
        		intent = services.getPreferences().buildOpenIntent(path);
        	return intent;
        }
        
        /**
         * Looks up an offline copy by the item's path; a database error is logged and reported as
         * no copy.
         */
        private String getLocalPath()
        {
            try
            {
                return OfflineDatabase.getInstance().getFilePathByDsid(item.getPath());
            }
            catch(DatabaseException dE)
            {
                Logger.getInstance().logException("OpenHandler exception:", dE);
            }
            return null;
        }
        
        /**
         * True when an offline file exists or the sync registry holds a transfer for the item;
         * either case sends a stream-only open to the share-target path instead of fetching a URL.
         */
        private boolean hasLocalCopy()
        {
            return getLocalPath() != null || SyncRegistry.getInstance().findTransferByItem(item) != null;
        }
        
        /**
         * Resolves the redirect URL on a background thread, then builds and starts an ACTION_VIEW
         * intent on the main thread with a MIME type taken from the URL; a null or empty URL shows
         * a stream error message instead.
         */
        private void streamRemoteUrl()
        {
            final Thread fetcher = new Thread()
            {
                @Override
                public void run()
                {
                    final String url = HttpUtil.fetchRedirectUrl(item);
                    hideLoading();
                    AndroidApp.runOnMainThread( new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if ( url != null && url.length()>0 )
                            {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                Uri uri = Uri.parse(url.trim());
                                String type = AndroidApp.getInstance().getExtensionUtil().getMimeType(url);
                                intent.setDataAndType(uri, type);
                                host.startActivity(intent);                                                    
                            }
                            else
                                MessageHub.showSugarSyncMessage(AndroidApp.getString(R.string.MediaPlayer_error_stream_url));
                        }
                    });
                }
            };
            // Shown before the thread starts, so the dismissal that the fetcher posts comes after
            // the dialog it dismisses.
            showExecuting();
            fetcher.start();
        }
        
        /**
         * Registers this object as the callback before showing the transfer dialog, so the finish
         * or error result reaches onDialogResult.
         */
        private void showDownloadFragment()
        {
        	final DialogFragment dialog = TransferUiFragment.newInstance((FileItem)item, 1, R.string.menu_open );
        	final FragmentManager fm = host.getSupportFragmentManager();
        	
        	FragmentCallbackController.register(this, fm);
        	if ( dialog != null )
        		dialog.show(fm, "OpenHandler.OpenControl.Download_Fragment");
        }

        /**
         * Runs after the transfer dialog reports a finished file name: it records the name as
         * uploaded with the read-only flag, opens the file with the preferences intent, stores the
         * name as the pending path and then signals success.
         */
        private void finishTransfer(String toName)
        {
            services.getPreferences().setUploaded(toName, readOnly);
        	Intent intent = buildIntent(toName, false);
        	host.startActivity(intent);
        	services.getPreferences().setPendingPath(toName);
            if ( successCallback != null ) successCallback.run();
        }
            
		@Override
		public boolean onDialogResult(String key, FragmentCallbackController controller)
		{
			host = controller.getActivity();
			if ( "transfer_ui_fragment.finish".equals(key) )
        	{
        		String toName = controller.getResults().getString("file_name");
        		controller.removeCallback(this);
        		finishTransfer(toName);
        		return true;
        	}
			else if ( "transfer_ui_fragment.error".equals(key) )
			{
            	// An error of 0 closes silently; 9 gets the network title and message, and any
            	// other nonzero code gets the general ones.
            	long err = controller.getResults().getLong("error");
            	if ( err != 0 )
            	{
            	    boolean transient_error = err == 9;
            		int title = transient_error ? R.string.MiscUtil_errorNetwork_title: R.string.MiscUtil_errorGeneral_title;
            		int messageId = transient_error ? R.string.MiscUtil_errorNetwork_message: R.string.MiscUtil_errorGeneral_message;

            		MessageHub.getInstance().showMessage(title, AndroidApp.getString(messageId));
            	}
				controller.removeCallback(this);
				return true;
			}
			else if ( ShareTargetAdapter.ACTION_KEY.equals(key) )
			{
				controller.removeCallback(this);
				// Holds the share-target dialog's result: the chosen intent and a selection code.
				Bundle results = controller.getResults();
				Intent intent = (Intent)results.getParcelable("intent");
				int disposition = results.getInt("selection");
				
				host = controller.getActivity();

	        	// Selection 200 opens the system chooser for an external intent built from the
	        	// item name. A one-off callback runs successCallback when the chooser's result
	        	// comes back with request code 9000. Other selections download the file first when
	        	// an intent was chosen, or just signal success when none was.
	        	if ( disposition == 200 )
	        	{
	        		Intent open = buildIntent(item.toString(),true);
	        		Intent intentChooser = Intent.createChooser(open, null);
	        		final FragmentManager fm = host.getSupportFragmentManager();
	        		FragmentCallbackController.getOrCreate(fm).addCallback(new FragmentCallback()
	        		{
	    				@Override
	    				public boolean onDialogResult(String key,
	    											  FragmentCallbackController controller)
	    				{
	    					// Removes itself on the first matching result, so successCallback runs
	    					// once; other keys and request codes return false and are left for
	    					// other callbacks.
	    					if ( "AcitivtyResultDispatch.Result_Provided".equals(key) )
	    					{
	    			        	int requestCode = controller.getResults().getInt("request_code");
	    			        	if ( requestCode == 9000 )
			            		{
			            			controller.removeCallback(this);
	    	            	        if ( successCallback != null ) successCallback.run();
	    		            		return true;
			            		}	            			
	    					}
	    		        	return false;
	    				}
	    				
	    				@Override
	    				public boolean isActive()
	    				{
	    					return true;
	    				}
	        		});
	        		ActivityResultDispatch.startForResult(fm,intentChooser, 9000);
	        	}
	        	else
	        	{
	        		if ( intent != null )
	            		showDownloadFragment();
	        		else if ( successCallback != null )
	        			successCallback.run();
	        	}
				return true;
			}
			// Keys this opener does not know return false, so the controller can offer them to
			// other callbacks.
			return false;
		}
		
		@Override
		public boolean isActive()
		{
			return true;
		}
		
        @Override
        public void run()
        {
            // standard stays true except for images and videos in the in-app mode, which go to
            // SugarSyncImageView; protected audio and in-app audio return before this flag is
            // read.
            boolean standard = true;
            ExtensionUtil help = AndroidApp.getInstance().getExtensionUtil();
            SessionState appcom = SessionState.getInstance();
            
            Intent intent = new Intent();

            if ( !openExternally )
            {
            	if ( streamOnly )
            	{
            		// Stream-only mode fetches a URL only for streamable audio or video without a
            		// local copy; anything else takes the share-target path below.
            		if ( (help.isStreamableAudio(item.toString()) || help.isStreamableVideo(item.toString())) && !hasLocalCopy() )
            		{
            			streamRemoteUrl();
            			return;
            		}
            		standard = true;
            	}
        		else if ( help.isImage(item.toString()) || item.isVideo() )
                {
                    // The viewer reads its image list from SessionState, so the list is cleared
                    // and refilled with the adapter's visible items before the intent starts; this
                    // needs the "adapter" parameter to have been set.
                    appcom.clearImageList();
                    intent = new Intent(host, SugarSyncImageView.class);
                    if(readOnly)
        				intent.putExtra("sugarsyncimageview_read_only",true);
                    appcom.setImageList(adapter.getVisibleItems(false));
                    standard = false;
                    Analytics.logEvent(item.isVideo()? "ViewVideo" : "ViewPhoto");
                }
                else if ( help.isProtectedAudio(item.toString()) )
                {
                	// Protected media cannot be played inside the app.
                	MiscUtil.showMessage(host, AndroidApp.getString(R.string.protected_media_play_error));
                	return;
                }
                else if ( help.isAudio(item.toString()) )
                {
                    // Plays the adapter's display items from this file within the target folder,
                    // shows the player and skips the share-target path.
                    AudioPlayer.getInstance().play(adapter.getDisplayItems(),(FileItem)item, targetFolder);
                    Analytics.logEvent("StreamAudio");
                    MusicPlayerFragment.show(host);
                    return;
                }
            }
            if (standard)
            {
            	Analytics.logEvent("OpenFile");
            	
            	// The external storage root joined with the item's string form; it is only used to
            	// build the content URI and MIME type for the filtered share list.
            	String path = Environment.getExternalStorageDirectory().getPath() + "/" + item;
            	final ShareTargetAdapter builder = new ShareTargetAdapter(host);
            	// No app shown here: with apps for the file the result is the intent (download,
            	// then the platform opens it), with none it is 200 (the system chooser), as
            	// onDialogResult expects.
            	builder.setRememberChoice();
            	builder.setForceIntent();
            	String message = AndroidApp.getString(R.string.OpenInTemplate);
            	message = MessageFormat.format(message, item.toString());
            	Intent send = buildIntent(path, true);
            	// Registered before the dialog shows, so its ShareTargetAdapter.ACTION_KEY result
            	// reaches onDialogResult.
            	FragmentCallbackController.register(this, host.getSupportFragmentManager());
            	builder.showFiltered(message, send, null);
            }
            else
            {
                // The viewer takes the current item from SessionState and the target folder from
                // the intent extra.
                appcom.setCurrentItem(item);
                intent.putExtra("com.sugarsync.sugarsync.intentparams.target_folder", targetFolder);
                host.startActivity(intent);
            }
         }
    }
    
    /**
     * Serializes each record with toBytes into a nested bundle under the keys rec0, rec1 and so
     * on, in chain order. A record that fails is logged and skipped, and pathCount keeps the keys
     * contiguous; for example, three records where the second fails give rec0 and rec1 only.
     */
    private void launchMainActivity(ArrayList<ChangeEvent> records, int tabIndex)
    {
        Bundle params = new Bundle();
        
        int pathCount = 0;
        
        for(int t=0;t<records.size();t++)
        {
            try
            {
                byte[] byts = records.get(t).getRecord().toBytes();

                String parmName = "rec" + pathCount;

                params.putByteArray(parmName, byts);

                pathCount++;
            }
            catch(RecordException rE)
            {
                Logger.getInstance().logException("OpenHandler exception:", rE);
            }
        }

        Intent i = new Intent(host, MainActivity.class);
        i.putExtra("com.sugarsync.sugarsync.intentparams.show_navigation", tabIndex);
        i.putExtra("com.sugarsync.sugarsync.intentparams.stored_paths", params);
        host.startActivity(i);        
    }

    /**
     * Returns the static ServiceRegistry; because it is protected, a subclass can override it, and
     * the constructor calls it before any other field is set.
     */
    protected ServiceRegistry getServiceLocator()
    {
        return ServiceRegistry.instance;
	}

	/**
	 * Runs the chosen strategy on the calling thread; the folder openers, streaming and the
	 * dialogs then continue through callbacks.
	 */
	@Override
    public void start()
    {
        openAction.run();
    }

    @Override
    public void setActivity(FragmentActivity activity)
    {
        host = activity;
    }

    /**
     * A ChangeEvent replaces the item and a String replaces the parent path; any other type is
     * ignored.
     */
    @Override
    public void addItem(Object thing)
    {
        if ( thing instanceof ChangeEvent )
            item = (ChangeEvent)thing;
        else if ( thing instanceof String )
            parentPath = (String)thing;
    }

    /**
     * Unknown names and values of the wrong type are ignored, so the current setting stays.
     */
    @Override
    public void setParameter(String name, Object value)
    {
        if ( "adapter".equals(name) && value instanceof ListAdapter2 )
            adapter = (ListAdapter2)value;
        else if ( "parent".equals(name) && value instanceof String )
            targetFolder = (String)value;
        else if ( "read_only".equals(name) && value instanceof Boolean)
        	readOnly = ((Boolean)value).booleanValue();
        else if ( "success_callback".equals(name) && value instanceof Runnable )
            successCallback = (Runnable)value;
    }
}
