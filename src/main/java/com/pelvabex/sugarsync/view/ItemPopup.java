/*
 * Builds and shows a row of quick-action buttons for one item inside an indicator popup.
 * showQuickActions asks the given MenuCallbacks for the item's child entries, filters and sorts
 * them, and sizes each button from the stored anchor view or the display width. It then passes the
 * finished row to the parent's show. The handler is kept in a field so that click listeners on
 * enabled entries can report the chosen entry after the popup is hidden.
 */
package com.pelvabex.sugarsync.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.Analytics;
import com.pelvabex.sugarsync.MenuItem2;
import com.pelvabex.sugarsync.R;

import java.util.ArrayList;
import java.util.Collections;

public class ItemPopup extends IndicatorPopup {

	private LayoutInflater inflater;
	private Context context;
	
	private MenuItem2.MenuCallbacks actionHandler;
	
	public ItemPopup(Context context) {
		super(context);
		this.context = context;
		layoutRes = R.layout.indicatepopup;
		horizontalOffset = -30;
		verticalOffset = context.getResources().getDimensionPixelOffset(R.dimen.list_indicator_offset);
		
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

    public void setAnchorView(View anchor) {
    	this.anchorView = anchor;
    }
    
	/**
	 * Returns false and shows nothing when no entries remain after filtering; otherwise it shows
	 * the row and returns true.
	 */
	public boolean showQuickActions(View anchor, MenuItem2.MenuCallbacks actionHandler, String itemId) {
		this.actionHandler = actionHandler;

		Analytics.logEvent("QuickActions");
    	
		final ArrayList<MenuItem2> items = actionHandler.loadChildren(itemId);
		MenuItem2.filterByFlags(items, 2);
		Collections.sort(items);
		
		// This check comes after filtering, which also keeps the width division below from
		// dividing by zero.
		if (items.size() == 0) {
			return false;
		}
		
		LinearLayout itemContainer = (LinearLayout) inflater.inflate(R.layout.multiselect_list, null);
		
		// Width comes from the view stored by setAnchorView, not from the anchor argument; if none
		// was stored, the full display width is used.
		int targetWidth = anchorView != null ? anchorView.getWidth() : 
			((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
		
		targetWidth -= context.getResources().getDimensionPixelSize(R.dimen.indicatepopup_decorator_size); 

		int maxWidth = context.getResources().getDimensionPixelSize(R.dimen.max_button_width);
		// Width is split among at most five buttons, then capped: a 600 px target gives 120 px
		// each for 8 entries and 200 px each for 3, and either is then limited to
		// max_button_width.
		int width = targetWidth / (items.size() > 5 ? 5 : items.size());
		if (width > maxWidth) width = maxWidth;
		
        itemContainer.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, 
        	AndroidApp.getDimensionPixelSize(R.dimen.multisel_quick_height)));
		for (final MenuItem2 item : items) {
			View container = inflater.inflate(R.layout.quick_menu_item, itemContainer, false);
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) container.getLayoutParams();
			if (layoutParams != null) {
				layoutParams.width = width;
				layoutParams.gravity = Gravity.CENTER_VERTICAL;
			}
			
			ImageView image = (ImageView) container.findViewById(R.id.image);
			image.setImageResource(item.getIcon());
			
			TextView label = (TextView) container.findViewById(R.id.label);
			label.setTextColor(Color.WHITE);
			label.setText(item.getDisplayTitle());

			// Disabled entries get no click listener; a visible shadow overlay marks them instead.
			if (item.isEnabled()) {
				View main = container.findViewById(R.id.main); 
				main.setBackgroundResource(R.drawable.black_background);
				main.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// The popup is hidden before the item acts; the handler is told only after
						// logEvent(2).
						hide();
						item.logEvent(2);
						ItemPopup.this.actionHandler.onSelect(item);
					}
				});
			} else {
				View shadow = container.findViewById(R.id.shadow);
				// Subtracting 0x60000000 lowers the top (alpha) byte by 0x60, so the shadow is
				// more transparent than the resource colour when that colour's alpha is at least
				// 0x60.
				shadow.setBackgroundColor(AndroidApp.getColor(R.color.quick_action_background) - 0x60000000);
				shadow.setVisibility(View.VISIBLE);
			}
			
			itemContainer.addView(container);
		}
		
		super.show(anchor, itemContainer);
		return true;
	}

}
