/*
 * Keeps a headless, retained fragment under one fixed tag that passes string results from dialogs
 * on to registered listeners. getOrCreate, register and unregister all find it by that tag and
 * throw if the tag belongs to another fragment type. A sender fills getPendingResults and calls
 * dispatchResult, which moves that bundle into results and offers the string to each callback,
 * newest first, until one returns true. results is cleared afterwards, so getResults carries data
 * only during a dispatch.
 */
package com.pelvabex.sugarsync.view;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import android.os.Bundle;

import java.util.ArrayList;

public class FragmentCallbackController extends Fragment {
	public interface FragmentCallback {
		boolean isActive();
		public boolean onDialogResult(String result, FragmentCallbackController controller);
	}

	/**
	 * Registered listeners; the hosting activity is also added in onActivityCreated when it
	 * implements FragmentCallback.
	 */
	private ArrayList<FragmentCallback> callbacks;
	private Bundle results;
	private String requestTag;
	private Bundle pendingResults;
    
	public static FragmentCallbackController getOrCreate(FragmentManager fm) {
		String tag = "FragmentCallbackController";
		Fragment existing = fm.findFragmentByTag(tag);
		
		if (existing != null) {
			if (!(existing instanceof FragmentCallbackController))
				throw new RuntimeException("The unknown fragment with the same name already registered");
			return (FragmentCallbackController)existing;
		}
		
		FragmentCallbackController fragment = new FragmentCallbackController();
		
        // fragment transaction
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.add(fragment, tag);
        commit(transaction);
		return fragment;
	}
	
	public static void register(FragmentCallback element, FragmentManager fm) {
		String tag = "FragmentCallbackController";
		Fragment existing = fm.findFragmentByTag(tag);
		if (existing != null) {
			if (!(existing instanceof FragmentCallbackController))
				throw new RuntimeException("The unknown fragment with the same name already registered");
			((FragmentCallbackController)existing).addCallback(element);
		} else {
			FragmentCallbackController fragment = new FragmentCallbackController();
			
			// add element callback
			fragment.addCallback(element);

			// fragment transaction
	        FragmentTransaction transaction = fm.beginTransaction();
			transaction.add(fragment, tag);
			commit(transaction);
		}
	}

	/**
	 * Adds the controller at once, so a second lookup in the same frame finds it. Where fm refuses
	 * commitNow (it is running its own transactions, e.g. from a fragment's lifecycle callback),
	 * the add is queued as before.
	 */
	private static void commit(FragmentTransaction transaction) {
		try {
			transaction.commitNow();
		} catch (IllegalStateException e) {
			transaction.commit();
		}
	}

	public static void unregister(FragmentCallback element, FragmentManager fm) {
		String tag = "FragmentCallbackController";
		Fragment existing = fm.findFragmentByTag(tag);
		if (existing != null) {
			if (!(existing instanceof FragmentCallbackController))
				throw new RuntimeException("The unknown fragment with the same name already registered");
			((FragmentCallbackController)existing).removeCallback(element);
		}
	}
	
	public FragmentCallbackController() {
		callbacks = new ArrayList<FragmentCallback>();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		FragmentActivity activity = getActivity();
		if (activity instanceof FragmentCallback) {
			callbacks.add((FragmentCallback)activity);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps the callbacks list across configuration changes of the
		// activity.
		setRetainInstance(true);
	}
	
	@Override
	public void onDetach() {
		// Walks backwards so that removing index i does not shift entries still to be visited;
		// callbacks whose isActive() returns false are dropped on every detach.
		int i = callbacks.size();
		while (i > 0) {
			i--;
			FragmentCallback callback = callbacks.get(i);
			if (!callback.isActive()) {
				callbacks.remove(i);
			}
		}
		super.onDetach();
	}
	
	/**
	 * Skips a callback already in the list, so registering twice does not make it receive each
	 * result twice.
	 */
	public synchronized void addCallback(FragmentCallback callback) {
		if (!callbacks.contains(callback))
			callbacks.add(callback);
	}
	
	public boolean dispatchResult(String result) {
		// The staged bundle becomes the readable results for this dispatch only, and
		// pendingResults is reset so the next sender starts with an empty bundle.
		results = pendingResults;
		pendingResults = null;
		int i = callbacks.size();
		// Iterates from the end, so the most recently added callback is asked first, and the first
		// one to return true ends the walk.
		while (i > 0) {
			i--;
			FragmentCallback callback = callbacks.get(i);
			if (callback.onDialogResult(result, this)) {
				results = null;
				return true;
			}
		}
		results = null;
		return false;
	}

	public String getRequestTag() {
		return requestTag;
	}

	public Bundle getResults() {
		// Created on demand so callers never get null; read outside a dispatch it is an empty
		// bundle.
		if (results == null)
			results = new Bundle();
		
		return results;
	}
	
	public synchronized void removeCallback(FragmentCallback callback) {
		callbacks.remove(callback);
	}

	public Bundle getPendingResults() {
		if (pendingResults == null)
			pendingResults = new Bundle();
		return pendingResults;
	}

	public void setRequestTag(String requestTag) {
		this.requestTag = requestTag;
	}
}
