/*
 * Backs a ListView with records kept sorted by compare, which uses the custom comparator when one
 * is set and the records' natural order otherwise. Adds, removes and updates from any thread are
 * queued in updates and applied in one batch on the UI thread by notifyDataChanged and
 * updateDataSet, which also keep relations mapping each record's path to the stored record. While
 * a filter is set, allRecords holds every record and records holds only those passing it, and
 * setFilter swaps the two vectors. Row views come from the PagedAdapterListener, which is also
 * told before each record is inserted and after each batch.
 */
package com.pelvabex.app.android.handler;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.util.AndroidExtensionUtil;
import com.pelvabex.app.recordwrapper.BBCustomNonDSRecord;
import com.pelvabex.app.recordwrapper.BBFileRecord;
import com.pelvabex.app.recordwrapper.BBImageFileRecord;
import com.pelvabex.app.recordwrapper.BBRecord;
import com.pelvabex.framework.PlatformUtilFactory;

import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Class implements data provider for Android ListView with on-demand
 * data change processing.
 * Accept the list of record wrappers which is maintained as ordered vector
 * Records could be added or removed. Class notifies UI only when needed.
 * In order to add custom data type user have to override getView method:
 * 
 *   public View getView(int position, View convertView, ViewGroup parent) {
       View res;
       BBRecord rec = (BBRecord)getItem(position);
       if (rec != null) {
           res = ....;
       } else {
           res = .....;
       }
       return res;
   }
   @see android.widget.ListAdapter#getView(int, android.view.View,
 *      android.view.ViewGroup)
 */
public class PagedAdapter extends BaseAdapter implements Comparator<BBRecord>, ContentSlicer {

	/**
	 * filter is used to filter data from underliying element set and
	 * return filtered sub set.
	 */
	public interface Filter {
		public boolean isValid(BBRecord rec);
	}
	static public interface RecordHandler {
		public boolean handleRecord(BBRecord rec);
	}

	public static final int MAX_RESULTS_PER_PAGE = 80;

	protected Comparator<BBRecord> customComparator;
	/**
	 * Ordered list with all records after applying filter
	 */
	protected Vector<BBRecord> records;
	protected Vector<BBRecord> allRecords;
	/**
	 * Maps getId (the record path) to the stored record, so removals and updates can find the
	 * instance actually held in the vectors.
	 */
	protected Hashtable<String, BBRecord> relations;
	/**
	 * Pending UpdateEntry items; this vector is also the lock guarding the queue, notifyInProgress
	 * and the applying of a batch.
	 */
	protected Vector<UpdateEntry> updates;
	
	protected PagedAdapterListener listener;
	protected Filter filter;
	/**
	 * Set from scheduling a batch until the follow-up step clears it; while set, further
	 * notifyDataChanged calls only leave their entries in the queue.
	 */
	protected boolean notifyInProgress;
	protected boolean customItemsAdded = false;
	
	public PagedAdapter(PagedAdapterListener listener) {
		this.listener = listener;
		customComparator = null;
		filter = null;
		allRecords = null;
		notifyInProgress = false;
		records = new Vector<BBRecord>();
		updates = new Vector<UpdateEntry>();
		relations = new Hashtable<String, BBRecord>();
	}

	/**
	 * Re-sorts the visible list and, while a filter is set, allRecords too. Passing force re-sorts
	 * even with the same comparator.
	 */
	public void setCustomComparator(Comparator<BBRecord> comparator, boolean force){
		if (customComparator != comparator || force == true) {
			customComparator = comparator;
			Collections.sort(records, this);
			if (allRecords != null)
				Collections.sort(allRecords, this);
			notifyDataSetChanged();
		}		
	}
	
	@Override
	public boolean areAllItemsEnabled() {
		// Returning false makes the ListView ask isEnabled for each row.
		return false;
	}

	@Override
	public boolean isEnabled(int pos) {
		// Rows whose record is still uploading cannot be selected.
		return !records.get(pos).isUploading();
	}

	public void setFilter(final Filter newFilter) {
		// The vector swap is posted to the UI thread, the same thread that applies queued batches.
		AndroidApp.runOnUi(new Runnable() {

			@Override
			public void run() {
				filter = newFilter;
				if (filter == null) {
					// Clearing the filter restores the full list as records.
					if (allRecords != null)
						records = allRecords;
					allRecords = null;
				} else {
					// On the first filter the current full list becomes allRecords and records
					// gets a fresh vector; on a later filter change allRecords is kept and records
					// is rebuilt from it, so the order follows allRecords.
					if (allRecords == null) {
						allRecords = records;
						records = new Vector<BBRecord>();
					}
					records.clear();
					for (BBRecord rec : allRecords) {
						if (filter.isValid(rec)) {
							records.add(rec);
						}
					}
				}
				notifyDataSetChanged();				
			}
		});
	}

	public void handleAllRecords(RecordHandler handler) {
		// Visits the unfiltered set while a filter is active, stopping at the first record for
		// which the handler returns false.
		Vector<BBRecord> set = records;
		if (allRecords != null)
			set = allRecords;
		for (BBRecord record: set) {
			if (!handler.handleRecord(record))
				break;
		}
	}
	public void clearListener() {
		listener = null;
	}

	public void clearRecords() {
		records.clear();
	}

	/**
	 * Clear all records and all update queue.
	 */
	public void clearAll() {
		// Remove all items from the list
		synchronized(updates) {
			// Done under the updates lock so the queue is emptied together with the lists and no
			// batch can apply between the two.
			records.clear();
			if (allRecords != null)
				allRecords.clear();
			updates.clear();
			relations.clear();
		}
		notifyDataSetChanged();
	}
	
	public boolean getCustomItemsAdded() {
		return (customItemsAdded);
	}
	
	public void setCustomItemsAdded(boolean added) {
		customItemsAdded = added;
	}
	
	/**
	 * Takes over the records, pending updates and settings of another adapter.
	 * @param another
	 */
	public void copyFrom(PagedAdapter another) {
		synchronized(updates) {
			// The other adapter's pending entries are appended here, while the record vectors,
			// relations and filter become the same objects as the other adapter's, not copies.
			updates.addAll(another.updates);
			records = another.records;
			relations = another.relations;
			allRecords = another.allRecords;
			filter = another.filter;
			customComparator = another.customComparator;
			customItemsAdded = another.customItemsAdded;
		}
		// Schedules a batch so the copied queue is applied and the view refreshed.
		notifyDataChanged();		
	}
		
	public Vector<? extends BBRecord> getAllRecords() {
		Vector<BBRecord> set = records;
		if (allRecords != null)
			set = allRecords;
		return set;
	}
	
	public Vector<BBFileRecord> getFilesList(){
		Vector<BBFileRecord> result = new Vector<BBFileRecord>();
		BBRecord oneRec = null;
		
		// Reads only the visible, filtered list.
		for(int i=0;i<records.size();i++){
			oneRec = records.elementAt(i);
			if(oneRec instanceof BBFileRecord){
				result.add((BBFileRecord)oneRec);
			}
		}
		return(result);
	}
	
	public Vector<BBRecord> getStreamingAudioList(){
		Vector<BBRecord> result = new Vector<BBRecord>();
		BBRecord oneRec = null;
		
		for(int i=0;i<records.size();i++){
			oneRec = records.elementAt(i);
			if(oneRec instanceof BBFileRecord && AndroidExtensionUtil.getInstance().isStreamableAudio(oneRec.toString())){
				result.addElement((BBFileRecord)oneRec);
			}
		}
		return(result);
	}
	
    public Vector<BBRecord> getMediaContent(boolean jpgsOnly){
		Vector<BBRecord> result = new Vector<BBRecord>();
		BBRecord oneRec = null;
		
		for(int i=0;i<records.size();i++){
			oneRec = records.elementAt(i);
			// Records with a JPEG poster or that are video are included either way; plain image
			// records only when jpgsOnly is false.
			if(oneRec.isHasJpgPoster() || oneRec.isVideo()) {
				result.add(oneRec);
			} else if ((jpgsOnly == false) && (oneRec instanceof BBImageFileRecord)) {
				result.add(oneRec);
			}
		}
		return(result);
	}	
	
	public boolean hasJPG() {
		BBRecord oneRec = null;
		
		for(int i=0;i<records.size();i++){
			oneRec = records.elementAt(i);
			if(oneRec instanceof BBFileRecord && AndroidExtensionUtil.getInstance().isJPEG(oneRec.toString())) {				
				return true;
			}
		}
		return false;
	}		

	public int getCount() {
		synchronized(records) {
			return records.size();
		}
	}

	/**
	 * Get the page position for item. 
	 */
	public int getItemPagePosition(BBRecord rec) {
		// Valid only because records stays sorted with this same comparator; a record not present
		// gives a negative value, -(insertion point) - 1.
		return Collections.binarySearch(records, rec, this);
	}
	
	/**
	 * Get the first JPEG item in the range of given range of items to look for
	 */
	public BBImageFileRecord getFirstJPEGItem(int firstVisibleItem, int visibleItemCount){
		int recordToCheck = firstVisibleItem;
		
		// The upper bound is inclusive, so firstVisibleItem 5 with visibleItemCount 3 checks
		// indices 5 through 8, cut short at the end of records.
		while(recordToCheck<=firstVisibleItem+visibleItemCount && recordToCheck<records.size()){
			BBRecord rec = records.elementAt(recordToCheck);
			
			if(rec instanceof BBImageFileRecord && AndroidExtensionUtil.getInstance().isJPEG(rec.toString())){
				return (BBImageFileRecord)rec;
			}
			recordToCheck++;
		}
		return null;
	}
	

	
	public BBRecord getItem(int position) {
		// With an empty list any position yields a new placeholder record instead of throwing;
		// otherwise position must be within range.
		return records.size() == 0 ? new BBCustomNonDSRecord("",true) : records.elementAt(position);
	}

	public long getItemId(int position) {
		return 0;
	}
	
	/**
	 * Public interface to find element in path <-> record mapping
	 */
	public BBRecord findElement(String representation) {
		return relations.get(representation);
	}

	/**
	 * We should not perform change here, will insert it to update queue and
	 * notify at the regular interval
	 * @param newRec - record to add
	 */
	public void insertSorted(BBRecord newRec) {
		synchronized(updates) {
			updates.add(new UpdateEntry(UpdateEntry.ADD, newRec));
		}
		notifyDataChanged();
	}

	public void recheckElement(BBRecord updateRecRepr) {
		synchronized(updates) {
			// RECHECK re-inserts the stored instance, so the record is re-sorted and re-filtered
			// without being replaced.
			updates.add(new UpdateEntry(UpdateEntry.RECHECK, updateRecRepr));
		}
		notifyDataChanged();
	}
	public void updateElement(BBRecord updateRec) {
		synchronized(updates) {
			// UPDATE replaces the stored record having the same path with this new instance.
			updates.add(new UpdateEntry(UpdateEntry.UPDATE, updateRec));
		}
		notifyDataChanged();
	}
	
	private void notifyDataChanged() {
		synchronized(updates) {
			// Only one batch is scheduled at a time; entries queued meanwhile wait in updates.
			if (notifyInProgress == false) {
				notifyInProgress = true;
				AndroidApp.runOnUi(new Runnable() {
					public void run() {
						synchronized(updates) {
							long startTime = System.currentTimeMillis();
							updateDataSet();
							if (listener != null) {
								listener.onDataSetUpdated();
							}
							notifyDataSetChanged();
							long elapsed = System.currentTimeMillis() - startTime;
							// A batch taking over 300 ms releases the flag at once; a faster one
							// keeps it set and passes the elapsed time to invokeLater, whose
							// runnable clears the flag and starts another batch if entries arrived
							// meanwhile.
							if (elapsed > 300) {
								notifyInProgress = false;
							} else {
								PlatformUtilFactory.getPlatformUtil().invokeLater(new Runnable() {

									@Override
									public void run() {
										synchronized(updates) {
											notifyInProgress = false;
											if (updates.size() > 0)
												notifyDataChanged();
										}										
									}
								}, elapsed);
							}
						}
					}
				});
			}
		}
	}

	private void updateDataSet() {
		// An UPDATE or RECHECK for a known path removes the old record and becomes an ADD of the
		// new or old instance; for an unknown path the action stays as it was and falls to the
		// removal branch, which finds nothing, so the entry has no effect.
		for(UpdateEntry entry: updates) {
			if (entry.action == UpdateEntry.RECHECK ||
				entry.action == UpdateEntry.UPDATE) {
				BBRecord old = removeSortedInternal(getId(entry.rec));
				if (old != null) {
					if (entry.action == UpdateEntry.RECHECK)
						entry.rec = old;
					entry.action = UpdateEntry.ADD;
				}
			}
			if (entry.action == UpdateEntry.ADD) {
				if (listener != null) {
					listener.preHandle(entry.rec);
				}
				// Records failing the filter still go into allRecords and relations, just not into
				// records.
				boolean isValid = filter == null? true : filter.isValid(entry.rec);
				insertSortedInternal(entry.rec, isValid);
			} else {
				removeSortedInternal(getId(entry.rec));
			}
		}
		// The whole queue is applied in order, then emptied; the caller holds the updates lock.
		updates.clear();
	}

	protected void insertSortedInternal(BBRecord rec, boolean isValid) {
		int pos = 0;
		if (isValid) {
			// binarySearch returns -(insertion point) - 1 when no equal element exists; inserting
			// b into [a, c] gives -2, turned into index 1. An equal element's index is used as is,
			// so the new record lands before it.
			pos = Collections.binarySearch(records, rec, this);
			if (pos < 0) {
			    pos = -(pos + 1);
			}
			records.insertElementAt(rec, pos);			
		}
		if (allRecords != null) {
			pos = Collections.binarySearch(allRecords, rec, this);
			if (pos < 0) {
			    pos = -(pos + 1);
			}
			allRecords.insertElementAt(rec, pos);			
		}
		relations.put(getId(rec), rec);
		// insertPos is the allRecords index while a filter is set, otherwise the records index.
		onElementAdded(rec, isValid, pos);
	}

	protected void onElementAdded(BBRecord rec, boolean isValid, int insertPos) {		
	}
	
	protected void onElementRemoved(BBRecord rec) {
	}
	
	/**
	 * Removes the instance stored under the path, not the caller's object, so a different wrapper
	 * with the same path still removes the entry; returns null for an unknown path.
	 */
	protected BBRecord removeSortedInternal(String representation) {
		BBRecord old = relations.get(representation);
		if (old != null) {
			records.remove(old);
			if (allRecords != null) {
				allRecords.remove(old);
			}
			relations.remove(representation);
			onElementRemoved(old);
		}
		return old;
	}

	public void remove(BBRecord rec) {
		synchronized(updates) {
			updates.add(new UpdateEntry(UpdateEntry.REMOVE, rec));						
		}
		notifyDataChanged();
	}
	
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Without a listener an empty View is returned so the ListView still gets a row.
		View res;
		if (listener != null)
			res = listener.getViewForOneRow(position, convertView, parent);
		else
			res = new View(AndroidApp.getApplicationContext());
		return res;
	}

	public int compare(BBRecord l, BBRecord r) {
		int comparison = 0;
		
		if (customComparator == null) {
			comparison = l.compareTo(r);
		} else {
			comparison = customComparator.compare(l, r);
		}
		return (comparison);
	}

	/**
	 * The path is the identity key for relations and for matching queued changes to stored
	 * records.
	 */
	public String getId(BBRecord rec) {
		return rec.getPath();
	}
	
	/**
	 * One queued change; updateDataSet may rewrite its action and rec while applying it.
	 */
	static class UpdateEntry {
		public static final int ADD = 0;
		public static final int RECHECK = 2;
		public static final int UPDATE = 3;
		public static final int REMOVE = 1;
		public BBRecord rec;
		public int action;
		public UpdateEntry(int actn, BBRecord rc) {
			this.action = actn;
			this.rec = rc;
		}
	}
}
