package com.pelvabex.sugarsync.handlers;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pelvabex.app.android.media.MiscUtil;
import com.pelvabex.sugarsync.MenuItem2;
import com.pelvabex.sugarsync.MenuItem2.MenuCallbacks;
import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.activity.MainActivity;
import com.pelvabex.sugarsync.view.BallonPopup;
import com.pelvabex.sugarsync.view.BottomMenu;
import com.pelvabex.sugarsync.view.BottomMenu.BottomMenuHandler;
import com.pelvabex.sugarsync.view.LayoutUtils;
import com.pelvabex.sugarsync.view.ItemPopup;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;

/**
 * Provides multi-selection support for browse views.
 */

public class MultiSelect implements BottomMenuHandler {
	private boolean active = false;	
	private BottomMenu host;
	private int selectedIcon = R.drawable.ic_selected, unselectedIcon = R.drawable.ic_unselected;
	private int nothingSelectedRes = R.string.multi_sel_nothing_selected;
	private com.pelvabex.sugarsync.MenuItem2.MenuCallbacks actionHandler;	
	private ArrayList<MenuItem2> items;
	private Stack<ArrayList<MenuItem2>> history;
	private Hashtable<String, Boolean> selectedKeys;
	private ReferenceTracker selectionState;
	private Activity activity;	
	private ItemPopup itemPopup;
	private String popupKey = null;
	private TextView countLabel;
	private ShareButtonController modeController;
	private Callback callback = null;
	private ArrayList<MenuItem2> lastSelection;

	/**
	 * Extension hooks for hosts that handle parts of multi-selection themselves.
	 */
	public interface Callback {
		/**
		 * Called when multi-selection starts, instead of pushing the selector onto the menu.
		 * @param menu - top level menu to use 
		 */
		public void onBegin(BottomMenu menu);
		/**
		 * Called when the session is destroyed.
		 */		
		public void onRelease();
		/**
		 * Called when this callback is attached to a multi-select.
		 * @param requestor multi-select the callback is attached to
		 */
		public void onAttach(MultiSelect requestor);
		/**
		 * Saves selection state to the bundle or loads it from there.
		 * @param state object to load or save selection state
		 * @param saving will be saving state to it if it's <code>true</code>, otherwise loads it
		 */
		public void handleState(Bundle state, boolean saving);
	}
	
	/**
	 * Constructs an instance.
	 * @param owner owning activity.
	 * @param actionHandler action handler associated with target browse view; must not be <code>null</code>.
	 * @param items list of items that multi-select and surrounding view will use to show menu.
	 * @param mode one of code constants that help to find corresponding button (@see {@link ShareButtonController})
	 */
	public MultiSelect(Activity owner, MenuCallbacks actionHandler, ArrayList<MenuItem2> items, int mode) {
		this.items = items;
		modeController = ShareButtonController.forIndex(mode);
		activity = owner;
		this.actionHandler = actionHandler;
		if(actionHandler == null)
			throw new NullPointerException("Action provider should not be null");
	}
	
	private void restoreSelection(Bundle state, BottomMenu host) {
		// The saved flag is applied first because it creates the empty table and tracker that the
		// restored keys go into.
		setMultiSelect(state.getBoolean("com.pelvabex.sugarsync.multi_select.state"), host);
		if(active) {
			String []keys = state.getStringArray("com.pelvabex.sugarsync.multi_select.values");
			if(keys != null)
				for(String key : keys)
					setKeySelected(key, true);
			// Cleared so that updateUi rebuilds the menu for the restored selection.
			lastSelection = null;
			updateUi();
		}
		if(callback != null)
			callback.handleState(state, false);
	}
	
	private void toggleKey(String key) {
		// A key absent from the table becomes selected; a present one is removed.
		setKeySelected(key, selectedKeys.get(key) == null);
		updateUi();
	}
	
	private void updateUi() {
		if(selectionState == null)
			return;
		
		int depth = selectionState.getDepth();
		// With three items selected the plural string is chosen for 3, and MessageFormat puts 3
		// into its {0} placeholder.
		String label = depth == 0 ? activity.getString(nothingSelectedRes) : activity.getResources().getQuantityString(R.plurals.multi_sel_count, depth);
		countLabel.setText(MessageFormat.format(label, depth));
		// With a callback attached only the count label is updated; the menu bar is left to the
		// callback.
		if(callback != null)
			return;
		
		ArrayList<MenuItem2> selection = selectionState.getActiveNodes();
		// The menu is rebuilt when the set of enabled actions changes, and always at a count of 0
		// or 1, even if that set matches the last one.
		if(!selection.equals(lastSelection) || depth == 1 || depth == 0) {
			lastSelection = selection;
			host.resetSet();			
			boolean system = false;			
			for(MenuItem2 item : items) {				
				if(item.isMore())
					system = true;
				else {
					host.addAction(item.getId(), item.getDisplayTitle(), item.getIcon());
					// With nothing selected every action stays enabled; otherwise only actions
					// reported as active for the whole selection stay usable.
					if(selectionState.getDepth() != 0 && !selection.contains(item))
						host.enableAction(item.getId(), false);
				}
				// Pinned items are shown only while the current selection makes them active,
				// whatever their separator status.
				if(item.isPinned() && !selection.contains(item))
					host.removeAction(item.getId());
			}		
			// Items flagged as separators are not added to the bar; one entry with id 100000
			// collects them instead and opens MoreMenuAdapter when clicked.
			if(system)
				host.addAction(100000, R.string.menu_system, R.drawable.option_ms_more);
			host.updateLayout();
		}
	}
	
	private void setKeySelected(String key, boolean selected) {
		// selectedKeys and selectionState must change together. A call that would not change the
		// key's state returns before touching the tracker, so a repeated begin or end for the same
		// key never happens.
		Object val = selectedKeys.get(key);
		if(selected && val == null)
			selectedKeys.put(key, Boolean.TRUE);
		else if(!selected && val != null)
			selectedKeys.remove(key);
		else
			return;
		if(selected)
			selectionState.begin(key);
		else
			selectionState.end(key);		
	}
	
	private String []getSelectedKeys() {
		ArrayList<String> result = new ArrayList<String>();
		Enumeration<String> keys = selectedKeys.keys();
		while(keys.hasMoreElements())
			result.add(keys.nextElement());
		String []names = new String[result.size()];
		result.toArray(names);
		return names;
	}
	
	/**
	 * Returns the nearest ListView ancestor, or null when the view is not inside one.
	 */
	private View findListView(View item) {
        for(ViewParent parent = item.getParent(); parent != null; parent = parent.getParent())
            if(parent instanceof ListView)
            	return (View)parent;
        return null;
    }
	
	private boolean isKeySelected(String key) {
		return selectedKeys.get(key) != null;
	}
	
	/**
	 * Attempts to restore previously stored selection state.
	 * @param state stored selection state
	 * @param host top level menu host
	 */
	public void restoreInstanceState(Bundle state, BottomMenu host) {
		if(state != null)
			restoreSelection(state, host);
	}
	
	/**
	 * Saves current selection state to provided object 
	 * @param state state to write to 
	 */
	public void saveInstanceState(Bundle state) {
		state.putBoolean("com.pelvabex.sugarsync.multi_select.state", active);
		if(active)
			state.putStringArray("com.pelvabex.sugarsync.multi_select.values", getSelectedKeys());
		if(callback != null)
			callback.handleState(state, true);
	}
	
	/**
	 * Attaches extra callback to multi-select configuration.
	 * @param callback extra callback, notified of attachment when not <code>null</code>.
	 */	
	public void setCallback(Callback callback) {
		this.callback = callback;
		if(callback != null)
			callback.onAttach(this);
	}

	/**
	 * Allows to override the set of icons dedicated to the multi-selection. 
	 * 	By default two icons are used: R.drawable.ic_selected and R.drawable.ic_unselected.
	 * @param selected icon resource to use with selected state. specifying -1 will restore default state.
	 * @param unselected icon resource to use with de-selected state. specifying -1 will restore default state.
	 */
	public void setIcons(int selected, int unselected) {
		selectedIcon = selected == -1 ? R.drawable.ic_selected : selected;
		unselectedIcon = unselected == -1 ? R.drawable.ic_unselected : unselected;
	}
	
	@Override
	public void onBottomAction(int id) {
		// Every action, including the overflow entry, is refused while nothing is selected.
		if(selectionState.getDepth()==0){
			MiscUtil.showMessage(activity, activity.getString(R.string.MultiSelection_NothingSelected));
			return;
		}
		if(id == 100000) {
			new MoreMenuAdapter().show();
			return;
		}
		MenuItem2 item = null;
		if(items != null)
			for(MenuItem2 i : items)
				if(i.getId() == id) {
					item = i;
					break;
				}
		// An id not found among the items still produces an action through a fresh MenuItem2.
		if(item == null)
			item = new MenuItem2(id);
		// Keys are read before setMultiSelect(false) runs, because leaving the mode sets
		// selectedKeys to null.
		String []keys = getSelectedKeys();
		// With a callback attached the host owns the selection mode, so it stays active after the
		// action runs.
		if(callback == null)
			setMultiSelect(false, null);
		item.logEvent(1);
		actionHandler.onPermissions(item, keys);
	}
		
	/**
	 * Switches multi-select mode to a specified state.
	 * @param state if it's <code>true</code> then current view goes into multi-selection state with an empty selection, otherwise it resets selection.
	 * @param host top level menu to use.
	 */
	public void setMultiSelect(boolean state, BottomMenu host) {
		// Repeated calls with the same state do nothing, so host, tracker and table are set up or
		// torn down exactly once per change.
		if(state == active)
			return;
		active = state;
		if(active) {			
			this.host = host;
			modeController.setEnabledState(false);
			selectedKeys = new Hashtable<String, Boolean>();
			selectionState = new ReferenceTracker(actionHandler);
			if(callback != null) {
				// When a callback handles the menu, the tracker is suspended and onBegin gets the
				// host instead of this selector.
				selectionState.suspend();
				callback.onBegin(host);
			} else {
				this.host.pushNewSet(this);
				this.host.setTheme(1);
			}
			countLabel = (TextView) actionHandler.getSelectionHeader().findViewById(R.id.text_main);
			updateUi();
		} else {
			// Leaving the mode uses the host stored on entry; the host argument is ignored, so
			// null is acceptable here.
			this.host.restoreSet();
			this.host.updateLayout();
			this.host = null;
			modeController.setEnabledState(true);
			selectedKeys = null;
			selectionState = null;
			lastSelection = null;
			actionHandler.onSelectionFinished();
			countLabel = null;			
		}
		// Runs on both entry and exit so the view can redraw its item icons.
		actionHandler.refreshItems();
	}
	
	/**
	 * By default it's R.string.multi_sel_nothing_selected. This allows to override it with a different label. 
	 * <p> please note that this label is used only with 0 selection, for more there is a plural res: R.plurals.multi_sel_count. 
	 * @param resId resource string to use with {@link MessageFormat} class 
	 */
	public void setNothingSelectedRes(int resId) {
		nothingSelectedRes = resId;
	}
	
	/**
	 * Assigns click handler to the view. 
	 * <p>
	 * Either performs multi-selection based on current multi-selection state, or shows an item pop-up when not in multi-selection.
	 * @param item item view to bind.
	 * @param key key associated with provided view component. If it's <code>null</code> then clicks are ignored.
	 */
	public void bindItem(View item, final String key) {
		
		android.view.View.OnClickListener listener = new android.view.View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// A view bound with a null key takes clicks but ignores them.
				if(key == null)
					return;
				if(active)
					MultiSelect.this.toggleItem(key);
				else {
					itemPopup = new ItemPopup(activity);
					itemPopup.setOnDismissListener(new PopupWindow.OnDismissListener(){
						@Override
						public void onDismiss(){
							popupKey = null;
							actionHandler.refreshItems();
							itemPopup = null;
						}
					});
					// In dual-pane layout the popup is anchored to the enclosing ListView, or null
					// if the view has none.
					if(activity instanceof MainActivity && !((MainActivity)activity).isSinglePane())
							itemPopup.setAnchorView(MultiSelect.this.findListView(v));	
					// popupKey is set only when the popup actually appeared, so isPopupFor and
					// dismissPopup act on a shown popup only.
					if(itemPopup.showQuickActions(v, actionHandler, key)) {
						popupKey = key;
						actionHandler.refreshItems();
					}
				}
			}
		};
		
		// In selection mode every row gets a listener and a state icon; outside it, a listener is
		// attached only while the handler has quick actions.
		if(active) {
			int resId = key != null && isKeySelected(key) ? selectedIcon : unselectedIcon;
			LayoutUtils.organizeRightIconLayout(item, true, false).setImageResource(resId);
			item.setOnClickListener(listener);
		} else if(actionHandler.hasQuickActions())
			item.setOnClickListener(listener);
	}
	
	/** 
	 * Switches to multi-selection and toggles the given key. Does nothing when multi-selection is already active.
	 * @param host host bottom menu to use.
	 * @param key key to toggle once multi-selection starts.
	 */
	public void start(BottomMenu host, String key) {
		if(!active) {
			setMultiSelect(true, host);
			// Runs after setMultiSelect(true), which creates the table and tracker this toggle
			// writes to.
			toggleItem(key);
		}
	}
	
	/**
	 * @return instance of button controller associated with the multi-selector
	 */	
	public ShareButtonController getController() {
		return modeController;
	}
	
	/**
	 * Instructs implementation to switch state for a specified item.
	 * @param key key to switch selection state to. If it's selected it becomes de-selected and other way around. 
	 * 		However if this component is not in multi-selection mode, it will ignore this message.	 
	 * @return <code>true</code> if state of the component is actually changed, <code>false</code> otherwise.
	 */
	public boolean toggleItem(String key) {
		// Outside selection mode the key is ignored and false is returned.
		if(active) {
			toggleKey(key);
			actionHandler.refreshItems();
			return true;
		}
		return false;
	}
	
	/**
	 * Dismisses the current popup, if any, unless the action handler accepts its key.
	 */
	public void dismissPopup() {
		// If handleUrl accepts the popup's key, the popup is left open.
		if(popupKey != null && !actionHandler.handleUrl(popupKey))
			itemPopup.hide();
	}
	
	/**
	 * @return <code>true</code> in state of multi-selection, otherwise &#151; <code>false</code>
	 */	
	public boolean isMultiSelect() {		
		return active;
	}

	/**
	 * @param key key to check against, if it's <code>null</code> => returns <code>false</code>
	 * @return <code>true</code> if current pop-up panel is currently bound to specified source key.
	 */
	public boolean isPopupFor(String key) {
		return key != null && key.equals(popupKey);
	}
	
	void performAction(int action, String key) {
		MenuItem2 item = new MenuItem2(action);
		String []keys = { key };
		actionHandler.onPermissions(item, keys);
	}
	
	/**
	 * Pauses the progress dialog manager.
	 */
	public void pauseSession() {
		ProgressDialogManager.getInstance().pause();		
	}
	
	/**
	 * Resumes the progress dialog manager for this activity and releases the callback, if any.
	 */
	public void resumeSession() {
		ProgressDialogManager.getInstance().resume();
		ProgressDialogManager.getInstance().setActivity(activity);
		if(callback != null)
			callback.onRelease();
	}
	
	/**
	 * Restores the item list saved by {@link #pushItems(ArrayList)}.
	 */
	public void restorePrevious() {
		// Popping the last saved list sets history back to null, so an extra call does nothing.
		if(history != null && history.size() > 0) {
			items = history.pop();
			if(history.size() == 0)
				history = null;
		}
	}
	
	/**
	 * Saves the current items and switches to the given ones.
	 * @param items items to switch to.
	 */
	public void pushItems(ArrayList<MenuItem2> items) {
		if(history == null)
			history = new Stack<ArrayList<MenuItem2>>();
		// The current list is saved even if it is null, and restorePrevious restores it unchanged.
		history.push(this.items);
		this.items = items;
	}

	/**
	 * Binds the button controller to the given menu.
	 * 
	 * @param host top level menu to use.
	 */
	public void attachHost(BottomMenu host) {
		modeController.bind(host);
	}
	
	private class MoreMenuAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
		private ArrayList<MenuItem2> selectable = new ArrayList<MenuItem2>();
		private boolean []checked;
		private BallonPopup dialog;
		
		MoreMenuAdapter(){
			// Only more-flagged items belong in the overflow list, which matches the items
			// left out of the bar.
			for(MenuItem2 item : items)
				if(item.isMore())
					selectable.add(item);
			ArrayList<MenuItem2> selection = selectionState.getActiveNodes();
			// Flags are fixed when the adapter is built, so the list shows the selection as it was
			// when the list was opened.
			checked = new boolean[selectable.size()];
			for(int i = 0; i < selectable.size(); i++)
				checked[i] = selection.contains(selectable.get(i));
		}
		
		public void show(){
			ListView list = new ListView(activity);
			list.setBackgroundColor(Color.TRANSPARENT);
			list.setCacheColorHint(Color.TRANSPARENT);
			list.setAdapter(this);
			list.setOnItemClickListener(this);
			list.setSelector(new ColorDrawable());
			dialog = new BallonPopup(activity);
			dialog.setMode(BallonPopup.UNDER_RIGHT_MODE);
			dialog.show(host.getDecorator(), list);
		}
		
		@Override
		public int getCount(){
			return selectable.size();
		}

		@Override
		public Object getItem(int i){
			return selectable.get(i);
		}

		@Override
		public long getItemId(int i){
			// Ids are not used; clicks are handled by position.
			return 0;
		}

		@Override
		public View getView(int i, View reuse, ViewGroup parent){
			TextView text = reuse instanceof TextView ? (TextView) reuse : 
							(TextView)activity.getLayoutInflater().inflate(R.layout.multi_sel_more_item, parent, false);
			text.setText(selectable.get(i).getDisplayTitle());
			// White marks actions available for the current selection and gray marks the rest;
			// clicking a gray entry does nothing.
			text.setTextColor(checked[i] ? Color.WHITE : Color.GRAY);
			return text;
		}
		
		@Override
		public void onItemClick(AdapterView<?> list, View item, int i, long id){
			if(checked[i]) {
				// The balloon closes before the action starts; the action goes through
				// onBottomAction and leaves selection mode there, as the bar actions do.
				dialog.dismiss();
				MenuItem2 menu = selectable.get(i);
				onBottomAction(menu.getId());
			}
		}
	}
}
