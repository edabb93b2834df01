package com.pelvabex.sugarsync.elementhandler;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import androidx.fragment.app.FragmentActivity;
import android.webkit.MimeTypeMap;

import com.pelvabex.app.android.util.MiscUtil;
import com.pelvabex.app.recordwrapper.BBFileRecord;
import com.pelvabex.log.Logger;
import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.view.ExternalAppSelector;
import com.pelvabex.sugarsync.view.FragmentCallbackController;
import com.pelvabex.sugarsync.view.LocalFileSelectorDialog;
import com.pelvabex.sugarsync.view.TransferUIFragment;

import java.io.File;

/**
 * This is a handler for export action.
 * The work here is not complicated: get the file and send it to the other app.
 * The act of choosing the application is implemented apart in a reusable class ExternalAppSelector.
 * Divided model in 2 cases:
 * 	- a local file has been provided
 *      -- send the file to the other app
 *  - a remote record has been provided
 *      -- either download it and send it to the other app
 *      -- or select a local folder, download the record and copy it there.
 *
 */
class ExportHandler implements ElementHandlerFactory.ElementHandler, ExternalAppSelector.Callback, FragmentCallbackController.FragmentCallback{
    /**
     * Remote record to export; set through addElement and left null when a local file was given.
     */
    private FragmentActivity activity;
    private Intent exportIntent;
    private BBFileRecord rec;
    /**
     * Local file to export. moveLocally also reuses it as the copy target.
     */
    private File file;

    /**
     * Non-null only after a folder has been picked in the chooser. It makes the download finish
     * copy into that folder instead of sending to an app.
     */
    private String parentPath = null;

    private static final String DEST_FOLDER_FRAGMENT = "export_handler.dest_folder_fragment";
    private static final String DOWNLOAD_UI_FRAGMENT = "export_handler.download_ui_fragment";

    public ExportHandler(FragmentActivity activity){
    	this.activity = activity;
        this.rec = null;
        this.file = null;
    }

    @Override
    public void addElement(Object o) {
        // Other element types are ignored, so execute will log an error and do nothing.
        if (o instanceof BBFileRecord){
            this.rec = (BBFileRecord)o;
        }else if (o instanceof File){
            this.file = (File)o;
        }
    }

    @Override
    public void addExtra(String key, Object o) {
        // not used
    }

    @Override
    public void execute() {
        String filename = null;
        if (rec != null) {
            filename = rec.toString();
        }else if (file != null){
            filename = file.getName();
        }
    	// Nothing usable was added, so no chooser is shown.
    	if (filename == null) {
            Logger.getInstance().error("ExportHandler: not valid elements have been provided.");
    		return;
    	}
        ExternalAppSelector selector = new ExternalAppSelector(activity, this);
        // The extra item id 2 is what onExternalAppSelected treats as "choose a destination
        // folder".
        if (file == null){
            // saving to a local folder is offered only for remote records
            selector.addSpecialItem(2);
        }
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        
        sharingIntent.setType(getMimeType(filename));
        Uri uri =  Uri.fromFile(new File( "/sdcard/.sugarsync/"+ filename ));
              
        sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
        selector.makeChoice(activity.getString(R.string.Export_Title), sharingIntent);
    }

    @Override
    public void onExternalAppSelected(int i, Intent intent) {
        this.exportIntent = intent;
        // Ids other than 2, 100 and 101 are ignored, and the chosen intent is only stored.
        switch (i){
            case 2:
                startDestFolderChooser();
                break;
            case 100:
            case 101:
                // A remote record has to be downloaded first. The intent is sent later, from
                // onDialogResult.
                if (rec != null){
                    startDownloading();
                }else if (file != null){
                    exportFile(file);
                }
                break;
        }        
    }
    
    private void startDestFolderChooser(){
        LocalFileSelectorDialog selector = LocalFileSelectorDialog.getInstance(null, true);
        // The callback has to be registered before the dialog is shown, so its select and cancel
        // actions reach onDialogResult.
        FragmentCallbackController.register(this, activity.getSupportFragmentManager());
        selector.show(activity.getSupportFragmentManager(), DEST_FOLDER_FRAGMENT);
    }

    private void startDownloading(){
        TransferUIFragment f = TransferUIFragment.requestDownloading(rec, 1, R.string.menu_export);
        // The same callback receives both the finish and error actions of the transfer dialog.
        FragmentCallbackController.register(this, activity.getSupportFragmentManager());
        f.show(activity.getSupportFragmentManager(), DOWNLOAD_UI_FRAGMENT);
    }

    private void exportFile(File file) {
        // The stream is set from the actual file, replacing whatever the selector intent carried.
        Uri uri =  Uri.fromFile(file);
        exportIntent.putExtra(Intent.EXTRA_STREAM, uri);
        activity.startActivity(exportIntent);
    }
    
    private String getMimeType(String name){
    	String type = "*/*";
    	
        int dotPos = name.lastIndexOf('.');
        if (0 <= dotPos && dotPos != name.length()-1) {
            String fileExtension = name.substring(dotPos + 1);
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            type = mime.getMimeTypeFromExtension(fileExtension);
            // An unknown extension falls back to the wildcard type, so the intent never has a null
            // type.
            if (type == null) {
            	type = "*/*";
            } 
        }  
        return type;
    }

    @Override
    public boolean onDialogResult(String actionID, FragmentCallbackController controller) {
        boolean res = true;
        if ("transfer_ui_fragment.finish" == actionID){
            String path = controller.getResults().getString("file_name");
            // Unregistering before acting means later transfer events are not handled again.
            controller.removeCallback(this);
            if (parentPath != null){
                moveLocally(path);
            }else{
                moveAndExportFile(path);
            }
        }else if ("transfer_ui_fragment.error" == actionID){
            Bundle extras = controller.getResults();
            long errorCode = extras.getLong("error");
            // An error code of 0 only unregisters the callback, with no alert.
            if (errorCode != 0L){
                MiscUtil.showSimpleOKAlertDialog(activity, activity.getString(R.string.Export_Fail));
            }
            controller.removeCallback(this);
        }else if("LocalFileSelectorDialog_select" == actionID){
            String path = controller.getResults().getString("selected_path");
            // The callback is unregistered here, and saveLocally registers it again for the
            // download.
            controller.removeCallback(this);
            saveLocally(path);
        }else if ("LocalFileSelectorDialog_cancel" == actionID){
            controller.removeCallback(this);
        }else{
            res = false;
        }
        return res;
    }
    
    @Override
    public boolean isActive(){
    	return true;
    }

    private void moveAndExportFile(String path){
        // A finish action without a file name does nothing.
        if (path != null) {
            exportFile(new File(path));
        }
    }

    private void saveLocally(String path){
        // This must be set before downloading so the finish action copies instead of exporting.
        parentPath = path;
        startDownloading();
    }

    private void moveLocally(String path){
        // The target keeps the record's name inside the chosen folder.
        String newPath = parentPath + "/" + rec.toString();
        file = new File(newPath);
        // An existing file of that name is deleted first, so the copy replaces it.
        if (file.exists()){
            Logger.getInstance().warn("Delete file:" + file + " existing file while move for export.");
            file.delete();
        }
        File fileToCopy = new File(path);
        MiscUtil.copyFile(fileToCopy, file);
    }
}
