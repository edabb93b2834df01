package com.pelvabex.sugarsync.elementhandler;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pelvabex.app.android.util.MiscUtil;
import com.pelvabex.sugarsync.MenuContextAction;
import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.view.BallonPopup;
import com.pelvabex.sugarsync.view.BottomMenu;
import com.pelvabex.sugarsync.view.LayoutUtils;
import com.pelvabex.sugarsync.view.QuickActionsPopup;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Stack;

/**
 * Activity might get instance of <code>MultiSelectionControl</code> and use it
 * to control states of multiple selection.
 */
public class MultiSelectionControl implements BottomMenu.BottomMenuHandler {

	/**
	 * Extension for <code>MultiSelectionControl</code>
	 */
	public interface Extension {
		/**
		 * Method to inform extension that it is attached to <code>MultiSelectionControl</code>.
		 * Note that this method is invoked in <code>setExtension</code>.
		 */
		void onAttached(MultiSelectionControl mControl);
		/**
		 * Method is invoked on activity resume.
		 */
		void onActivityResume();
		/**
		 * Method is invoked when menu is needed to redraw when user enables
		 * multi selection.
		 * 
		 * @param bottomMenu container for menu items that should be filled
		 */
		void enableExtension(BottomMenu bottomMenu);
		/**
		 * Method is invoked to save / restore parameters from bundle.
		 * Here you should use some unique prefix for keys. 
		 * 
		 * @param bundle
		 * @param toBundle <code>true</code> if parameters should be saved to bundle
		 */
		void exchangeParameters(Bundle bundle, boolean toBundle); 
	}

	/**
	 * Own extension parameter for list activity
	 */
	private Extension extension = null;
	/**
	 * Maintains state of multi selection mode
	 */
	private boolean multiSelect = false;
	/**
	 * Image to be shown when element is selected
	 */
	private int markImageSelected = R.drawable.ic_selected;
	/**
	 * Image to be shown when element is unselected
	 */
	private int markImageUnselected = R.drawable.ic_unselected;
	/**
	 * Here we save predefined actions
	 */
	private ArrayList<MenuContextAction> predefActions;
	private Stack<ArrayList<MenuContextAction>> predefStack;

	/**
	 * This instance is obtained via CopyController.getInstance
	 */
	private CopyController copyController;
	/**
	 * Label shown when nothing is selected
	 */
	private int nothingTextLabel = R.string.multi_sel_nothing_selected;
	/**
	 * Bottom menu to have changes applied
	 */
	private BottomMenu bottomMenu;
	/**
	 * Counter text view
	 */
	private TextView selectedCount;
	/**
	 * Checked / unchecked items
	 */
	private Hashtable<String, Boolean> checkItems;
	/**
	 * Previously allowed actions
	 */
	private ArrayList<MenuContextAction> prevItems;
	/**
	 * Menu controller for selected elements
	 */
	private MultiSelMenuController controller; 
	private Activity activity;
	private QuickActionsPopup quickPanel;
	/**
	 * Stored representation
	 */
	private String quickActionRepresentation = null;

	/**
	 * Registered provider
	 */
	private MenuContextAction.ActionsProvider provider;

	/**
	 * Ctor
	 * 
	 * @param listActivity
	 *            activity instance
	 * @param provider
	 *            provider to obtain elements
	 * @param defActions
	 *            predefined actions to be executed
	 * @param copyFlag
	 *            type of copy controller instance
	 */
	public MultiSelectionControl(Activity listActivity, MenuContextAction.ActionsProvider provider,
								 ArrayList<MenuContextAction> defActions, int copyFlag) {
		predefActions = defActions;
		copyController = CopyController.getInstance(copyFlag);
		activity = listActivity;
		this.provider = provider;
		// The provider is used without null checks everywhere, so it is checked here at
		// construction.
		if (this.provider == null) {
			throw new NullPointerException("Action provider should not be null");
		}
	}
	
	/**
	 * Reinits copy controller with new bottom menu
	 * 
	 * @param bMenu
	 *            bottom menu
	 */
	public void reinitCopyController(BottomMenu bMenu) {
		copyController.reinitControl(bMenu);
	}

	/**
	 * Sets extension for <code>MultiSelectionControl</code>
	 * 
	 * @param extension
	 *            object to be set as extension
	 */
	public void setExtension(Extension extension) {
		this.extension = extension;
		if (this.extension != null) {
			// onAttached runs as soon as the extension is set, before any multi selection state
			// exists.
			this.extension.onAttached(this);
		}
	}
	
	/**
	 * Restores parameters if they are available in bundle
	 * 
	 * @param savedInstanceState
	 *            bundle with saved parameters
	 * @param bMenu
	 *            bottom menu to be initialized
	 */
	public void restore(Bundle savedInstanceState, BottomMenu bMenu) {
		// A null bundle means a fresh start, and no state is restored.
		if (savedInstanceState != null) {
			restoreSelf(savedInstanceState, bMenu);
		}
	}

	/**
	 * Handles updates - dismisses popup if needed 
	 */
	public void handleUpdates() {
		// Closes the quick actions popup when the element it was opened for is no longer in the
		// provider's data.
		if (quickActionRepresentation != null && !provider.contains(quickActionRepresentation)) {
			quickPanel.dismiss();
		}
	}
	
	/**
	 * Method to set activity to multi select mode with given element selected.
	 * 
	 * @param defaultSelection
	 *            representation of default selection
	 */
	public void enableMultiSetForElement(BottomMenu bMenu, String defaultSelection) {
		// Only takes effect when multi selection is off, so an already running selection is not
		// toggled by the default element.
		if (multiSelect == false) {
			setMultiSelState(true, bMenu);
			handleSelection(defaultSelection);
		}
	}
	
	/**
	 * Sets images to be shown when element is selected / unselected
	 * 
	 * @param selected
	 *            resource id for selected icon
	 * @param unselected
	 *            resource id for unselected icon
	 */
	public void setMarkImages(int selected, int unselected) {
		// -1 selects the default check mark icon.
		markImageSelected = selected == -1 ? R.drawable.ic_selected : selected;
		markImageUnselected = unselected == -1 ? R.drawable.ic_unselected : unselected;
	}
	
	/**
	 * Sets label which should be shown when nothing selected
	 * 
	 * @param msgId
	 *            label resource id
	 */
	public void setNothingSelectedText(int msgId) {
		nothingTextLabel = msgId;
	}
	
	/**
	 * Sets multi selection state to value
	 * 
	 * @param bMenu
	 *            bottom menu to be used when multi selection is enabled
	 * 
	 * @param isMultiSelect
	 *            if true enables multi selection else disables
	 */
	public void setMultiSelState(boolean isMultiSelect, BottomMenu bMenu) {
		// Does nothing if the state is unchanged, so a repeated enable keeps the current selection
		// and a repeated disable never calls restoreSet on a null bottomMenu.
		if (isMultiSelect != multiSelect) {
			multiSelect = isMultiSelect;
			if (multiSelect) {
				//enable multi selection mode
				bottomMenu = bMenu;
				copyController.setVisible(false);
				checkItems = new Hashtable<String, Boolean>();
				controller = new MultiSelMenuController(provider);
				// With an extension, the extension fills the bottom menu and updateButtonLayout
				// stops after updating the counter. Without one, this control pushes its own
				// action set and handles the button clicks.
				if (extension != null) {
					controller.setSimpleMode();
					extension.enableExtension(bMenu);
				} else {
					bottomMenu.pushNewSet(this);
					bottomMenu.setTheme(1);
				}
				View header = provider.prepareHeaderForMultiSelection();
				selectedCount = (TextView) header.findViewById(R.id.text_main);
				updateButtonLayout();
			} else {
				// Disabling uses the bottomMenu stored when the mode was enabled; the bMenu
				// argument is ignored here, so callers may pass null.
				bottomMenu.restoreSet();
				bottomMenu.updateLayout();
				bottomMenu = null;
				copyController.setVisible(true);
				checkItems = null;
				controller = null;
				prevItems = null;
				provider.restoreHeaderAfterMultiSelection();
				selectedCount = null;
			}
			provider.onDataSetChanged();
		}
	}
	
	/**
	 * Returns <code>true</code> if multi selection is in progress
	 */
	public boolean isMultiSel() {
		return multiSelect;
	}

	/**
	 * Initializes right control
	 * 
	 * @param right
	 *            view, which will be used for layout right control
	 * @param characteristic
	 *            parameter that is characteristic for the row 
	 */
	public void setupRightControlInList(View right, final String characteristic) {
		View.OnClickListener quickClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Rows without a characteristic ignore clicks.
				if (characteristic != null) {
					if (multiSelect) {
						handleSelection(characteristic);
					} else {
						quickPanel = new QuickActionsPopup(activity);
						quickPanel.setOnDismissListener(new PopupWindow.OnDismissListener() {
							@Override
							public void onDismiss() {
								// Clearing the representation and refreshing the list drops the
								// row's quick-action highlight that isQuickActionSelected reports.
								quickActionRepresentation = null;
								provider.onDataSetChanged();
								quickPanel = null;
							}
						});
						// The representation is recorded only when the popup was actually shown.
						if (quickPanel.show(v, provider, characteristic)) {
							quickActionRepresentation = characteristic;
							provider.onDataSetChanged();
						}
					}
				}
			}
		};
		// In multi selection mode the right control shows a check mark; otherwise it gets a click
		// listener only when the provider supports quick actions.
		if (multiSelect) {
			int imageId = characteristic != null && isChecked(characteristic) ? markImageSelected : markImageUnselected;
			ImageView imageCheck = LayoutUtils.organizeRightIconLayout(right, true, false);
			imageCheck.setImageResource(imageId);
			right.setOnClickListener(quickClick);
		} else if(provider.supportQuickActions()){
			right.setOnClickListener(quickClick);
		}
	}

	public boolean isQuickActionSelected(String characteristic) {
		return characteristic != null && characteristic.equals(quickActionRepresentation);
	}

	/**
	 * Handles click on list item
	 * 
	 * @param characteristic
	 *            parameter that is characteristic for the row 
	 * @return <code>true</code> if click was handled
	 */
	public boolean handleSelection(String characteristic) {
		boolean result = false;
		// Outside multi selection the click is reported as not handled and the caller processes
		// it.
		if (multiSelect) {
			result = true;
			switchChecked(characteristic);
			provider.onDataSetChanged();
		}
		return result;
	}

	/**
	 * Saves selection state and extension parameters to bundle.
	 * 
	 * @param bundle
	 *            bundle to save state to
	 */
	public void saveSelf(Bundle bundle) {
		bundle.putBoolean(MULTI_SELECT_STATE, multiSelect);
		if (multiSelect) {
			String[] enabledElems = extractEnabledElements();
			bundle.putStringArray(MULTI_SELECT_VALUES, enabledElems);
		}
		if (extension != null) {
			extension.exchangeParameters(bundle, true);
		}
	}

	/**
	 * Restores last menu and selection state from saved bundle
	 * 
	 * @param bundle
	 *            bundle with multi selection state
	 */
	private void restoreSelf(Bundle bundle, BottomMenu bMenu) {
		boolean toEnable = bundle.getBoolean(MULTI_SELECT_STATE);
		// The mode is set before the saved elements are applied, because changeConfiguration needs
		// the checkItems and controller that setMultiSelState creates. When the saved state is
		// false, the selection is skipped.
		setMultiSelState(toEnable, bMenu);
		if (multiSelect) {
			String[] enabledElems = bundle.getStringArray(MULTI_SELECT_VALUES);
			if (enabledElems != null) {
				for (int i = 0; i < enabledElems.length; i++) {
					changeConfiguration(enabledElems[i], true);
				}
			}
			// Called once after the whole restored selection is in place rather than once per
			// element.
			updateButtonLayout();
		}
		if (extension != null) {
			extension.exchangeParameters(bundle, false);
		}
	}
	
	/**
	 * Returns global copy controller instance
	 * 
	 * @return control instance
	 */
	public CopyController getCopyController() {
		return copyController;
	}
	
	/**
	 * Method to process state on activity pause
	 */
	public void onPause() {
		ProgressController.getInstance().onPause();
	}
	
	/**
	 * Method to process state on activity resume
	 */
	public void onResume() {
		ProgressController.getInstance().onResume();
		ProgressController.getInstance().updateActivity(activity);
		if (extension != null) {
			extension.onActivityResume();
		}
	}
	
	/**
	 * Replaces predefined actions, keeping the current ones on a stack.
	 */
	public void pushPredefActions(ArrayList<MenuContextAction> actions) {
		if (predefStack == null) {
			predefStack = new Stack<ArrayList<MenuContextAction>>();
		}
		// The current actions are pushed even if they are null, so a later pop restores exactly
		// the previous value.
		predefStack.push(predefActions);
		predefActions = actions;
	}
	
	public void popPredefActions() {
		if (predefStack != null && predefStack.size() > 0) {
			predefActions = predefStack.pop();
			// The stack is dropped once empty, and pushPredefActions creates it again when needed.
			if (predefStack.size() == 0) {
				predefStack = null;
			}
		}
	}

	/**
	 * Returns predefined actions
	 * 
	 * @return predefined actions
	 */
	public ArrayList<MenuContextAction> getPredefActions() {
		return predefActions;
	}

	private boolean isChecked(String characteristic) {
		// Only keys that are present count as checked; removal deletes the key instead of storing
		// false.
		return checkItems.get(characteristic) != null;
	}

	/**
	 * Switches checked state
	 * 
	 * @param characteristic
	 *            representation of element
	 */
	private void switchChecked(String characteristic) {
		Object isEn = checkItems.get(characteristic);
		changeConfiguration(characteristic, isEn == null);
		updateButtonLayout();
	}
	
	/**
	 * Extracts enabled elements
	 * 
	 * @return extracted characteristics
	 */
	private String[] extractEnabledElements() {
		// Hashtable key order is unspecified, so the resulting array has no fixed order.
		ArrayList<String> pairs = new ArrayList<String>();
		Enumeration<String> en = checkItems.keys();
		while (en.hasMoreElements()) {
			pairs.add(en.nextElement());
		}
		String[] res = new String[pairs.size()];
		pairs.toArray(res);
		return res;
	}
	
	/**
	 * Changes checked state of element and passes it to controller
	 * 
	 * @param characteristic
	 *            representation of element
	 * @param to_add
	 *            <code>true</code> when state is added, <code>false</code>
	 *            otherwise
	 */
	private void changeConfiguration(String characteristic, boolean to_add) {
		// Adds or removes only when the state actually changes, so a duplicate add (for example
		// repeated keys while restoring) or removing an unchecked element never reaches the
		// controller and its enabled count cannot drift from checkItems.
		Object isEn = checkItems.get(characteristic);
		if (!to_add && isEn != null) {
			checkItems.remove(characteristic);
		} else if (to_add && isEn == null){
			checkItems.put(characteristic, Boolean.TRUE);
		} else {
			return;
		}
		if (to_add) {
			controller.markElement(characteristic);
		} else {
			controller.unmarkElements(characteristic);
		}
	}
	
	/**
	 * Update button layout
	 */
	private void updateButtonLayout() {
		// Before multi selection is enabled the controller is null, so there is nothing to update.
		if (controller == null) {
			return;
		}
		int number = controller.getEnabledElementsCount();
		String head;
		if (number == 0) {
			head = activity.getString(nothingTextLabel);
		} else {
			head = activity.getResources().getQuantityString(R.plurals.multi_sel_count, number);
		}
		// The count is passed as argument {0} to the chosen text, for example 3 items with a
		// plural of "{0} selected" gives "3 selected".
		selectedCount.setText(MessageFormat.format(head, number));
		//update buttons
		if (extension != null) {
			return;
		}
		ArrayList<MenuContextAction> items = controller.getAllowedActions();
		// Rebuilds the menu when the allowed actions changed, and always at counts 0 and 1, so the
		// enable flags from predefActions are reapplied whenever the selection grows from or
		// shrinks to a single element. Entries flagged as "more" are not added directly; any such
		// entry adds one MORE_ITEM_ID button that opens MoreAdapter.
		if (!items.equals(prevItems) || number == 1 || number == 0) {
			prevItems = items;
			bottomMenu.resetSet();
			// set actions to menu
			boolean moreItem = false;
			for (MenuContextAction action: predefActions) {
				if (action.isMore()) {
					moreItem = true;
					continue;
				}
				bottomMenu.addAction(action.getId(), action.getSmallResTitleId(), action.getResIconId());
				// With nothing selected every action stays enabled; onBottomAction then shows the
				// "nothing selected" alert instead of running the action.
				if (controller.getEnabledElementsCount() != 0 && !items.contains(action)) {
					bottomMenu.enableAction(action.getId(), false);
				}
			}
			if (moreItem) {
				bottomMenu.addAction(MORE_ITEM_ID, R.string.menu_system, R.drawable.option_ms_more);
			}
			//update layout
			bottomMenu.updateLayout();
		}
	}

	/**
	 * Adapter for more popup
	 */
	private class MoreAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

		private ArrayList<MenuContextAction> actions = new ArrayList<MenuContextAction>();
		private boolean[] isAllowed;
		private BallonPopup popup;
		
		public MoreAdapter() {
			for (MenuContextAction action: predefActions) {
				if (action.isMore()) {
					actions.add(action);
				}
			}
			ArrayList<MenuContextAction> allowed = controller.getAllowedActions();
			// Allowed flags are computed once per popup, by index into the "more" actions, for
			// coloring and click filtering.
			isAllowed = new boolean[actions.size()];
			for (int i = 0; i < actions.size(); i++) {
				isAllowed[i] = allowed.contains(actions.get(i));
			}
		}

		public void show() {
			ListView lv = new ListView(activity);
			lv.setBackgroundColor(Color.TRANSPARENT);
			lv.setCacheColorHint(Color.TRANSPARENT);
			lv.setAdapter(this);
			lv.setOnItemClickListener(this);
			lv.setSelector(new ColorDrawable());
			
			popup = new BallonPopup(activity);
			popup.setMode(BallonPopup.UNDER_RIGHT_MODE);
			popup.show(bottomMenu.getDecorator(), lv);
		}
		
		@Override
		public int getCount() {
			return actions.size();
		}

		@Override
		public Object getItem(int position) {
			return actions.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView result;
			if (convertView instanceof TextView) {
				result = (TextView) convertView;
			} else {
				result = (TextView) activity.getLayoutInflater().inflate(R.layout.multi_sel_more_item, parent, false);
			}
			MenuContextAction action = actions.get(position);
			result.setText(action.getSmallResTitleId());
			result.setTextColor(isAllowed[position] ? Color.WHITE : Color.GRAY);
			return result;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// A click on an action that is not allowed is ignored and the popup stays open.
			if (isAllowed[position]) {
				popup.dismiss();
				MenuContextAction act = actions.get(position); 
				onBottomAction(act.getId());
			}
		}
		
	}

	/**
	 * This id is reserved for the "more" button and must not collide with any action id.
	 */
	private static final int MORE_ITEM_ID = 100000;
	public static final String MULTI_SELECT_STATE = "com.pelvabex.sugarsync.multi_select.state";
	public static final String MULTI_SELECT_VALUES = "com.pelvabex.sugarsync.multi_select.values";
	
	/**
	 * Call on bottom menu action handler
	 * 
	 * @param id
	 *            command id
	 */
	@Override
	public void onBottomAction(int id) {
		int totalElements = controller.getEnabledElementsCount();
		if (totalElements == 0) {
			MiscUtil.showSimpleOKAlertDialog(activity, activity.getString(R.string.MultiSelection_NothingSelected));
		} else if (id == MORE_ITEM_ID) {
			new MoreAdapter().show();
		} else {
			MenuContextAction act = null;
			if (predefActions != null) {
				for (MenuContextAction action: predefActions) {
					if (action.getId() == id) {
						act = action;
						break;
					}
				}
			}
			// An id that matches no predefined action still runs, as a plain action built from
			// that id.
			if (act == null) {
				act = new MenuContextAction(id);
			}
			// The selection is read before setMultiSelState(false, ...), because leaving multi
			// selection sets checkItems and controller to null.
			String[] elements = extractEnabledElements();
			// With an extension attached, multi selection stays on after the action, and the
			// extension owns the menu.
			if (extension == null) {
				setMultiSelState(false, null);
			}
			act.sendFlurryEvent(1);
			provider.executeActionForMany(act, elements);
		}
	}

	/**
	 * Sends action for element
	 * 
	 * @param id
	 *            command id
	 * @param representation
	 *            representation of element
	 */
	void onExtensionAction(int id, String representation) {
		MenuContextAction act = new MenuContextAction(id);
		String[] elements = {representation};
		provider.executeActionForMany(act, elements);
	}
}
