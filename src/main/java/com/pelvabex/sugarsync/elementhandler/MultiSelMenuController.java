/*
 * Works out which context-menu actions apply to every element of a multiple selection. For each
 * marked element the provider supplies actions, and a per-action Counter tracks how many marked
 * elements enabled it and how many of those had flag bit 8 set. getAllowedActions keeps the
 * actions enabled by all marked elements, and it admits a bit-8 action only when that action's
 * counter holds exactly one element. In simple mode only the element count is kept.
 */
package com.pelvabex.sugarsync.elementhandler;

import com.pelvabex.sugarsync.MenuContextAction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This class serves for handling the case when user does multiple selection of the elements,
 * from the selection we need to extract the list of the menu actions that are allowed to run
 */
class MultiSelMenuController {

    /**
     * isValidOnce is true when no counted element had bit 8 set, or when exactly one did and it is
     * the only element counted; for example, onceCount 1 with itemCount 2 gives false.
     */
    private static class Counter {
        private int itemCount;
        private int onceCount;

        public Counter() {
            itemCount = 0;
            onceCount = 0;
        }

        public final synchronized int getCount() {
            return itemCount;
        }

        public final synchronized void incrementCount(boolean once) {
            itemCount++;
            if (once) {
                onceCount++;
            }
        }

        public final synchronized void decrementCount(boolean once) {
            itemCount--;
            if (once) {
                onceCount--;
            }
        }

        public final synchronized boolean isValidOnce() {
            return (onceCount == 0) || ((onceCount == 1) && (itemCount == 1));
        }
    }

    Hashtable<MenuContextAction, Counter> items;
    MenuContextAction.ActionsProvider provider;

    /**
     * Number of marked elements, kept in both modes.
     */
    int itemsCount;
    private boolean simpleMode;

    public MultiSelMenuController(MenuContextAction.ActionsProvider provider) {
        items = new Hashtable<MenuContextAction, Counter>();
        itemsCount = 0;
        this.provider = provider;
        simpleMode = false;
    }

    /**
     * Switches the controller to simple mode: {@link #markElement} and {@link #unmarkElements}
     * will only be used to calculate the elements count, and the actions from the provider
     * will be skipped.
     */
    public void setSimpleMode() {
        simpleMode = true;
    }

    public void markElement(String representation) {
        if (simpleMode) {
            itemsCount++;
        } else {
            ArrayList<MenuContextAction> list = provider.generateActions(representation);
            addItem(list);
        }
    }

    public void unmarkElements(String representation) {
        if (simpleMode) {
            itemsCount--;
        } else {
            ArrayList<MenuContextAction> list = provider.generateActions(representation);
            removeItem(list);
        }
    }

    public int getEnabledElementsCount() {
        return itemsCount;
    }

    /**
     * Hashtable keys come in no set order, so the result is sorted by MenuContextAction's natural
     * ordering.
     */
    public ArrayList<MenuContextAction> getAllowedActions() {
        ArrayList<MenuContextAction> result = new ArrayList<MenuContextAction>();
        Enumeration<MenuContextAction> keys = items.keys();
        Counter counter;
        while (keys.hasMoreElements()) {
            MenuContextAction action = keys.nextElement();
            counter = items.get(action);
            if (counter != null) {
                // A count equal to itemsCount means every marked element enabled this action; with
                // three marked elements, an action from only two of them (count 2) is left out.
                if (counter.isValidOnce() && counter.getCount() == itemsCount) {
                    result.add(action);
                }
            }
        }
        Collections.sort(result);
        return result;
    }

    protected void addItem(ArrayList<MenuContextAction> newItems) {
        MenuContextAction.trimActionsList(newItems, 1);
        Counter counter;
        for (MenuContextAction action: newItems) {
            if (action.isEnabled()) {
                counter = items.get(action);
                if (counter == null) {
                    counter = new Counter();
                    items.put(action, counter);
                }
                // Disabled actions are not counted, so they never reach the allowed list.
                counter.incrementCount((action.getFlags() & 8) == 8);
            }
        }
        // The element counts even when it enables no action, which then excludes every action from
        // getAllowedActions.
        itemsCount++;
    }

    protected void removeItem(ArrayList<MenuContextAction> oldElements) {
        itemsCount--;
        // Unmarking the last element clears the table outright; otherwise counters that drop to 0
        // stay in the table, and getAllowedActions leaves them out because 0 never equals a
        // nonzero itemsCount.
        if (itemsCount == 0) {
            items.clear();
        } else {
            Counter counter;
            for (MenuContextAction action: oldElements) {
                if (action.isEnabled()) {
                    counter = items.get(action);
                    if (counter != null) {
                        counter.decrementCount((action.getFlags() & 8) == 8);
                    }
                }
            }
        }
    }
}
