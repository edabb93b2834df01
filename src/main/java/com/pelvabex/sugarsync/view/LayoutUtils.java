/*
 * Fills in the rows of file and folder lists and builds a tab strip, using padding, colors and
 * size suffixes read once from app resources into static fields. getIconResID chooses a drawable
 * for a local file or a remote record. The organize* methods take an inflated row and set its main
 * text, optional tag, and the two secondary text views (text_lastmod, text_size) for each kind of
 * row; each one calls organizeTextAndTag first. organizeMainIconLayout and organizeRightIconLayout
 * add and remove indicator views inside RelativeLayout icon areas. TabController owns a
 * LinearLayout of tabs and reports selection changes to a single listener.
 */
package com.pelvabex.sugarsync.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.util.IconUtil;
import com.pelvabex.app.recordwrapper.BBFileRecord;
import com.pelvabex.app.recordwrapper.BBFolderRecord;
import com.pelvabex.app.recordwrapper.BBImageFileRecord;
import com.pelvabex.app.recordwrapper.BBRecord;
import com.pelvabex.app.recordwrapper.BBWebLinkExtension;
import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.single.Single;

import java.io.File;
import java.text.MessageFormat;

public class LayoutUtils {

	/**
	 * Row states used by organizeSyncingLayout to pick a status string and by
	 * organizeMainIconLayout to pick a corner indicator.
	 */
	public final static int NORMAL_TYPE = 1;
	public final static int SYNCED_TYPE = 2;
	public final static int WAIT_SYNC_TYPE = 3;
	public final static int SYNCING_TYPE = 4;

	/**
	 * A directory always gets the folder icon; otherwise the file name is looked up, falling back
	 * to the generic icon when the lookup returns null.
	 */
	public static int getIconResID(File f) {
		if (f.isDirectory()) {
			return R.drawable.localfile_folder;
		}
		Integer res = IconUtil.getIconFile(f.getName());
		return res != null ? res.intValue() : R.drawable.localfile_generic;
	}

	/**
	 * Keys for setCustomParameter; any other key is ignored there.
	 */
	public final static int MAIN_TEXT_COLOR = 1;
	public final static int LABEL_TEXT_COLOR = 2;
	public final static int UPLOAD_TEXT_COLOR = 3;

	/**
	 * Initializing this field runs initGlobalConstants, which also sets the fields below. They
	 * have no initializers of their own, so class setup does not reset them afterwards; giving any
	 * of them an initializer would overwrite the loaded value.
	 */
	private static int mainGeneralPadding = initGlobalConstants();
	private static int syncPadding;

	private static int mainTextColor;
	private static int labelTextColor;
	private static int uploadTextColor;
	private static int disabledTextColor;
	private static String[] suffixes;

	/**
	 * Overrides one text color until restoreParams is called; every row formatted after that uses
	 * the new value.
	 */
	public static void setCustomParameter(int param, int newParam) {
		switch (param) {
			case MAIN_TEXT_COLOR:
				mainTextColor = newParam;
			break;
			case LABEL_TEXT_COLOR:
				labelTextColor = newParam;
			break;
			case UPLOAD_TEXT_COLOR:
				uploadTextColor = newParam;
			break;
		}
	}
	/**
	 * Reloads every dimension, color and suffix from resources, which undoes setCustomParameter
	 * changes.
	 */
	public static void restoreParams() {
		initGlobalConstants();
	}

	/**
	 * Later steps override earlier ones: system path icon, then record type, then the uploading
	 * state. Example: an unshared folder at "/sc/x/2" keeps the mysugarsync icon, because
	 * defFolderId is used only while id is still generic.
	 */
	public static int getIconResID(BBRecord rec, int defFolderId, boolean foreign) {
		int id = R.drawable.ic_filetype_generic;
		// Only paths under "/sc/" that end in "/1", "/2" or "/3" get a special folder icon.
		if (rec.getPath().startsWith("/sc/")) {
			if (rec.getPath().endsWith("/2")) {
				id = R.drawable.ic_filetype_folder_mysugarsync;
			}
			else if (rec.getPath().endsWith("/3")) {
				id = R.drawable.ic_filetype_folder_mobilephotos;
			}
			else if (rec.getPath().endsWith("/1")) {
				id = R.drawable.ic_filetype_folder_webarchive;
			}
		}

		if (rec instanceof BBFolderRecord) {
			BBFolderRecord folderRec = (BBFolderRecord)rec;
			if (id == R.drawable.ic_filetype_generic) {
				id = defFolderId;
			}
			if (folderRec.isShared()) {
				if (foreign) {
					id = R.drawable.ic_filetype_folder_shared;
				}
				else {
					id = R.drawable.ic_filetype_folder_shared;
				}
			}
		} else if (rec instanceof BBFileRecord) {
			if (rec.isVideo()) {
				id = R.drawable.ic_filetype_movie;
			} else if (rec instanceof BBImageFileRecord) {
				id = R.drawable.ic_filetype_image;
			} else {
				Integer res = IconUtil.getIconRecord(rec);
				if (res != null) {
					id = res;
				}
			}
		} else if (rec.isFolder()) {
			id = defFolderId;
		}
		// While a record is uploading, any icon chosen above is replaced by the plain folder icon
		// or the name-based icon; if the name lookup returns null, the earlier choice stays.
		if (rec.isUploading()) {
			Integer res = rec.isFolder() ? Integer.valueOf(defFolderId) : IconUtil.getIconRecord(rec);
			if (res != null) {
				id = res;
			}
		}

		return id;
	}

	public static int getIconResID(BBRecord rec) {
		return getIconResID(rec, R.drawable.ic_filetype_folder, false);
	}

	/**
	 * Folder rows show only the name and tag; the date and size views are hidden.
	 */
	public static void organizeFolderLayout(ViewGroup g, String name, String tag) {
		organizeTextAndTag(g, name, tag);
		g.findViewById(R.id.text_lastmod).setVisibility(View.GONE);
		g.findViewById(R.id.text_size).setVisibility(View.GONE);
	}

	/**
	 * Sizes the name and the tag so that together they fit in the display width minus
	 * list_label_width_rest. An empty or null tag hides the tag view and lets the name wrap its
	 * content. The view with text_tag may be missing only in that case; with a tag it must exist.
	 */
	public static void organizeTextAndTag(View g, String name, String tag) {
		TextView header = (TextView) g.findViewById(R.id.text_main);
		header.setTextColor(mainTextColor);
		if (tag == null || tag.length() == 0) {
			header.setText(name);
			header.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
			View v = g.findViewById(R.id.text_tag);
			if (v != null)
				v.setVisibility(View.GONE);
		}
		else {
			header.setText(name);
			int availSize = AndroidApp.getDisplay().getWidth() - AndroidApp.getDimensionPixelSize(R.dimen.list_label_width_rest);
			TextView tagView = (TextView) g.findViewById(R.id.text_tag);
			tagView.setVisibility(View.VISIBLE);
			tagView.setText(tag);
			
			// An UNSPECIFIED spec measures each text at its natural one-line width, with no limit
			// from the row.
			final int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			header.measure(spec, spec);
			int headerRequiredWidth = header.getMeasuredWidth();
			tagView.measure(spec, spec);
			int tagRequiredWidth = tagView.getMeasuredWidth();
			// If both fit, both wrap content. If not, the space is split in half: a side shorter
			// than half keeps its width and the other side gets the rest; otherwise both get half.
			// Example: 600 px available, name 200 and tag 500 gives half 300, so the name gets 200
			// and the tag 600 - 200 = 400.
			if (tagRequiredWidth + headerRequiredWidth > availSize) {
				availSize >>= 1;
				if (headerRequiredWidth < availSize) {
					header.getLayoutParams().width = headerRequiredWidth;
					// With an odd availSize the shift back loses one pixel, for example 601
					// becomes 300 and then 600.
					tagView.getLayoutParams().width = (availSize << 1) - headerRequiredWidth;
				}
				else if (tagRequiredWidth < availSize) {
					header.getLayoutParams().width = (availSize << 1) - tagRequiredWidth;
					tagView.getLayoutParams().width = tagRequiredWidth;						
				}
				else {
					header.getLayoutParams().width = availSize;
					tagView.getLayoutParams().width = availSize;						
				}
			}
			else {
				header.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
				tagView.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
			}
		}
	}
	
	public static void organizeFileLayout(ViewGroup g, String name, long lastMod, long size) {
		organizeFileLayout(g, name, lastMod, size, false);
	}

	/**
	 * The name is set first with the main color and then recolored when disabled. lastMod is in
	 * milliseconds and is shown as a numeric date with time.
	 */
	public static void organizeFileLayout(ViewGroup g, String name, long lastMod, long size, boolean disabled) {
		organizeTextAndTag(g, name, null);

		if (disabled) {
			((TextView) g.findViewById(R.id.text_main)).setTextColor(disabledTextColor);
		}
		TextView lm = (TextView) g.findViewById(R.id.text_lastmod);
		lm.setVisibility(View.VISIBLE);
		lm.setTextColor(disabled ? disabledTextColor : labelTextColor);
		String dateTime = DateUtils.formatDateTime(AndroidApp.getApplicationContext(), lastMod, DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
		lm.setText(dateTime);

		TextView s = (TextView) g.findViewById(R.id.text_size);
		s.setVisibility(View.VISIBLE);
		s.setTextColor(disabled ? disabledTextColor : labelTextColor);
		// Size text comes from the file transfer utility, using the unit suffixes loaded from the
		// byte_sizes array.
		s.setText(Single.single.getFileTransferUtil().getReadableFileSize(size, suffixes));
	}

	/**
	 * The free label text is shown in the date slot and the size slot is hidden.
	 */
	public static void organizeLabelLayout(ViewGroup g, String name, String tag, String label) {

		organizeTextAndTag(g, name, tag);

		TextView lm = (TextView) g.findViewById(R.id.text_lastmod);
		lm.setTextColor(labelTextColor);
		lm.setVisibility(View.VISIBLE);
		lm.setText(label);

		g.findViewById(R.id.text_size).setVisibility(View.GONE);
	}

	/**
	 * The upload color is applied to both the name and the status line; wait selects the queued
	 * string instead of the uploading string.
	 */
	public static void organizeUploadLayout(ViewGroup g, String name, boolean wait) {
		organizeTextAndTag(g, name, null);

		TextView header = (TextView) g.findViewById(R.id.text_main);
		header.setTextColor(uploadTextColor);
		TextView lm = (TextView) g.findViewById(R.id.text_lastmod);
		lm.setVisibility(View.VISIBLE);
		lm.setText(wait ? R.string.FileList_UploadWaitStatus : R.string.UploadHandler_Uploading);
		lm.setTextColor(uploadTextColor);
		TextView s = (TextView) g.findViewById(R.id.text_size);
		s.setVisibility(View.GONE);
	}

	/**
	 * Without link data, both secondary lines are hidden. The creation time is multiplied by 1000L
	 * because DateUtils expects milliseconds. The long literal makes the multiplication run in
	 * long arithmetic.
	 */
	public static void organizeWebLinkLayout(ViewGroup newView, String name, BBWebLinkExtension ext, String tag) {

		organizeTextAndTag(newView, name, tag);
		TextView lm = (TextView) newView.findViewById(R.id.text_lastmod);
		if (ext != null) {
			lm.setVisibility(View.VISIBLE);
			String dateTime = DateUtils.formatDateTime(AndroidApp.getApplicationContext(), ext.getTimeLinkCreated() * 1000L, DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
			lm.setText(dateTime);
			lm.setTextColor(labelTextColor);
		} else {
			lm.setVisibility(View.GONE);
		}
		TextView s = (TextView) newView.findViewById(R.id.text_size);

		if (ext != null) {
			s.setVisibility(View.VISIBLE);
			String template = newView.getContext().getString(R.string.download_template);
			// The access count is placed into the download_template string resource with
			// MessageFormat.
			s.setText(MessageFormat.format(template, ext.getAccessCount()));
			s.setTextColor(labelTextColor);
		} else {
			s.setVisibility(View.GONE);
		}
	}

	/**
	 * NORMAL_TYPE shows the downloading text, SYNCED_TYPE the uploading text, WAIT_SYNC_TYPE the
	 * waiting text, and any other type, SYNCING_TYPE included, the generic sync text.
	 */
	public static void organizeSyncingLayout(ViewGroup g, String name, String tag, int type) {
		organizeTextAndTag(g, name, tag);

		TextView lm = (TextView) g.findViewById(R.id.text_lastmod);
		lm.setVisibility(View.VISIBLE);
		lm.setTextColor(mainTextColor);
		int id = R.string.sync_sync;

		if (type == NORMAL_TYPE) {
			id = R.string.sync_downloading;
		} else if (type == SYNCED_TYPE) {
			id = R.string.sync_uploading;
		} else if (type == WAIT_SYNC_TYPE) {
			id = R.string.sync_wait;
		}
		// The label color set here replaces the main color set a few lines above.
		lm.setTextColor(labelTextColor);
		lm.setText(g.getContext().getString(id));

		g.findViewById(R.id.text_size).setVisibility(View.GONE);
	}

	/**
	 * Acts only when the icon area is a RelativeLayout; other parents are left as they are. View
	 * ID 2 marks the centered overlay and ID 1 marks the bottom-right sync indicator. Both are
	 * removed first, so a reused row never stacks indicators. An overlayId of 0 adds no overlay,
	 * and NORMAL_TYPE adds no indicator.
	 */
	public static void organizeMainIconLayout(View parent, int overlayId, int type) {
		if (parent instanceof RelativeLayout) {
			// remove if exists
			RelativeLayout layout = (RelativeLayout) parent;
			for (int i = 1; i <= 2; ++i) {
				View oldView = layout.findViewById(i);
				if (oldView != null) {
					layout.removeView(oldView);
				}
			}

			if (overlayId != 0) {
				ImageView view = new ImageView(parent.getContext());
				view.setId(2);
				
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
										RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				
				params.addRule(RelativeLayout.CENTER_IN_PARENT);
				view.setLayoutParams(params);
				view.setImageResource(overlayId);
				layout.addView(view);
			}

			// add if need
			switch (type) {
				case LayoutUtils.SYNCED_TYPE:
				{
					ImageView view = new ImageView(parent.getContext());
					view.setId(1);
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
											RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					// syncPadding keeps the indicator inset from the row's right and bottom edges.
					params.bottomMargin = params.rightMargin = syncPadding;
					view.setLayoutParams(params);
					view.setImageResource(R.drawable.ic_synced);
					layout.addView(view);
				}
				break;
				case LayoutUtils.WAIT_SYNC_TYPE:
				{
					ImageView view = new ImageView(parent.getContext());
					view.setId(1);
					
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					params.bottomMargin = params.rightMargin = syncPadding;
					view.setLayoutParams(params);
					view.setImageResource(R.drawable.ic_sync1);
					layout.addView(view);
				}
				break;
				// The syncing state uses an indeterminate ProgressBar with the sync animation
				// drawable, sized by syncing_anim_size, in place of a still image.
				case LayoutUtils.SYNCING_TYPE:
				{
					ProgressBar bar = new ProgressBar(parent.getContext());
					bar.setId(1);
					int size = parent.getContext().getResources().getDimensionPixelSize(R.dimen.syncing_anim_size);
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size, size);
					params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					params.bottomMargin = params.rightMargin = syncPadding;
					bar.setLayoutParams(params);
					bar.setIndeterminate(true);
					bar.setIndeterminateDrawable(parent.getContext().getResources().getDrawable(R.drawable.ic_sync_anim));
					layout.addView(bar);
				}
				break;
			}

		}
	}
	
	/**
	 * Returns the checkbox-style ImageView only in multi-select mode, and null otherwise. If the
	 * parent is itself an ImageView, it is returned as is. If it is a RelativeLayout, it is
	 * emptied and given either a fresh checkbox image or a tap indicator that shows the selected
	 * state. Any other parent is only made visible.
	 */
	public static ImageView organizeRightIconLayout(View parent, boolean multiSelect, boolean selected) {
		ImageView imageView = null;
		if (multiSelect && parent instanceof ImageView) {
			imageView = (ImageView) parent;
		} else {
			parent.setVisibility(View.VISIBLE);
			if (parent instanceof RelativeLayout) {
				RelativeLayout layout = (RelativeLayout) parent;
				layout.removeAllViews();
				if (multiSelect) {
					imageView = new ImageView(parent.getContext());
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					params.addRule(RelativeLayout.CENTER_VERTICAL);
					imageView.setLayoutParams(params);
					layout.addView(imageView);
				} else {
					ImageView view = new ImageView(parent.getContext());
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					params.bottomMargin = mainGeneralPadding;
					view.setLayoutParams(params);
					view.setImageResource(selected ? R.drawable.ic_tap_ind_selected: R.drawable.ic_tap_ind);
					layout.addView(view);
				}
			}
		}
		return imageView;
	}
	

	/**
	 * A cache color hint of 0 stops the list from drawing a solid fill while scrolling over the
	 * background color. The one-pixel divider is the inset line drawn by PadLineDrawable.
	 */
	public static void configureList(ListView list) {
		list.setBackgroundColor(AndroidApp.getColor(R.color.app_background));
		list.setCacheColorHint(0);
		list.setDivider(getPadLineDrawable());
		list.setDividerHeight(1);		
	}
	
	public static Drawable getPadLineDrawable() {
		return new PadLineDrawable();
	}
	
	/**
	 * Draws a one-pixel line along the top of its bounds, inset on each side by twice
	 * general_offset. The alpha and color filter calls have no effect, so the line always uses
	 * devider_color.
	 */
	private static class PadLineDrawable extends Drawable {

		private final Paint mPaint = new Paint();
		private int offset;


		public PadLineDrawable() {
			int color = AndroidApp.getColor(R.color.devider_color);

			mPaint.setColor(color);
			mPaint.setStrokeWidth(1);
			mPaint.setStyle(Paint.Style.FILL);
			offset = AndroidApp.getDimensionPixelSize(R.dimen.general_offset) << 1;
		}

		@Override
		public void draw(Canvas canvas) {
			Rect rc = getBounds();
			canvas.drawLine(rc.left + offset, rc.top, rc.right - offset, rc.top, mPaint);
		}

		@Override
		public void setAlpha(int alpha) {
		}

		@Override
		public void setColorFilter(ColorFilter cf) {
		}

		@Override
		public int getOpacity() {
			return PixelFormat.OPAQUE;
		}
	}
	
	/**
	 * Returns mainGeneralPadding so it can serve as that field's static initializer. syncPadding
	 * is half the difference between list_row_height2 and panel_height, plus the general padding.
	 * Example: a 60 px row, a 40 px panel and 8 px padding give 10 + 8 = 18.
	 */
	private static int initGlobalConstants() {
		Context context = AndroidApp.getApplicationContext();
		mainGeneralPadding = context.getResources().getDimensionPixelSize(R.dimen.general_offset);
		syncPadding = (AndroidApp.getDimensionPixelSize(R.dimen.list_row_height2) - AndroidApp.getDimensionPixelSize(R.dimen.panel_height)) / 2 + mainGeneralPadding;
		mainTextColor = AndroidApp.getColor(R.color.main_text_color);
		labelTextColor = AndroidApp.getColor(R.color.second_text_color);
		uploadTextColor = AndroidApp.getColor(R.color.upload_text_color);
		disabledTextColor = AndroidApp.getColor(R.color.disabled_text_color);
		suffixes = context.getResources().getStringArray(R.array.byte_sizes);
		return mainGeneralPadding;
	}

	public interface TabChangeListener {
		public void onTabChanged(int tabPos);
	}
	
	public static TabController createTabController(int[] labels, int curTab) {
		return new TabController(labels, curTab);
	}
	
	/**
	 * The tab at position p has view ID p+1. Every lookup adds 1 and onClick subtracts 1. The tabs
	 * are built with the application context, so the same instance works across screens until it
	 * is replaced.
	 */
	public static class TabController implements View.OnClickListener {
		private int current;
		private ViewGroup tabs;
		
		private TabChangeListener listener;
		
		private TabController(int[] labels, int curTab) {
			current = curTab;
			LinearLayout layout = new LinearLayout(AndroidApp.getApplicationContext());
			LayoutInflater inflater = (LayoutInflater) AndroidApp.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AndroidApp.getDimensionPixelSize(R.dimen.tab_active_height)));
			layout.setBackgroundColor(AndroidApp.getColor(R.color.app_background));
			View tab;
			TextView tvEntry;
			for (int i = 0; i < labels.length; ++i) {
				// Inflating with the layout as parent but without attaching produces LinearLayout
				// params. setupTabAppearance relies on that cast, and weight 1 gives all tabs
				// equal width.
				tab = inflater.inflate(R.layout.tab_layout, layout, false);
				tvEntry = (TextView) tab.findViewById(R.id.text_tab);
				tvEntry.setText(labels[i]);
				tab.setId(i + 1);
				setupTabAppearance(tab, i == current);
				tab.setOnClickListener(this);
				layout.addView(tab);
				((LinearLayout.LayoutParams) tab.getLayoutParams()).weight = 1;			
			}
			
			tabs = layout;
		}

		/**
		 * A tag of Boolean.FALSE marks a disabled tab. The disabled text color takes priority over
		 * the active one, but the background and height still follow the active flag.
		 */
		private void setupTabAppearance(View tab, boolean active) {
			boolean disabled = Boolean.FALSE.equals(tab.getTag());

			TextView text = (TextView) tab.findViewById(R.id.text_tab);
			int textColorId = R.color.tab_text_inactive;
			if (disabled) {
				textColorId = R.color.tab_text_disabled;
			}
			else if (active) {
				textColorId = R.color.tab_text_active;
			}
			text.setTextColor(AndroidApp.getColor(textColorId));

			tab.setBackgroundColor(AndroidApp.getColor(active ? R.color.tab_active_backgrond : R.color.tab_inactive_backgroud));
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tab.getLayoutParams();
			// The active tab is taller, using tab_active_height instead of tab_inactive_height.
			params.height = AndroidApp.getDimensionPixelSize(active ? R.dimen.tab_active_height : R.dimen.tab_inactive_height);
			tab.setLayoutParams(params);
		}
		
		public void setListener(TabChangeListener listener) {
			this.listener = listener;
		}

		/**
		 * Clicks on tabs tagged Boolean.FALSE are ignored, so disabled tabs cannot be selected.
		 */
		public void onClick(View v) {
			if (!Boolean.FALSE.equals(v.getTag())) {
				int newId = v.getId() - 1;
				setCurrentTab(newId);
			}
		}
		
		/**
		 * Selecting the current tab does nothing and does not notify the listener. A position with
		 * no matching view still updates current and triggers the callback.
		 */
		public void setCurrentTab(int tabPos) {
			if (tabPos != current) {
				View prevTab = tabs.findViewById(current + 1);
				if (prevTab != null) {
					setupTabAppearance(prevTab, false);
				}
				View curTab = tabs.findViewById(tabPos + 1);
				if (curTab != null) {
					setupTabAppearance(curTab, true);
				}
				current = tabPos;
				if (listener != null) {
					listener.onTabChanged(current);					
				}
				
			}
		}
		
		public int getCurTabPos() {
			return current;
		}
		
		public ViewGroup getTabs() {
			return tabs;
		}
		
		/**
		 * Stores FALSE for disabled and TRUE for enabled in the tab's tag, then redraws the tab so
		 * its color changes at once. Unknown positions are ignored.
		 */
		public void setTabDisabled(int tabPos, boolean disabled) {
			View tab = tabs.findViewById(tabPos + 1);
			if (tab != null) {
				tab.setTag(disabled ? Boolean.FALSE : Boolean.TRUE);
				setupTabAppearance(tab, current == tabPos);
			}
		}
	}
}
