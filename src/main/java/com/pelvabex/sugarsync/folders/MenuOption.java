/*
 * Builds one folder-menu entry from a numeric option id, setting the inherited id, flags, icon and
 * title fields by that id and keeping the caller's label. The boolean given to the three-argument
 * constructor picks between two drawable sets for the same option.
 */
package com.pelvabex.sugarsync.folders;

import com.pelvabex.sugarsync.MenuItem2;
import com.pelvabex.sugarsync.R;

class MenuOption extends MenuItem2
{
	private String label;

	/**
	 * Passes false, so each option gets the second drawable of its pair.
	 */
	MenuOption(int optionId, String label)
	{
		this(optionId, label, false);
	}

	MenuOption(int optionId, String text, boolean viaNews)
	{
		id = optionId;
		label = text;
		// Ids outside 0 to 5 leave flags, icon and titles unchanged. Options 0, 1, 2 and 5 set
		// only overrideTitleRes, option 3 sets only titleRes, and option 4 sets both.
		switch (optionId)
		{
		case 0:
			flags = 3;
			iconRes = viaNews ? R.drawable.option_ms_share : R.drawable.option_bt_share;
			overrideTitleRes = R.string.menu_share_folder;
			break;
		case 2:
			flags = 3;
			iconRes = viaNews ? R.drawable.option_ms_unsync : R.drawable.option_unsync;
			overrideTitleRes = R.string.menu_small_unsync;
			break;
		case 1:
			flags = 3;
			iconRes = viaNews ? R.drawable.option_ms_sync : R.drawable.option_sync_white;
			overrideTitleRes = R.string.menu_small_resync;
			break;
		case 3:
			flags = 2;
			iconRes = viaNews ? R.drawable.option_ms_sync : R.drawable.option_stop_sync;
			titleRes = R.string.menu_small_stop_sync;
			break;
		case 4:
			flags = 2;
			iconRes = viaNews ? R.drawable.option_ms_info : R.drawable.ic_info_white;
			titleRes = R.string.menu_details;
			overrideTitleRes = R.string.option_info;
			break;
		case 5:
			flags = 2;
			iconRes = viaNews ? R.drawable.option_ms_open_in : R.drawable.option_bt_open_in;
			overrideTitleRes = R.string.menu_export;
			break;
		}
	}

	public String getLabel()
	{
		return label;
	}
}
