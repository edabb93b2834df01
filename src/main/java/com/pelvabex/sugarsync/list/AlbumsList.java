/*
 * Lists a folder's records as a grid whose rows the inner AlbumsAdapter builds from the records
 * vector. Each notifyDataSetChanged first rebuilds the rows for the current screen width and item
 * size, then lets PagedAdapter notify, so getCount and getView always read the new layout. Time
 * sections are off by default; a subclass enables them through needTimeSections and supplies each
 * record's time through calculateNeededTime. Cells take their own clicks, passing the record
 * position to makeSelection or starting multi-select on stacksManager.
 */
package com.pelvabex.sugarsync.list;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.handler.PagedAdapter;
import com.pelvabex.app.recordwrapper.BBRecord;
import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.view.BottomMenu;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Folder list shown as a grid of pictures. The adapter packs the sorted records into rows of
 * cells; with time sections each month starts with a header row titled from thisMountResId or
 * mountTemplateResId.
 */
public class AlbumsList extends SugarSyncListView {
	/**
	 * Delay before the list queries again after a change, in milliseconds.
	 */
	protected long requeryDelay;
	protected int thisMountResId;
	protected int mountTemplateResId;

	public AlbumsList(BBRecord rec, boolean isForeign) {
		super(rec, isForeign);
	}

	/**
	 * The time the record's section is chosen by.
	 */
	protected long calculateNeededTime(BBRecord rec) {
		// Read only when needTimeSections returns true; the default 0 gives every record the same
		// title, so one section.
		return 0;
	}

	/**
	 * The bottom menu of a plain folder list.
	 */
	protected void superSetupBottomMenu(BottomMenu menu) {
		super.setupBottomMenu(menu);
	}

	private String sectionTitle(long time) {
		Calendar itemTime = Calendar.getInstance();
		itemTime.setTimeInMillis(time);
		Calendar now = Calendar.getInstance();
		// Always compared with the current time; a record from the same month a year earlier gets
		// the template title.
		if (itemTime.get(Calendar.YEAR) == now.get(Calendar.YEAR) && itemTime.get(Calendar.MONTH) == now.get(Calendar.MONTH)) {
			return AndroidApp.getString(thisMountResId);
		}
		// The template's {0} argument receives the time as a Date, so the resource alone sets how
		// the month is shown.
		return MessageFormat.format(AndroidApp.getString(mountTemplateResId), new Date(time));
	}

	/**
	 * Rows are a section title (String) or the record positions of one row of cells (int[]).
	 */
	protected class AlbumsAdapter extends PagedAdapter {
		protected int elementBgColor;
		protected int imageBgColor;
		protected int imagePadding;
		protected boolean showText = true;
		protected int vertPadding;
		protected int horPadding;
		protected int vertSpacing;
		protected int horSpacing;
		protected int elementLayout = R.layout.grid_element;
		private ArrayList<Object> rows = new ArrayList<Object>();
		private int itemSize;

		public AlbumsAdapter() {
			super(AlbumsList.this);
		}

		protected int calculateItemSize() {
			return thumbSize;
		}

		protected boolean needTimeSections() {
			return false;
		}

		@Override
		public void notifyDataSetChanged() {
			buildRows();
			super.notifyDataSetChanged();
		}

		private void buildRows() {
			ArrayList<Object> result = new ArrayList<Object>();
			itemSize = calculateItemSize();
			int width = AndroidApp.getDisplay().getWidth();
			// n records need n*itemSize + (n-1)*horSpacing inside the width less both horPaddings;
			// for example width 720, horPadding 10, horSpacing 6, itemSize 100 gives
			// (720-20+6)/106 = 6. At least one per row is kept.
			int onRow = Math.max(1, (width - 2 * horPadding + horSpacing) / (itemSize + horSpacing));
			String section = null;
			ArrayList<Integer> row = new ArrayList<Integer>();
			for (int i = 0; i < records.size(); i++) {
				if (needTimeSections()) {
					String title = sectionTitle(calculateNeededTime(records.elementAt(i)));
					// A new title flushes the partial row first, so each header begins its own
					// row; a month is split into several sections if its records are not adjacent.
					if (!title.equals(section)) {
						addRow(result, row);
						result.add(title);
						section = title;
					}
				}
				row.add(i);
				if (row.size() == onRow) {
					addRow(result, row);
				}
			}
			// Flushes the final, partly filled row.
			addRow(result, row);
			rows = result;
		}

		private void addRow(ArrayList<Object> result, ArrayList<Integer> row) {
			// Empty rows are skipped, so back-to-back flushes add no blank row.
			if (row.size() > 0) {
				int[] cells = new int[row.size()];
				for (int i = 0; i < cells.length; i++) {
					cells[i] = row.get(i);
				}
				result.add(cells);
				row.clear();
			}
		}

		@Override
		public int getCount() {
			return rows.size();
		}

		/**
		 * Cells take their own clicks, so no row is clickable as a whole.
		 */
		@Override
		public boolean isEnabled(int pos) {
			return false;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Object row = rows.get(position);
			if (row instanceof String) {
				TextView header = new TextView(parent.getContext());
				// Views are built new on each call and convertView is not reused.
				header.setPadding(horPadding, vertSpacing, horPadding, vertSpacing);
				header.setText((String) row);
				return header;
			}
			int[] cells = (int[]) row;
			LinearLayout line = new LinearLayout(parent.getContext());
			// Top uses vertPadding and bottom vertSpacing, so vertSpacing also separates rows.
			line.setPadding(horPadding, vertPadding, horPadding, vertSpacing);
			line.setBackgroundColor(elementBgColor);
			for (int i = 0; i < cells.length; i++) {
				line.addView(createCell(cells[i], line));
			}
			return line;
		}

		private View createCell(final int index, ViewGroup parent) {
			final BBRecord rec = getItem(index);
			View cell = parentActivity.getLayoutInflater().inflate(elementLayout, parent, false);
			// With text hidden the cell is an itemSize square; otherwise its height follows the
			// label.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(itemSize, showText ? ViewGroup.LayoutParams.WRAP_CONTENT : itemSize);
			params.rightMargin = horSpacing;
			cell.setLayoutParams(params);
			ImageView icon = (ImageView) cell.findViewById(R.id.icon_main);
			// The type icon is used when setThumbImage returns false.
			if (!setThumbImage(rec, icon)) {
				icon.setImageResource(getIconResID(rec));
			}
			icon.setBackgroundColor(imageBgColor);
			icon.setPadding(imagePadding, imagePadding, imagePadding, imagePadding);
			TextView text = (TextView) cell.findViewById(R.id.text_main);
			text.setVisibility(showText ? View.VISIBLE : View.GONE);
			text.setText(rec.toString());
			cell.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// index is the record position, not the row position.
					makeSelection(index);
				}
			});
			cell.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// The long press is consumed even when multi-select is not started, so no
					// click follows.
					if (supportMultiSelection() && !stacksManager.isNavigationVisible()) {
						stacksManager.getAdapter().start(stacksManager.getContentView(), getId(rec));
					}
					return true;
				}
			});
			return cell;
		}
	}
}
