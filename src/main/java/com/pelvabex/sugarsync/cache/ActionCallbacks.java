package com.pelvabex.sugarsync.cache;

/**
 * Holds a title, message, result code and done callbacks.
 */
public interface ActionCallbacks
{
  void clear();
  String getTitle();
  String getMessage();
  void setTitle(String a);
  void setMessage(String a);
  int getResultCode();
  void setEnabled(boolean a);
  void addCallback(Callback callback);
  void removeCallback(Callback callback);

  public interface Callback
  {
    public void onDone();
  }
}
