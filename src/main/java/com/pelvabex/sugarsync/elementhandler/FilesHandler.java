package com.pelvabex.sugarsync.elementhandler;

import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.util.ArrayList;

/**
 * A base-class handler for processing different operation which needs a list of files.
 */
abstract class FilesHandler implements ElementHandlerFactory.ElementHandler {
	/**
	 * Files are kept in the order they were added, duplicates included.
	 */
	protected ArrayList<File> array;
    protected FragmentActivity activity;

	public FilesHandler(FragmentActivity activity){
        this.activity = activity;
		array = new ArrayList<File>();
	}

    @Override
    public void addElement(Object element) {
        if (element instanceof File){
        	array.add((File)element);
        }else{ 
        	// Only File elements are accepted, and anything else fails at once.
        	throw new RuntimeException("The type of the element is not supported");
        }
    }

    @Override
    public void addExtra(String key, Object o) {
        // This is not used here.
    }

}
