/*
 * Models one context-menu action as an integer id with title and icon resources, bit flags and
 * optional analytics event names, together with the ActionsProvider interface that lists and runs
 * actions for item urls. Equality, hashing and ordering all use only the id, so actions with the
 * same id are treated as the same entry. The static helpers edit a list in place: trimActionsList
 * keeps only actions carrying every bit of a mask, and removeAction drops the first action with a
 * given id. SimpleActionProvider offers no actions and does nothing when asked to run one.
 */
package com.pelvabex.sugarsync;

import android.view.View;

import com.pelvabex.app.android.TestBridge;

import java.util.ArrayList;

public class MenuContextAction implements Comparable<MenuContextAction> {
    
    public static interface ActionsProvider {

        public ArrayList<MenuContextAction> generateActions(String url);
                
        public void executeAction(MenuContextAction action);

        public void executeActionForMany(MenuContextAction action, String[] urls);

        public boolean supportQuickActions();
        
        public void onDataSetChanged();
        
        public boolean contains(String url);

        public View prepareHeaderForMultiSelection();
        
        public void restoreHeaderAfterMultiSelection();
    }
    
    public static class SimpleActionProvider implements ActionsProvider {
        
        @Override
        public ArrayList<MenuContextAction> generateActions(String url) {
            return new ArrayList<MenuContextAction>();
        }

        @Override
        public void executeAction(MenuContextAction action) {    
        }

        @Override
        public void executeActionForMany(MenuContextAction action, String[] urls) {            
        }

        @Override
        public boolean supportQuickActions() {
            return false;
        }
        
        @Override
        public void onDataSetChanged() {           
        }
        
        @Override
        public boolean contains(String url) {           
            return false;
        }
        
        @Override
        public View prepareHeaderForMultiSelection() {
            return null;
        }
        
        @Override
        public void restoreHeaderAfterMultiSelection() {          
        }
    }
    
    /**
     * Modes passed to sendFlurryEvent; only MULTI_SELECTION_MODE and QUICK_ACTION_MODE pick an
     * event, so CONTEXT_MENU_MODE sends nothing.
     */
    public final static int MULTI_SELECTION_MODE = 1;
    public final static int QUICK_ACTION_MODE = 2;
    public static final int CONTEXT_MENU_MODE = 0;
    
    protected int resTitleId = R.string.menu_about; 
    protected int flags = 0;
    protected int id = 0;    
    protected int iconId = R.drawable.option_sync_white;
    /**
     * -1 means no short title is set, and getSmallResTitleId then falls back.
     */
    protected int smallTitleId = -1;
    
    /**
     * A null event name means sendFlurryEvent sends nothing for that mode.
     */
    protected String multiSelFlurry = null;
    protected String quickActionFlurry = null;
    
    protected MenuContextAction() {        
    }
    
    public MenuContextAction(int id) {
        this();
        this.id = id;
    }
    
    /**
     * Each flag has its own bit, so flags can be combined with OR and tested with AND.
     */
    public final static int CAN_BULK_EXECUTE_FLAG = 1;
    public final static int CAN_QUICK_EXECUTE_FLAG = 1<<1;
    public final static int CAN_EXECUTE_ONLY_ONE_FLAG = 1<<3;
    public final static int DISABLED_FLAG = 1<<4;
    public final static int MORE_FLAG = 1<<5;
    
    public void setTitleResId(final int id) {
        this.resTitleId = id;
    }
    
    /**
     * ORs the bit in and keeps existing flags, whereas setFlags replaces them all.
     */
    public void addFlag(final int flag) {
        this.flags = this.flags | flag;
    }
    
    public void setSmallResTitleId(final int id) {
        this.smallTitleId = id;
    }
    
    public void setIconId(final int id) {
        this.iconId = id;
    }
    
    public int getResTitleId() {
        return resTitleId;
    }
    
    public void setFlags(final int flags) {
        this.flags=flags;
    }
    
    public boolean isEnabled() {
        // Enabled unless the DISABLED_FLAG bit is set.
        return (flags & DISABLED_FLAG) != DISABLED_FLAG;
    }

    public String getMultiSelectFlurryEvent() {
        return multiSelFlurry;
    }
    
    public boolean isMore() {
        return (flags & MORE_FLAG) == MORE_FLAG;
    }
     
    public int getSmallResTitleId() {
        // Example: smallTitleId -1 with resTitleId set returns resTitleId; with both -1 it returns
        // R.string.menu_about.
        return smallTitleId != -1 ? smallTitleId : resTitleId != -1 ? resTitleId : R.string.menu_about;
    }
    
    public int getResIconId() {
        return iconId;
    }
    
    public int getFlags() {
        return flags;
    }
    
    public int getId() {
        return id;
    }  
    
    /**
     * Always null in this class.
     */
    public String getTitle() {
        return null;
    }
    
    public void sendFlurryEvent(int type) {
        String event = null;
        switch (type) {
            case MULTI_SELECTION_MODE:
                event = multiSelFlurry;
                break;
            case QUICK_ACTION_MODE:
                event = quickActionFlurry;
                break;
            default:
                break;
        }
        if (event != null) {
            TestBridge.onFlurryEvent(event);
        }
    }
    
    @Override
    public boolean equals(Object o) {
        if (o instanceof MenuContextAction) {
            MenuContextAction other = (MenuContextAction)o;
            return id == other.id;
        }
        return false;
    }
    
    @Override
    public int hashCode() {
        return id;
    }
    
    /**
     * Walks backwards so removing an element does not shift the ones still to be checked. Example:
     * with flag CAN_BULK_EXECUTE_FLAG|CAN_QUICK_EXECUTE_FLAG (3), an action whose flags are 1 is
     * removed and one with 3 is kept.
     */
    public static void trimActionsList(ArrayList<MenuContextAction> list, int flag) {
        for (int i=list.size()-1; i>=0; i--) {
            MenuContextAction m = list.get(i);
            if ((m.getFlags() & flag) != flag) {
                list.remove(i);
            }
        }
    }
    
    /**
     * Removes only the first action with a matching id and reports whether one was found.
     */
    public static boolean removeAction(ArrayList<MenuContextAction> list, int id) {
        for (int i=0; i<list.size(); i++) {
            MenuContextAction m = list.get(i);
            if (m.getId() == id) {
                list.remove(i);
                return true;
            }
        }
        return false;
    }

	@Override
	public int compareTo(MenuContextAction another) {
		// Orders actions by ascending id.
		return this.id - another.id;
	}

}
