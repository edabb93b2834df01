package com.pelvabex.app.android.handler;

import com.pelvabex.app.NetworkConfig;
import com.pelvabex.app.SessionManager;
import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.util.PlatformAPIUtil;
import com.pelvabex.app.android.util.http.HTTPUtil;
import com.pelvabex.app.handler.SugarSyncListViewHandler;
import com.pelvabex.app.recordwrapper.BBFolderRecord;
import com.pelvabex.app.recordwrapper.BBRecord;
import com.pelvabex.datastore.recordwrapper.RefVectorMembershipRecord;
import com.pelvabex.log.Logger;
import com.pelvabex.net.BasicVolumeListener;
import com.pelvabex.net.Cursor;
import com.pelvabex.record.Path;
import com.pelvabex.record.Record;
import com.pelvabex.record.RecordException;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.message.BasicHeader;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * a special handler that support search using REST API
 * 
 *
 */

public class SearchHandler extends SugarSyncListViewHandler implements Runnable {
	
	/** The maximum number of results. */
	private static final int MAX_RESULTS = 500;
	
	/** The number of results requested in one turn. */
	private static final int RESULTS_IN_ONE_TURN = 100;
	
	/** The items search request template. */
	private static final String REQUEST_TEMPLATE = "{0}/user/{1}/items?displayName={2}&max={3}";
	
	/** The received shares search request template. */
	private static final String REQUEST_SHARE_TEMPLATE = "{0}/user/{1}/receivedShares/search?displayName={2}&max={3}";
	
	/** The sharing type of a hierarchy still being resolved. */
	private static final int IN_PROGRESS_TYPE = 1;
	
	/** The read only sharing type. */
	private static final int READ_ONLY_TYPE = 2;
	
	/** The edit sharing type. */
	private static final int EDIT_TYPE = 3;
	
	/** The result count. */
	private int resultCount;
	
	/** The name. */
	private String name;
	
	/** The shared types. */
	private Hashtable<Path, Integer> sharedTypes;
	
	/** The complete xml query. */
	private boolean completeXMLQuery;
	
	/** The unhandled dsis. */
	private int unhandledDSIS;
	
	/** The updates. */
	private Vector<Cursor.CursorEntry> updates;
	
	/** The update entry. */
	private Cursor.CursorEntry updateEntry;

	public SearchHandler(String name) {
		super (null);
		this.name = name;
		sharedTypes = new Hashtable<Path, Integer>();
		completeXMLQuery = false;
		unhandledDSIS = 0;
		
		updateEntry = new Cursor.CursorEntry();
		// Type 1 marks each result as an update. One entry and one vector are reused: handleResult
		// swaps in the record while holding the handler lock.
		updateEntry.type = 1;
		updates = new Vector<Cursor.CursorEntry>();
		updates.add(updateEntry);
	}
	
	@Override
	public void startQueryOnValidSession() {
		resultCount = 0;
		// The HTTP search and XML parsing run on their own thread, not on the caller's.
		final Thread workThread = new Thread(this);
		workThread.start();
	}
	
	/**
	 * We will need to find out if the BBRecord is shared with edit permission.
	 * Uses the sharing types cached for the parent during the search.
	 *
	 * @param rec the rec
	 * @return true, if is shared with edit permission
	 */
	public boolean isSharedWithEditPermission(BBRecord rec) {
		boolean editable = false;
		
		if (rec instanceof BBFolderRecord && (((BBFolderRecord)rec).isShared())) {
			editable = !((BBFolderRecord)rec).isShareReadOnly();
		} else {
			
			Path parent = getParentPath(rec);
			if (parent != null) {
				Integer type = sharedTypes.get(parent);
				// Parents with no cached type, or a hierarchy still in progress, count as not
				// editable.
				editable = type != null && type == EDIT_TYPE;
			}
		}
		
		return editable;
	}

	/**
	 *  Completes the query before reporting the error.
	 */
	@Override
	protected void fireQueryError() {
		// The query is completed before the error is reported.
		fireQueryCompleted();
		super.fireQueryError();
	}

	@Override
	public void run() {
		// encode the name
		String displayName;
		try {
			displayName = URLEncoder.encode(name, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Logger.getInstance().error("SearchHandler exception:", e);
			fireQueryError();
			return;
		}
		
		String nextIter = null;
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// elements are matched by local name, which a parser reports only with namespaces on
		factory.setNamespaceAware(true);
		SAXParser parser;
		SearchXmlHandler handler;
		boolean handlingShare = false;

		try {
			parser = factory.newSAXParser();
			handler = new SearchXmlHandler();

		} catch (Exception e) {
			Logger.getInstance().error("SearchHandler exception:", e);
			fireQueryError();
			return;
		}
		
		while(true) {
			String getURL;
			if (nextIter == null) {
				getURL =  MessageFormat.format(REQUEST_TEMPLATE, 
						new Object[] {
							NetworkConfig.getApiSite(), 
							Long.toString(SessionManager.getUserId()), 
							displayName,
							RESULTS_IN_ONE_TURN});
			} else {
				getURL = nextIter;
			}
			
			boolean valid = true;
			HttpResponse response = null;
			int serverBusyErrors = 0;
			
			// Each page gets two attempts; a 401 resets and requests the auth token, then retries.
			// A 503 waits 2 seconds and, for the first 5 times, does not use up an attempt. So one
			// page can take up to 7 requests.
			for(int i=0; i<2; i++) {
				Header[] headers = new Header[] {
						new BasicHeader("Authorization", AndroidApp.getInstance().getAuthToken()),
						new BasicHeader("X-SugarSync-API-Version", "1.5")};
				response = HTTPUtil.getHTTPResponse(getURL, headers);
				if (response == null) {
					valid = false;
					continue;
				}
				int code = response.getStatusLine().getStatusCode();
				if (code == 401) {	// not authorized
					Logger.getInstance().debug("SearchHandler: reauth");
					PlatformAPIUtil.resetAuthToken();
					PlatformAPIUtil.requestAuthToken();
					valid = false;
					continue;
				}
				if (code == 503) {
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
					}
					if (serverBusyErrors < 5) {
						serverBusyErrors++;
						i--;
					}
					valid = false;
					continue;
				}
				if (!PlatformAPIUtil.isHTTPSuccessCode(code)) {
					Logger.getInstance().error("SearchHandler: invalid http status code = "+code);
					valid = false;
					continue;
				}
				valid = true;
				break;
			}
			// valid reflects only the last attempt. If both attempts fail, the whole search
			// reports an error.
			if(valid) {
				try {
					parser.parse(response.getEntity().getContent(), handler);
					nextIter = handler.getNextURL();
					if( nextIter != null) {
						nextIter = PlatformAPIUtil.fixPlatformUrl(nextIter);
					}
				} catch (Exception e) {
					Logger.getInstance().error("SearchHandler exception:", e);
					fireQueryError();
					return;
				}
				// Once the item pages run out, the search switches once to received shares.
				// handlingShare keeps it from restarting after those pages run out too.
				if (nextIter == null && !handlingShare) {
					nextIter = MessageFormat.format(REQUEST_SHARE_TEMPLATE, 
							new Object[] {
								NetworkConfig.getApiSite(), 
								Long.toString(SessionManager.getUserId()), 
								displayName,
								RESULTS_IN_ONE_TURN});
					handlingShare = true;
				}
				// The result cap is checked only between pages, so the count can pass it. For
				// example, 499 results plus a full page of 100 gives 599.
				if (nextIter == null || cursorClosed || resultCount >= MAX_RESULTS) {
					// This runs under the handler lock so the completion check cannot interleave
					// with handleResult on the listener threads.
					synchronized (this) {
						completeXMLQuery = true;
						checkComplete();
					}
					break;
				}
			} else {
				fireQueryError();
				return;
			}
		}
	}
	
	/**
	 * Check complete.
	 */
	private synchronized void checkComplete() {
		// The query completes only when every page has been parsed and every requested object has
		// been answered.
		if (completeXMLQuery && unhandledDSIS == 0) {
			fireQueryCompleted();
		}
	}
	
	/**
	 * Handle dsid.
	 *
	 * @param dsid the dsid
	 */
	private synchronized void handleDsid(String dsid) {
		// Every dsid requested raises the pending count. handleResult lowers it once per listener,
		// whether the fetch succeeded or failed.
		unhandledDSIS++;
		resultCount++;
		DSIDListener listener = new DSIDListener(dsid);
		SessionManager.getInstance().getSession().requestObject(dsid, listener);
	}
	
	private synchronized void handleResult(Record rec) {
		unhandledDSIS--;
		// A null record (from a failed fetch) still counts as handled, but nothing is shown for
		// it. After the cursor is closed, no more updates are sent.
		if (rec != null && !cursorClosed) {
			updateEntry.record = rec;
			fireQueryUpdated(updates);
		}
		checkComplete();
	}
	
	/**
	 * Get dir dsid up from a given record (filesystem wrapper).
	 *
	 * @param rec the rec
	 * @return the parent path
	 */
	private Path getParentPath(BBRecord rec) {
		try {
			RefVectorMembershipRecord vm = rec.getDatastoreObject().getFileFolderRfm();
			if(vm != null) {
				return vm.getVMPath();
			}
		} catch(RecordException e) {
			Logger.getInstance().error("SearchHandler exception:", e);
		}
		return null;

	}

	/**
	 * Fetches one search result and, for items outside the working directory,
	 * walks up its hierarchy to find out the sharing type.
	 *
	 */
	private class DSIDListener extends BasicVolumeListener {
		
		/** The hierarcy. */
		private ArrayList<Path> hierarcy;
		
		/** The check sharing. */
		private boolean checkSharing;
		
		/** The result. */
		private Record result;

		/**
		 * Instantiates a new DSID listener.
		 *
		 * @param dsid the dsid
		 */
		public DSIDListener(String dsid) {
			// Items under the working directory are the user's own. Only other items go through
			// the walk up the hierarchy to find their sharing type.
			checkSharing = !dsid.startsWith(SessionManager.getWorkingDirectory());
			result = null;
			hierarcy = null;
		}

		/* (non-Javadoc)
		 * @see com.pelvabex.net.BasicVolumeListener#sendGetObjectResponse(com.pelvabex.record.Record)
		 */
		@Override
		public void sendGetObjectResponse(Record record) {

			if(checkSharing) {
				// check if item is shared with us
				BBRecord rec = BBRecord.getWrapperForRecord(record);
				if(hierarcy == null) {							// first iteration run over the hierarcy
					if(rec instanceof BBFolderRecord && ((BBFolderRecord)rec).isShared()) {
						// item itself is shared directly
						handleResult(record);
						return;
					}
					Path parent = getParentPath(rec);
					if(parent == null) {
						handleResult(record);
						return;
					}
					// The parent is marked in progress while holding the lock. A concurrent result
					// under the same parent then finds a type and reports right away instead of
					// starting a second walk.
					synchronized(sharedTypes) {  			// in case not belongs to a shared hierarchy we would continue requesting objects
						Integer type = sharedTypes.get(parent);
						if(type != null) {
							handleResult(record);
							return;
						}
						hierarcy = new ArrayList<Path>();
						hierarcy.add(parent);
						sharedTypes.put(parent, IN_PROGRESS_TYPE);
						result = record;
						SessionManager.getInstance().getSession().requestObject(parent.toString(), this);
					}
				} else {
					// Reaching a shared folder ends the walk. Every path visited gets that
					// folder's permission.
					if(rec instanceof BBFolderRecord && ((BBFolderRecord)rec).isShared()) {
						// the reached the root of a shared hierarchy (BBRecord is acually a folder record in our case).
						if( ((BBFolderRecord)rec).isShareReadOnly()) {
							fillResults(READ_ONLY_TYPE);
						} else {
							fillResults(EDIT_TYPE);
						}
						return;
					}
					Path parent = getParentPath(rec);
					if(parent == null) {
						// we moved up one directory, but there is
						// no parent. it means that someone opened share root,
						// but there is no actual share. this should never happen
						fillResults(READ_ONLY_TYPE);
						return;
					}
					// Each parent visited is recorded so fillResults can set its final type.
					hierarcy.add(parent);
					sharedTypes.put(parent, IN_PROGRESS_TYPE);
					SessionManager.getInstance().getSession().requestObject(parent.toString(), this);
				}
			} else {
				handleResult(record);
			}
		}

		/**
		 * Mark all the dirs in the hierarhy with sharing mode.
		 *
		 * @param type the type
		 */
		private void fillResults(int type) {
			synchronized(sharedTypes) {
				for(Path p : hierarcy) {
					sharedTypes.put(p, type);
				}
			}
			handleResult(result);
		}

		/* (non-Javadoc)
		 * @see com.pelvabex.net.BasicVolumeListener#sendError(long)
		 */
		@Override
		public void sendError(long errorCode) {
			Logger.getInstance().error("SearchHandler fail to get object, error ="+errorCode);
			handleResult(null);
		}
	}

	/**
	 * SAX handler used for parsing the search results xml.
	 *
	 */
	private class SearchXmlHandler extends DefaultHandler {

		/** The Constant ITEMS. */
		private static final String ITEMS = "items";
		
		/** The Constant NEXT. */
		private static final String NEXT = "next";
		
		/** The Constant REF. */
		private static final String REF = "ref";
		
		/** The Constant COLLECTION. */
		private static final String COLLECTION = "collection";
		
		/** The Constant FILE. */
		private static final String FILE = "file";
		
		/** The Constant PRESENT_ON_SERVER. */
		private static final String PRESENT_ON_SERVER = "presentOnServer";
		
		/** The next url. */
		private String nextURL;
		
		/** The current ref. */
		private String currentRef;
		
		/** The builder. */
		private StringBuilder builder;
		
		/** The valid ref. */
		private boolean validRef;

		/**
		 * Gets the next url.
		 *
		 * @return the next url
		 */
		public String getNextURL() {
			return nextURL;
		}

		/**
		 * External entities are never loaded.
		 */
		@Override
		public InputSource resolveEntity(String publicId, String systemId) throws IOException, SAXException {
			// External entities resolve to empty input, so the parser never fetches them.
			return new InputSource(new StringReader(""));
		}

		/* (non-Javadoc)
		 * @see org.xml.sax.helpers.DefaultHandler#characters(char[], int, int)
		 */
		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			super.characters(ch, start, length);
			builder.append(ch, start, length);
		}

		/* (non-Javadoc)
		 * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
		 */
		@Override
		public void endElement(String uri, String localName, String name) throws SAXException {
			super.endElement(uri, localName, name);
			String url = null;

			// A file or collection is reported when its element closes, and only if
			// presentOnServer was not false inside it.
			if(localName.equalsIgnoreCase(COLLECTION) || localName.equalsIgnoreCase(FILE)) {
				if (validRef) {
					url = currentRef;
				}
			} else if (localName.equalsIgnoreCase(REF)) {
				currentRef = builder.toString();
			} else if (localName.equalsIgnoreCase(PRESENT_ON_SERVER)) {
				Boolean present = Boolean.parseBoolean(builder.toString());
				if (present.equals(Boolean.FALSE)) {
					validRef = false;
				}
			}
			// Text is collected per element, so the buffer is cleared after every end tag.
			builder.setLength(0);
			if (url != null) {
				handlePath(url);
			}
		}

		/**
		 * Extract the dsid, and call the handleDsid to continue looking
		 * hierarhcy for extracting the BBRecord.
		 *
		 * @param path the path
		 */
		private void handlePath(String path) {
			handleDsid(PlatformAPIUtil.getDSIDFromURL(path));
		}

		/* (non-Javadoc)
		 * @see org.xml.sax.helpers.DefaultHandler#startDocument()
		 */
		@Override
		public void startDocument() throws SAXException {
			super.startDocument();
			nextURL = null;
			builder = new StringBuilder();
			validRef = false;
			currentRef = null;
		}

		/* (non-Javadoc)
		 * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
		 */
		@Override
		public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
			super.startElement(uri, localName, name, attributes);

			if(localName.equalsIgnoreCase(ITEMS)) {
				// The next-page URL comes from the items element; it is null when there are no
				// more pages.
				nextURL = attributes.getValue("", NEXT);
			} else if(localName.equalsIgnoreCase(FILE) || localName.equalsIgnoreCase(COLLECTION)) {
				// Each file or collection starts out valid with no ref until its child elements
				// are read.
				validRef = true;
				currentRef = null;
			}
		}
	}
}
