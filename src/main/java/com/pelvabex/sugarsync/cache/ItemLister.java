package com.pelvabex.sugarsync.cache;

import app.net.client.model.ShareInfo;

import java.util.ArrayList;

/**
 * Lists share info for an id.
 */
public interface ItemLister
{
  ArrayList<ShareInfo> list(String id);
}
