/*
 * Base for fragments that may time a page: when a subclass returns a session key from
 * getSessionKey, onCreate creates a PageTimer, which is shown in onResume and hidden in onPause.
 * The other hooks do nothing unless overridden.
 */
package com.pelvabex.sugarsync.view;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import com.pelvabex.sugarsync.PageTimer;
import com.pelvabex.sugarsync.cache.ServiceRegistry;

/**
 * Base fragment that runs a {@link PageTimer} when a session key is provided.
 */
public class SyncBaseFragment extends Fragment implements BottomMenu.BottomMenuHandler {
	protected ServiceRegistry syncState = ServiceRegistry.instance;
	private PageTimer syncSession;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        String key = this.getSessionKey();
        // Without a key no timer exists, and onPause and onResume skip it.
        if (key != null) {
        	this.syncSession = new PageTimer(key);
        }
	}

	@Override
	public void onPause() {
		super.onPause();
		if (this.syncSession != null) {
			this.syncSession.hide();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (this.syncSession != null) {
			this.syncSession.show();
		}
	}

	public void onSelected(BottomMenu menu) {
    }
	
	@Override
    public void onBottomAction(int id) {
    }

	public void onDataChanged() {
    }

	public String getUploadPath() {
    	return null;
    }
	
    /**
     * Read once, in onCreate, so the override must not depend on views or on state set up later.
     */
    protected String getSessionKey() {
    	return null;
    }
}
