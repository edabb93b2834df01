/*
 * Drives a bottom action bar: it keeps the actions, label, theme and handler of the current action
 * set and rebuilds the bar's views from them in updateLayout. Most methods only change the current
 * ActionSet, so nothing changes on screen until updateLayout runs. setCopyEnabled is the only
 * method here that calls updateLayout, and only when the value changes. A single saved set gives
 * one level of push and restore, letting a screen temporarily swap in another handler or a custom
 * view. In copy mode the bar shows the paste/cancel control with optional text instead.
 */
package com.pelvabex.sugarsync.view;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.TestBridge;
import com.pelvabex.sugarsync.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;

public class BottomMenu
{
	public static final int LIGHT_THEME = 0;
	public static final int DARK_THEME = 1;
	public static final int TRANSPARENT_DARK_THEME = 2;
	public static final int UPLOAD_MS_THEME = 3;

	public interface BottomMenuHandler
	{
		public void onBottomAction(int actionId);
	}

	/**
	 * Describes one button. An iconDisabledResId of -1 means there is no dedicated disabled icon,
	 * and label is shown only when labelResId is 0.
	 */
	public static class BottomMenuAction
	{
		public int iconResId;
		public int iconDisabledResId;
		public int labelResId;
		public String label;
		public boolean enabled;
		public String flurryEvent;

		public BottomMenuAction(int labelId, int iconId)
		{
			labelResId = labelId;
			iconResId = iconId;
			iconDisabledResId = -1;
			enabled = true;
		}

		public void setDisabledIcon(int resId)
		{
			iconDisabledResId = resId;
		}
	}

	/**
	 * Holds everything updateLayout needs to draw one bar state; a new set starts empty with
	 * DARK_THEME, no handler and no custom view.
	 */
	private class ActionSet
	{
		public Hashtable<Integer, BottomMenuAction> actions;
		public BottomMenuHandler handler;
		public int labelId;
		public int theme;
		public View customView;

		public ActionSet()
		{
			actions = new Hashtable<Integer, BottomMenuAction>();
			handler = null;
			labelId = 0;
			theme = DARK_THEME;
			customView = null;
		}
	}

	private ViewGroup menuPanel;
	private ViewGroup copyControl;
	private View decorator;
	private ActionSet currentSet;
	/**
	 * Holds the set replaced by the last pushNewSet; only one level is kept, so a second push
	 * overwrites it.
	 */
	private ActionSet backSet;
	private boolean copyEnabled;
	private TextView text;
	private String copyText;

	/**
	 * Looks the bar's views up in the activity's decor view, so the activity layout must contain
	 * the bottom_menu, PasteControl, bottom_text and bottom_menu_decorator ids.
	 */
	public BottomMenu(Activity activity)
	{
		this(activity.getWindow().getDecorView());
	}

	public BottomMenu(View view)
	{
		currentSet = new ActionSet();
		backSet = null;
		menuPanel = (ViewGroup) view.findViewById(R.id.bottom_menu);
		copyControl = (ViewGroup) view.findViewById(R.id.PasteControl);
		text = (TextView) view.findViewById(R.id.bottom_text);
		decorator = view.findViewById(R.id.bottom_menu_decorator);
		copyEnabled = false;
		copyText = null;
	}

	public void setHandler(BottomMenuHandler handler)
	{
		currentSet.handler = handler;
	}

	/**
	 * Saves the current set and starts an empty one with the given handler; its actions, label and
	 * theme must be added again before updateLayout.
	 */
	public void pushNewSet(BottomMenuHandler handler)
	{
		backSet = currentSet;
		currentSet = new ActionSet();

		currentSet.handler = handler;
	}

	public void pushNewSet(View customView)
	{
		backSet = currentSet;
		currentSet = new ActionSet();

		currentSet.customView = customView;
	}

	/**
	 * Pairs with pushNewSet. The saved slot is cleared, so a second call without another push
	 * makes currentSet null.
	 */
	public void restoreSet()
	{
		currentSet = backSet;
		backSet = null;
	}

	/**
	 * Clears only the actions and the label; handler, theme and custom view stay as they were.
	 */
	public void resetSet()
	{
		currentSet.actions.clear();
		currentSet.labelId = 0;
	}

	public void setLabel(int labelResId)
	{
		currentSet.labelId = labelResId;
	}

	/**
	 * Reusing an actionId replaces the earlier action, because actions is keyed by id.
	 */
	public void addAction(int actionId, int labelResId, int iconResId)
	{
		BottomMenuAction act = new BottomMenuAction(labelResId, iconResId);
		currentSet.actions.put(actionId, act);
	}

	public void addAction(int actionId, int labelResId, int iconResId, int iconDisabledResId)
	{
		BottomMenuAction act = new BottomMenuAction(labelResId, iconResId);
		act.setDisabledIcon(iconDisabledResId);
		currentSet.actions.put(actionId, act);
	}

	public void setActionIcon(int actionId, int iconResId)
	{
		if (currentSet == null || currentSet.actions == null)
			return;

		BottomMenuAction act = currentSet.actions.get(actionId);
		if (act != null)
		{
			act.iconResId = iconResId;
		}
	}

	public void setActionDisabledIcon(int actionId, int iconResId)
	{
		if (currentSet == null || currentSet.actions == null)
			return;

		BottomMenuAction act = currentSet.actions.get(actionId);
		if (act != null)
		{
			act.iconDisabledResId = iconResId;
		}
	}

	public void setActionLabel(int actionId, int labelResId)
	{
		if (currentSet == null || currentSet.actions == null)
			return;

		BottomMenuAction act = currentSet.actions.get(actionId);
		if (act != null)
		{
			act.labelResId = labelResId;
		}
	}

	public void setActionFlurryEvent(int actionId, String val)
	{
		if (currentSet == null || currentSet.actions == null)
			return;

		BottomMenuAction act = currentSet.actions.get(actionId);
		if (act != null)
		{
			act.flurryEvent = val;
		}
	}

	/**
	 * Returns the previous enabled flag, or false when no action has that id. Example: disabling
	 * an enabled action returns true, and a second call returns false. The change is drawn at the
	 * next updateLayout.
	 */
	public boolean enableAction(int actionId, boolean enable)
	{
		BottomMenuAction act = currentSet.actions.get(actionId);
		boolean oldState = false;

		if (act != null)
		{
			oldState = act.enabled;
			act.enabled = enable;
		}

		return oldState;
	}

	public void removeAction(int actionId)
	{
		currentSet.actions.remove(actionId);
	}

	public void setTheme(int theme)
	{
		currentSet.theme = theme;
	}

	public void setVisibility(int visibility)
	{
		decorator.setVisibility(visibility);
	}

	public void startAnimation(Animation anim)
	{
		decorator.startAnimation(anim);
	}

	public View getDecorator()
	{
		return decorator;
	}

	public void setCopyEnabled(boolean copyEnabled)
	{
		if (this.copyEnabled != copyEnabled)
		{
			this.copyEnabled = copyEnabled;
			updateLayout();
		}
	}

	public void setCopyText(String text)
	{
		this.copyText = text;
	}

	public void setCopyListeners(View.OnClickListener pasteListener, View.OnClickListener cancelListener)
	{
		copyControl.findViewById(R.id.btn_paste).setOnClickListener(pasteListener);
		copyControl.findViewById(R.id.btn_cancel).setOnClickListener(cancelListener);
	}

	public void updateLayout()
	{
		int resBack = 0;
		int textColor = 0;
		int textColorDisabled = 0;
		int resButton = 0;
		// Copy mode always uses the dark colours, whatever the set's theme; an unknown theme
		// leaves all four values at 0.
		int theme = copyEnabled ? DARK_THEME : currentSet.theme;

		switch (theme)
		{
			case LIGHT_THEME:
				resBack = AndroidApp.getColor(R.color.bottom_menu_light);
				textColor = AndroidApp.getColor(R.color.bottom_menu_light_text);
				textColorDisabled = AndroidApp.getColor(R.color.bottom_menu_light_text_disabled);
				resButton = R.drawable.white_background;
				break;

			case DARK_THEME:
				resBack = AndroidApp.getColor(R.color.bottom_menu_dark);
				textColor = AndroidApp.getColor(R.color.bottom_menu_dark_text);
				textColorDisabled = AndroidApp.getColor(R.color.bottom_menu_dark_text_disabled);
				resButton = R.drawable.black_background;
				break;

			case TRANSPARENT_DARK_THEME:
				resBack = AndroidApp.getColor(R.color.bottom_menu_transparent_dark);
				// This theme borrows the dark theme's disabled text colour.
				textColor = Color.WHITE;
				textColorDisabled = AndroidApp.getColor(R.color.bottom_menu_dark_text_disabled);
				resButton = R.drawable.black_background;
				break;

			case UPLOAD_MS_THEME:
				resBack = AndroidApp.getColor(R.color.upload_ms_background);
				textColor = AndroidApp.getColor(R.color.bottom_menu_dark_text);
				textColorDisabled = AndroidApp.getColor(R.color.bottom_menu_dark_text_disabled);
				resButton = R.drawable.black_background;
				break;

			default:
				break;
		}

		text.setTextColor(textColor);
		decorator.setBackgroundColor(resBack);
		// The panel is rebuilt from scratch on every call, so previously inflated items and their
		// listeners are dropped.
		menuPanel.removeAllViews();

		if (copyEnabled)
		{
			setupCopyLayout();
			return;
		}

		// A custom view fills the panel instead of the action buttons; this branch leaves the
		// visibility of the label and the copy control unchanged.
		if (currentSet.customView != null)
		{
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			currentSet.customView.setLayoutParams(params);
			menuPanel.addView(currentSet.customView);
		}
		else
		{
			setupMenuLayout(textColor, textColorDisabled, resButton, resBack);
		}
	}

	public void setCopyPasteEnabled(boolean pasteEnabled)
	{
		copyControl.findViewById(R.id.btn_paste).setEnabled(pasteEnabled);
	}
	
	/**
	 * Ids come in the Hashtable's enumeration order, not in the sorted order used to draw the bar.
	 */
	public ArrayList<Integer> getCurActionIds()
	{
		ArrayList<Integer> list = new ArrayList<Integer>();
		if (currentSet != null)
		{
			Enumeration<Integer> keys = currentSet.actions.keys();
			
			while(keys.hasMoreElements() == true)
				list.add((int) keys.nextElement());
		}
		
		
		return list;
	}
	
	/**
	 * Same unsorted enumeration order as getCurActionIds, so the list positions need not match the
	 * buttons on screen.
	 */
	public ArrayList<BottomMenuAction> getCurActionSet()
	{
		ArrayList<BottomMenuAction> list = new ArrayList<BottomMenuAction>();
		if (currentSet != null)
		{
			Enumeration<Integer> keys = currentSet.actions.keys();

			while (keys.hasMoreElements() == true)
				list.add(currentSet.actions.get(keys.nextElement()));
		}

		return list;
	}
	
	/**
	 * Shows copyText when it is set and otherwise hides the text view; updateLayout has already
	 * removed the menu items.
	 */
	private void setupCopyLayout()
	{
		if (copyText != null)
		{
			text.setText(copyText);
			text.setVisibility(View.VISIBLE);
		}
		else
		{
			text.setVisibility(View.GONE);
		}

		copyControl.setVisibility(View.VISIBLE);
	}

	private void setupMenuLayout(int textColor, int textColorDisabled, int resButton, int resBack)
	{
		if (currentSet.labelId == 0)
		{
			text.setVisibility(View.GONE);
		}
		else
		{
			text.setText(currentSet.labelId);
			text.setVisibility(View.VISIBLE);
		}

		copyControl.setVisibility(View.GONE);
		LayoutInflater inflater = LayoutInflater.from(menuPanel.getContext());

		// Actions are laid out in ascending id order
		Enumeration<Integer> keys = currentSet.actions.keys();
		ArrayList<Integer> actionKeys = new ArrayList<Integer>();
		while(keys.hasMoreElements())
		{
			actionKeys.add(keys.nextElement());
		}
		
		Collections.sort(actionKeys);
		for(final Integer fKey : actionKeys)
		{
			BottomMenuAction act = currentSet.actions.get(fKey);
			View item = inflater.inflate(R.layout.bottom_menu_item, menuPanel, false);
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) item.getLayoutParams();
			// Weight 1 on every item makes the buttons share the panel width equally.
			lp.weight = 1.0f;
			item.setLayoutParams(lp);
			ImageView iv = (ImageView) item.findViewById(R.id.image);
			TextView tv = (TextView) item.findViewById(R.id.label);

			// addAction always stores the given label resource, so the string label is used only
			// when 0 was passed.
			if (act.labelResId == 0)
				tv.setText(act.label);
			else
				tv.setText(act.labelResId);

			if (act.enabled == true)
			{
				iv.setImageResource(act.iconResId);
				tv.setTextColor(textColor);
				View main = item.findViewById(R.id.main);
				main.setBackgroundResource(resButton);
				// The listener reads currentSet when clicked, not when built. After pushNewSet or
				// setHandler, a click on an old item therefore goes to the new set's handler until
				// updateLayout rebuilds the bar. Any flurryEvent set after the layout is built is
				// still passed to TestBridge.onFlurryEvent before the handler runs.
				main.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View currentView)
					{
						if (currentSet.actions != null)
						{
							BottomMenuAction act = currentSet.actions.get(fKey);
							if (act != null && act.flurryEvent != null)
							{
								TestBridge.onFlurryEvent(act.flurryEvent);
							}
						}
						
						currentSet.handler.onBottomAction(fKey);						
					}
				});
			}
			else
			{
				// Disabled items get no click listener; the shadow view is made visible over them
				// instead.
				View shadow = item.findViewById(R.id.shadow);

				if (act.iconDisabledResId == -1)
				{
					// No disabled icon: dim the item with a translucent overlay
					iv.setImageResource(act.iconResId);
					tv.setTextColor(textColor);
					shadow.setBackgroundColor(0xa0000000 + resBack);
				}
				else
				{
					// With a dedicated disabled icon, the overlay is fully transparent and the
					// disabled text colour is used.
					iv.setImageResource(act.iconDisabledResId);
					tv.setTextColor(textColorDisabled);
					shadow.setBackgroundColor(0x0);
				}

				shadow.setVisibility(View.VISIBLE);
			}

			menuPanel.addView(item);
		}
	}
}
