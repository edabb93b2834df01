/*
 * Builds a popup of tappable action items for a view and shows it anchored to that view. show asks
 * the provider for the actions that match a representation, trims and sorts them, then inflates
 * one item per action with a width that shares the display width among up to five items. It hands
 * the group to the inherited show. Enabled items dismiss the popup and pass their action back to
 * the same provider. Disabled items get a shaded overlay and no click listener.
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
import com.pelvabex.app.android.TestBridge;
import com.pelvabex.sugarsync.MenuContextAction;
import com.pelvabex.sugarsync.R;

import java.util.ArrayList;
import java.util.Collections;

public class QuickActionsPopup extends IndicatePopup {
	
    /**
     * Caps the divisor used for item width, so more than five actions still get a fifth of the
     * available width each.
     */
    private static final int MAX_ITEMS_ON_PANEL = 5;
    
    private Context context;
    private LayoutInflater inflater;
    /**
     * Replaced on every show, so click handlers always execute through the provider that generated
     * the current actions.
     */
    private MenuContextAction.ActionsProvider provider;
    
    public QuickActionsPopup(Context context) {
        super(context);
        this.context = context;
        mainResId = R.layout.indicatepopup; 
        xOffset = -30;
        yOffset = context.getResources().getDimensionPixelOffset(R.dimen.list_indicator_offset);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    
    /**
     * Returns false and shows nothing when no actions remain after trimming; otherwise shows the
     * popup and returns true.
     */
    public boolean show(View origin, MenuContextAction.ActionsProvider pr, String representation) {
    	provider = pr;
    	TestBridge.onFlurryEvent("QuickActions");
        ArrayList<MenuContextAction> actions = provider.generateActions(representation);
        // Trimming and sorting happen in place before the emptiness check, so the check sees the
        // final list.
        MenuContextAction.trimActionsList(actions, 2);
        Collections.sort(actions);
        
        boolean result;
        
        if (actions.size() == 0) {
            // no actions to show.
            result = false;
        } else {
        	LinearLayout group = (LinearLayout) inflater.inflate(R.layout.multiselect_list, null);
            WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            // Integer division. For example, a 480 px display minus a 40 px decorator leaves 440
            // px. Four actions give 110 each, or 100 if max_button_width is 100. Seven actions
            // divide by 5 and give 88.
            int size = manager.getDefaultDisplay().getWidth();
            size -= context.getResources().getDimensionPixelSize(R.dimen.indicatepopup_decorator_size);
            int maxSize = context.getResources().getDimensionPixelSize(R.dimen.max_button_width);
            size /= (actions.size() > MAX_ITEMS_ON_PANEL) ? MAX_ITEMS_ON_PANEL : actions.size();
            if (size > maxSize) {
            	size = maxSize;
            }
            
            // The group's height is fixed to the multisel_quick_height dimension, and its width
            // wraps its content.
            int MIN_WEIGHT = AndroidApp.getDimensionPixelSize(R.dimen.multisel_quick_height);
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, MIN_WEIGHT);
            group.setLayoutParams(params);
            for (final MenuContextAction action: actions) {
                final MenuContextAction fAction = action;
                // Inflating against group without attaching gives the item LinearLayout params
                // from the parent, which the cast relies on; the null check guards a layout that
                // yields none.
                View layout = inflater.inflate(R.layout.quick_menu_item, group, false);
                LinearLayout.LayoutParams p = (LinearLayout.LayoutParams)layout.getLayoutParams();
                if (p != null) {
                    p.width = size;
                    p.gravity = Gravity.CENTER_VERTICAL;
                }
                ImageView iv = (ImageView) layout.findViewById(R.id.image);
                iv.setImageResource(action.getResIconId());
                TextView tvLabel = ((TextView) layout.findViewById(R.id.label));
                tvLabel.setTextColor(Color.WHITE);
                tvLabel.setText(action.getSmallResTitleId());
                if (action.isEnabled()) {
                    View main = layout.findViewById(R.id.main);
                    main.setBackgroundResource(R.drawable.black_background);
                    main.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The popup is dismissed before the action runs, so the action never
                            // executes while the popup is still up.
                            QuickActionsPopup.this.dismiss();
                            fAction.sendFlurryEvent(2);
                            QuickActionsPopup.this.provider.executeAction(fAction);
                        }});
                } else {
                    // Disabled items get no click listener; the visible overlay is the only
                    // marking.
                    View shadow = layout.findViewById(R.id.shadow);
                    shadow.setBackgroundColor(0xa0000000 + AndroidApp.getColor(R.color.quick_action_background));
                    shadow.setVisibility(View.VISIBLE);
                }
                group.addView(layout);
            }
            super.show(origin, group);
            result = true;
        }
        return result;
    }
}
