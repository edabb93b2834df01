/*
 * Asks the service whether an object named fileName exists under parentPath, optionally also as a
 * folder. Callers set name and parent, may enable folder search, an account id or result
 * collection, then call check, which builds the query, opens a named cursor and becomes its
 * listener. onUpdatesAvailable either stops at the first match or, after initResults, keeps a
 * path-keyed table of results and reports only when updates are complete. Outcomes go to
 * onFileFound, onFileNotFound or onCheckFailed.
 */
package app.storage.uri;

import app.config.AppSession;
import app.config.records.ChangeEvent;
import app.config.records.FolderItem;
import app.log.Logger;
import app.net.session.AbstractMessageFilter;
import app.net.session.QueryCursor;
import app.net.session.UserAccount;
import app.datastore.model.ObjectBase;
import app.tables.ByteTable;
import app.tables.LongValue;
import app.tables.Record;
import app.tables.RecordException;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

public class FileExistenceCheck extends AbstractMessageFilter implements ExistenceCheck {

	/**
	 * Set directly or through setParentFolder, and written into each query as given.
	 */
	protected String parentPath = null;
	protected String fileName = null;
	protected String accountId = null;
	/**
	 * Value matched by the first filter of each query; defaults to filefolder.
	 */
	protected String objectType;
	protected boolean includeFolders;
	private QueryCursor query = null;
	private boolean found = false;
	private ExistenceCheckListener listener;
	/**
	 * Null unless initResults was called; when present, onUpdatesAvailable collects every result
	 * instead of stopping at the first.
	 */
	private Hashtable<String, ChangeEvent> results;

	public FileExistenceCheck(ExistenceCheckListener listener) {
		this.listener = listener;
		objectType = "filefolder";
		includeFolders = false;
	}

	private void startCheck() {
		Record query = buildQuery();
		if (query != null) {
			// The cursor name includes the file name, for example check_existing_report.pdf.
			this.query = AppSession.getInstance().getService().openCursor("check_existing_" + fileName, query);
			this.query.setListener(this);
		}
		else {
			listener.onCheckFailed(this);
		}
	}

	public void check() {
		if (fileName == null) throw new IllegalStateException("Source file name for uploading isn't set");
		startCheck();
	}
	
	protected Record buildQuery() {
		
		UserAccount user = AppSession.getInstance().getService();

		// A file name containing a single quote is replaced by a placeholder while
		// the query is built, and written back into the built conditions afterwards.
		
		boolean containsQuote = false;
		String oldFileName = null;
		// The placeholder goes into the field before buildQueries reads it, so the quote never
		// reaches the query text.
		if (fileName.contains("\'")) {
			oldFileName = fileName;
			containsQuote = true;
			this.fileName = "wrap987654321";
		}
		
		
		
		ByteTable builder = new ByteTable();
		String[] queries = buildQueries();
		try {
			
			Record result = builder.buildQuery(queries, queries.length, new LongValue(1L), 
				accountId == null ? user.getBaseUrl() : accountId);

			// Replace the placeholder in the built conditions with the real file name.
			
			if (containsQuote) {
				
				this.fileName = oldFileName;

				// The first test spec holds the file-group name condition; its value is set back
				// only if it still equals the placeholder.
				Record cond = ObjectBase.getDeepRecord(result,
					new String[] { "test_specs", "0000000000", "testop", "op_left" });
				if (cond != null) {
					String val = cond.getString("value");
					if (val != null && val.equals("wrap987654321")) {
						cond.setString("value",this.fileName);
					}
				}	
				
				// With folder search on, the second test spec holds the folder query's name
				// condition and gets the same treatment.
				if(this.includeFolders){
					cond = ObjectBase.getDeepRecord(result,
						new String[] { "test_specs", "0000000001", "testop", "op_left" });
					if (cond != null) {
						String val = cond.getString("value");
						if (val != null && val.equals("wrap987654321")) {
							cond.setString("value",this.fileName);
						}
					}
				}
		
			}
					
			
			return result;
			
		} catch (RecordException e) {
			e.printStackTrace();
			Logger.getInstance().error("Failed to create query checking file existence");
		}
		return null;
	}
	
	protected String[] buildQueries() {
		// One query, or two when folder search is on; each asks for at most one result, so a hit
		// under either root is enough.
		int size = 1;
		if (includeFolders) ++size;
		String[] queries = new String[size];
		// Filter by FileGroup first
		StringBuffer query = new StringBuffer("ScFileGroup.ScDatastoreObject");
		// -- First apply ScDatastoreObject filter
		query.append(" [vm{*}#[vn == '")
			.append(objectType)
			.append("']")
			.append("[vp == '")
			.append(parentPath)
			.append("'p]")
			.append("[rm == false (true)]")
			.append("]");
		// -- Then apply specific ScFileGroup properties
		query.append("[dn == '").append(fileName).append("']");
		// -- Close the ScFileGroup filter
		query.append("]");
		query.append("&max-results=").append(1);
		queries[0] = query.toString();
		if (includeFolders) {
			// And, optionally Folder
			query = new StringBuffer("ScFolder.ScCollection.ScDatastoreObject");
			// -- First apply ScDatastoreObject filter
			query.append(" [vm{*}#[vn == '")
				.append(objectType)
				.append("']")
				.append("[vp == '")
				.append(parentPath)
				.append("'p]")
				.append("[rm == false (true)]")
				.append("]");
			// -- Then apply the display name filter
			query.append("[dn == '").append(fileName).append("']");
			// -- Close the ScFolder filter
			query.append("]");
			query.append("&max-results=").append(1);
			queries[1] = query.toString();
		}
		return queries;
	}
	
	/**
	 * If enabled, the query also looks for a folder with the same name.
	 */
	public void enableFolderSearch() {
		includeFolders = true;
	}
	
	public void initResults() {
		results = new Hashtable<>();
	}
	
	/**
	 * Null until initResults; otherwise a new list of the table's current events, in Hashtable
	 * enumeration order.
	 */
	public ArrayList<ChangeEvent> getResults() {
		if (results != null) {
			ArrayList<ChangeEvent> list = new ArrayList<>();
			Enumeration<ChangeEvent> e = results.elements();
			while (e.hasMoreElements()) {
				list.add(e.nextElement());
			}
			return list;
		}
		else {
			return null;
		}
	}

	public void setFileName(String filename) {
		this.fileName = filename;
	}
	
	public void setParentFolder(FolderItem folder, String virtualAddress) {
		if (folder == null) {
			// With no folder, the path is "/sc/", then the user id, then virtualAddress.
			parentPath = "/sc/" + AppSession.getInstance().getService().getUserId() + virtualAddress;
		}
		else {
			parentPath = folder.getPath();
		}
	}
	
	public void setParentPath(String path) {
		this.parentPath = path;
	}


	/**
	 * When not set, the user's account base URL is used.
	 */
	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	@Override
	public void onUpdatesAvailable() {
		// In first-match mode a match already ended the check, so later updates are ignored.
		if (results == null && found) return;
		while (query.hasNext()) {
			QueryCursor.ChangeEntry entry = query.nextRecord();
			if (results != null) {
				ChangeEvent event = ChangeEvent.createRecord(entry.record);
				// Type 1 entries add or replace by path; any other type removes that path, so the
				// table follows the live result set.
				if (entry.type == 1) {
					results.put(event.getPath(), event);
				}
				else {
					results.remove(event.getPath());
				}
			}
			// The first added record that passes matches sets found; in first-match mode the
			// cursor is closed and the listener told at once.
			if (!found && entry.type == 1 && matches(entry.record)) {
				found = true;
				Record record = entry.record;
				if (results == null) {
					query.close();
					listener.onFileFound(this);
				}
			}
		}
		// Completion needs the complete flag and an empty cursor; a null listener means this point
		// was already reached. Example: collect mode with two hits reports onFileFound once here,
		// and no hits reports onFileNotFound.
		if (query.isUpdatesComplete() && !query.hasNext() && listener != null) {
			if (found) {
				if (results != null) {
					query.close();
					listener.onFileFound(this);
				}
			}
			else {
				query.close();
				listener.onFileNotFound(this);
			}
			// Cleared so a later update cannot report a second time.
			listener = null;
		}
	}

	@Override
	public void onQueryError() {
		listener.onCheckFailed(this);
	}
	
	/**
	 * Hook for subclasses to reject records; the default accepts every record, so any added entry
	 * counts as found.
	 */
	protected boolean matches(Record r){
		return true;
	}

	@Override
	public boolean accepts(Record r) {
		return true;
	}

}
