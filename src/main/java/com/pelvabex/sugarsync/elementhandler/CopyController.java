/*
 * Keeps one lazily created controller for each of the three keys. Each one ties a BottomMenu's
 * paste and cancel buttons to the handler registered through setCopyInterface. Navigation passes
 * the current folder chain to updateHierarcy, and its last element becomes the paste target. After
 * each change the controller asks the registered CopyInterface whether the paste control is shown
 * and whether it is enabled. reinitControl must supply bMenu before setVisible, setCopyInterface
 * or updateHierarcy runs, because each of them writes to the menu.
 */
package com.pelvabex.sugarsync.elementhandler;

import android.view.View;

import com.pelvabex.app.recordwrapper.BBRecord;
import com.pelvabex.sugarsync.view.BottomMenu;

public class CopyController<T> {
	
	public static final int BROWSER = 0;
	public static final int SUGARSYNC = 1;
	public static final int NOT_SUPPORTED = 2;
	
	private boolean forceDisable;
	
	/**
	 * A null or empty chain keeps the previous target.
	 */
	public void updateHierarcy(T[] hierarcy, boolean forceDisable) {
		this.hierarcy = hierarcy;
		this.forceDisable = forceDisable;
		if (hierarcy != null && hierarcy.length != 0) {
			target = hierarcy[hierarcy.length - 1];
		}
		updateVisibility();
		updateEnabledStatus();
	}
	
	public void setExtObj(Object extObj) {
		this.extObj = extObj;
	}
	
	void setVisible(boolean visible) {
		if (this.visible != visible) {
			this.visible = visible;
			updateVisibility();
		}
	}
	
	public static void resetInstances() {
		for (CopyController cI: instances) {
			if (cI != null)
				cI.setCopyInterface(null);
		}
	}
	
	/**
	 * Returns null for any key outside 0 to 2.
	 */
	static CopyController getInstance(int key) {
		CopyController cI = null;
		if (key == BROWSER || key == SUGARSYNC || key == NOT_SUPPORTED) {
			if (instances[key] == null) {
				instances[key] = new CopyController<BBRecord>();
			}
			cI = instances[key];
		}
		return cI;
	}
	
	void reinitControl(BottomMenu menu) {
		bMenu = menu;
		bMenu.setCopyListeners(new View.OnClickListener() {
			public void onClick(View arg0) {
				// Paste hands the current target and extObj to the handler, then drops it; cancel
				// below only drops it.
				cInterface.copyTo(target, extObj);
				cInterface = null;
				updateVisibility();
			}
		}, new View.OnClickListener() {
			public void onClick(View v) {
				cInterface = null;
				updateVisibility();
			}
		});
		updateVisibility();
		updatePasteLabel();
		updateEnabledStatus();
		bMenu.updateLayout();
	}
	
	void setCopyInterface(CopyInterface<T> ci) {
		this.cInterface = ci;
		// The folder shown at registration time is remembered as the source, so pasting back into
		// it can be refused.
		from = target;
		updateVisibility();
		updatePasteLabel();
		updateEnabledStatus();
		bMenu.updateLayout();
	}
	
	private void updateVisibility() {
		// Shown only when visible, when a handler is registered, and when the chain is deeper than
		// one level; the BROWSER controller allows a one-level chain as well.
		if (visible && cInterface != null && hierarcy != null && (hierarcy.length > 1 || equals(instances[BROWSER]))) {
			bMenu.setCopyEnabled(true);
		} else {
			bMenu.setCopyEnabled(false);
		}
	}
	
	private void updatePasteLabel() {
		if (cInterface != null) {
			bMenu.setCopyText(cInterface.getActionDescription());
		}
	}
	
	private void updateEnabledStatus() {
		if (cInterface != null && hierarcy != null) {
			// Enabled only if pasting into the source folder is allowed or the target differs from
			// it, pasting is not forced off, and the handler accepts the chain. A move viewed from
			// its own source folder stays disabled.
			if ((cInterface.canCopyToSameFolder() || !equalT(from, target)) && !forceDisable) {
				if (cInterface.isValidForCopy(hierarcy)) {
					bMenu.setCopyPasteEnabled(true);
				} else {
					bMenu.setCopyPasteEnabled(false);
				}
			} else {
				bMenu.setCopyPasteEnabled(false);
			}
		} else {
			bMenu.setCopyPasteEnabled(false);
		}
	}
	
	/**
	 * BBRecords match by path; other values use null-safe equals.
	 */
	private boolean equalT(T from, T to) {
		if (from instanceof BBRecord && to instanceof BBRecord) {
			return (from != null && to != null && ((BBRecord)from).getPath().equals(((BBRecord)to).getPath()));
		}
		return from == null ? to == null : from.equals(to);
	}
	
	private boolean visible = true;	
	private T[] hierarcy;
	private T from;
	private T target;
	private CopyInterface cInterface = null;
	
	private static CopyController[] instances = new CopyController[3];
	private BottomMenu bMenu;
	
	private Object extObj = null;
	
	interface CopyInterface<T> {
		String getActionDescription();
		boolean isValidForCopy(T[] hierarcy);
		void copyTo(T target, Object extObj);
		boolean canCopyToSameFolder();
	}
	
	private CopyController(){ }
}
