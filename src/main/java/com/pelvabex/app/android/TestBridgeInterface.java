/*
 * Defines the contract a test harness implements to receive events, dialogs and layouts forwarded
 * by TestBridge. The int constants are the event codes passed as the first argument of sendEvent.
 */
package com.pelvabex.app.android;

import android.content.DialogInterface;
import android.view.View;

public interface TestBridgeInterface {

   // Selection test events
   public static final int MAIN_TAB_READY_EVENT = 1;
   public static final int UPDATES_COMPLETE_EVENT = 2;
   public static final int DIALOG_SHOW_EVENT = 3;
   public static final int DOWNLOAD_COMPLETE_EVENT = 4;
   public static final int BACK_KEY_EVENT = 5;
   public static final int ACTIVITY_RESUMED_EVENT = 6;
   public static final int ACTITIVY_FINISHED_EVENT = 7;
   public static final int FILE_UPLOAD_START_EVENT = 8;
   public static final int FILE_UPLOAD_END_EVENT = 9;
   public static final int QUIT_EVENT = 10;

   // Error tests events
   public static final int TEST_EVENT_1 = 1000;
   public static final int TEST_EVENT_2 = 1001;
   public static final int TEST_EVENT_3 = 1002;
   
   /**
    * These codes, 19 to 22, are distinct from both the 1 to 10 group and the 1000 group.
    */
   public static final int INTRODUCTION_SHOWN_EVENT = 20;
   public static final int AUTH_FAILED_EVENT = 21;
   public static final int UNSYNC_COMPLETE = 22;
   public static final int SHORTCUT_CHANGE_EVENT = 19;
   
   // Adapter identifiers
   public static final int SPECIAL_ADAPTER = 0x1;
   public static final int FOLDERS_ADAPTER = 0x2;
   public static final int WORKSPACE_ADAPTER = 0x3;

   /**
    * info and obj may be null, because the shorter TestBridge overloads pass null for them.
    */
   public void sendEvent(int event, String info, Object obj);
   public void setLastDialogHandlers(DialogInterface.OnClickListener pos, DialogInterface.OnClickListener neg, DialogInterface.OnClickListener cancel);
   public void setLastDialog(DialogInterface di);
   public void setDialogLayout(View v);
}
