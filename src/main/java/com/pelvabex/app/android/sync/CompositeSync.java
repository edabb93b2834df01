package com.pelvabex.app.android.sync;

import app.config.records.ChangeEvent;
import app.mobile.sync.ItemListener;
import app.mobile.sync.ObservableItem;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Vector;

/**
 * Aggregate getters read cached per-child stats, not the children, so values are as of the last
 * add or child change.
 */
public class CompositeSync extends ObservableItem
	implements ItemListener
{
	private static class ChildStats {
		// the selected items, all items and the selected count of one child.
		Vector<String> roots, items;
		int count;
	}

    private Vector<ObservableItem> children;
    private HashMap<ObservableItem, ChildStats> statsByChild = new HashMap<ObservableItem, ChildStats>();
    
    public CompositeSync()
    {
    	children = new Vector<ObservableItem>();
    }

    
    /**
     * Refreshes the stats of every current child and creates an entry the first time a child is
     * seen.
     */
    private synchronized void updateStats() 
    {
    	for (ObservableItem item : children) {
    		ChildStats stats = statsByChild.get(item);
    		if (stats == null) {
    			stats = new ChildStats();
    			statsByChild.put(item, stats);
    		}
    		// cache each child's selected items, all items and selected count.
    		stats.roots = item.getSelectedItems();
    		stats.items = item.getItems();
    		stats.count = item.getSelectedCount();
    	}
    }
    
	@Override
	public void onItemChanged(ObservableItem item)
   	{
		// refresh the stats of all children.
		updateStats();
        notifyListeners();
    }
    
    @Override
    public synchronized Vector getItems() 
    {
  		Vector out = new Vector();
    	for (ChildStats child : statsByChild.values()) {
    		out.addAll(child.items);
    	}
    	return out;
    }

    
    @Override
    public synchronized int getItemCount() 
    {
    	int out = 0;
    	for (ChildStats child : statsByChild.values()) {
    		out += child.roots.size();
    	}
    	return out;
    }


    @Override
    public synchronized Vector getSelectedItems() 
    {
  		Vector out = new Vector();
    	for (ChildStats child : statsByChild.values()) {
    		out.addAll(child.roots);
    	}
    	return out;
    }

    @Override
    public synchronized int getSelectedCount() 
    {
    	int out = 0;
    	for (ChildStats child : statsByChild.values()) {
    		out += child.count;
    	}
    	return out;
    }


    @Override
    public ChangeEvent getDevice() 
    {
    	// a composite has no single device.
    	return null;
    }
    @Override
    public String toString()
    {
    	return Arrays.toString(children.toArray());
    }

	@Override
	public synchronized boolean isSelectionEmpty()
	{
		for (ObservableItem child:children) {
			if (!child.isSelectionEmpty()) {
				return false;
			}
		}
		return true;
	}

	@Override
	public synchronized void reset()
	{
		// Children are reset before the cache is cleared. Children whose selection is empty
		// afterwards are dropped, and the aggregates stay empty until the next add or change.
		for (ObservableItem child:children) {
			child.reset();
		}	
		statsByChild.clear();
		// now we need to create a new list of children, minus those 
		// that have no selected items.
    	Vector<ObservableItem> newChildren = new Vector<ObservableItem>(children.size());
    	for (ObservableItem child:children) {
    		if (!child.isSelectionEmpty()) {
    			newChildren.add(child);
    		}
    	}
    	children = newChildren;
	}
	
    public synchronized void add(ObservableItem item) 
    {
    	// remove any earlier entry, then append it at the end.
    	children.remove(item);	
    	children.add(item);
    	item.addListener(this);
    	updateStats();
        notifyListeners();
    }


	/**
	 * A copy, so callers can iterate without holding the lock.
	 */
	public synchronized Collection<ObservableItem> getChildren() 
	{
		// returns a copy of the children.
		return new Vector<ObservableItem>(children);
	}
}
