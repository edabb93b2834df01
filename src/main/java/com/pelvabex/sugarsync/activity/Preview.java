package com.pelvabex.sugarsync.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.log.Logger;
import com.pelvabex.sugarsync.R;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * View for the camera preview.
 */
class Preview extends SurfaceView implements SurfaceHolder.Callback
{
/* --------------------------------------------------
 *  Instance variables
 * -------------------------------------------------- */
	
	/** The camera used for the preview. */
	Camera camera; 
    
	/** The holder on which we're going to do drawing operations. */
	SurfaceHolder holder;

/* --------------------------------------------------
 *  Constructors
 * -------------------------------------------------- */
	
    Preview( Context context )
    {
        super( context );
        
        /* Get notified when the surface is created, changed and destroyed. */
        holder = getHolder();
        holder.addCallback( this );
		
        /* The camera pushes its own buffers to the surface. */
        holder.setType( SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS );
    }
    
    private void setCameraParams()
    {
    	Camera.Parameters p = camera.getParameters();
    	p.setPictureFormat( ImageFormat.JPEG );

    	/* Check preference for lower image quality. */
    	SharedPreferences prefs = AndroidApp.getInstance().getUserSharedPreferences();
    	boolean useLower = prefs.getBoolean( "images_quality", false );
        
        /* 
         * Setting the jpeg quality is looked up by reflection, since the
         * method may not exist on this platform.  If it exists, use it.  
         */ 
        if ( useLower )
        {
        	try
        	{
        		Method quality = p.getClass().getMethod( "setJpegQuality", new Class[]{int.class} );
        		// A quality of 40 is applied only when the "images_quality" preference is on;
        		// without it the camera default stays in effect.
        		quality.invoke( p, 40 );
        	}
        	catch ( NoSuchMethodException e )
        	{
        		Logger.getInstance().info( "Don't use setting of Jpeg quality." );
        	}
        	catch( IllegalAccessException e ) 
        	{
        		e.printStackTrace();
        	}
        	catch ( InvocationTargetException e ) 
        	{
        		e.printStackTrace();
        	}
        }
        
        /*
         * Find the list of all supported sizes of pictures.  If that list is found,
         * pick the size just below the middle of the sorted list.
         */
        try 
        {
        	final Method getSupportedSizes = p.getClass().getMethod( "getSupportedPictureSizes" );
        	// The list is sorted by pixel count, smallest first, and does not trust the order the
        	// camera gives.
        	List<Camera.Size> supported = (List <Camera.Size>)getSupportedSizes.invoke( p );
            if ( supported != null )
        	{
            	// don't assume the size array is already sorted - sort it
            	Collections.sort( supported, new Comparator <Camera.Size>() 
            	{
            		public int compare( Camera.Size object1, Camera.Size object2 ) 
            		{
            			Integer area1 = object1.width * object1.height;
            			Integer area2 = object2.width * object2.height;
            			return area1.compareTo( area2 );
            		}
            	} );
            	// Worked example: with 5 sizes, index is 5 / 2 = 2 and then 1; with 1 size, index
            	// stays 0, so get() never goes out of range for a list that is not empty.
            	int index = supported.size() / 2;
            	if ( index > 0 )
            		index--;
            	p.setPictureSize( supported.get( index ).width, supported.get( index ).height );
        	}
		} 
        catch ( SecurityException e ) 
        {
			e.printStackTrace();
		} 
        catch ( NoSuchMethodException e ) 
        {
			/* The supported sizes can't be queried, so use a fixed picture size. */
			Logger.getInstance().info( "Setting default picture size of 1024x768" );
			// 1024x768 is used only when the query method cannot be found; any other failure
			// leaves the picture size unchanged.
			p.setPictureSize( 1024, 768 );
		} 
        catch ( IllegalArgumentException e ) 
        {
			e.printStackTrace();
		} 
        catch ( IllegalAccessException e ) 
        {
			e.printStackTrace();
		} 
        catch ( InvocationTargetException e ) 
        {
			e.printStackTrace();
		}
        
    	// The parameters are applied in one call only after every change above, so a failed lookup
    	// still leaves the JPEG format and quality settings in place.
    	camera.setParameters( p );    	
    }
        
    public void surfaceCreated( SurfaceHolder holder )
    {
        //The Surface has been created, acquire the camera and tell it where to draw.
    	boolean succeeded = true;
		// The camera has to be opened before setCameraParams, since that reads and writes its
		// parameters; it is released in surfaceDestroyed.
		try
		{
			camera = Camera.open();
		}
		catch ( RuntimeException e )
		{
			camera = null;
		}
		if ( camera == null )
			succeeded = false;
		else
			setCameraParams();
		
        try 
		{
           if ( camera != null )
               camera.setPreviewDisplay( holder );
		}
        catch ( IOException e ) 
		{
			// On failure the preview is not started here; surfaceChanged still calls startPreview
			// on the open camera.
			succeeded = false;
		}
        
        if ( !succeeded )
        {
        	AlertDialog.Builder adb = new AlertDialog.Builder( getContext() );
        	adb.setMessage( R.string.CameraPreview_preview_fail );
        	adb.setPositiveButton( R.string.ok, new DialogInterface.OnClickListener() 
        	{
			public void onClick( DialogInterface dialog, int which ) {
				dialog.dismiss();				
			}
		    } );
        	adb.show();
        }
    }

    public void surfaceDestroyed( SurfaceHolder holder )
    {
    	if ( camera == null )
    		return;
    	/* Surface will be destroyed when we return, so stop the preview. */
        camera.stopPreview();        
        
        /* Release the camera for the next caller. */
        camera.release();
        // Nulling the field means any callback after release fails fast instead of using a
        // released camera.
        camera = null;
    }

    public void surfaceChanged( SurfaceHolder holder, int format, int w, int h )
    {
        /* Now that the size is known, begin the preview. */
        if ( camera != null )
            camera.startPreview();
    }

	}
