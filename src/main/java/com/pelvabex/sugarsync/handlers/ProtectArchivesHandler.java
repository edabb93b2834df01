/*
 * Runs one of three archive protection actions, chosen by the action code given at construction:
 * 490 opens the protected folders view, 495 creates or updates protection settings, and 500 asks
 * for confirmation and then stops protection of one archive. Items and parameters are collected
 * first through addItem and setParameter, and then start dispatches on the code. The 495 and 500
 * paths do their network work on a new thread, whose run method dispatches on the same code, and
 * they report back through showResultOnUiThread. Each server call is tried at most twice, with a
 * token refresh in between when the server asks for reauthorization.
 */
package com.pelvabex.sugarsync.handlers;

import androidx.fragment.app.FragmentActivity;

import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.SessionState;
import com.pelvabex.app.android.media.ResponseCodes;
import com.pelvabex.sugarsync.MessageHub;
import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.cache.ProtectedFolderManager;
import com.pelvabex.sugarsync.view.FragmentCallbackController;
import com.pelvabex.sugarsync.view.GeneralDialogFragment;
import com.pelvabex.sugarsync.view.ProgressDialogFragment;
import com.pelvabex.sugarsync.view.ProtectedFoldersFragment;
import com.pelvabex.app.PendingTransferRegistry;
import app.config.records.ChangeEvent;
import app.datastore.model.ArchiveInfo;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ProtectArchivesHandler extends BaseArchiveHandler implements Runnable, FragmentCallbackController.FragmentCallback {
    /**
     * Action code where 490 is open, 495 is protect and 500 is stop; both start and run switch on
     * it, and any other value does nothing.
     */
    private int action;
    /**
     * When set, each entry in folderIds is an archive name that is mapped to its source folder id
     * before use.
     */
    private boolean useArchives;
    /**
     * Collects ids from both ChangeEvent and String items, while archives holds only the
     * ChangeEvent ones.
     */
    private ArrayList<String> folderIds;
    /**
     * Defaults to true, so protect requests enable protection unless the active parameter sets it
     * to false.
     */
    private boolean active = true;
    private Runnable successCallback;
    /**
     * maxArchives and scheme stay 0 unless set through setParameter, and they are applied to every
     * archive sent in a protect request.
     */
    private int maxArchives;
    private int scheme;

    ProtectArchivesHandler(FragmentActivity activity, int action) {
        super(activity);
        this.action = action;
        this.folderIds = new ArrayList<String>();
    }

    private void showStopProtectDialog() {
        GeneralDialogFragment dialog = new GeneralDialogFragment();
        dialog.setTitleRes(R.string.menu_protect_stop);
        dialog.setMessageRes(R.string.StopProtectDialog_message);
        dialog.setNegButton(R.string.cancel);
        dialog.setPosButton(R.string.menu_protect_stop);
        // onDialogResult checks this id to recognize the result of this dialog.
        dialog.setDialogId(8000);
        dialog.show(activity.getSupportFragmentManager(), "StopProtectDialog");
        // Registering this handler on the controller lets onDialogResult receive the button the
        // user pressed.
        FragmentCallbackController fccontrol = FragmentCallbackController.getOrCreate(activity.getSupportFragmentManager());
        fccontrol.addCallback(this);
    }

    private void startBackgroundTask() {
        // When offline, no thread is started and the network error is shown instead; the progress
        // dialog is shown only if one is not already present.
        if (services.getAccount().isOnline()) {
            ProgressDialogFragment.showProgressIfAbsent(activity.getSupportFragmentManager(),
                    AndroidApp.getString(R.string.Handlers_Execute));
            new Thread(this).start();
        } else {
            showResultOnUiThread(AndroidApp.getString(R.string.MiscUtil_errorNetwork_title),
                    AndroidApp.getString(R.string.MiscUtil_errorNetwork_message));
        }
    }

    /**
     * A null title marks success, so the progress dialog is dismissed and the success callback
     * runs if one was set; otherwise the title and message are shown. Posting to the UI thread
     * lets the worker thread call this method.
     */
    private void showResultOnUiThread(final String title, final String message) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ProgressDialogFragment.dismissCurrentProgress();
                if (title != null) {
                    MessageHub.getInstance().showText(title, message);
                } else if (successCallback != null) {
                    successCallback.run();
                }
            }
        });
    }

    private ArrayList<String> resolveFolderIds() {
        ArrayList<String> results = new ArrayList<String>();
        for (String dsid : folderIds) {
            if (useArchives) {
                ArchiveInfo archive = services.transport.findArchiveByName(dsid);
                // An unknown archive name maps to null and is dropped below, so the result can be
                // shorter than folderIds.
                dsid = archive != null ? archive.getSourceFolderDsId() : null;
            }
            if (dsid != null) {
                results.add(dsid);
            }
        }
        return results;
    }

    private String buildArchivesXml(List<ArchiveInfo> archives) {
        try {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            Document document = builder.newDocument();
            Element root = document.createElement("archives");
            // These root attributes come from ProtectedFolderManager and not from this handler's
            // maxArchives and scheme fields, which reach only the child elements of each archive.
            root.setAttribute("maxArchives", String.valueOf(ProtectedFolderManager.getProtectedType()));
            root.setAttribute("scheme", ArchiveInfo.scheduleName(ProtectedFolderManager.getArchiveType()));
            for (ArchiveInfo archive : archives) {
                root.appendChild(createArchiveElement(document, archive));
            }
            document.appendChild(root);
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            StringWriter writer = new StringWriter();
            DOMSource domSrc = new DOMSource(document);
            StreamResult stResult = new StreamResult(writer);
            transformer.transform(domSrc, stResult);
            return writer.toString();
        } catch (Exception ex) {
            services.logger.error("Fail to prepare XML body:", ex);
        }
        return null;
    }

    private void protectArchives() {
        boolean success = true;
        ArrayList<ArchiveInfo> archives = new ArrayList<ArchiveInfo>();
        for (String dsid : resolveFolderIds()) {
            // An archive already known to the transport is updated in place; for an unknown folder
            // a new ArchiveInfo is built only when active is true, and otherwise that folder is
            // skipped.
            ArchiveInfo archive = services.transport.getArchive(dsid);
            if (archive == null) {
                if (active) {
                    archive = new ArchiveInfo(dsid, maxArchives, scheme);
                }
            } else {
                archive.setMaxArchives(maxArchives);
                archive.setScheme(scheme);
            }
            if (archive != null) {
                archive.setActive(active);
                archives.add(archive);
            }
        }
        // With no archives to send, success stays true and the success path runs without any
        // server call.
        if (archives.size() > 0) {
            String body = buildArchivesXml(archives);
            success = false;
            // At most two attempts are made. For example, the first send returns apiStatusReauth,
            // the token is cleared and authorize succeeds, so the loop continues; the second send
            // returns null, so success becomes true. If authorize fails, or the reauth status
            // comes back on the second try, success stays false.
            for (int i = 0; i < 2; i++) {
                String sc = ResponseCodes.sendProtectedFolder(body);
                if ("apiStatusReauth".equals(sc)) {
                    ResponseCodes.clearAuthToken();
                    if (ResponseCodes.authorize()) {
                        continue;
                    }
                } else {
                    // A null status code means the server accepted the request, and any other code
                    // counts as a failure.
                    success = sc == null;
                }
                break;
            }
        }
        if (success) {
            showResultOnUiThread(null, null);
        } else {
            showResultOnUiThread(AndroidApp.getString(R.string.MiscUtil_errorGeneral_title),
                    AndroidApp.getString(R.string.MiscUtil_errorGeneral_message));
        }
    }

    private void openArchives() {
        ArrayList<String> ids = resolveFolderIds();
        // If no id resolves, nothing is opened.
        if (ids.size() > 0) {
            // The current item is set only when exactly one ChangeEvent was added; String items
            // never set it.
            if (archives.size() == 1) {
                SessionState.getInstance().setCurrentItem(archives.get(0));
            }
            ProtectedFoldersFragment.open(activity, ids);
        }
    }

    private void stopProtectArchives() {
        boolean success = false;
        // Stopping works on exactly one archive ChangeEvent; zero or several items fall through to
        // the general error.
        if (archives.size() == 1) {
            // The item's dsid is used as the archive name for the lookup, which gives both the
            // source folder to stop and the archive folder id to delete.
            ArchiveInfo ai = services.transport.findArchiveByName(archives.get(0).getDsid());
            if (ai != null) {
                String sourceFolderDsid = ai.getSourceFolderDsId();
                // This is the same two-attempt reauth loop as in protectArchives: any status other
                // than reauth ends the loop, and a failed authorize ends it with success false.
                for (int i = 0; i < 2; i++) {
                    String sc = ResponseCodes.stopProtectedFolder(sourceFolderDsid);
                    if (!"apiStatusReauth".equals(sc)) {
                        if (sc == null) {
                            success = true;
                            // After protection stops, the archive folder itself is deleted, and
                            // success is reset to false if that delete returns a status code.
                            String folderId = ai.getArchiveId();
                            // The folder stays locked in the pending transfer registry while it is
                            // checked and deleted, and is unlocked on both paths. An exception
                            // thrown between lock and unlock would leave it locked.
                            PendingTransferRegistry.getInstance().addAndLockTransfer(folderId);
                            if (ResponseCodes.deleteFolder(folderId) == null) {
                                // The pending entry is removed only when the delete succeeded; on
                                // failure it stays registered.
                                PendingTransferRegistry.getInstance().removeTransfer(folderId);
                            } else {
                                success = false;
                            }
                            PendingTransferRegistry.getInstance().unlockTransfer(folderId);
                        }
                        break;
                    }
                    ResponseCodes.clearAuthToken();
                    if (!ResponseCodes.authorize()) {
                        break;
                    }
                }
                if (success) {
                    showResultOnUiThread(null, null);
                    return;
                }
            } else {
                services.logger.warn("Could not find archive info for archive:" + archives.get(0));
            }
        } else {
            services.logger.warn("Provide empty or multiple folders for stop protecting");
        }
        // Every failure path reaches this point, including the two logged cases above.
        showResultOnUiThread(AndroidApp.getString(R.string.MiscUtil_errorGeneral_title),
                AndroidApp.getString(R.string.MiscUtil_errorGeneral_message));
    }

    /**
     * Workspace, scheme and maxArchives child elements are written only for active archives;
     * status is always written.
     */
    private Element createArchiveElement(Document document, ArchiveInfo archive) {
        Element root = document.createElement("archive");
        root.setAttribute("sourceFolderDsId", archive.getSourceFolderDsId());
        if (archive.isActive()) {
            if (archive.getWorkspace() != null) {
                Element el = document.createElement("workspace");
                el.setTextContent(archive.getWorkspace());
                root.appendChild(el);
            }
            Element el = document.createElement("scheme");
            el.setTextContent(archive.getScheme());
            root.appendChild(el);
            el = document.createElement("maxArchives");
            el.setTextContent(Integer.toString(archive.getMaxArchives()));
            root.appendChild(el);
        }
        Element status = document.createElement("status");
        status.setTextContent(archive.getStatus());
        root.appendChild(status);
        return root;
    }

    @Override
    public boolean onDialogResult(String tag, FragmentCallbackController cont) {
        // The activity is taken from the controller, so later UI calls use the one that delivered
        // the result.
        activity = cont.getActivity();
        boolean result = "GeneralDialogFragment.Positive_action".equals(tag) ||
                "GeneralDialogFragment.Negative_action".equals(tag);
        // Only positive or negative results from the dialog with id 8000 are handled, and the
        // callback is then removed so it fires once. A negative result does nothing more, and any
        // other tag or id returns false.
        if (result && 8000 == cont.getResults().getInt("id")) {
            cont.removeCallback(this);
            if ("GeneralDialogFragment.Positive_action".equals(tag)) {
                startBackgroundTask();
            }
        } else {
            result = false;
        }
        return result;
    }

    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public void start() {
        // The stop action waits for confirmation and protect starts at once, while open runs on
        // the calling thread with no network check.
        switch (action) {
            case 500: {
                showStopProtectDialog();
                break;
            }
            case 495: {
                startBackgroundTask();
                break;
            }
            case 490: {
                openArchives();
                break;
            }
        }
    }

    @Override
    public void addItem(Object item) {
        // A ChangeEvent feeds both folderIds, by its dsid, and archives. A String is taken as a
        // folder id, or as an archive name when use_archives is set. Null and all other types go
        // to the base class, which stores null and throws for the rest.
        if (item instanceof ChangeEvent) {
            folderIds.add(((ChangeEvent)item).getDsid());
            archives.add((ChangeEvent)item);
        } else if (item instanceof String) {
            folderIds.add((String)item);
        } else {
            super.addItem(item);
        }
    }

    @Override
    public void setParameter(String key, Object value) {
        switch (key) {
            // Passing the use_archives key turns name mapping on, its value is ignored, and no key
            // turns it off again.
            case "use_archives":
                useArchives = true;
                break;
            // The values for active, num_archives, scheme and success_callback must be Boolean,
            // Integer, Integer and Runnable respectively, because each is cast directly.
            case "active":
                active = (Boolean) value;
                break;
            case "num_archives":
                maxArchives = (Integer) value;
                break;
            case "scheme":
                scheme = (Integer) value;
                break;
            case "success_callback":
                successCallback = (Runnable) value;
                break;
            // Unknown keys go to the base class, which ignores them.
            default:
                super.setParameter(key, value);
        }
    }

    @Override
    public void run() {
        // Runs on the thread started by startBackgroundTask, and the open action never reaches
        // this method.
        switch (action) {
            case 495:
                protectArchives();
                break;
            case 500:
                stopProtectArchives();
                break;
        }
    }
}
