/*
 * Photo auto-sync question that, once answered Yes, continues to the Wi-Fi dialog of the same
 * AutoSyncTips activity instead of closing it.
 */
package com.pelvabex.sugarsync.activity;

class AutoSyncPhotosDialog extends AutoSyncTips.AutoSyncDialog {
    
    AutoSyncPhotosDialog(AutoSyncTips tips, int dialogId, String dontShowKey, String noAnswerKey) {
        tips.super(dialogId, dontShowKey, noAnswerKey);
        this.tips = tips;
    }
    
    @Override
    protected void onFinished() {
        tips.showWifiDialog();
    }

    private final AutoSyncTips tips;
}
