/*
 * Supplies the bottom panel for a multi-select share mode. onAttach keeps the MultiSelect and sets
 * its share icons. onBegin inflates the panel, wires its two buttons to this listener and pushes
 * it onto the menu with theme 1. Cancel leaves multi-select, and Share sends bottom action 2000 to
 * the controller.
 */
package com.pelvabex.sugarsync.handlers;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.view.BottomMenu;

public class SharePanelPresenter implements MultiSelect.Callback, View.OnClickListener
{

	private MultiSelect shareController;
	private Activity activity;
	private View panelView;

	public SharePanelPresenter(Activity activity)
	{
		this.activity = activity;
		shareController = null;
	}

	@Override
	public void onAttach(MultiSelect handler)
	{
		shareController = handler;
		handler.setIcons(R.drawable.option_ms_share_selected, R.drawable.option_ms_share_unselected);
	}

	@Override
	public void onBegin(BottomMenu menu)
	{
		panelView = activity.getLayoutInflater().inflate(R.layout.share_bottom_panel, null);
		View button = panelView.findViewById(R.id.button_share);
		button.setOnClickListener(this);
		button = panelView.findViewById(R.id.button_cancel);
		button.setOnClickListener(this);
		menu.pushNewSet(panelView);
		menu.setTheme(1);
		menu.updateLayout();
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.button_cancel:
			shareController.setMultiSelect(false, null);
			break;
		case R.id.button_share:
			shareController.onBottomAction(2000);
			break;
		}
	}

	@Override
	public void handleState(Bundle state, boolean save)
	{
	}

	@Override
	public void onRelease()
	{
	}

}
