/*
 * Lists a folder's items as a grid whose rows the inner GridLayout adapter builds from the items
 * vector. Every notifyDataSetChanged first rebuilds the rows for the current screen width and cell
 * size, then lets ListAdapter2 notify, so getCount and getView always read the new layout.
 * Grouping is off by default; a subclass turns it on through shouldGroup and supplies each item's
 * time through getItemDate, which monthLabel turns into a header. Cells handle their own click and
 * long click, passing the item position to onItemClicked or starting multi-select on the host's
 * stacks.
 */
package com.pelvabex.sugarsync.folders;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.search.ListAdapter2;
import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.view.BottomMenu;
import com.pelvabex.sugarsync.view.ViewStacks;

import app.config.records.ChangeEvent;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Folder list shown as a grid of thumbnails. The grid adapter packs the sorted items into rows of
 * cells; when it groups, each month starts with a header row titled from thisMonthLabelRes or
 * monthTemplateRes.
 */
public class AlbumsFragment extends SugarSyncListView {
	/**
	 * Reference time for the "this month" header; 0 means the current time.
	 */
	protected long anchorTime;
	protected int thisMonthLabelRes;
	protected int monthTemplateRes;

	public AlbumsFragment(ChangeEvent root, boolean isRoot) {
		super(root);
	}

	/**
	 * True when the item with this path is listed here.
	 */
	public boolean containsPath(String path) {
		return adapter.findItem(path) != null;
	}

	/**
	 * Read only when shouldGroup returns true; with the default 0 every item gets the same label,
	 * so a single header is shown.
	 */
	protected long getItemDate(ChangeEvent item) {
		return 0;
	}

	/**
	 * The bottom menu of a plain folder list.
	 */
	protected void applyMenuOptions(BottomMenu menu) {
		super.populateMenuBar(menu);
	}

	@Override
	protected ListAdapter2 createAdapter() {
		return new GridLayout();
	}

	private String monthLabel(long date) {
		Calendar itemTime = Calendar.getInstance();
		itemTime.setTimeInMillis(date);
		Calendar reference = Calendar.getInstance();
		if (anchorTime != 0) {
			reference.setTimeInMillis(anchorTime);
		}
		// Year and month must both match, so the same month a year earlier gets the template
		// label.
		if (itemTime.get(Calendar.YEAR) == reference.get(Calendar.YEAR) && itemTime.get(Calendar.MONTH) == reference.get(Calendar.MONTH)) {
			return AndroidApp.getString(thisMonthLabelRes);
		}
		// The template's {0} argument receives the item time as a Date, so the resource text alone
		// sets how the month is shown.
		return MessageFormat.format(AndroidApp.getString(monthTemplateRes), new Date(date));
	}

	/**
	 * Rows are a header label (String) or the item positions of one row of cells (int[]).
	 */
	protected class GridLayout extends ListAdapter2 {
		protected int backgroundColor;
		protected int iconBackground;
		protected int iconPadding;
		protected boolean showText = true;
		protected int sidePadding;
		protected int rightMargin;
		protected int edgePadding;
		protected int spacing;
		protected int itemLayoutRes = R.layout.grid_element;
		private ArrayList<Object> rows = new ArrayList<Object>();
		private int cellSize;

		public GridLayout() {
			super(AlbumsFragment.this);
		}

		protected boolean shouldGroup() {
			return false;
		}

		protected int computeCellSize() {
			return thumbSize;
		}

		@Override
		public void notifyDataSetChanged() {
			buildRows();
			super.notifyDataSetChanged();
		}

		private void buildRows() {
			ArrayList<Object> result = new ArrayList<Object>();
			cellSize = computeCellSize();
			int width = AndroidApp.getDisplay().getWidth();
			// n columns need n*cellSize + (n-1)*rightMargin within the width less both side
			// paddings; for example width 1080, sidePadding 16, rightMargin 8, cellSize 200 gives
			// (1080-32+8)/208 = 5. At least one column is kept when a cell is wider than the
			// screen.
			int columns = Math.max(1, (width - 2 * sidePadding + rightMargin) / (cellSize + rightMargin));
			String group = null;
			ArrayList<Integer> row = new ArrayList<Integer>();
			int count = items.size();
			for (int i = 0; i < count; i++) {
				if (shouldGroup()) {
					String label = monthLabel(getItemDate(items.elementAt(i)));
					// A new label flushes the partial row first, so every header starts on its own
					// row; headers repeat if items of one month are not next to each other.
					if (!label.equals(group)) {
						addRow(result, row);
						result.add(label);
						group = label;
					}
				}
				row.add(i);
				if (row.size() == columns) {
					addRow(result, row);
				}
			}
			// Flushes the last, partly filled row.
			addRow(result, row);
			rows = result;
		}

		private void addRow(ArrayList<Object> result, ArrayList<Integer> row) {
			// An empty row adds nothing, so a flush right after a full row or before the first
			// header leaves no blank row.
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
		public boolean isEnabled(int position) {
			return false;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Object row = rows.get(position);
			if (row instanceof String) {
				// Header and cell rows are built afresh on each call; convertView is not reused.
				TextView header = new TextView(parent.getContext());
				header.setPadding(edgePadding, spacing, edgePadding, spacing);
				header.setText((String) row);
				return header;
			}
			int[] cells = (int[]) row;
			LinearLayout line = new LinearLayout(parent.getContext());
			line.setPadding(sidePadding, 0, sidePadding, rightMargin);
			line.setBackgroundColor(backgroundColor);
			for (int i = 0; i < cells.length; i++) {
				line.addView(createCell(cells[i], line));
			}
			return line;
		}

		private View createCell(final int index, ViewGroup parent) {
			final ChangeEvent item = getItem(index);
			View cell = activity.getLayoutInflater().inflate(itemLayoutRes, parent, false);
			// With text hidden the cell is cellSize square; otherwise its height follows the
			// label.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(cellSize, showText ? ViewGroup.LayoutParams.WRAP_CONTENT : cellSize);
			params.rightMargin = rightMargin;
			cell.setLayoutParams(params);
			ImageView icon = (ImageView) cell.findViewById(R.id.icon_main);
			// Falls back to the type icon when loadImageIfNeeded returns false.
			if (!loadImageIfNeeded(item, icon)) {
				icon.setImageResource(getIconRes(item));
			}
			icon.setBackgroundColor(iconBackground);
			icon.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
			TextView text = (TextView) cell.findViewById(R.id.text_main);
			text.setVisibility(showText ? View.VISIBLE : View.GONE);
			text.setText(item.toString());
			cell.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// index is the item position in items, not the row position.
					onItemClicked(index);
				}
			});
			cell.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					ViewStacks stacks = AlbumsFragment.this.host;
					// Multi-select starts only when allowed and the navigation is hidden, but the
					// long press is consumed either way so no click follows it.
					if (allowSelect() && !stacks.isNavigationVisible()) {
						stacks.getAdapter().start(stacks.getContentView(), keyOf(item));
					}
					return true;
				}
			});
			return cell;
		}
	}
}
