/*
 * Process-wide singleton that keeps a set of preference change listeners. notifyListeners calls
 * each registered listener with the key and new value it is given.
 */
package com.pelvabex.sugarsync;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class PreferenceManager
{
   private static PreferenceManager _instance = new PreferenceManager();

   public interface PreferenceChangeListener
   {
      void onPreferenceChange(String key, Object newValue);
   };

   /**
    * In a HashSet, a listener added twice is stored once, and the order of calls in
    * notifyListeners is not fixed.
    */
   private Set<PreferenceChangeListener> listeners = new HashSet<PreferenceManager.PreferenceChangeListener>();

   public static PreferenceManager getInstance()
   {
      return _instance;
   }

   public void addPreferenceChangeListener(PreferenceChangeListener listener)
   {
      this.listeners.add(listener);
   }

   public void removePreferenceChangeListener(PreferenceChangeListener listener)
   {
      this.listeners.remove(listener);
   }

   public void notifyListeners(String key, Object newValue)
   {
      for (Iterator<PreferenceChangeListener> i = listeners.iterator(); i.hasNext();)
      {
         PreferenceChangeListener listener = i.next();
         listener.onPreferenceChange(key, newValue);
      }
   }
}
