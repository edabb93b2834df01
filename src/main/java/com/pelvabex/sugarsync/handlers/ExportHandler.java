package com.pelvabex.sugarsync.handlers;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.webkit.MimeTypeMap;

import com.pelvabex.sugarsync.MessageHub;
import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.cache.ServiceRegistry;
import com.pelvabex.sugarsync.view.FragmentCallbackController;
import com.pelvabex.sugarsync.view.ShareTargetAdapter;
import com.pelvabex.sugarsync.view.TransferUiFragment;
import com.pelvabex.sugarsync.view.UploadFileSelectorFragment;

import app.config.records.ChangeEvent;
import app.config.records.FileItem;
import app.storage.uri.UriFile;
import app.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

class ExportHandler implements HandlerFactory.ActionHandler, FragmentCallbackController.FragmentCallback {
    private androidx.fragment.app.FragmentActivity host;
    private final ArrayList<Object> items;
    private boolean hasFile;
    private String destFolder = null;
    private Intent intent;

    private Uri documentUri;
    private ArrayList<Uri> uris;
    private int receivedCount;

    /**
     *
     * @param activity current activity host for fragments
     */
    ExportHandler(androidx.fragment.app.FragmentActivity activity) {
        host = activity;
        items = new ArrayList<Object>(1);
    }

    /**
     * Checks compatibility of mimetypes
     * @param m1 first mime type
     * @param m2 second mime type
     * @return true if m1 and m2 are compatible
     */
    private boolean isMimeCompatible(String m1, String m2) {
        if (m1.equals(m2)) {
            return true;
        }
        String[] parts1 = m1.split("/");
        String[] parts2 = m2.split("/");
        if (parts1[0].equals(parts2[0])) {
            // If any of types has 'any' extension return true (video/* and video/mp4) will match
            return (parts1.length > 1 && parts1[1].equals("*") || (parts2.length > 1 && parts2[1].equals("*")));
        } else {
            return false;
        }
    }

    /**
     * Build intent for sharing the only or several items
     * @return intent for export or share
     */
    private Intent buildShareIntent() {
        Intent shareIntent;
        if (items.size() == 1) {
            Object item = items.get(0);
            boolean isSyncFile =item instanceof UriFile;
            // Cloud items are identified by their toString name, which also supplies the extension
            // for the MIME type.
            String sugarPath = isSyncFile ? ((UriFile) item).toString() : item.toString();
            String mime = getMimeType(sugarPath);
            shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType(mime);
            Uri uri = (hasFile && isSyncFile) ? ((UriFile) item)
                    .getUri() : Uri.fromFile(new File(Environment.getExternalStorageDirectory().getPath() + sugarPath));
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        } else {
            String mime = null;
            for (Object it : items) {
                boolean isSyncFile =it instanceof UriFile;
                String itMime = getMimeType(isSyncFile ? ((UriFile) it).toString() : it.toString());
                if (mime == null) {
                    mime = itMime;
                } else if (!isMimeCompatible(mime, itMime)) {
                    boolean hasSame = false;
                    // 'video/mp4' and 'image/png' --> no match
                    if (!mime.endsWith("/*")) {
                        int ix = mime.lastIndexOf("/");
                        if (ix > 0) {
                            // We have mime without * and it's type/subtype, not just type
                            // Replace subtype as in video/mp4 --> video/*
                            String testMime = mime.substring(0, ix) + "/*";
                            if (isMimeCompatible(testMime, itMime)) {
                                mime = testMime;
                                hasSame = true;
                            }
                        }
                    }
                    if (!hasSame) {
                        mime = "application/octet-stream";
                        // The loop stops early because octet-stream already covers every remaining
                        // item.
                        break;
                    }
                }
            }

            shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            shareIntent.setType(mime);
            ArrayList<Uri> uris = new ArrayList<Uri>(items.size());
            for (Object it : items) {
                if (it instanceof UriFile) {
                    uris.add(((UriFile) it).getUri());
                } else {
                    uris.add(Uri.fromFile(new File(Environment.getExternalStorageDirectory().getPath() + it.toString())));
                }
            }

            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }

        return shareIntent;
    }

    // Remove download UI fragment and unregister this class from callback controller
    private void closeDownloadUi(FragmentCallbackController controller) {
        controller.removeCallback(this);
        TransferUiFragment frag = (TransferUiFragment) controller.getFragmentManager().findFragmentByTag("export_handler.download_ui_fragment");
        if (frag != null) {
            frag.close();
        }
    }

    // Extract mime type out of file name
    private String getMimeType(String sugarPath) {
        String contentType = "application/octet-stream";
        int ix = sugarPath.lastIndexOf('.');
        // A trailing dot or no dot yields no extension; for example "a." and "a" both stay
        // application/octet-stream.
        if (ix != -1 && ix != sugarPath.length() - 1) {
            // Get rid of dot
            String ext = sugarPath.substring(ix + 1);
            String ct = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);

            if (ct != null) {
                contentType = ct;
            }
        }
        return contentType;
    }

    /**
     * Check if this handler has single item as argument
     * @return the single item, or null when there are several items or local files
     */
    private FileItem getSingleItem() {
        if (items.size() == 1 && !hasFile) {
            // The cast is valid because addItem only accepts FileItem or UriFile, and hasFile
            // false means no UriFile was added.
            return  (FileItem) items.get(0);

        }
        return null;
    }

    private void handleDownloadedUri(FragmentCallbackController controller, String result) {
        TransferUiFragment frag = (TransferUiFragment) controller.getFragmentManager().findFragmentByTag("export_handler.download_ui_fragment");
        boolean removeUi = true;
        if (result != null) {
            Uri uri = ServiceRegistry.getInstance().getPreferences().getUri(result);
            uris.add(uri);
            ++receivedCount;

            // Items download one at a time; the share intent fires only once every item has
            // yielded a content URI, for example the third of three.
            if (receivedCount == items.size()) {
                //We have downloaded enough uri's, start share intent
                if (items.size() == 1) {
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                } else {
                    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                }
                host.startActivity(intent);
            } else {
                // Not enough uri yet, ask Download UI fragment to continue
                removeUi = !frag.downloadNext((FileItem) items.get(receivedCount));
            }
        }

        if (removeUi) {
            closeDownloadUi(controller);
        }
    }

    private void moveToDestination(String result) {

        // Now move file to it's final destination
        FileItem fileItem = getSingleItem();
        // Only the single-item path reaches this method, so getSingleItem is non-null here.
        String fileName = destFolder + "/" + fileItem.toString();

        UriFile f = new UriFile(fileName, true);

        // Check available space
        long spaceAvailable = new File(destFolder).getFreeSpace();
        long neededSpace = fileItem.getTotalSize();

        if (spaceAvailable < neededSpace) {
            showNoSpaceError();
        } else {
            if (f.exists()) {
                Logger.getInstance().info("Delete file:" + f + " existing file while move for export.");

                // An existing file with the same name is deleted only once the space check has
                // passed, so a refused move keeps it.
                f.delete(false);
            }
            f.moveToFile(result, false);
        }
    }

    private void copyToUri(String result, Uri uri) {
        FileInputStream in = null;
        ParcelFileDescriptor.AutoCloseOutputStream out = null;
        try {
            // Mode "rwt" truncates the target so that an existing document is fully overwritten
            // rather than partially rewritten.
            ParcelFileDescriptor descriptor = host.getContentResolver().openFileDescriptor(uri, "rwt");
            if (descriptor == null) {
                return;
            }

            in = new FileInputStream(new File(result));
            out = new ParcelFileDescriptor.AutoCloseOutputStream(descriptor);
            // Copies in 32 KiB chunks until read returns -1.
            byte[] buffer = new byte[32 * 1024];

            int len = in.read(buffer);
            while (len != -1) {
                out.write(buffer, 0, len);
                len = in.read(buffer);
            }
        } catch (IOException ex) {
            Logger.getInstance().error("MiscUtil.copyFile exception", ex);
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                // Do nothing
            }
        }
    }

    private void onFolderSelected(String folder) {
        destFolder = folder;

        // Now present download UI
        showDownloadUi();
    }

    private void showNoSpaceError() {
        MessageHub.showSugarSyncMessage(host.getString(R.string.Export_noEnoughSpace));
    }

    private void showFolderPicker() {
        androidx.fragment.app.DialogFragment fragment = UploadFileSelectorFragment.newInstance(null, true);
        FragmentCallbackController.register(this, host.getSupportFragmentManager());
        fragment.show(host.getSupportFragmentManager(), "export_handler.dest_folder_fragment");
    }

    private void showDownloadUi() {
        // Download state is reset for every new download run, because handleDownloadedUri compares
        // the count against items.size().
        uris = new ArrayList<Uri>();
        receivedCount = 0;

        // Start downloading files, open UI for this right now
        TransferUiFragment fragment = TransferUiFragment.newInstance((FileItem) items.get(0), 1, R.string.menu_export);

        fragment.setContinue();

        FragmentCallbackController.register(this, host.getSupportFragmentManager());
        fragment.show(host.getSupportFragmentManager(), "export_handler.download_ui_fragment");
    }

    /**
     * Builds intent and fires android activity
     */
    @TargetApi(19)
    private void launchCreateDocument() {
        ChangeEvent ce = getSingleItem();

        FragmentCallbackController.register(this, host.getSupportFragmentManager());

        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        // The suggested document name and type both come from the cloud item's name.
        intent.setType(getMimeType(ce.toString()));
        intent.putExtra(Intent.EXTRA_TITLE, ce.toString());

        com.pelvabex.sugarsync.view.ActivityResultDispatch.startForResult(host.getSupportFragmentManager(), intent, 5101); // 5101 = request code
    }

    @Override
    public boolean onDialogResult(String tag, FragmentCallbackController controller) {
        if ("transfer_ui_fragment.finish".equals(tag)) {
            String result = controller.getResults().getString("file_name");
            // The destination is chosen by whichever option set state first: a folder from the
            // picker, then a document URI, otherwise a share intent.
            if (destFolder != null) {
                moveToDestination(result);
                closeDownloadUi(controller);
            } else if (documentUri != null) {
                copyToUri(result, documentUri);
                closeDownloadUi(controller);
            } else {
                handleDownloadedUri(controller, result);
            }
            return true;
        }

        if ("transfer_ui_fragment.error".equals(tag)) {
            long errorCode = controller.getResults().getLong("error");
            // If download failed - report it and close UI, code 8 means not enough space
            if (errorCode == 8L) {
                showNoSpaceError();
            } else if (errorCode != 0L) {
                MessageHub.showSugarSyncMessage(host.getString(R.string.Export_Fail));
            }
            controller.removeCallback(this);
            return true;
        }
        if ("LocalFileSelectorDialog_select".equals(tag)) {
            // If selected some folder - start download of single file or several uris
            String result = controller.getResults().getString("selected_path");
            controller.removeCallback(this);
            onFolderSelected(result);
            return true;
        }
        if ("AcitivtyResultDispatch.Result_Provided".equals(tag)) {
            // Result code provided by some activity
            Bundle res = controller.getResults();
            // Only request code 5101, set in launchCreateDocument, is handled; other activity
            // results are left to other callbacks.
            if (res.getInt("request_code") == 5101) {
                controller.removeCallback(this);
                int code = res.getInt("result_code");
                Intent intent = (Intent) res.getParcelable("intent");
                if (code == Activity.RESULT_OK && intent != null) {
                    Uri uri = intent.getData();
                    if (uri != null) {
                        documentUri = uri;

                        showDownloadUi();
                    } else {
                        Logger.getInstance().warn("Access framework provides empty URI");
                    }
                }
                return true;
            }
        } else if ("LocalFileSelectorDialog_cancel".equals(tag)) {
            controller.removeCallback(this);
            // Download/export operation canceled by user
            return true;
        } else if (ShareTargetAdapter.ACTION_KEY.equals(tag)) {
            controller.removeCallback(this);
            // The host activity may have changed while the chooser was shown, so it is refreshed
            // before starting pickers or activities.
            host = controller.getActivity();
            Bundle res = controller.getResults();
            // The chosen share intent is kept so that handleDownloadedUri can add streams to it
            // after download.
            intent = (Intent) res.getParcelable("intent");
            int which = res.getInt("selection");
            switch (which) {
            case 2:
                // Show folder picker: "choose folder for export" option
                showFolderPicker();
                break;
            case 3:
                // Show location picker dialog: "choose location for export" option
                launchCreateDocument();
                break;
            case 100:
            case 101:
                // Local files already have usable URIs; cloud items must be downloaded first and
                // their cached URIs placed in the intent.
                if (hasFile) {
                    // If share intent comprises local uri(s) (UriFile instances) -- just perform it
                    host.startActivity(intent);
                } else {
                    // Share intent comprises the SugarSync uri(s), need to download them to cache(s)
                    // and after that perform (pass cached uri(s) in) intent

                    showDownloadUi();
                }
                break;
            }
            return true;
        }
        return false;
    }

    @Override
    public void start() {
        // Show application chooser with custom options
        ShareTargetAdapter dlg = new ShareTargetAdapter(host);
        if (getSingleItem() != null) {
            // API 19 added ACTION_CREATE_DOCUMENT; older releases fall back to picking a local
            // folder.
            if (Build.VERSION.SDK_INT >= 19) {
                // For single item -- add CREATE_DOCUMENT into special options when android version
                // is starting from 4.4 KitKat
                dlg.addSpecialOption(3);
            } else {
                // For older android versions -- add local folder export option
                dlg.addSpecialOption(2);
            }
        }

        dlg.showFor(host.getString(items.size() > 1 ? R.string.menu_export : R.string.Export_Title), buildShareIntent
                ());
        FragmentCallbackController.register(this, host.getSupportFragmentManager());
    }

    @Override
    public void setActivity(androidx.fragment.app.FragmentActivity activity) {
        host = activity;
    }

    @Override
    public void addItem(Object item) {
        if (item instanceof FileItem) {
            // Items of any other type are silently ignored.
            items.add(item);
        } else if (item instanceof UriFile) {
            items.add(item);

            hasFile = true;
        }
    }

    @Override
    public void setParameter(String name, Object v) {
        // ExportHandler doesn't require any parameters
    }

    @Override
    public boolean isActive() {
        return true;
    }
}
