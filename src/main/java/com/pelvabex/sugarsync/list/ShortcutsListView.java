/*
 * Lists shortcuts through a ShortcutsListViewHandler and hides names that start with a tilde. A
 * delete-shortcut action is added both to the multi-selection actions pushed in attach and to each
 * record's action list built by loadChildren, and obtainHandler maps it to the
 * REMOVE_SHORTCUT_CONTROL handler. Sort modes 2 and 3 order shortcuts by the time their link was
 * created. detach restores the adapter items replaced in attach, and cleanup clears the
 * ShortcutsManager listener.
 */
package com.pelvabex.sugarsync.list;

import android.database.DataSetObserver;

import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.TestBridge;
import com.pelvabex.app.handler.ShortcutsListViewHandler;
import com.pelvabex.app.recordwrapper.BBCustomNonDSRecord;
import com.pelvabex.app.recordwrapper.BBRecord;
import com.pelvabex.app.recordwrapper.BBShortcutExtension;
import com.pelvabex.log.Logger;
import com.pelvabex.net.Cursor;
import com.pelvabex.sugarsync.MenuItem2;
import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.ShortcutsManager;
import com.pelvabex.sugarsync.activity.MainActivity;
import com.pelvabex.sugarsync.elementhandler.ElementHandlerFactory;
import com.pelvabex.sugarsync.view.BottomMenu;
import com.pelvabex.sugarsync.view.SortSelector;

import java.util.ArrayList;
import java.util.Comparator;

public class ShortcutsListView extends SugarSyncListView
{
	/**
	 * Action ID handled by obtainHandler and added in attach and loadChildren.
	 */
	public final static int DELETE_SHORTCUT_ID = 131;
    
	public ShortcutsListView(BBRecord rec)
	{
		super(rec);
		canEditContent=true;
		handler=new ShortcutsListViewHandler();
	}
	
	@Override
	protected void setupBottomMenu(BottomMenu menu)
	{
		super.setupBottomMenu(menu);
		menu.removeAction(UPLOAD_BOTTOM_ID);
		menu.removeAction(NEW_BOTTOM_ID);
	}
	
	@Override
	protected void makeSelection( BBRecord selected )
	{
	    TestBridge.onFlurryEvent("ShortcutGoTo");
        super.makeSelection( selected );
	}
	
	@Override
	protected BBRecord getExpectedRecord( Cursor.CursorEntry entry )
	{
        BBRecord result = super.getExpectedRecord( entry );
        // Entries of type 1 get the shortcut extension; if that fails, the failure is only logged
        // and the record is still returned.
        if ((entry.type == 1) && !BBShortcutExtension.extend(result)) {
            Logger.getInstance().error("ShortcutsListView could not extend item:" + result + result.getPath());
        }
        return result;
	}

    @Override
    protected SortSelector createSortSelector( BBRecord currentRec )
    {
        SortSelector s = super.createSortSelector( currentRec );
        s.setName( "shortcuts" );
        s.setModeName( 2, R.string.sortmode_by_creation_time_newest );
        s.setModeComparator( 2, new Comparator<BBRecord>() {
            
            @Override
            public int compare( BBRecord lhs, BBRecord rhs )
            {
                // The arguments are swapped so the later-created link sorts first; records without
                // an extension count as time 0 and so come last.
                long oneTime = 0, twoTime = 0;
                BBShortcutExtension one = BBShortcutExtension.extract( rhs ), two = BBShortcutExtension.extract( lhs );
                if(one!=null)
                    oneTime = one.getTimeLinkCreated();
                if(two!=null)
                    twoTime = two.getTimeLinkCreated();
                
                return oneTime > twoTime ? 1 : (twoTime > oneTime ? -1 : 0);
            }
        } );
        s.setModeName( 3, R.string.sortmode_by_creation_time_oldest );
        s.setModeComparator( 3, new Comparator<BBRecord>() {
            
            @Override
            public int compare( BBRecord lhs, BBRecord rhs )
            {
                // Same comparison without the swap, so the oldest link comes first and records
                // without an extension come before all others.
                long oneTime = 0, twoTime = 0;
                BBShortcutExtension one = BBShortcutExtension.extract( lhs ), two = BBShortcutExtension.extract( rhs );
                if(one != null)
                    oneTime = one.getTimeLinkCreated();
                if(two != null)
                    twoTime = two.getTimeLinkCreated();
                
                return oneTime > twoTime ? 1 : (twoTime > oneTime ? -1 : 0);
            }
        } );
        return s;
    }
	
	
    @Override
    public boolean folderIsValidUploadTarget()
    {
        return false;
    }

    
    @Override
    protected String getEmptyListString()
    {
        return AndroidApp.getString( R.string.EmptyState_shortcuts );
    }
    
    @Override
	public void attach( MainActivity mainActivity, DataSetObserver observer )
	{
		super.attach( mainActivity, observer );
		
		ArrayList<MenuItem2> actions = new ArrayList<MenuItem2>();
		SugarAction act = new SugarAction(DELETE_SHORTCUT_ID, null);
		act.setTitleResId( R.string.menu_shortcut_delete );
		act.setFlags( 3 );
		act.setIconId( R.drawable.option_ms_remove_shortcut );
		
		actions.add(act);
		actions.add(new SugarAction(SUGAR_SHARE_ID, null,true));
		actions.add(new SugarAction(SUGAR_SYNC_ID, null,true));
		actions.add(new SugarAction(SUGAR_COPY_ID, null,true));
		stacksManager.getAdapter().pushItems( actions );
	}
    
    @Override
	public void detach( DataSetObserver observer, boolean pushDialog )
	{
		stacksManager.getAdapter().restorePrevious();
		super.detach( observer, pushDialog );
	}
    
    @Override
	protected boolean acceptRecord(BBRecord newRec)
	{
		String name=newRec.toString();
		// Null names and names starting with ~ are not listed.
		return (name!=null) && !name.startsWith("~");
	}
	
    @Override
    public void cleanup() {
        super.cleanup();
        ShortcutsManager.Instance().setListener( null );
    }
	
    @Override
    protected ElementHandlerFactory.ElementHandler obtainHandler( int id, BBRecord rec )
    {
        // Delete-shortcut uses the REMOVE_SHORTCUT_CONTROL handler rather than a generic action.
        if(id ==DELETE_SHORTCUT_ID)
            return ElementHandlerFactory.createImpl( parentActivity, ElementHandlerFactory.REMOVE_SHORTCUT_CONTROL );
        else return super.obtainHandler( id, rec );
    }
    
    @Override
    public ArrayList<MenuItem2> loadChildren(String encodedPath)
	{
		
		// Unknown paths and custom records that are not folders get an empty list. Other records
		// get the base actions, minus the item with ID 130, plus a delete-shortcut action bound to
		// that record.
		BBRecord rec = filesAdapter.findElement(encodedPath);
    	if(rec != null)
    	{
    		// custom records that are not folders get no actions
    	    if( (rec instanceof BBCustomNonDSRecord) && !rec.isFolder() )
    	    {
    	    	return new ArrayList<MenuItem2>();
    	    }
    	}
    	else
    		return new ArrayList<MenuItem2>();
    	
    	ArrayList<MenuItem2> ret = super.loadChildren(encodedPath); 
    	MenuItem2.removeById( ret, 130 );
    	
        SugarAction act = new SugarAction(DELETE_SHORTCUT_ID, rec);
		act.setTitleResId( R.string.menu_shortcut_delete );
		act.setFlags( 3 );
		act.setIconId( R.drawable.option_remove_shortcut );
		ret.add( act );
		
    	return ret;
	}

	
}
