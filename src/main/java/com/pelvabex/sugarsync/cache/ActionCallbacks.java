package com.pelvabex.sugarsync.cache;

/**
 * Partner account authentication: its state, ids, enabling and state-change callbacks.
 */
public interface ActionCallbacks
{
  void startAuthentication();
  String getPartnerAccountId();
  String getOfferId();
  void disableAccount(String a);
  void enableAccountAsync(String a);
  int getState();
  void setPolling(boolean a);
  void addListener(Callback callback);
  void removeListener(Callback callback);

  public interface Callback
  {
    public void onStateChanged();
  }
}
