/*
 * Orders a paged list of records either newest first by last modification time or by
 * case-insensitive name, and shows custom non-datastore records as grey bold header rows that
 * cannot be selected. One flag holds the sort mode and is read by compare, reSortList and
 * copyFrom. switchSort only flips that flag, so reSortList must be called afterwards to reorder
 * the records and notify the list.
 */
package com.pelvabex.app.android.handler;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvabex.app.recordwrapper.BBCustomNonDSRecord;
import com.pelvabex.app.recordwrapper.BBFileRecord;
import com.pelvabex.app.recordwrapper.BBRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class RecentDocsPagedAdapter extends PagedAdapter {

	private boolean sortByTime = true;
	
	public RecentDocsPagedAdapter(PagedAdapterListener listener) {
		super(listener);
	}
	
	@Override
	public int compare(BBRecord one, BBRecord two) {
		int result;
		
		// Any record that is not a custom record is cast to BBFileRecord, so time ordering
		// requires every other item to be a file record.
		if (sortByTime) {
			long oneTime = getLastModTime(one);
			long twoTime = getLastModTime(two);
			// Times 200 and 100 give -1, so the record modified at 200 is placed first.
			if (oneTime > twoTime) {
				result = -1;
			} else if (twoTime > oneTime) {
				result = 1;
			} else {
				result = 0;
			}
			
		} else {
			result = super.compare(one, two);
		}

		return result;

	}

	@Override
	public void copyFrom(PagedAdapter another) {
		super.copyFrom(another);
		
		// The cast requires another to be a RecentDocsPagedAdapter.
		RecentDocsPagedAdapter other = (RecentDocsPagedAdapter)another;
		sortByTime = other.sortByTime;
	}


	public boolean getSortByTime() {
		return sortByTime;
	}
	
	private void sortByName() {
		ArrayList<BBRecord> list = new ArrayList<BBRecord>();
		for(int i=0; i<records.size(); i++) {
			BBRecord oneRec = records.elementAt(i);
			if (oneRec instanceof BBCustomNonDSRecord) {
				list.add(oneRec);
			}
		}
		// Custom rows are removed and the flag is cleared before sorting by name. When sorting by
		// time, those rows stay in the list and are placed by their own modification time.
		records.removeAll(list);
		customItemsAdded = false;

		
		Collections.sort(records, new Comparator<BBRecord>() {

			@Override
			public int compare(BBRecord one, BBRecord two) {
					return one.toString().compareToIgnoreCase(two.toString());
			}
		});
	}

	private long getLastModTime(BBRecord rec) {
		long lastModTime;
		if (rec instanceof BBCustomNonDSRecord) {
			lastModTime = ((BBCustomNonDSRecord)rec).getLastModTime();
		} else {
			lastModTime = ((BBFileRecord)rec).getLastModTime();
		}
		return lastModTime;
	}
	
	private void sortByTime() {
		Collections.sort(records, new Comparator<BBRecord>() {

			@Override
			public int compare(BBRecord one, BBRecord two) {
				long lastModTime = getLastModTime(one);
				long lastModTime2 = getLastModTime(two);
				if (lastModTime > lastModTime2) {
					return -1;
				} else if (lastModTime < lastModTime2) {
					return 1;
				} else {
					return 0;
				}
			}
		});
	}
	
	public void switchSort() {
		sortByTime = !sortByTime;
	}
	
	public void reSortList() {
		// The sort runs while holding the records lock, and the list is notified only after that
		// lock is released.
		synchronized (records) {
			if (sortByTime) {
				sortByTime();
			} else {
				sortByName();
			}
		}
		notifyDataSetChanged();
	}
	
	@Override
	public boolean areAllItemsEnabled () {
		return false;
	}
	
	@Override
	public boolean isEnabled (int position) {
		BBRecord record = getItem(position);
		return !(record instanceof BBCustomNonDSRecord);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		BBRecord record = getItem(position);
		
		// Custom records get a new TextView on each call and ignore convertView.
		return record instanceof BBCustomNonDSRecord ? getSectionView(record, parent.getContext()) : super.getView(position, convertView, parent);		
	}
	
	
	
	public static View getSectionView(BBRecord record, Context context) {
		TextView tv = new TextView(context);
		tv.setText(record.toString());
		tv.setBackgroundColor(Color.GRAY);
		tv.setTextColor(Color.WHITE);
		tv.setTypeface(tv.getTypeface(), Typeface.BOLD);
		tv.setTextSize(18);

		tv.setPadding(4, 0, 0, 0);
		return tv;
	}
}
