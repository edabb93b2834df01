/*
 * Builds the pages behind the send-file and share-folder screens and runs the send each page
 * starts. A page outlives its view: bindView attaches a view and an activity, detach drops the
 * activity, and stop resets the contact suggestions. Pressing send connects to the sync service
 * and validates the recipients from the To field. It then shows a progress dialog and starts a
 * thread whose SendEmailTask posts a form over HTTP. The outcome returns through
 * SendResultListener, which updates the dialog on the main thread and closes the screen after a
 * delay. The folder page reuses this path with its own texts, validation, form and endpoint.
 */
package com.pelvabex.sugarsync.view;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.Analytics;
import com.pelvabex.app.android.media.MiscUtil;
import com.pelvabex.app.android.http.HttpUtil;
import com.pelvabex.app.android.sync.SyncUtil;
import com.pelvabex.sugarsync.ContactSuggestions;
import com.pelvabex.sugarsync.ContactSuggestions.AutoCompleteBinder;
import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.service.ServiceLauncher;
import com.pelvabex.sugarsync.service.SyncServiceBinder;

import app.config.AppSession;
import app.config.records.ChangeEvent;
import app.config.records.FolderItem;
import app.storage.uri.NameValidator;
import app.net.session.NoOpResultListener;
import app.net.session.UserAccount;
import app.tables.Record;
import app.log.Logger;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

public class SharePageFactory {
  public static final int SHARE_FILE = 0;
  public static final int SHARE_FOLDER = 1;
  
  

  /*
   *  Abstraction of the share page.
   *  The page binds to a view, keeps its state while detached and cleans up in [stop]
   */
  public interface SharePage {
    void bindView(View root, FragmentActivity activity);

    void detach();
    void stop();
  }
  
  
  
  /**
   * Returns null for any type other than the two constants.
   */
  public static SharePage createPage(int shareType, ChangeEvent item) {
    switch (shareType) {
      case SHARE_FILE:
        return new SendFilePage(item);

      case SHARE_FOLDER:
        return new ShareFolderPage(item);
    }
    return null;
  }
  
  /*
   * Base share (send file) page to render the recipient select view.
   */
  private static class SendFilePage implements SharePage, SendResultListener {
    protected ChangeEvent item;
    protected FragmentActivity activity;

    /**
     * Refilled by parseRecipients on each validation and read later by submitSend, so validation
     * has to run before a send.
     */
    protected Vector<String> recipients;

    /**
     * Stays null until the first send starts; bindView uses its presence to decide whether to
     * restore the progress dialog after a rebind.
     */
    protected SendEmailTask sendTask;

    /**
     * Each event name is cleared after it is logged, so each event is logged at most once per
     * page.
     */
    private String successEvent, failureEvent, viewEvent;

    protected View rootView;
    protected Button sendButton;
    private int sendState = 0; // 0: inactive, 1: after task completion, 2: after progress done

    private SendProgressDialog progressDialog;
    
    /**
     * Set in bindView; ShareFolderPage overwrites them after calling super.bindView.
     */
    protected String sendingText, sentText, failText;
    
    protected AutoCompleteBinder contactSuggester;
    
    
    public SendFilePage(ChangeEvent item) {
      super();
      this.item = item;
      contactSuggester = ContactSuggestions.create();
      sendTask = null;
      recipients = null;
      
      // default analytics event names
      setSuccessEvent("SendFile");
      setFailureEvent("SendFileError");
      setViewEvent("SendFilePageView");
    }

    protected final void setViewEvent(String string) {
      viewEvent = string;
    }
    
    protected final void setFailureEvent(String string) {
      failureEvent = string;
    }

    protected final void setSuccessEvent(String string) {
      successEvent = string;
    }

    // called when the fragment view is destroyed; the page itself is kept
    @Override
    public void detach() {
      // The other fields are kept so a running send can finish; the send callbacks check activity
      // for null and skip UI work while detached.
      activity = null;
    }
    
    @Override
    public void stop() {
      contactSuggester.reset();
    }
    
    @Override
    public void onSendSucceeded() {
      finishSend(true);
    }

    @Override
    public void onSendFailed() {
      finishSend(false);
    }

    private void finishSend(final boolean success) {
      // The result may arrive on the send thread, so the dialog and screen updates are posted to
      // the main thread.
      AndroidApp.runOnMainThread(new Runnable() {
        @Override
        public void run() {
          // update progress dialog
          sendState = 1;
          if (activity != null) {
            progressDialog.updateProgressText(success);
          }
          if (sendTask != null) {
            // The task stops notifying this page until bindView attaches it again.
            sendTask.detachListener();
          }
          // clean up after 1.5 seconds
          AndroidApp.postDelayedOnMainThread(new Runnable() {
            @Override
            public void run() {
              // State 2 makes a later bindView close the host immediately instead of showing the
              // dialog.
              sendState = 2;
              if (activity != null) {
                progressDialog.dismiss();
                ViewStacks.dismissFragmentHost(activity);
              }
            }
          }, 1500L);
        }
      });
    }

    @Override
    public void bindView(final View root, FragmentActivity activity) {
      rootView = root;
      // switch UI in page based on state
      this.activity = activity;
      // Suggestions are attached to the new activity on every bind, since detach drops the old
      // one.
      contactSuggester.attach(activity);
      sendingText = AndroidApp.getString(R.string.SendFile_sending);
      sentText = MessageFormat.format(AndroidApp.getString(R.string.SendFile_sent), item.toString());
      failText = AndroidApp.getString(R.string.SendFile_fail);

      sendButton = (Button)root.findViewById(R.id.SendButton);
      sendButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          onSendClicked();
        }
      });
      
      setupRecipientField();
      // display progress dialog if task is running
      if (sendTask != null) {
        if (sendState != 2) { 
          showProgressDialog();
          if (sendState == 1) {
            // sendTask.result is set before finishSend records sendState 1, so it is not null here.
            // Unboxing null would throw.
            progressDialog.updateProgressText(sendTask.result);
          }
          // Reattaching replays a stored result through onSendSucceeded or onSendFailed, which
          // runs finishSend again.
          sendTask.attachListener(this);
        } else {
          ViewStacks.dismissFragmentHost(activity);
        }
      }
      
      // Clearing the name limits the view event to the first bind.
      if (viewEvent != null) {
        Analytics.logEvent(viewEvent);
        viewEvent = null;
      }
    }

    private void setupRecipientField() {
      AutoCompleteTextView tv = (AutoCompleteTextView) rootView.findViewById(R.id.ToField);
      AutoCompleteBinder binder = contactSuggester;
      final AutoCompleteTextView toField = tv;
      binder.bindView(tv, new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
          hideKeyboard();
          toField.dismissDropDown();
        }      
      });
    }

    private void hideKeyboard() {
      // Without a window token there is no window from which to hide the keyboard.
      if (sendButton.getWindowToken() != null) {
        InputMethodManager inputManager = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputManager != null) {
          inputManager.hideSoftInputFromWindow(sendButton.getWindowToken(), 0);
        }
      }
    }

    private void showProgressDialog() {
      progressDialog = new SendProgressDialog();
      progressDialog.show();      
    }

    protected void onSendClicked() {
      // Validation needs the signed-in user's name, so it waits until the service is connected.
      ServiceLauncher.connect(new ServiceLauncher.ServiceCallback() {
        @Override
        public void onServiceReady(SyncServiceBinder binder) {
          String errMsg = validateRecipients(binder.getSyncClient().getService().getUsername());
          if (errMsg != null) {
            MiscUtil.showMessage(activity, errMsg);
            return;
          }
          showProgressDialog();
          // sendTask is assigned inside the new thread, so a bindView that runs before that
          // assignment sees no task.
          new Thread() {
            @Override
            public void run() {
              sendTask = new SendEmailTask();
              sendTask.attachListener(SendFilePage.this);
              sendTask.sendEmail();
            }
          }.start();
        }
      });
    }

    protected boolean submitSend(String msg, String subject, String fid, List<NameValuePair> form) {
      StringBuilder sb = new StringBuilder();
      for (String email : recipients) {
        if (email.length() == 0)	// Skip, if it is empty string.
          continue;
        sb.append(email).append(',');
      }
      sb.deleteCharAt(sb.length() - 1); // remove trailing comma

      form.add(new BasicNameValuePair("iphone", "1"));
      form.add(new BasicNameValuePair("sendTo", sb.toString()));
      form.add(new BasicNameValuePair("message", msg));
      form.add(new BasicNameValuePair("subject", subject));
      form.add(new BasicNameValuePair("fileId", "" + fid));

      String resp = HttpUtil.postEndpointForm(4, form);
      // the result should contain "success" (ignore case)
      boolean success = resp != null && resp.toUpperCase().contains("SUCCESS");
      if (!success) {
        Logger.getInstance().error("SendFile: failed with message " + resp);
      }
      return success;
    }

    /**
     * Returns null when recipients were found and every one passes NameValidator; otherwise
     * returns the message for the first problem. Parsing also refills the recipients field.
     */
    protected String validateRecipients(String senderEmail) {
      // validate recipients
      Vector<String> recips = parseRecipients();
      if (recips.size() == 0) {
        return AndroidApp.getString(R.string.SendFile_no_email);
      } else {
        for (String recip : recips) {
          if (NameValidator.isInvalidAddress(recip)) {
            return MessageFormat.format(AndroidApp.getString(R.string.SendFile_invalid_email), recip);
          }
        }
      }
      return null;
    }

    protected Vector<String> parseRecipients() {
      // parse recipients from the To field; an address inside <> replaces the whole token
      recipients = new Vector<String>();
      String value = ((TextView)rootView.findViewById(R.id.ToField)).getText().toString();

      for (StringTokenizer strtok = new StringTokenizer(value, ","); strtok.hasMoreTokens(); ) {
        String token = strtok.nextToken().trim();
        int fakeEmailIndex = token.indexOf('<');
        if (fakeEmailIndex != -1 && token.indexOf('>') != -1) {
          token = token.substring(fakeEmailIndex + 1, token.indexOf('>'));
        }
        if (!TextUtils.isEmpty(token)) {
          recipients.add(token);
        }
      }
      return recipients;
    }

    /**
     * Holds the send result so a listener that attaches later still receives it. result stays null
     * until the send ends.
     */
    private class SendEmailTask {
      private SendResultListener listener = null;
      /**
       * A null result means the send has not ended yet.
       */
      private Boolean result = null;
      
      public void attachListener(SendResultListener listener) {
        this.listener = listener;
        if (result != null) {
          // notify result when attached
          if (result) {
            notifySuccess();
          } else {
            notifyFailure();
          }
        }
      }
      
      public void detachListener() {
        this.listener = null;
      }

      private void notifyFailure() {
        if (listener != null) {
          listener.onSendFailed();
        }
        // The analytics event is logged even when no listener is attached.
        if (failureEvent != null) {
          Analytics.logEvent(failureEvent);
          failureEvent = null;
        }
      }
      
      private void notifySuccess() {
        if (listener != null) {
          listener.onSendSucceeded();
        }
        if (successEvent != null) {
          Analytics.logEvent(successEvent);
          successEvent = null;
        }
      }

      public void sendEmail() {
        ServiceLauncher.connect(new ServiceLauncher.ServiceCallback() {
          @Override
          public void onServiceReady(SyncServiceBinder binder) {
            UserAccount user = binder.getSyncClient().getService();
            // The item's path is sent as the file id.
            String fid = item.getPath();
            String userEmail = user.getUsername();
            String subject = MessageFormat.format(AndroidApp.getString(R.string.SendFile_subject), userEmail);

            // The message is read from the most recently bound view.
            TextView view = (TextView)rootView.findViewById(R.id.MsgField);
            String msg = view.getText().toString();
            // An empty message is replaced by a default text built from the user's email.
            if (msg.length() == 0) {
              msg = MessageFormat.format(AndroidApp.getString(R.string.SendFile_msg), userEmail);
            }
            List<NameValuePair> form = new ArrayList<NameValuePair>();
            // If auto-login parameters cannot be filled, the send fails with result set to false. A
            // later attachListener will then replay the failure.
            if (!HttpUtil.fillAutoLoginParams(form)) {
              // The result is stored before notifying, so a listener attached later still receives
              // the failure.
              result = false;
              notifyFailure();
              return;
            }
            result = submitSend(msg, subject, fid, form);
            if (result) {
              notifySuccess();
            } else {
              notifyFailure();
            }
          }
        });
      }
    }

    /**
     * Builds the dialog content at construction from the current activity and texts; show then
     * wraps it in a non-cancelable AlertDialog.
     */
    private class SendProgressDialog {
      private View dialogView;
      private AlertDialog dialog;
      
      @SuppressLint("InflateParams")
      public SendProgressDialog() {
        // Requires a bound activity; construction fails while the page is detached.
        LayoutInflater inflater = activity.getLayoutInflater();
        dialogView = inflater.inflate(R.layout.sendfile_dialog, null);
        TextView progress = (TextView) dialogView.findViewById(R.id.text_main);
        progress.setText(MessageFormat.format(activity.getString(R.string.SendFile_sending_progress), sendingText, item.toString()));
      }
      
      public void dismiss() {
        dialog.dismiss();
      }
      
      public void updateProgressText(boolean success) {
        TextView progress = (TextView) dialogView.findViewById(R.id.text_main);
        progress.setText(success ? sentText : failText);
        
        View earlyProgress = dialogView.findViewById(R.id.progress_main);
        // Hides the spinner once the outcome is known.
        earlyProgress.setVisibility(View.INVISIBLE);
      }
      
      public void show() {
        hideKeyboard();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // Back cannot close the dialog, so it stays open until the delayed step in finishSend
        // dismisses it.
        builder.setCancelable(false);
        builder.setIcon(null);
        builder.setTitle(null);
        builder.setView(dialogView);
        dialog = builder.create();
        dialog.show();
      }
    }
  }
  
  
  private interface SendResultListener {
    void onSendSucceeded();
    void onSendFailed();
  }
  
  
  
 /*
  *  Extension of SendFilePage to render ShareFolder view
  */
  private static class ShareFolderPage extends SendFilePage implements CompoundButton.OnCheckedChangeListener {
    /**
     * Captured from the item at construction; the item must be a FolderItem, or the cast throws a
     * ClassCastException.
     */
    private boolean readOnly;

    protected CompoundButton permissionToggle;
    private TextView permissionDescription;
    
    public ShareFolderPage(ChangeEvent item) {
      super(item);
      readOnly = ((FolderItem) item).isReadOnly();
      setViewEvent("ShareFolderPageView");
      setSuccessEvent("ShareFolder");
      setFailureEvent("ShareFolderError");
    }
    
    @Override
    public void bindView(View root, FragmentActivity activity) {
      super.bindView(root, activity);
      sendingText = AndroidApp.getString(R.string.ShareAlbum_sending);
      // The leading newline is part of the sent text only on this page.
      sentText = "\n" + MessageFormat.format(AndroidApp.getString(R.string.ShareAlbum_sent), item.toString());
      failText = AndroidApp.getString(R.string.ShareFolder_fail);
      permissionToggle = (CompoundButton)root.findViewById(R.id.toggle);
      permissionDescription = (TextView)root.findViewById(R.id.text_permissionDescription);
      // a read-only folder has a fixed permission
      if (readOnly) {
        // A read-only folder's permission cannot be changed from this page.
        permissionToggle.setEnabled(false);
        if (((FolderItem)item).isReadOnly()) {
          permissionToggle.setChecked(false);
          updatePermissionText(false);
        } else {
          permissionToggle.setChecked(true);
          updatePermissionText(true);
        }
      } else {
        // For an editable folder, the description starts as view-only until the toggle changes.
        updatePermissionText(false);
      }
      permissionToggle.setOnCheckedChangeListener(this);
    }
    
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
      updatePermissionText(isChecked);
    }
    
    private void updatePermissionText(boolean isEditable) {
      permissionDescription.setText(isEditable ? R.string.share_control_add_and_edit : R.string.share_control_view_only);
    }

    @Override
    protected boolean submitSend(String msg, String subject, String fid, List<NameValuePair> form) {
      boolean success = true;
      // For example, the path "/a/b/Photos" gives "Photos"; a path with no slash gives the whole
      // path, because lastIndexOf returns -1 and the substring starts at 0.
      int lastSlash = item.getPath().lastIndexOf('/');
      String folderName = item.getPath().substring(lastSlash + 1);
      // endpoint depends on whether the folder is read-only
      int apiPath = readOnly ? 5 : 6;
      StringBuilder sb = new StringBuilder();
      // Joins recipients with commas and no trailing separator, so ["a", "b"] gives "a,b";
      // parseRecipients never stores empty tokens.
      for (int i = 0; i < recipients.size(); i++) {
        sb.append(recipients.elementAt(i));
        if (i < recipients.size() - 1) {
          sb.append(",");
        }
      }
      form.add(new BasicNameValuePair("iphone", "1"));
      form.add(new BasicNameValuePair("sendTo", sb.toString()));
      form.add(new BasicNameValuePair("message", msg)); 
      if (readOnly) {
        form.add(new BasicNameValuePair("editable", "false"));
      } else {
        // An editable folder shares with edit rights only when the toggle is checked at send time.
        form.add(new BasicNameValuePair("editable", permissionToggle.isChecked() ? "true" : "false"));
      }
      // The folder's name, not its full path, is sent as fid.
      form.add(new BasicNameValuePair("fid", "" + folderName));

      String resp = HttpUtil.postEndpointForm(apiPath, form);

      // the result should contain "success" (ignore case)
      if (resp == null || !resp.toUpperCase().contains("SUCCESS")) {
        success = false;
        Logger.getInstance().error("ShareFolder: failed with message " + resp);
      } else if (!readOnly) {
        // mark the folder as shared
        shareFolder(item.getPath());
      }
      return success;
    }

    private void shareFolder(String fid) {
      // Loads the record for the path and, when it arrives, links it as a synced folder; only
      // onObjectLoaded is overridden.
      AppSession.getInstance().getService().loadQuery(fid, new NoOpResultListener() {
        @Override
        public void onObjectLoaded(Record record) {
          SyncUtil.linkSyncedFolder(ChangeEvent.fromRecord(record));
        }
      });
    }
    
    @Override
    protected String validateRecipients(String senderEmail) {
      // chain the validation in SendFilePage
      String errMsg = super.validateRecipients(senderEmail);
      if (errMsg == null) {
        // the sender may not be one of the recipients
        senderEmail = senderEmail != null ? senderEmail.trim().toUpperCase() : null;
        // Uses the recipients field just refilled by the superclass validation.
        for (String recip : recipients) {
          if (recip != null && recip.toUpperCase().equals(senderEmail)) {
            return AndroidApp.getString(R.string.ShareFolder_owner_error);
          }
        }
      }
      return errMsg;
    }

    @Override
    public void onSendSucceeded() {
      // send success event to analytics
      String event = permissionToggle.isChecked() ? "ShareFolderAddEdit" : "ShareFolderViewOnly";
      Analytics.logEvent(event);
      super.onSendSucceeded();
    }
  }

}
