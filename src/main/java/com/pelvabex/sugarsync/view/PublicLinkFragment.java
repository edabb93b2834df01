/*
 * Share screen for the session's pending items: it lists share targets from a ShareTargetAdapter
 * and shows a row of icons for the items being shared. A result tagged
 * ShareTargetAdapter.ACTION_KEY arrives through FragmentCallbackController as onDialogResult. That
 * result starts action handler 30 with the chosen intent, the selection count and every pending
 * item. The info button opens ShareSelector to add targets, and needsRefresh makes onResume
 * rebuild the target list and the item row on return.
 */
package com.pelvabex.sugarsync.view;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.SessionState;
import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.activity.ShareSelector;
import com.pelvabex.sugarsync.handlers.HandlerFactory;

import app.config.records.ChangeEvent;

import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

public class PublicLinkFragment extends Fragment
	implements View.OnClickListener, FragmentCallbackController.FragmentCallback {
	
	private SessionState selection;
	private ShareTargetAdapter adapter;
	private FragmentManager shareTarget;
	private boolean needsRefresh;
	
	/**
	 * Sets the icon and a black label, and fixes the view's width so every item in the row is the
	 * same size.
	 */
	private void bindShareItem(View view, int itemIcon, String label, int width) {
		((ImageView) view.findViewById(R.id.image)).setImageResource(itemIcon);
		
		TextView textView = (TextView) view.findViewById(R.id.text);
		textView.setText(label);
		textView.setTextColor(Color.BLACK);

		view.setLayoutParams(new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
	}
	
	private void populateItems(View view) {
		// Retrieve item list
		Vector<ChangeEvent> items = selection.getPendingItems();
		
		// Sort list
		Collections.sort(items, new Comparator<ChangeEvent>() {
			@Override
			public int compare(ChangeEvent g1, ChangeEvent g2) {
				return g1.compareByName(g2);
			}
		});
		
		ViewGroup itemsLayout = (ViewGroup) view.findViewById(R.id.group_items);
		// Existing views are removed so that repeated calls from onResume do not duplicate the
		// row.
		itemsLayout.removeAllViews();
		
		// Four items fit across: a 720 px display with 24 px padding gives (720 − 48) / 4 = 168
		// px, then capped at max_button_width.
		int width = (AndroidApp.getDisplay().getWidth() - 2 * AndroidApp.getDimensionPixelSize(R.dimen.share_tab_list_padding)) / 4;
		int maxWidth = getResources().getDimensionPixelSize(R.dimen.max_button_width);
		if (width > maxWidth) width = maxWidth;
		
		// Create list item views and add to list
		LayoutInflater inflater = getActivity().getLayoutInflater();
		for (ChangeEvent item : items) {
			int iconId = ImageUtil.getItemIcon(item);
			
			View view1 = inflater.inflate(R.layout.texticon, itemsLayout, false);
			bindShareItem(view1, iconId, item.toString(), width);
			
			itemsLayout.addView(view1);
		}
		
		view.findViewById(R.id.btn_info).setOnClickListener(this);
	}
	
	@Override
	public boolean onDialogResult(String originTag, FragmentCallbackController remote) {
		if (ShareTargetAdapter.ACTION_KEY.equals(originTag)) {
			Bundle resultData = remote.getResults();
			Intent intent = (Intent) resultData.getParcelable("intent");
			int selectCount = resultData.getInt("selection");
			
			HandlerFactory.ActionHandler handler = HandlerFactory.createHandler(getActivity(), 30);
			handler.setParameter("intent", intent);
			handler.setParameter("type", selectCount);
			
			for (ChangeEvent item : selection.getPendingItems()) {
				handler.addItem(item);
			}

			// For any count other than 1, a success callback dispatches
			// "PublicLinkFragment.CompleteShare"; the fragment manager is stored in shareTarget
			// now so the runnable can use it when the handler finishes.
			if (selectCount != 1) {
				shareTarget = getFragmentManager();
				handler.setParameter("success_callback", new Runnable() {
					@Override
					public void run() {
						FragmentCallbackController remote = 
							FragmentCallbackController.getOrCreate(shareTarget);
						remote.dispatchResult("PublicLinkFragment.CompleteShare");
					}
				});
			}

			handler.start();
			return true;
		}
		return false;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
		// Registration with the activity's fragment manager is what routes results to
		// onDialogResult.
		FragmentCallbackController.register(this, getActivity().getSupportFragmentManager());
	}

	@Override
	public boolean isActive() {
		return false;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		selection = SessionState.getInstance();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.public_link_fragment, container, false);

		ListView shareTargetList = (ListView) view.findViewById(R.id.list_main);
		
		adapter = new ShareTargetAdapter(getActivity());
		
		// A single item gets special option 1 before the defaults; onResume repeats this sequence, so
		// keep the two in step.
		if (selection.getPendingItems().size() == 1)
			adapter.addSpecialOption(1);
		
		// The flag is true only when more than one item is pending.
		adapter.loadDefaultTargets(selection.getPendingItems().size() > 1);
		shareTargetList.setAdapter(adapter);
		shareTargetList.setOnItemClickListener(adapter);
		
		populateItems(view);
		return view;
	}
	
	@Override
	public void onClick(View v) {
		Intent intent = new Intent(getActivity(), ShareSelector.class);
		intent.putExtra("share_selector_add_mode", true);
		startActivity(intent);
		// Makes onResume rebuild the targets when the share selector returns.
		needsRefresh = true;
	}
	
	@Override
	public void onResume() {
        super.onResume();
        
        // Reload targets after returning from the share selector
        if (needsRefresh) {
        	// The adapter is cleared first, because the steps below add special option 1 and the
        	// defaults again.
        	adapter.clear();
    		
    		if (selection.getPendingItems().size() == 1)
    			adapter.addSpecialOption(1);
    		
    		adapter.loadDefaultTargets(selection.getPendingItems().size() > 1);
    		adapter.notifyDataSetChanged();
    		
    		// populateItems runs only when a view exists.
    		View view = getView();
    		if (view != null) {
    			populateItems(view);
    		}
        }
	}
	
}
