package com.pelvabex.sugarsync.view;

import android.os.Bundle;

import java.util.ArrayList;

/**
 * Headless fragment kept under one fixed tag that hands dialog results to registered callbacks,
 * newest first.
 */
public class FragmentCallbackController extends b.h.a.d_2 {
	public interface FragmentCallback {
		boolean isActive();
		public boolean onDialogResult(String result, FragmentCallbackController controller);
	}

	private ArrayList<FragmentCallback> callbacks;
	private Bundle results;
	private String requestTag;
	private Bundle pendingResults;
    
	public static FragmentCallbackController getOrCreate(b.h.a.i fm) {
		String tag = "FragmentCallbackController";
		b.h.a.d_2 existing = fm.c(tag);
		
		if (existing != null) {
			// The tag is shared; any other fragment using it is treated as a fatal conflict.
			if (!(existing instanceof FragmentCallbackController))
				throw new RuntimeException("The unknown fragment with the same name already registered");
			return (FragmentCallbackController)existing;
		}
		
		FragmentCallbackController fragment = new FragmentCallbackController();
		
        // fragment transaction
        b.h.a.p transaction = fm.a();
        transaction.d(fragment, tag);
        transaction.f();
		return fragment;
	}
	
	public static void register(FragmentCallback element, b.h.a.i fm) {
		String tag = "FragmentCallbackController";
		b.h.a.d_2 existing = fm.c(tag);
		if (existing != null) {
			if (!(existing instanceof FragmentCallbackController))
				throw new RuntimeException("The unknown fragment with the same name already registered");
			((FragmentCallbackController)existing).addCallback(element);
		} else {
			FragmentCallbackController fragment = new FragmentCallbackController();
			
			// add element callback
			fragment.addCallback(element);

			// fragment transaction
	        b.h.a.p transaction = fm.a();
			transaction.d(fragment, tag);
			transaction.f();
		}
	}

	public static void unregister(FragmentCallback element, b.h.a.i fm) {
		String tag = "FragmentCallbackController";
		b.h.a.d_2 existing = fm.c(tag);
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
	public void P0(Bundle savedInstanceState) {
		super.P0(savedInstanceState);
		b.h.a.e_2 activity = b0();
		// The hosting activity becomes a callback too if it implements the interface.
		if (activity instanceof FragmentCallback) {
			callbacks.add((FragmentCallback)activity);
		}
	}
	
	@Override
	public void V0(Bundle savedInstanceState) {
		super.V0(savedInstanceState);
		// Keeps this instance across configuration changes so registered callbacks survive.
		f2(true);
	}
	
	@Override
	public void d1() {
		// Walks backwards so removing an inactive callback does not skip the next one.
		int i = callbacks.size();
		while (i > 0) {
			i--;
			FragmentCallback callback = callbacks.get(i);
			if (!callback.isActive()) {
				callbacks.remove(i);
			}
		}
		super.d1();
	}
	
	public synchronized void addCallback(FragmentCallback callback) {
		if (!callbacks.contains(callback))
			callbacks.add(callback);
	}
	
	public boolean dispatchResult(String result) {
		// Pending results become visible to callbacks through getResults() only while this
		// dispatch runs and are cleared afterwards.
		results = pendingResults;
		pendingResults = null;
		int i = callbacks.size();
		while (i > 0) {
			i--;
			FragmentCallback callback = callbacks.get(i);
			// The first callback returning true stops dispatch; later-registered callbacks are
			// asked first.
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
