/*
 * Base for element handlers that act on BBRecord elements. It collects them in array for
 * subclasses, ignores extras, and keeps the activity plus a root Single taken from getRoot.
 */
package com.pelvabex.sugarsync.elementhandler;

import androidx.fragment.app.FragmentActivity;

import com.pelvabex.app.recordwrapper.BBRecord;
import com.pelvabex.sugarsync.single.Single;

import java.util.ArrayList;

abstract class RecordHandler implements ElementHandlerFactory.ElementHandler {

	protected ArrayList<BBRecord> array;
	protected FragmentActivity activity;

	/**
	 * The field initializer runs before subclass fields are set, so an overriding getRoot cannot
	 * rely on them.
	 */
	protected Single root = getRoot();
	
	public RecordHandler(FragmentActivity activity) {
		this.activity = activity;
		array = new ArrayList<BBRecord>();
	}

	/**
	 * Returns the root single.
	 */
	protected Single getRoot() {
		//subclasses may override this to use another root
		return Single.single;
	}

	@Override
	public void addExtra(String key, Object value) {
		//do nothing
	}	

	@Override
	public void addElement(Object elem) {		
		// A null element is added; any non-BBRecord element throws.
		if( elem != null && !(elem instanceof BBRecord) ){
			throw new RuntimeException("The type of the element is not supported");
		}
		array.add((BBRecord)elem);
	}
}
