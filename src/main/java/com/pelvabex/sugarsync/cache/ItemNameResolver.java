package com.pelvabex.sugarsync.cache;

import app.config.records.Contact;
import app.net.client.model.Item;

/**
 * Gives display names for items and looks up contacts by uid.
 */
public interface ItemNameResolver
{
  String getName(Item item);
  Contact lookupItem(String uid);
}
