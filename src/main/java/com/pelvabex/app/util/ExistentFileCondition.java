package com.pelvabex.app.util;

import com.pelvabex.app.SessionManager;
import com.pelvabex.app.recordwrapper.BBFolderRecord;
import com.pelvabex.app.recordwrapper.BBRecord;
import com.pelvabex.datastore.recordwrapper.ThreadSafeRecord;
import com.pelvabex.log.Logger;
import com.pelvabex.net.AbstractCursorResultsListener;
import com.pelvabex.net.Cursor;
import com.pelvabex.net.Session;
import com.pelvabex.record.QueryParser;
import com.pelvabex.record.Record;
import com.pelvabex.record.RecordException;
import com.pelvabex.record.UnsignedLong;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * The utility to check existent file with the same name
 * 
 */
public class ExistentFileCondition extends AbstractCursorResultsListener implements AsynchronousCondition
{
	/** Records returned by the query when content collecting is enabled,
	 *  keyed by record path; {@code null} when collecting is disabled. */
	private Hashtable<String, BBRecord> content;
	
	/** Path of the folder in which a file is checked for existence. */
	protected String targetFolder = null;
	
	/** The name of file which existance condition will be checked */
	protected String fileName = null;
	
	/** Path used as the working directory of the query instead of the session's one, if set */
	protected String userPath = null;
	
	/** Query cursor for checking file existence in background */
	private Cursor cursor = null;
	
	/** If file has been founded already */
	private boolean fileFounded = false;
	
	/** The record which corresponds to existing file */
	private Record fileGroup = null;
	
	/** Asynchronous listener for checking file existence */
	private Listener listener;
	
	/** Name of file group membership including search for existing file and uploading new one */
	protected String membershipName;

	/** If folders should be also checked for existence.
	 *  If it is checked then a folder with the same membership, parent path
	 *  and name as {@code fileName} also matches.
	 */
	protected boolean checkFolders;
	
	/** Constructs a new instance for checking file existence
	 *  using default membership name &quot;filefolder&quot;
	 * @param listener asynchronous listener for checking file existence
	 */
	public ExistentFileCondition(AsynchronousCondition.Listener listener)
	{
		this.listener = listener;
		membershipName = "filefolder";
		checkFolders = false;
	}
	
	/** Sets a name of file uploaded to the server
	 * @param fileName the name to set
	 */
	public void setFileName(String fileName)
	{
		this.fileName = fileName;
	}
	
	/** Turn on checking folders for their existence too */
	public void enableCheckingFolders()
	{
		checkFolders = true;
	}
	
	/** @return the name of file uploaded to the server */
	public String getFileName()
	{
		return fileName;
	}
	
	/** @param f the folder where uploaded file will be located; if {@code null},
	 *  	the current user's root folder with {@code folderFromRoot} appended is used
	 *  @param folderFromRoot sub-folder of current user's root folder
	 */
	public void setTargetDirectory(BBFolderRecord f, String folderFromRoot)
	{
		if (f == null)
			this.targetFolder = "/sc/"
					+ SessionManager.getInstance().getSession().getUserId()
					+ folderFromRoot;
		else
			targetFolder = f.getPath();
	}
	
	/** @param folderPath - folder path to set as {@linkplain #targetFolder} */
	public void setTargetDirectory(String folderPath)
	{
		targetFolder = folderPath;
	}
	
	public String getTargetDirectory()
	{
		return targetFolder;
	}
	
	/** @param membershipName the membershipName to set
	 */
	public void setMembershipName(String membershipName)
	{
		this.membershipName = membershipName;
	}
	
	/** @return the name of file group membership; it is used in {@linkplain #createSpecs()} */
	public String getMembershipName()
	{
		return membershipName;
	}
	
	/** @return the existing file group record found */
	public Record getExistingFileGroup() throws IllegalStateException
	{
		// Valid only after a matching record arrived; before that, or after onConditionFailed,
		// this throws.
		if (fileFounded) return fileGroup;
		throw new IllegalStateException("File with the same name isn't founded yet");
	}

	@Override
	public void check() throws IllegalStateException
	{
		// Must be called after setFileName; targetFolder and membershipName are put into the spec
		// as they are, so a null targetFolder becomes the text "null".
		if (fileName == null)
		{
			throw new IllegalStateException("Source file name for uploading isn't set");
		}
		checkFileExists();
	}

	/** turn on collecting all records returned by the query */
	public void enableContentCollecting()
	{
		// Calling this again discards anything collected so far; it should be called before
		// check() so that no updates are missed.
		content = new Hashtable<String, BBRecord>();
	}
	
	/** @return a list of all records from a query including folders  */
	public ArrayList<BBRecord> getCollectedContent()
	{
		ArrayList<BBRecord> list;
		if (content != null)
		{
			list = new ArrayList<BBRecord>();
			// Returns a new list that is a snapshot of the map values, in hash order.
			for (BBRecord rec: content.values()) list.add(rec);
		}
		else
			list = null;
		return list;
	}
	
	/** Builds the query checking existence of file with the same name and group;
	 *  override this and {@linkplain #fileValid(Record)} to add condition for existance
	 * @return the query record, or {@code null} if it can't be created
	 */
	protected Record createQuery()
	{
		Session session = SessionManager.getInstance().getSession();
		String wrapName = null;
		// createQuery temporarily changes fileName, so it must not run concurrently with other
		// reads of fileName.
		if (fileName.contains("'"))
		{
			// file name contains single quote (apostrophe) which would break
			// the quoted spec string; save the file name to use again in query
			wrapName = fileName;
			// The placeholder contains no quote, so the spec strings stay parseable; the real name
			// is written back into the query record below, so matching uses the actual name.
			fileName = "wrap987654321";			// replace it with fake string
		}
		QueryParser parser = new QueryParser();
		String[] queries = createSpecs();
		try
		{
			Record q = parser.createQuery(queries,
					queries.length,
					new UnsignedLong(1L), userPath == null? session.getWorkingDirectory() : userPath);
			// if file name contains single quotes we must replace the
			// operation constant with the file name in the query record
			if (wrapName != null)
			{
				// restore file name
				fileName = wrapName;
				// replace the wrapper in the query
				Record op_left = ThreadSafeRecord.getDeepRecord(q, new String[]
						{ "test_specs", "0000000000", "testop", "op_left" });
				if (op_left != null)
				{
					String val = op_left.getStringValue("value");
					// Only overwrite when the parser placed the placeholder exactly here; if the
					// record layout differs, the query keeps the placeholder and the real name is
					// still restored in fileName.
					if (val != null && val.equals("wrap987654321"))
					{
						op_left.setValue("value", fileName);
					}
				}
				// if checking folders are also enabled
				if (checkFolders)
				{
					// repeat the same replace attempt for folder spec
					op_left = ThreadSafeRecord.getDeepRecord(q, new String[]
							{ "test_specs", "0000000001", "testop", "op_left" });
					if (op_left != null)
					{
						String val = op_left.getStringValue("value");
						if (val != null && val.equals("wrap987654321"))
						{
							op_left.setValue("value", fileName);
						}
					}
				}
			}
			return q;
		}
		catch (RecordException e)
		{
			e.printStackTrace();
			Logger.getInstance().error("Failed to create query checking file existence");
			// A null result makes checkFileExists report onError instead of starting the query.
			return null;
		}
	}
	
	/** Override this to add specs to select by path and name;
	 * a folder spec is added as the second one if checking folders is enabled
	 * @return array of strings for specs contained in the query */
	protected String[] createSpecs()
	{
		// The folder spec is always the second entry, matching the "0000000001" test spec patched
		// in createQuery().
		String[] queries = new String[checkFolders ? 2: 1];
		queries[0] = "ScFileGroup.ScDatastoreObject "
				+ "[vm{*}#[vn == '"
				+ membershipName + "'][vp == '"
				+ targetFolder
				+ "'p][rm == false (true)]][dn == '"
				+ fileName + "']]&max-results=1";
		if (checkFolders)
		{
			queries[1] = "ScFolder.ScCollection.ScDatastoreObject "
					+ "[vm{*}#[vn == '"
					+ membershipName + "'][vp == '"
					+ targetFolder
					+ "'p][rm == false (true)]][dn == '"
					+ fileName + "']]&max-results=1";
		}
		return queries;
		
	}
	
	/** check existing file in the target folder; then {@linkplain #fileGroup} will
	 *  be set to the matching file group record, if found
	 */
	private void checkFileExists()
	{
		Record query = createQuery();
		if (query != null)
		{
			cursor = SessionManager.getInstance()
				.getSession().executeQuery("check_existing_"+fileName, query);
			cursor.setResultsListener(this);
		}
		else
		{
			// we may face problem such as invalid file name, when we can't create
			// query so we must signal about the error to listener
			// although it may not expect error happens here yet
			listener.onError(this);
		}
	}
	
	@Override
	public void error()
	{
		listener.onError(this);
	}
	
	@Override
	public void updatesAvailable()
	{
		// we must avoid this code if both a file
		// is found already and no content to collect
		if (content != null || !fileFounded)
		{	
			while (cursor.hasMoreRecords())
			{
				Cursor.CursorEntry cr = cursor.getNextRecord();
				if (content != null)
				{
					BBRecord rec = BBRecord.getWrapperForRecord(cr.record);
					// Type 1 entries are added records; any other type removes the record from the
					// collected content by path, keeping the map in step with the server.
					if (cr.type == 1)
					{
						content.put(rec.getPath(), rec);
					}
					else
						content.remove(rec.getPath());
				}
				// Only the first valid added record is kept; later matches still go into the
				// collected content but never replace fileGroup.
				if (!fileFounded && cr.type == 1
					&& fileValid(cr.record))
				{
					fileFounded = true;
					fileGroup = cr.record;
					// if content is not collected we 
					// don't need to wait until query's over
					if (content == null)
					{
						cursor.close();
						listener.onConditionPassed(this);
					}
				}
			}
			// The listener null test keeps the final notification from being sent twice when
			// updates arrive after completion.
			if (cursor.updatesComplete() && !cursor.hasMoreRecords() && listener != null)
			{
				// check if all records have been selected so checking can become over,
				if (fileFounded)
				{
					// Without collecting, onConditionPassed was already called when the match was
					// seen.
					if (content != null)
					{
						cursor.close();
						listener.onConditionPassed(this);
					}
				}
				else
				{
					// otherwise it does mean that there are no records
					cursor.close();
					listener.onConditionFailed(this);
				}
				// the listener is notified only once
				listener = null;
			}
		}
	}
	
	/** Override this method to write condition for valid file (it may check path, group, etc.)
	 * @param rec the record corresponding to a file to check */
	protected boolean fileValid(Record rec)
	{
		return true;
	}

	@Override
	public boolean acceptCursorEntry(Record record) {
		return true;
	}

	public void setUserPath(String userPath) {
		this.userPath = userPath;
	}
	
}
