/*
 * Callbacks a FolderLoader fires: entry batches, failure and completion.
 */
package app.folderlist;

import app.net.session.QueryCursor;

import java.util.Vector;

public interface EventListener {
	public void onLoaded(Vector<QueryCursor.ChangeEntry> list);
	public void onFailed();
	public void onCompleted();
}
