/*
 * A fragment dialog that lists titled options; each wraps an ActionHandler that is given the
 * current activity and started when its row is tapped. Options are added through addOption before
 * show(). The list lives only in memory, so when state is saved it is parked in the static
 * pendingItems, and the next instance constructed takes it over and clears the slot. The title
 * resource id travels through the saved Bundle instead and is reapplied in onCreateDialog. The
 * static helpers createBuilder and tintTitleDivider are also used by LogCollectionHandler's
 * options dialog.
 */
package com.pelvabex.sugarsync.handlers;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelvabex.sugarsync.R;

import java.util.ArrayList;

public class OptionsDialog extends androidx.fragment.app.DialogFragment
{
    
    static private interface MenuEntry
    {
    	public void onSelect(androidx.fragment.app.FragmentActivity activity);
    	public View getView(View convertView, ViewGroup parent);
    }
    
    static private class OptionItem implements MenuEntry
    {
        
    	private int  titleResId;
    	private HandlerFactory.ActionHandler callback;
    	
    	OptionItem(int titleResId, HandlerFactory.ActionHandler action)
    	{
    		this.titleResId = titleResId;
    		this.callback = action;
    	}
    	
		@Override
		public void onSelect(androidx.fragment.app.FragmentActivity activity)
		{
			// The handler gets the activity hosting the dialog at tap time, which may differ from
			// the one it was created with, before it starts.
			callback.setActivity(activity);
			callback.start();
		}
		
		@Override
		public View getView(View convertView, ViewGroup parent)
		{
            LayoutInflater viewFactory;
			// Only a missing row is inflated. A recycled convertView is reused as is and just
			// relabelled.
			if (convertView == null)
			{
				// Initialize list element view . Use normal list element layout
                viewFactory = LayoutInflater.from(parent.getContext());
				convertView = viewFactory.inflate(R.layout.sub_list_element, parent, false);
			}
			TextView text = (TextView)convertView.findViewById(R.id.text_main);
			text.setText(titleResId);
			return convertView;
		}
    }
	
	
	/**
	 * Hand-off slot between an instance saving its state and the next instance constructed. It
	 * holds at most one list, and every constructor clears it.
	 */
	static private ArrayList<MenuEntry> pendingItems;
	
	private int titleResId;
	private ArrayList<MenuEntry> items;
	private BaseAdapter adapter;    

    public OptionsDialog()
    {
	    // Takes over a parked list when one is present, else starts empty. Clearing the slot keeps
	    // a later dialog from picking up the same items.
	    if (pendingItems != null)
	    	items = pendingItems;
	    else
	    	items = new ArrayList<MenuEntry>();

        pendingItems = null;
        
        titleResId = 0;
        
        adapter = new BaseAdapter() {
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				return items.get(position).getView(convertView, parent);
			}
			
			@Override
			public long getItemId(int position)
			{
				// Rows are addressed by position only, so every item id is 0.
				return 0;
			}
			
			@Override
			public Object getItem(int position)
			{
				return items.get(position);
			}
			
			@Override
			public int getCount()
			{
				return items.size();
			}
		};
    }
    
    //-------------------------------------------------------------
    // Helper methods
    //-------------------------------------------------------------
    
    private void addItem(MenuEntry item)
    {
    	items.add(item);
    }

    public static AlertDialog.Builder createBuilder(Context context) {
        // Wraps the context in the custom dialog theme, so every dialog built here or by
        // LogCollectionHandler shares that theme.
        Context contextWrapper = new ContextThemeWrapper(context, R.style.Theme_CustomDialog);
        return new AlertDialog.Builder(contextWrapper);
    }
    public static void tintTitleDivider(Dialog dialog)
    {
        if (dialog != null)
        {
            Resources res = dialog.getContext().getResources();
            // The divider is looked up by the platform's own id name. If that lookup finds no
            // view, nothing changes.
            int id = res.getIdentifier("titleDivider", "id", "android");
            View view = dialog.findViewById(id);
            if (view != null)
            {
                view.setBackgroundColor(res.getColor(R.color.main_text_color));
            }
        }
    }

    //-------------------------------------------------------------
    // Construction methods
    //-------------------------------------------------------------

	public void addOption(int titleResId, HandlerFactory.ActionHandler action)
	{
		addItem(new OptionItem(titleResId, action));
	}
	
	public void setTitleRes(int titleResId)
	{
		this.titleResId = titleResId;
	}
	
	public void show(androidx.fragment.app.FragmentActivity activity)
	{
        androidx.fragment.app.FragmentManager fm = activity.getSupportFragmentManager();
        show(fm, "SubMenuManager");
	}
    
    //-------------------------------------------------------------
    // Dialog lifecycle overrides
    //-------------------------------------------------------------

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // A recreated dialog with no handed-over items has nothing to show, so it closes itself,
        // allowing state loss.
        if (items.size() == 0)
            dismissAllowingStateLoss();
    }
    
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
        // The live list is parked statically because MenuEntry objects are not put in the Bundle;
        // only the title id goes there.
        pendingItems = items;
        outState.putInt("titleKey", titleResId);
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
        tintTitleDivider(getDialog());
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
        // A saved title id overrides the current one, and 0 means the dialog gets no title.
        if (savedInstanceState != null)
    		titleResId = savedInstanceState.getInt("titleKey");
        AlertDialog.Builder builder = createBuilder(getActivity());
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Each tap runs the chosen option with the activity hosting the dialog at that
				// moment.
				items.get(which).onSelect(getActivity());
			}
		});
        if (titleResId != 0)
        {
        	builder.setTitle(titleResId);
        }
        return builder.create();
	}
    
}
