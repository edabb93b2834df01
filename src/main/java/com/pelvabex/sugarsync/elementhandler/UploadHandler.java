/*
 * Carries out the upload commands. The id given at construction picks, in both execute and
 * addElement, whether this handler opens a chooser, starts a capture or selection activity, or
 * uploads files. Extras set the destination folder, the completion callback and the upload flags,
 * and must be added before execute. Content URIs and text are first turned into local files on a
 * worker thread, which then posts uploadElements back to the UI thread. uploadElements hands the
 * file list to UploadWorker and then either opens the destination folder or runs the callback.
 */
package com.pelvabex.sugarsync.elementhandler;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import androidx.fragment.app.FragmentActivity;

import com.pelvabex.app.SessionManager;
import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.SugarSyncDataExchange;
import com.pelvabex.app.recordwrapper.BBRecord;
import com.pelvabex.log.Logger;
import com.pelvabex.net.storage.FileCache;
import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.activity.FileBrowser;
import com.pelvabex.sugarsync.activity.LaunchActivity;
import com.pelvabex.sugarsync.activity.PhotoGallerySelector;
import com.pelvabex.sugarsync.view.ExternalAppSelector;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The implementation of handlers related to uploading elements.
 */
class UploadHandler implements ElementHandlerFactory.ElementHandler {
    private FragmentActivity activity;
    private BBRecord target;
    /**
     * Command code chosen by the caller; execute and addElement both switch on it, and a code they
     * don't list makes execute do nothing.
     */
    private int id;
    /**
     * Success callback from the success_callback extra; it is run once the upload is queued, or
     * passed on to the folder opener.
     */
    private Runnable call;
    /**
     * Files queued by uploadElements; filled by addElement for code 290, or by the worker thread
     * for codes 440 and 450.
     */
    private ArrayList<File> files;
    private List<Uri> contentUris;
    private String parent;
    /**
     * Written by the worker thread in handleContentElements and read on the UI thread in
     * uploadElements, hence volatile.
     */
    private volatile boolean removeOnComplete;
    private String textToUpload;
    private File fileToSaveUploadingText;
    private boolean showNotification;
    private boolean showAllImages;
    /**
     * Current background worker; each worker clears it when it finishes.
     */
    private Thread workThread;
    
    public UploadHandler(FragmentActivity activity, int id) {
        this.activity = activity;
        this.id = id;
        
        call = null;
        removeOnComplete = false;
        showAllImages = false;
    }
    
    @Override
    public void execute() {
        switch (id) {
        case 230:
            showUploadList();
            break;
        case 240:
            showFilesSelector();
            break;
        case 250:
            showPhotosSelector();
            break;
        case 260:
            showMusicSelector();
            break;
        case 270:
            takePicture();
            break;
        case 280:
            takeVideo();
            break;
        case 290:
            uploadElements();
            break;
        case 440:
            uploadContentElements();
            break;
        case 450:
            uploadText();
            break;

        default:
            break;
        }
    }

    @Override
    public void addExtra(String name, Object extra) {
        // The remove and show_notification extras turn their option on whatever value is passed.
        // show_all_images is cast to Boolean and text_to_upload to String, so a value of another
        // type throws.
        if (name.equals("parent")) {
            if (extra instanceof String) {
                parent = (String)extra;
            }
        } else if (name.equals("success_callback")) {
            if (extra instanceof Runnable) {
                call = (Runnable)extra;
            }
        } else if (name.equals("remove")) {
            removeOnComplete = true;
        } else if (name.equals("show_notification")) {
            showNotification = true;
        } else if (name.equals("show_all_images")) {
            showAllImages = (Boolean)extra;
        } else if (name.equals("text_to_upload")) {
            textToUpload = (String)extra;
        }
    }

    @Override
    public void addElement(Object element) {
        // What an element may be depends on the command: files accumulate for 290, a later File
        // replaces the earlier one for 450, Uris accumulate for 440, and every other command takes
        // a single BBRecord as its target.
        switch (id) {
        case 290:
            // The list is created before the type check, so a rejected element still leaves an
            // empty list behind.
            if (files == null) {
                files = new ArrayList<File>();
            }

            if (element instanceof File == false) {
                throw new RuntimeException("This handler supports only File objects");
            }

            files.add((File)element);
            break;
        
        case 450:
            if (element instanceof File == false) {
                throw new RuntimeException("This handler supports only File objects");
            }
            fileToSaveUploadingText = (File)element;
            break;
        
        case 440:
            if (contentUris == null) {
                contentUris = new ArrayList<Uri>();
            }
            
            if(element instanceof Uri == false) {
                throw new RuntimeException("This handler supports only Uri objects");
            }
            contentUris.add((Uri)element);
            break;
            
        default:
            // The cast throws if anything other than a record is passed to one of these commands.
            target = (BBRecord)element;
            break;
        }
    }

    /** Shows the list of elements that can be uploaded */
    private void showUploadList() {
        // Each submenu entry is a child handler given this handler's target, so the chosen action
        // receives the same target. The camera entries appear only when the device has a camera.
        SubMenuManager man = new SubMenuManager();
        man.setTitle(R.string.menu_small_upload);
        
        ElementHandlerFactory.ElementHandler h = ElementHandlerFactory.createImpl(activity, ElementHandlerFactory.UPLOAD_GALLERY_CONTROL);
        if (target != null) {
            h.addElement(target);
        }
        h.addExtra("show_all_images", true);
        man.addItem(R.string.UploadHandler_PhotosAndVideos, h);
        
        h = ElementHandlerFactory.createImpl(activity, ElementHandlerFactory.UPLOAD_FILES_CONTROL);
        if (target != null) {
            h.addElement(target);
        }
        man.addItem(R.string.UploadHandler_FilesAndFolders, h);
        
        if (AndroidApp.getInstance().hasCamera()) {
            h = ElementHandlerFactory.createImpl(activity, ElementHandlerFactory.TAKE_PICTURE_CONTROL);
            if (target != null) {
                h.addElement(target);
            }
            man.addItem(R.string.UploadHandler_PhotosTitle, h);
            
            h = ElementHandlerFactory.createImpl(activity, ElementHandlerFactory.TAKE_VIDEO_CONTROL);
            if (target != null) {
                h.addElement(target);
            }
            man.addItem(R.string.UploadHandler_VideosTitle, h);
        }
        
        man.showSubMenuList(activity);
    }
    
    /** Runs the file uploader activity */
    private void showFilesSelector() {
        Intent i = new Intent(activity, FileBrowser.class);
        // The target goes through the shared SugarSyncDataExchange rather than the intent. Flag 1L
        // is cleared here, and uploadElements reads that same flag later.
        SugarSyncDataExchange.getInstance().setRecord(target);
        SugarSyncDataExchange.setFlag(1L, false);
        i.putExtra("com.sugarsync.sugarsync.intentparams.work_mode", 1);
        activity.startActivity(i);
    }
    
    /** Runs the photo gallery selector activity */
    private void showPhotosSelector() {
        Intent i = new Intent(activity, PhotoGallerySelector.class);
        if (showAllImages) {
            i.putExtra("show_all_images", showAllImages);
        }
        SugarSyncDataExchange.getInstance().setRecord(target);
        activity.startActivity(i);
    }
    
    /** Runs the music selector activity */
    private void showMusicSelector() {
        ExternalAppSelector selector = new ExternalAppSelector(activity, new ExternalAppSelector.Callback() {
            @Override
            public void onExternalAppSelected(int selection, Intent selected) {
                // A null intent means no app was chosen, so nothing is started.
                if (selected != null) {
                    Intent i = new Intent(activity, LaunchActivity.class);
                    i.putExtra("work_mode", 2);
                    if (target != null) {
                        i.putExtra("upload_path", target.getPath());
                    } else {
                        // Without a target, the upload path falls back to a path under the
                        // session's working directory.
                        i.putExtra("upload_path", SessionManager.getWorkingDirectory() + "/2");
                    }
                    i.putExtra("package_name", selected.getPackage());
                    activity.startActivity(i);
                }
            }
        });
        Intent i = new Intent(Intent.ACTION_GET_CONTENT).setType("audio/*").addCategory(Intent.CATEGORY_OPENABLE);
        selector.makeChoiceAndExclude(activity.getString(R.string.UploadHandler_SelectMusicApp), i, ".*recorder.*");
    }

    /** Runs the camera activity to take a picture */
    private void takePicture() {
        // Unlike the music selector, no upload_path extra is sent when there is no target.
        Intent i = new Intent(activity, LaunchActivity.class);
        i.putExtra("work_mode", 1);
        if (target != null) {
            i.putExtra("upload_path", target.getPath());
        }
        activity.startActivity(i);
    }
    
    /** Runs the camera activity to take a video */
    private void takeVideo() {
        Intent i = new Intent(activity, LaunchActivity.class);
        i.putExtra("work_mode", 3);
        if (target != null) {
            i.putExtra("upload_path", target.getPath());
        }
        activity.startActivity(i);
    }
    
    /** Starts the uploading process of the elements listed */
    private void uploadElements() {
        // The options become bit flags: remove sets 1 and notification sets 2, so both together
        // give 3.
        long flags = 0;
        if (removeOnComplete) {
            flags |= 1L;
        }
        if (showNotification) {
            flags |= 2L;
        }
        
        // parent stays null unless the parent extra was given.
        UploadWorker.getInstance().addUploadTask(parent, files, flags);
        
        // When no notification is wanted and flag 1L was set, the flag is cleared and the parent
        // folder is opened, with the callback handed to that handler; otherwise the callback runs
        // here. Either way the callback goes to exactly one place.
        if ( ! showNotification && SugarSyncDataExchange.isFlagSet(1L)) {
            SugarSyncDataExchange.setFlag(1L, false);

            ElementHandlerFactory.ElementHandler h = ElementHandlerFactory.createImpl(activity, ElementHandlerFactory.OPEN_FOLDER_IN_CONTENT_CONTROL);
            if (call != null) {
                h.addExtra("success_callback", call);
            }
            h.addElement(parent);
            h.execute();
        } else if (call != null) {
            call.run();
        }
    }
    
    /** Starts uploading contentElements after copying to cache */
    private void uploadContentElements() {
        // Resolving and copying content does I/O, so it runs on a new thread instead of the UI
        // thread.
        workThread = new Thread(new Runnable(){
            @Override
            public void run() {
                handleContentElements();
            }
        });
        workThread.start();
    }
    
    /** Starts uploading textElements after saving the string to file */
    private void uploadText() {
        workThread = new Thread(new Runnable(){
            @Override
            public void run() {
                handleTextElement();
            }
        });
        workThread.start();
    }
    
    /**
     * Writes the text into the file given as element, then queues that file. On a write failure
     * the file is not added, and since files starts empty for this command, nothing is uploaded.
     */
    private void handleTextElement() {
        BufferedWriter bw = null;

        try {
            bw = new BufferedWriter(new FileWriter(fileToSaveUploadingText));
            bw.write(textToUpload);
            bw.flush();
            if(files == null) {
                 files = new ArrayList<File>(1);
            }
            files.add(fileToSaveUploadingText);
        } catch (IOException ioe) {
            Logger.getInstance().error(ioe.getMessage(), ioe);
        } finally {
            try {
                if(bw != null) {
                    bw.close();
                }
            } catch (IOException ioer) {
                // does nothing
            }
        }

        // uploadElements starts other handlers, so it is posted back to the UI thread.
        if(files != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    uploadElements();
                }
            });
        }
        workThread = null;
    }
    
    private void handleContentElements() {
        int cachedCount = 0;
        // Each URI becomes at most one local file. A content URI uses its DATA column path when
        // there is one, or else a cache copy named after its display name. A file URI uses its
        // path, and any other scheme is logged and skipped.
        for(Uri contentUri : contentUris) {
            File newFile = null;
            if(contentUri.getScheme().equals("content")) {
                // Process "content" schemed URIs
                String contentPath = null;
                String contentName = null;
                Cursor cursor = null;
                try {
                    // A failed query, including a null cursor, is caught and logged, leaving both
                    // values null so the URI is skipped.
                    cursor = activity.getContentResolver().query(contentUri, null, null, null, null);
                    cursor.moveToFirst();
                    
                    final int displayNameIdx = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
                    final int pathIdx = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                    
                    if (pathIdx != -1) {
                        contentPath = cursor.getString(pathIdx);
                    }
                    if (displayNameIdx != -1) {
                        contentName = lastNameComponent(cursor.getString(displayNameIdx));
                    }
                    
                    cursor.close();
                } catch (Exception e) {
                    Logger.getInstance().error("ForeignUploadActivity exception:", e);
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                
                //without a path, write the content to cache
                if(contentPath != null) {
                    newFile = new File(contentPath);
                } else {
                    if (contentName != null) {
                        newFile = storeContentInCache(contentUri, contentName);
                        if (newFile != null) {
                            cachedCount++;
                        }
                    } else {
                        Logger.getInstance().error("Upload Handler Error: No path and/or display_name in the content");
                    }
                }
            } else if(contentUri.getScheme().equals("file")) {
                // Process "file" schemed URIs
                newFile = new File(contentUri.getPath());
            } else {
                Logger.getInstance().error("Upload Handler Error: Received unknown scheme in URI!");
                continue;
            }            

            if(newFile != null) {
                if(files == null) {
                     files = new ArrayList<File>(contentUris.size());
                }
                files.add(newFile);
            }
        }

        // Deleting after upload is turned on only when every file is a cache copy made here. For
        // example, two URIs that were both copied give 2 == 2 and enable it, while one real path
        // plus one copy give 1 != 2 and leave it off.
        if (files != null && cachedCount > 0 && cachedCount == files.size()) {
            removeOnComplete = true;
        }

        if(files != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    uploadElements();
                }
            });
        }
        workThread = null;
    }
    
    /**
     * Copy buffer of 32 KiB used by storeContentInCache.
     */
    protected static final int HTTP_TRANSFER_BUF_SIZE = 32*1024;
    
    /** Returns the last path component of a display name, or null if there is no usable one */
    private static String lastNameComponent(String name) {
        if (name == null) {
            return null;
        }
        String base = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
        if (base.length() == 0 || base.equals(".") || base.equals("..")) {
            return null;
        }
        return base;
    }
    
    /**
     * Copies the content URI into the app's file cache under fileName and returns the cached file,
     * or null on any failure; a partial copy is removed from the cache.
     */
    private File storeContentInCache(Uri contentUri, String fileName) {
        boolean copySuccess = false;
        String cachePath = null;
        BufferedInputStream input = null;
        OutputStream output = null;
        FileCache fcache = AndroidApp.getInstance().getFileCache();
        try {
            byte[] buf = new byte[HTTP_TRANSFER_BUF_SIZE];
            int len;
            input = new BufferedInputStream(activity.getContentResolver().openInputStream(contentUri));
            output = fcache.getWriteIOS(this.toString(), fileName);
            if (output != null && input != null) {
                
                // read returns -1 at the end of the stream, which ends the loop.
                while ((len = input.read(buf)) > 0) {
                    output.write(buf, 0, len);
                }
                output.flush();
                copySuccess = true;
            } else {
                Logger.getInstance().error("HTTPStreamUploader:Could not create cache file with name = " + fileName);
            }
        } catch (IOException ex) {
            Logger.getInstance().warn("HTTPStreamUploader: failed copy for " + fileName, ex);
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ex1) {
                    // Ignore
                }
            }
            if (output != null) {
                // The stream is closed even after a failed copy, because closing yields the cache
                // path needed to remove the partial file.
                cachePath = fcache.closeWriteIOS(output);
                if (!copySuccess) {
                    // If was an error then remove bad file
                    try {
                        fcache.removeFileFromCache(cachePath);
                    } catch (IOException ex1) {
                        Logger.getInstance().error("Failed to cleanup temporary file: " + cachePath, ex1);
                    }
                }
            }
        }
        // The file is returned only when the copy finished and the cache reported a path.
        if(copySuccess && cachePath != null) {
            return new File(cachePath);
        }
        return null;
    }
}
