/*
 * Shows an empty white full-screen layout with a single Quit menu item. Both the Quit item and the
 * Back key ask the main activity held in SugarSyncDataExchange to close with code 4, then finish
 * this screen, so the two exits behave the same.
 */
package com.pelvabex.sugarsync.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.pelvabex.app.android.SugarSyncDataExchange;
import com.pelvabex.sugarsync.R;

public class WelcomeScreen extends Activity {
	
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is built in code, with no XML resource.
        RelativeLayout rl = new RelativeLayout(this);
        rl.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        rl.setBackgroundColor(Color.WHITE);
        setContentView(rl);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, 1, 0, R.string.menu_quit_sugarsync).setIcon(android.R.drawable.ic_menu_close_clear_cancel);
    	return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemID = item.getItemId();
        switch (itemID) {
            case 1: // Quit
                // Uses the same close code as the Back key handler below.
                SugarSyncDataExchange.getInstance().getMainActivity().closeActivity(4);
                finish();
                handled = true;
                break;
            default:
            	handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }
    
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
        switch (keyCode) {
    		case KeyEvent.KEYCODE_BACK: // Back button
    			SugarSyncDataExchange.getInstance().getMainActivity().closeActivity(4);
    			finish();
    			// Returning true without calling super keeps the default Back handling from also
    			// running.
    			handled = true;
    			break;
    		default:
    			handled = super.onKeyDown(keyCode, event);
        }
        return handled;
	}
    
}
