package com.pelvabex.sugarsync.cache;

import app.net.client.model.ShareRecord;
import app.net.client.model.SubscriptionInfo;

import java.util.ArrayList;

/**
 * Receives progress, list changes, counters, state flags and dialogs from long-running operations.
 */
public interface ProgressListener
{
  void onTotals(boolean progress, int processed, int errors, int skipped);
  void onProgress(int depth, int elements);
  void onLists(boolean start, int startIndex, ArrayList<String> changed, ArrayList<String> removed);
  void onIndex(int index);
  void onList(boolean start, ArrayList<String> changed, ArrayList<String> removed);
  void onComplete();
  void onStart();
  void onReset();
  void onMessage(String a);
  void onEnabled(boolean a);
  void onBusy(boolean a);
  void onLoading(boolean a);
  void onFlags(boolean a, boolean b);
  void onDialog(boolean a, String b, String c);
  void onCancel();
  void onCounters(boolean errors, int processed, int skipped);
  void onError(String a);
  /**
   * Reports the range of elements affected, starting at startIndex and nrElements long.
   */
  void onRange(boolean start, int startIndex, int nrElements);
  void onSubscription(int start, SubscriptionInfo subscription);
  void onShare(ShareRecord info);
}
