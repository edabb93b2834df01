/*
 * Drives the copy and paste buttons of a BottomMenu for three shared slots, each created lazily
 * and reused. A handler registers a pending ShareAction with setAction, and setSelection records
 * the selected items, with the last element becoming the current item. The paste state is enabled
 * only when the action accepts the selection, and the copy state depends on the enabled flag, the
 * selection size and the slot. The first listener passed to setCopyListeners runs the action on
 * the current item with the stored extra and clears it, and the second only clears it. bind must
 * come before setAction or setSelection, because each update writes to the view.
 */
package com.pelvabex.sugarsync.handlers;

import android.view.View;

import app.config.records.ChangeEvent;
import com.pelvabex.sugarsync.view.BottomMenu;

public class ShareButtonController<T>
{    
    /**
     * Indices 0 to 2 only; forIndex returns null for any other index.
     */
    private static ShareButtonController[] instances = new ShareButtonController[3];
    
    private BottomMenu view;
    private ShareAction action = null;
    private Object extra = null;
    /**
     * Changed only through setEnabledState, and only read by updateButtons.
     */
    private boolean enabled = true;
    private boolean pasteDisabled;
    
    private T[] selected; 
    private T current;
    /**
     * The current item at the moment setAction ran; updateState uses it so a non-immediate action
     * can't be pasted onto that same item.
     */
    private T previous;
    
    /**
     * getLabel gives the copy button text, isImmediate lifts the same-item rule, accepts checks
     * the selection, and execute runs on the current item with the extra.
     */
    interface ShareAction<T>
    {
        String getLabel();
        boolean isImmediate();
        boolean accepts(T[] item);
        void execute(T item, Object extra);
    }

    private ShareButtonController() {}

    /**
     * Change events are the same when their keys match; other types use equals(), and a null item
     * is only the same as another null.
     */
    private boolean sameItem(T item1, T item2) {
        if ((item1 instanceof ChangeEvent) && (item2 instanceof ChangeEvent)) {
            ChangeEvent e1 = (ChangeEvent)item1;
            ChangeEvent e2 = (ChangeEvent)item2;
            return e1.getDsid().equals(e2.getDsid());
        } else {
            return item1 == null ? item2 == null : item1.equals(item2);
        }
    }

    /**
     * Creates the slot on first request and returns the same instance after that.
     */
    static ShareButtonController forIndex(int i) {
        ShareButtonController result = null;
        if (i == 0 || i == 1 || i == 2) {
            if (instances[i] == null) {
                instances[i] = new ShareButtonController();
            }
            result = instances[i];
        }
        return result;
    }

    /**
     * Clears the action of each slot created so far; setAction refreshes the view, so every such
     * slot must already be bound.
     */
    public static void refreshAll() {
        for (ShareButtonController share : instances) {
            if (share != null) {
                share.setAction(null);
            }
        }
    }
    
    private void updateState() {
        boolean enabled = false;
        // A non-immediate action can't target the item that was current when it was set;
        // pasteDisabled always disables it.
        if (action != null && selected != null && 
           (action.isImmediate() || !sameItem(previous, current))) 
        {
            if (!pasteDisabled && action.accepts(selected)) {
                enabled = true;
            }
        }
        view.setCopyPasteEnabled(enabled);
    }
    
    private void updateSelection() {
        if (action != null) {
            view.setCopyText(action.getLabel());  
        }
    }
    
    private void updateButtons() {
        // The copy state is on only if the controller is enabled and has an action and a
        // selection, and either more than one item is selected or this is slot 0. For example,
        // slot 1 with one item selected stays off.
        boolean permanent = false;
        if (enabled &&  action != null && selected != null) {
            if (selected.length > 1 || this.equals(instances[0])) {
                permanent = true;
            }
        }
        view.setCopyEnabled(permanent);
    }

    void bind(BottomMenu view) {
        this.view = view;
        view.setCopyListeners(
            new View.OnClickListener() {
                @Override
                public void onClick(View widget) {
                    // Runs the action on the current item, then drops it so both button states are
                    // recomputed without it.
                    ShareButtonController.this.action.execute(current, extra);
                    action = null;
                    updateButtons();
                    updateState();
                }
            }, 
            new View.OnClickListener() {
                @Override
                public void onClick(View widget) { 
                    action = null;
                    updateButtons();
                    updateState();
                }
            }
        );
        updateButtons();
        updateSelection();
        updateState();
        view.updateLayout();
    }
    
    void setAction(ShareAction action) {
        this.action = action;
        // Recording the current item here is what the same-item test in updateState compares
        // against.
        previous = current;
        updateButtons();
        updateSelection();
        updateState();
        view.updateLayout();
    }

    public void setExtra(Object extra) {
        this.extra = extra;
    }

    void setEnabledState(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            updateButtons();
        }  
    }    
    
    /**
     * A null or empty array keeps the old current item; a null selection turns both states off.
     */
    public void setSelection(T[] items, boolean pasteDisabled) {
        this.selected = items;
        this.pasteDisabled = pasteDisabled;
        if (items != null && items.length != 0) {
            // The last element becomes current, for example [a, b, c] gives c.
            current = items[items.length - 1];
        }
        updateButtons();
        updateState();
    }    
}
