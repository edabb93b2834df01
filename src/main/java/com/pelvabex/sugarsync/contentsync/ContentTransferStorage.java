package com.pelvabex.sugarsync.contentsync;

import com.pelvabex.app.android.DBManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

/**
 *  Persistant storage.
 */
class ContentTransferStorage {
	// HashMap to store locked elements, do not locate pending item in storage twice or more times!
	private HashMap<ContentElement, Object> map = new HashMap<ContentElement, Object>();

	/**
	 *	List of the not transferred element, contains good and assumed to broken.
	 *
	 *	@return ArrayList<ContentElement>
	 */
	public ArrayList<ContentElement> listPhotos(int[] mask){
		Vector<Object[]> list = DBManager.getInstance().getPengingContentElementsList();
		ArrayList<ContentElement> retList = new ArrayList<ContentElement>();
		for (int i = 0; i < list.size(); i++) {
			Object[] entry = list.elementAt(i);
			String cePath = (String)entry[0];
			// Entry layout assumed: index 0 is the path string, index 1 the boxed type; a null
			// type would throw on unboxing.
			int type = (Integer)entry[1];

			// A null mask accepts every type; an empty mask accepts none.
			if(mask != null){
				boolean suitable = false;
				for(int maskItem : mask){
					if(maskItem == type){
						suitable = true;
						break;
					}
				}
				if(!suitable){
					continue;
				}
			}

			File fl = new File(cePath);
			// Paths whose file no longer exists are skipped but stay in the database.
			if(!fl.exists()){
				continue;
			}
			ContentElement photo = new ContentElement(fl, 0, type);
			// Elements already locked in this session are left out so a pending item is not handed
			// out twice.
			if(map.get(photo) != null){
				continue;
			}
			retList.add(photo);
		}
		return retList;
	}

	/**
	 *  Lock element
	 *
	 *	@param ce element, mean element that has been transferred/transferring.
	 */
	public void lockContentElement(ContentElement ce){
		// The value is only a marker; presence in the map is what locks the element.
		map.put(ce, this);
		String cePath = ce.getFile().getAbsolutePath();
		DBManager.getInstance().updatePendingContentElement(cePath, ce.getType());
	}
	
	/**
	 *  Unlock element
	 *
	 *	@param ce element, mean element that has been transferred/transferring.
	 */
	public void unlockContentElement(ContentElement ce){
		// Only the in-memory lock is released; the database entry is kept for a later listing.
		map.remove(ce);
	}

	/**
	 *  Element has been successfully transferred, mark as trasferred, remove from q.
	 *
	 *	@param ce element, mean element that has been transferred/transferring.
	 */
	public void removeContentElement(ContentElement ce){
		map.remove(ce);
		String cePath = ce.getFile().getAbsolutePath();
		DBManager.getInstance().removePendingContentElement(cePath);
	}

}
