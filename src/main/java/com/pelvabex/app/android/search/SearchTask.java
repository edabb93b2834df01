/*
 * Runs a name search on a background thread, paging first through the user's own items and then
 * through received shares, and reports each hit only once its parent path is known. run parses
 * each page with SearchResultParser, which queues hits through addItem, then calls drainQueue to
 * load the queued records, with at most five loads running at once. A hit whose parent is not yet
 * resolved waits in the children list of a parent entry, which is itself queued and loaded;
 * emitItems then reports the waiting hits. The queue, counters and maps are shared by the search
 * thread and the load callbacks, so they are changed under the task's lock.
 */
package com.pelvabex.app.android.search;

import app.tables.StringValue;

import com.pelvabex.app.android.media.ResponseCodes;
import com.pelvabex.app.android.http.HttpUtil;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.impl.client.CloseableHttpClient;
import app.config.AppSession;
import com.pelvabex.app.NetworkConfig;
import app.folderlist.FolderLoader;
import app.config.records.ChangeEvent;
import app.config.records.FolderItem;
import app.log.Logger;
import app.tables.Record;
import app.tables.RecordException;
import app.net.session.NoOpResultListener;
import app.net.session.QueryCursor.ChangeEntry;

import java.io.Closeable;

import java.io.IOException;

import java.io.StringReader;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Vector;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SearchTask extends FolderLoader implements Runnable {
	
	public SearchTask(String query) {
		super(null);
		this.query = query;
		sharedPaths = new HashSet<String>();
		finished = false;
		pending = new LinkedList<SearchItem>();
		itemsByPath = new HashMap<String, SearchItem>();
	}
	
	/**
	 * Returns true for a shared folder the user does not own, and for any item whose path matches
	 * such a folder recorded by resolvePath. An item without a readable path is not a duplicate.
	 */
	public boolean isSharedDuplicate(ChangeEvent item) {
		if (item instanceof FolderItem) {
			FolderItem fi = (FolderItem)item;
			// if its a shared folder
			if (fi.isShared()) {
				return !fi.isOwner(); // check if its user shared
			}
		}
		String path = readPath(item);
		if (path != null) {
			return sharedPaths.contains(path);
		}
		return false;
	}
	
	@Override
	public void cancel() {
		// Closing the client can break off a request still running on the search thread. The field
		// is nulled so later cancel calls and the exit path in run skip the close.
		if (connection != null) {
			try {
				final Closeable closeable = connection;
				closeable.close();
			} catch (IOException e) {
				// fall through
			}
			connection = null;
		}
		notifyCompleted();
		super.cancel();
	}

	@Override
	public void unregister() {
		// Resets the hit count behind the 500-result limit and starts run on a new thread.
		resultCount = 0;
		new Thread(this).start();
	}

	@Override
	public void run() {
		String encoded;
		try {
			encoded = URLEncoder.encode(query, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Logger.getInstance().error("SearchHandler exception:", e);
			cancel();
			return;
		}
		
		SAXParserFactory factory = SAXParserFactory.newInstance();
		
		// elements are matched by local name, which a parser reports only with namespaces on
		
		factory.setNamespaceAware(true);
		SAXParser parser; 
		SearchResultParser resultParser;
		try {
			parser = factory.newSAXParser();
			// One parser and handler serve every page; startDocument clears the handler's state
			// before each parse.
			resultParser = new SearchResultParser();
		} catch (Exception e) {
			Logger.getInstance().error("SearchHandler exception:", e);
			cancel();
			return;
		}
		
		connection = HttpUtil.createHttpClient();
		String url = null;
		// Set once the received-shares URL is built, so that search runs only once, after the
		// own-item pages run out.
		boolean hasTriedShares = false;
		
		// Hits are counted while a page is parsed, but the limit is checked only after the whole
		// page, so the count can pass 500 by less than a page. With full pages of 100, the fifth
		// page reaches 500 and ends the search before shares are tried.
		int MAX_PER_PAGE = 100;
		int TOTAL_LIMIT = 500;
		
		for (;;) {
			if (url == null) {
				url = MessageFormat.format("{0}/user/{1}/items?displayName={2}&max={3}", 
						NetworkConfig.getBaseUrl(),
						Long.toString(AppSession.getUserId()),
						encoded,
						MAX_PER_PAGE);
			}
			
			HttpResponse response = ResponseCodes.executeWithRetry(connection, url, null);
			// A null response ends the search through cancel, which also reports completion.
			if (response == null) {
				cancel();
				return;
			}
			
			try {
				parser.parse(response.getEntity().getContent(), resultParser);
				url = resultParser.getNext();
				if (url!=null) {
					url = ResponseCodes.matchCurrentScheme(url);
				}
			} catch (Exception e) {
				Logger.getInstance().error("SearchHandler exception:", e);
				cancel();
				return;
			}
			
			// Starts loading this page's hits without waiting for them, so paging and record
			// loading overlap.
			drainQueue(false);
			
			if (url==null && !hasTriedShares) {
				url = MessageFormat.format("{0}/user/{1}/receivedShares/search?displayName={2}&max={3}", 
						NetworkConfig.getBaseUrl(),
						Long.toString(AppSession.getUserId()),
						encoded,
						MAX_PER_PAGE);
				hasTriedShares = true;
			}
			// single quit test for wherever we aborted search
			if (url==null || cancelled || resultCount>=TOTAL_LIMIT) {
				if (connection != null) {
					try {
						final Closeable closeable = connection;
						closeable.close();
					} catch (IOException e) {
						// fall through
					}
					connection = null;
				}
				
				// mark finished and run finish later if done
				synchronized (SearchTask.this ) {
					finished = true;
					finishIfDone();
				}
				return ;
			}
		}

	}
	
	private class SearchResultParser extends DefaultHandler {
		private String nextPage;
		private StringBuilder text;
		private boolean inItem;
		private String refValue;
		
		private String getNext() {
			return nextPage;
		}

		private void addPath(String path) {
			path = ResponseCodes.decodeId(path);
			addItem(path);
		}

		// external entities are never loaded
		@Override
		public InputSource resolveEntity(String publicId, String systemId)
				throws IOException, SAXException {
			return new InputSource(new StringReader(""));
		}

		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			super.characters(ch, start, length);
			// text gathers all character data since the last end tag and is emptied after each
			// element ends.
			text.append(ch, start, length);
		}

		@Override
		public void endElement(String uri, String localName, String name)
				throws SAXException {
			super.endElement(uri, localName, name);
			String value = null;
			// A file or collection is queued only if it had a ref and was not marked
			// presentOnServer false; with no ref, refValue stays null and nothing is added.
			if (localName.equalsIgnoreCase("collection") || localName.equalsIgnoreCase("file")) {
				if (inItem) {
					value = refValue;
				}
			} else if (localName.equalsIgnoreCase("ref")) {
				refValue = text.toString();
			} else if (localName.equalsIgnoreCase("presentOnServer")) {
				// Any text other than true, ignoring case, parses as false and drops the enclosing
				// item.
				Boolean on = Boolean.parseBoolean(text.toString());
				if (Boolean.FALSE.equals(on)) {
					inItem = false;
				}
			}
			text.setLength(0);
			if (value != null) {
				addPath(value);
			}
		}

		@Override
		public void startDocument() throws SAXException {
			super.startDocument();
			nextPage = null;
			text = new StringBuilder();
			inItem = false;
			refValue = null;
		}

		@Override
		public void startElement(String uri, String localName, String name,
				Attributes attributes) throws SAXException {
			super.startElement(uri, localName, name, attributes);
			if (localName.equalsIgnoreCase("items")) {
				nextPage = attributes.getValue("", "next");
			} else if (localName.equalsIgnoreCase("file") || localName.equalsIgnoreCase("collection")) {
				inItem = true;
				refValue = null;
			}
		}
	}
	
	/**
	 * One queue entry: either a hit from addItem (isFolder true) or a parent entry made during
	 * path lookup (isFolder false), whose children hold the entries waiting for its path.
	 */
	public static class SearchItem extends ChangeEntry {
		String path;
		String parentPath;
		boolean isFolder;
		boolean done;
		ArrayList<SearchItem> children;
		public SearchItem() {
			type = 1;
		}
		/**
		 * Returns null until the record is loaded, or if its dn field cannot be read.
		 */
		public String getName() {
			// data not yet loaded
			try {
				final Record record = this.record;
				if (record != null) {
					return record.getString("dn");
				}
			} catch (RecordException e) {
			}
			return null;
		}
		public String getParentPath() {
			return parentPath;
		}
	}
	
	private String query;
	private CloseableHttpClient connection;
	private int activeRequests;
	private int resultCount;
	private final HashSet<String> sharedPaths;
	private boolean finished;
	private LinkedList<SearchItem> pending;
	private HashMap<String, SearchItem> itemsByPath;
	
	/**
	 * Finishes the search once parsing is done and no items are queued.
	 */
	private synchronized void finishIfDone() {
		// Cancel reports completion itself, so completion here requires that the task was not
		// cancelled.
		if (finished && pending.size()==0 && activeRequests==0 && !cancelled) {
			notifyCompleted();
		}
	}

	/**
	 * Loads the next queued item and continues with the queue while the request limit allows.
	 */
	private synchronized void drainQueue(boolean considerActiveRequests) {
		// Callbacks pass true because their own load has just ended, which frees a slot for the
		// next item.
		if (considerActiveRequests) {
			activeRequests--;
		}
		
		boolean loadNext=false;
		boolean done=false;
		
		if (activeRequests<5) {
			if (pending.size()>0 && !cancelled) {
				final SearchItem item = pending.pollFirst();
				activeRequests++;
				// If slots and queued items remain, the call at the end recurses to start another
				// load, so one call can fill all five slots.
				loadNext = activeRequests<5 && pending.size()>0;
				AppSession.getInstance().getService().loadQuery(item.path, new NoOpResultListener() {
					
					@Override
					public void onObjectLoaded(Record record) {
						item.record = record;
						StringBuffer fullPath = new StringBuffer();
						// Example: a record resolving to "root" gets parentPath "root:". A null
						// result leaves the parent folder path in fullPath, and the hit waits on
						// that parent's entry.
						String path = resolvePath(record, fullPath);
						// A null result means the item needs its parent'HttpResponse name, so the parent
						// entry is found or created and put at the front of the queue.
						if (path==null) {
							synchronized(SearchTask.this) {
								SearchItem probablyParentItem = itemsByPath.get(fullPath.toString());
								if (probablyParentItem == null) {
									probablyParentItem = new SearchItem();
									probablyParentItem.path = fullPath.toString();
									probablyParentItem.children = new ArrayList<SearchItem>();
									itemsByPath.put(probablyParentItem.path, probablyParentItem);
									// Queuing the parent at the front loads it before the
									// remaining hits, so the waiting hits are released sooner.
									pending.addFirst(probablyParentItem);
								}
								// deleted or invalid
								if (probablyParentItem.done) {
									markDone(item);
								} else if (probablyParentItem.parentPath!=null) {
									// The parent is already resolved: with parentPath "root:" and
									// name "Music", this becomes "root:/Music".
									item.parentPath = probablyParentItem.parentPath+"/"+probablyParentItem.getName();
									emitItems(item,null);
								} else {
									probablyParentItem.children.add(item);
								}
							}
						} else {
							if (path.equals("invalid")) {
								markDone(item);
							} else {
								item.parentPath = path+":";
								emitItems(item,null);
							}
						}
						drainQueue(true);
					}
					
					@Override
					public void onFailure(long errorCode) {
						// A failed load counts as done; for a parent entry, this also drops every
						// entry waiting on it.
						markDone(item);
						drainQueue(true);
					}
				});
				
			} else if (activeRequests==0) {
				// queue is empty and all requests have returned
				done = true;
			}
		}
		if (done) {
			finishIfDone();
		} else if (loadNext) {
			drainQueue(false);
		}
	}

	/**
	 * Returns "root", "shared", "invalid" or "protected" for items that need no parent lookup;
	 * otherwise appends the item's path to pathBuf and returns null.
	 */
	private String resolvePath(Record record, StringBuffer pathBuf) {
		// Root folders give "root" and shared folders give "shared", owned or not; other
		// workspaces fall through to the parent lookup. If no parent path can be read, null is
		// returned with pathBuf left empty.
		String result = null;
		ChangeEvent ce = ChangeEvent.createRecord(record);
		if (ce.isContainer()) {
			if (ce.isRootFolder() || ce.isWorkspace()) {
				if (ce.isRootFolder()) {
					result = "root";
				}
			} else {
				FolderItem fi = (FolderItem)ce;
				if (fi.isShared()) {
					if (!fi.isOwner()) {
						sharedPaths.add(fi.getPath());
					}
					result = "shared";
				}
			}
		}
		if (result==null) {
			String resolved = null;
			try {
				resolved = ce.getItem().getParentFolderPath();
			} catch (RecordException e) {
				Logger.getInstance().error("SearchHandler exception:", e);
			}
			if (resolved!=null) {
				if (resolved.endsWith("/30")) {
					result = "invalid"; 
				} else if (resolved.endsWith("/32")) {
					result = "protected"; 
				} else {
					pathBuf.append(resolved);
				}
			}
		}
		return result;
	}

	/**
	 * Returns the item'HttpResponse path, or null if it is unknown.
	 */
	private String readPath(ChangeEvent item) {
		try {
			StringValue path = item.getItem().getPath();
			if (path!=null) {
				return path.toString();
			}
		} catch (RecordException e) {
			Logger.getInstance().error("SearchHandler exception:", e);
		}
		return null;
	}

	/**
	 * Queues a search result for loading.
	 */
	synchronized private void addItem(String path) {
		// Every parsed hit counts toward the limit in run, whether or not it is later emitted.
		resultCount++;
		SearchItem item = new SearchItem();
		item.isFolder = true;
		item.path=path;
		pending.add(item);
	}
	
	/**
	 * Marks the item and everything waiting on it as done.
	 */
	synchronized private void markDone(SearchItem item) {
		item.done = true;
		// Hits carry no children list, so only parent entries recurse. The list is dropped so that
		// later hits on this entry see done instead.
		if (!item.isFolder) {
			for (SearchItem child : item.children) {
				markDone(child);
			}
			item.children = null;
		}
	}

	private void emitItems(SearchItem item, Vector<SearchItem> vector) {
		// A null vector marks the top-level call, which gathers every released hit and reports
		// them in one notifyLoaded; recursive calls add to the caller's vector.
		boolean emit = vector==null;
		if (vector==null){
			vector = new Vector<SearchItem>();
		}

		boolean isFolder = item.isFolder;
		if (isFolder) {
			vector.add(item);
		} else {
			synchronized (SearchTask.this) {
				for (SearchItem child : item.children) {
					// Each child's parent path is this entry's path plus its name, so a chain of
					// parent entries resolves top-down in one call.
					child.parentPath = item.parentPath+"/"+item.getName();
					if (child.isFolder) {
						vector.add(child);
					} else {
						emitItems(child,vector);
					}
				}
				// Later hits on this entry take the resolved-parent branch in the load callback
				// instead.
				item.children = null;
			}
		}
		// Once cancelled, nothing is reported, although the items still receive their paths.
		if (emit && !cancelled) {
			notifyLoaded(vector);
		}
	}
	
}
