/*
 * Gets a name for a change-event item and finds contacts by uid.
 */
package com.pelvabex.sugarsync.cache;

import app.config.records.Contact;
import app.config.records.ChangeEvent;

public interface ItemNameResolver
{
  String getName(ChangeEvent item);
  Contact findContact(String uid);
}
