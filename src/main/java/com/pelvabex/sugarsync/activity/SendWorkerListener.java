/*
 * Callback for whether a send completed or failed.
 */
package com.pelvabex.sugarsync.activity;

interface SendWorkerListener {
  void sendSuccess();

  void sendFailure();
}
