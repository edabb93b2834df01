package com.pelvabex.sugarsync.activity;

import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvabex.app.android.SugarSyncDataExchange;
import com.pelvabex.app.android.util.MiscUtil;
import com.pelvabex.app.recordwrapper.BBRecord;
import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.service.ISugarSyncService;
import com.pelvabex.sugarsync.service.ServiceAccessor;

import java.util.Iterator;
import java.util.Vector;

public class RecordDetails extends SugarActivity
{
/* -------------------------------------------
 * static variables
 * ------------------------------------------- */
    
    /**
     * The ID of the menu item that causes a rename input dialog to be shown.
     */
    protected final static int MENU_ITEM_RENAME = Menu.FIRST;
       
    /**
     * The maximum allowed length of a file or folder name.
     */
    public final static int MAX_FILENAME_CHARS = 200;

/* -------------------------------------------
 * instance variables
 * ------------------------------------------- */
    
    /** The BBRecord object that contains the record details. */
    protected BBRecord rec;
    
    /** The layout for this activity. */
    protected LinearLayout mainLayout;
    
    /** The current list of BBRecords from the folder we originated from. */
    protected Vector <? extends BBRecord> existingFiles = null;
    
    /** The dialog for renaming a file/folder. */
    protected Dialog renameDialog = null;
    
/* -------------------------------------------
 * public instance methods
 * ------------------------------------------- */
    
    @Override
    protected void afterOnCreate( Bundle savedInstanceState )
    {
        rec = SugarSyncDataExchange.getInstance().getRecord();
        existingFiles = SugarSyncDataExchange.getInstance().getRecordList();
        setTitle( rec.isFolder() ? R.string.Details_folder_details : 
            R.string.Details_file_details );
        mainLayout = new LinearLayout( this );
        mainLayout.setOrientation( LinearLayout.VERTICAL );
        setContentView( mainLayout );
        setup();   
        
        /* See if we're doing a rename. */
        String renameText = (String)getLastCustomNonConfigurationInstance();
        if ( renameText != null )
        	showRenameDialog();
    }   
    
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
    	/* 
    	 * Screen rotation has caused this activity to be destroyed/recreated
    	 * if the rename dialog is visible, retain what the user has input
    	 * so far.
    	 */
    	if ( renameDialog == null || !renameDialog.isShowing() )
    		return( null );
    	
        EditText et = (EditText)renameDialog.findViewById( R.id.TextField );
        return( et.getText().toString() );
    }
    
    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {        
        // Rename is offered only when the source folder is writable and the record allows
        // renaming; the item is built once when the menu is created.
        if ( !SugarSyncDataExchange.getInstance().getFolderReadOnly() && rec.allowsRename() )
        {
            MenuItem item = menu.add( 0, MENU_ITEM_RENAME, 0, R.string.menu_rename );
            item.setIcon( android.R.drawable.ic_menu_edit );
        }

        return true;
    }
    
    /**
     * Determine whether the filename the user entered is valid.
     * @return true       if the filename is valid.
     */
    private boolean validate()
    {
        EditText et = (EditText)renameDialog.findViewById( R.id.TextField );
        if ( !MiscUtil.validateFilename( this, et.getText().toString() ) )
            return( false );
            
        if ( existingFiles != null )
        {
            for ( BBRecord bbr : existingFiles )
            {
                // The record being renamed is skipped by path, so keeping its current name is not
                // reported as a duplicate.
                if ( bbr.getPath().equals( rec.getPath() ) )
                    continue;
                // The check ignores case, so names that differ only in letter case count as
                // duplicates.
                if ( bbr.toString().equalsIgnoreCase( et.getText().toString().trim() ) )
                {
                    MiscUtil.showSimpleOKAlertDialog( this, 
                        getString( R.string.duplicate_name_detected ) );
                    return( false );                    
                }
            }
        }
        return( true );
    }
    
    /**
     * Show the rename dialog to the user.
     */
    private void showRenameDialog()	
    {
        /* Create a new dialog. */
        renameDialog = new Dialog( this );
        renameDialog.setTitle( R.string.menu_rename );
        renameDialog.setContentView( R.layout.textinputdialog );
        // The dialog cannot be cancelled with Back, so it closes only through the buttons or a
        // successful save.
        renameDialog.setCancelable( false );
        
        /* Configure the contents of the dialog. */
        EditText et = (EditText)renameDialog.findViewById( R.id.TextField );
        Button okButton = (Button)renameDialog.findViewById( R.id.OKButton );
        okButton.setOnClickListener(
            new View.OnClickListener()
            {
                public void onClick( View v )
                {
                    if ( validate() )
                    {
                        /* Save the rename in another thread. */
                        Thread t = new Thread()
                        {
                            public void run() 
                            {
                                saveRename();
                            }
                        };
                        t.start();
                    }
                }
            } );
        Button cancelButton = (Button)renameDialog.findViewById( R.id.CancelButton );
        cancelButton.setOnClickListener(
            new View.OnClickListener()
            {
                public void onClick( View v )
                {
                    renameDialog.dismiss();
                }
            } );
        
        /* Set the initial name. */
        et.setText( rec.toString() );
        
        /*
         * If what the user had typed in before a screen rotation
         * is restored, override the initial name.
         */
        String renameText = (String)getLastCustomNonConfigurationInstance();
        if ( renameText != null )
        	et.setText( renameText );        	
       
        /* Limit the number of characters. */
		InputFilter[] filters = new InputFilter[1];
		// The 200 character cap only limits typing in the field; validate() does not check the
		// length again.
		filters[0] = new InputFilter.LengthFilter( MAX_FILENAME_CHARS );
		et.setFilters( filters );

		/* Show the dialog to the user. */
        renameDialog.show();
	}

	@Override
    public boolean onOptionsItemSelected( MenuItem item )
    {  
        boolean retVal = true;
        
        int itemID = item.getItemId();
        switch ( itemID )
        {
            case MENU_ITEM_RENAME:
                showRenameDialog();
                break;
            default:
                retVal = super.onOptionsItemSelected( item );
                break;
        }
        
        return( retVal );
    }
    
    protected void addKeyValuePair( String key, String value )
    {
        TextView keyLabel = new TextView( this );
        keyLabel.setTypeface( Typeface.defaultFromStyle( Typeface.BOLD ) );
        keyLabel.setTextSize( 24 );
        keyLabel.setText( key );
        
        TextView valueLabel = new TextView( this );
        valueLabel.setTextSize( 24 );
        valueLabel.setText( value );
        valueLabel.setPadding( 0, 0, 0, 12 );
        
        mainLayout.addView( keyLabel );
        mainLayout.addView( valueLabel );
    }
    
    /**
     * The user has completed his edit of the name of the file/folder.
     */
    private void saveRename()
    {
        ServiceAccessor.bindAndRun( new ServiceAccessor.ServiceAction() {
			
			public void run( ISugarSyncService service ) {
		        EditText et = (EditText)renameDialog.findViewById( R.id.TextField );
		        String newName = et.getText().toString();
		        // Whitespace is trimmed here at save time, after validate(), so the filename check
		        // runs on the untrimmed text; the duplicate check compares the trimmed text.
		        rec.setName( newName.trim() );
		        rec.saveToDS( service.getSessionManager().getSession() );
		        
		        /* Dismiss the dialog and go back. */
		        RecordDetails.this.runOnUiThread( new Runnable() {
		            public void run()
		            {
		                renameDialog.dismiss();
		                RecordDetails.this.finish();
		            }
		    } );
			}
		} );
    }
    
    protected void setup()
    {
        // Subclasses extend setup() with more key/value rows, added in order below this name row.
        addKeyValuePair( getString( R.string.Details_name ), rec.toString() );
    }
}
