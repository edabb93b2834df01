/*
 * Adds a share panel to a multi-selection bottom menu: its share button sends SHARE_ACTION_ID to
 * the attached control, and its cancel button leaves multi-selection.
 */
package com.pelvabex.sugarsync.elementhandler;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.view.BottomMenu;

public class ShareMSExtension implements MultiSelectionControl.Extension,
										 View.OnClickListener {
	private Activity parent;
	private View mainView;
	private MultiSelectionControl ctr;	

	public ShareMSExtension(Activity parent) {
		this.parent = parent;
		this.ctr = null; 
	}
	
	@Override
	public void enableExtension(BottomMenu bMenu) {
		// Inflated with no parent view, then pushed onto the bottom menu as a new set.
		mainView = parent.getLayoutInflater().inflate(R.layout.share_bottom_panel, null);
		mainView.findViewById(R.id.button_share).setOnClickListener(this);
		mainView.findViewById(R.id.button_cancel).setOnClickListener(this);
		bMenu.pushNewSet(mainView);
		bMenu.setTheme(1);
		bMenu.updateLayout();
	}

	@Override
	public void onAttached(MultiSelectionControl ctr) {
		// Must run before any button click, since onClick uses ctr.
		this.ctr = ctr;		
		ctr.setMarkImages(R.drawable.option_ms_share_selected, 
						  R.drawable.option_ms_share_unselected);		
	}

	@Override
	public void onActivityResume() {}

	@Override
	public void exchangeParameters(Bundle b, boolean store) {}

	/**
	 * Action code passed to onBottomAction when the share button is pressed.
	 */
	public static final int SHARE_ACTION_ID = 2000;
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_share:
			ctr.onBottomAction(SHARE_ACTION_ID);
			break;
		case R.id.button_cancel:
			ctr.setMultiSelState(false, null);
			break;
		}		
	}	
}
