package com.pelvabex.sugarsync.elementhandler;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;

import com.pelvabex.app.android.AndroidApp;

import java.util.ArrayList;

/**
 * The class for responding for the Options menu
 * 
 */
public class OptionsMenuManager implements MenuItem.OnMenuItemClickListener
{ 
    /**
     * This ID marks the "more" entry that opens the popup dialog; it must stay outside every
     * provider's owned range.
     */
    public static final int MENU_ACTION_SYSTEM = 100;
    public static final int PRIMARY_TYPE = 0;
    public static final int SECONDARY_TYPE = 1;
    public static final int OTHER_TYPE = 2;
    public static final int OTHER_TOP_TYPE = 3;

    
    /**
     * At most this many items are shown at the top level, counting the "more" entry.
     */
    private static final int MAX_TOP_LEVEL_COUNT = 6;
    
    /** The interface for handling different options items*/
    public interface OptionsMenuProvider
    {
        public boolean isOwner(int actionId);
        public boolean isValid(int actionId);
        public void handleMenuItem(int actionId);
        /*
         * type - PRIMARY_TYPE, SECONDARY_TYPE and OTHER_TYPE, OTHER_TOP_TYPE
         */
        public void setupMenuItems(ArrayList<Action> array, int type);
    }

    
    /** The structure, point out to a menu entry**/
    public static class Action
    {
        private int strId;
        private int iconId;
        private String text;
        private int priority;
        /**
         * The first argument is used as both the menu item ID and the value returned by getId.
         */
        public Action(int a_priority, int string_id, int a_iconId)
        {
            priority = a_priority;
            text = null;  
            strId = string_id;
            iconId = a_iconId;
        }

        String  getText()
        {
            return text;
        }
        
        int getTextId()
        {
            return strId;
        }
        
        int getIconId()
        {
            return iconId;
        }
        
        void setText(String text)
        {
            this.text = text;
        }
        
        @Override
        public String toString()
        {
            return text != null ? text : AndroidApp.getApplicationContext().getString(strId); 
        }

        public int getId()
        {
            return priority;
        }
    }


    
    private Activity parent;
    private ArrayList<OptionsMenuProvider> providers;
    
    // how the menu items should appear:
    private ArrayList<Action> primaryActions;
    private ArrayList<Action> secondaryActions;
    private ArrayList<Action> otherActions;
    private Dialog otherActionsDialog;// This Dialog action will be shown for more items after second tier
    
    /**the adapter for popup dialog*/
    private ArrayAdapter<Action> actionAdapter; 

    /**
     * Constructor  
     * @param parent the owning activity
     * @param categoryStrId text of the "more" entry
     * @param categoryImgId icon of the "more" entry
     */
    public OptionsMenuManager(Activity parent, int categoryStrId, int categoryImgId)
    {
        this.parent = parent;
        providers = new ArrayList<OptionsMenuProvider>();
        primaryActions = new ArrayList<Action>();
        secondaryActions = new ArrayList<Action>();
        otherActions = new ArrayList<Action>();

        primaryActions.add(new Action(MENU_ACTION_SYSTEM, categoryStrId, categoryImgId));
        actionAdapter = new ArrayAdapter<Action>(parent, android.R.layout.select_dialog_item);
    }

    public void addProvider(OptionsMenuProvider provider)
    {
        if (!providers.contains(provider))
            providers.add(provider);
    }

    /**
     * Call this once after all providers are added; calling it again adds the items again.
     */
    public void setup()
    {
        for (OptionsMenuProvider optionsMenuProvider : providers)
        {
            optionsMenuProvider.setupMenuItems(primaryActions, PRIMARY_TYPE); 
        }

        // Remove the extra ones from primary to secondary
        for (int idx = primaryActions.size()-1; idx >= MAX_TOP_LEVEL_COUNT; --idx)
        {
            Action action = primaryActions.get(idx);
            primaryActions.remove(idx);
            secondaryActions.add(action);
        }
        // Move the first item from primary to the end
            Action action = primaryActions.get(0);
            primaryActions.remove(0);
            primaryActions.add(action);

        for (OptionsMenuProvider optionsMenuProvider : providers)
        {
            optionsMenuProvider.setupMenuItems(secondaryActions, SECONDARY_TYPE); 
            optionsMenuProvider.setupMenuItems(otherActions, OTHER_TYPE); 
        }
    }
    
    /**
     * shows the first tier Options menu
     * @param menu
     */
    public void onCreateOptionsMenu(Menu menu)
    {
        for (int i = 0; i < primaryActions.size(); ++i) {
            addActionToMenu(menu, primaryActions.get(i));
        }
    }

    /**
     * Rebuilds the Options menu from the currently available actions.
     * @param menu
     */
    public void onPrepareOptionsMenu(Menu menu)
    {

        Action systemItem = null;
        
        // Primary actions:
        for (Action action : primaryActions)
        {
            // Items are removed before they are re-added, so repeated prepares do not create
            // duplicates.
            menu.removeItem(action.getId());
            if (action.getId() == MENU_ACTION_SYSTEM) {
                systemItem = action;
            } else if (isActionAvailable(action.getId()))
                addActionToMenu(menu, action);
        }
        
        // Fill the remaining top-level slots with secondary actions
        for (Action action : secondaryActions)
        {
            menu.removeItem(action.getId());
        }
        int index = 0;
        // Secondary items that are not available still use up an index here, so the popup starts
        // after the last index checked.
        for (; index < secondaryActions.size() && menu.size() < MAX_TOP_LEVEL_COUNT; ++index)
        {
            Action action = secondaryActions.get(index);
            if (isActionAvailable(action.getId()))
                addActionToMenu(menu, action);
        }
        
        //Get the popUp items
        ArrayList<Action> popupItems = new ArrayList<Action>();
        for (int i = index; i < secondaryActions.size(); ++i)
        {
            Action action = secondaryActions.get(i);
            if (isActionAvailable(action.getId()))
                popupItems.add(action);
        }
        for (int i = 0; i < otherActions.size(); ++i)
        {
            Action action = otherActions.get(i);
            if (isActionAvailable(action.getId()))
                popupItems.add(action);
        }
        
        // Providers may add extra popup entries here, even after the popup list has been filtered
        // for availability.
        for (OptionsMenuProvider optionsMenuProvider : providers)
            optionsMenuProvider.setupMenuItems(popupItems, OTHER_TOP_TYPE);

        actionAdapter.clear();
        for (Action action : popupItems)
        {
            actionAdapter.add(action);
        }
        // The "more" entry is shown only when the popup has something in it.
        if (!actionAdapter.isEmpty())
            addActionToMenu(menu, systemItem);
    }
    
    /**
     * Add the Action to the Menu.
     * @param menu
     * @param action
     * @return the created menu item
     */
    private MenuItem addActionToMenu(Menu menu, Action action)
    {
        MenuItem result;
        if (action.getText() != null)
            result = menu.add(Menu.NONE, action.getId(), Menu.NONE, action.getText());
        else
            result = menu.add(Menu.NONE, action.getId(), Menu.NONE, action.getTextId());
        // An icon ID of -1 means the item has no icon.
        if(action.getIconId() != -1)
            result.setIcon( action.getIconId() );
        result.setOnMenuItemClickListener(this);
        return result;
    }

    public boolean onMenuItemClick(MenuItem item)
    {
        boolean result = true;
        int actionId = item.getItemId();
        // Providers are asked first; the "more" entry is handled only when no provider owns its
        // ID.
        if (!handleActionId(actionId)) {
            if(actionId == MENU_ACTION_SYSTEM)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(parent);
                builder.setAdapter(actionAdapter, new DialogInterface.OnClickListener(){
    
                    public void onClick(DialogInterface dialog, int which)
                    {
                        OptionsMenuManager.this.handleActionId(actionAdapter.getItem(which).getId());
                    }
                });
                otherActionsDialog = builder.create();
                otherActionsDialog.setOwnerActivity(parent);
                otherActionsDialog.show();
            } else result = false;
        }
        return result;
    }

    /**
     * Try to handleMenuItem by registered handlers
     * @param actionId
     * @return true if and only if handled 
     */
    public boolean handleActionId(int actionId)
    {
        boolean handled = false;
        // The first provider that owns the ID handles it, so overlapping ranges are resolved by
        // the order in which providers were added.
        for (OptionsMenuProvider optionsMenuProvider : providers)
        {
            if (optionsMenuProvider.isOwner(actionId))
            {
                optionsMenuProvider.handleMenuItem(actionId);
                handled = true;
                break;
            }
        }
        return handled;
    }
    
    /**
     * checking whether the option menu item is currently available
     * @param actionId
     * @return the owning provider's validity, or whether the item is the special one if no provider owns it
     */
    private boolean isActionAvailable(int actionId)
    {
        for (OptionsMenuProvider optionsMenuProvider : providers)
        {
            if (optionsMenuProvider.isOwner(actionId))
            {
                return optionsMenuProvider.isValid(actionId);
            }
        }
        return actionId == MENU_ACTION_SYSTEM;
    }

    /** Dismisses the popup dialog with the remaining actions, if it exists*/
    public void closeOtherDialog()
    {
        if (otherActionsDialog != null)
        {
            otherActionsDialog.dismiss();
        }
    }
}
