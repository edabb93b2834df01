/*
 * Base for items that notify ItemListeners when they change and that compare equal by the path of
 * their device event.
 */
package app.mobile.sync;

import app.config.records.ChangeEvent;

import java.util.Vector;

public abstract class ObservableItem {

	private Vector listeners;

	protected ObservableItem() {
		this.listeners = new Vector();
	}

	/**
	 * A listener already present, by equals, is not added again.
	 */
	public synchronized void addListener(ItemListener listener) {
		int index = listeners.indexOf(listener);
		if (index == -1) listeners.addElement(listener);
	}

	public abstract ChangeEvent getDevice();


	public abstract int getItemCount();

	public abstract Vector getItems();

	public abstract int getSelectedCount();

	public abstract Vector getSelectedItems();

	/**
	 * Items with a device are equal when their paths match; an item without a device equals only
	 * itself, and one with a device never equals one without.
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ObservableItem)) return false;
		ObservableItem item = (ObservableItem)obj;
		ChangeEvent myDevice = getDevice();
		ChangeEvent objDevice = item.getDevice();
		if (myDevice == null) {
			if (this == obj) {
				return true;
			}
			else {
				return false;
			}
		}
		else if (objDevice == null) {
			return false;
		}
		
		return myDevice.getPath().equals(objDevice.getPath());
	}

	/**
	 * Agrees with equals: path hash when a device exists, identity hash otherwise.
	 */
	@Override
	public int hashCode() {
		ChangeEvent device = getDevice();
		if (device != null) {
			return device.getPath().hashCode();
		}
		return super.hashCode();
	}
	
	public abstract boolean isSelectionEmpty();

	protected synchronized void notifyListeners() {
		for (int i = 0; i < listeners.size(); ++i) {
			((ItemListener)listeners.elementAt(i)).onItemChanged(this);
		}
	}

	public void reset() {
		// Default behavior
	}

}
