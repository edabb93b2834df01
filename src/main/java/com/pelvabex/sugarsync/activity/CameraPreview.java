package com.pelvabex.sugarsync.activity;

import android.hardware.Camera;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.photoupload.CameraUploadRequestor;
import com.pelvabex.sugarsync.service.ISugarSyncService;
import com.pelvabex.sugarsync.service.ServiceAccessor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Full-screen camera preview with a shutter button; each shot is written under
 * /sdcard/.sugarsync/camera and queued for upload.
 */
public class CameraPreview extends SugarActivity {
	
	private Preview preview;
	
	// The camera whose preview a shot has stopped, until the background thread restarts it; a shot
	// asked for in between is ignored, since takePicture fails while the preview is stopped. A
	// camera opened anew when the screen is shown again is not held back by it.
	private volatile Camera shootingCamera;
	
    public static final int REQUEST_CODE_AUTOUPLOAD_DIALOG = 1;
    
	/** Called when the activity is first created. */
	@Override
	protected void afterOnCreate ( Bundle savedInstanceState ) {
		// Hide the window title.
		requestWindowFeature ( Window.FEATURE_NO_TITLE );

		// The target folder must exist before savePhoto creates files in it; mkdirs failure is not
		// checked, so a later write then fails and savePhoto tells the user.
		File f = new File ( "/sdcard/.sugarsync/camera" );
		if ( !f.exists () )
			f.mkdirs ();
		// Create a RelativeLayout container that will hold a SurfaceView,
		// and set it as the content of our activity.
		RelativeLayout rl = new RelativeLayout ( this );
		rl.setLayoutParams ( new ViewGroup.LayoutParams ( ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT ) );
		preview = new Preview ( this );
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams ( RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT );
		preview.setLayoutParams ( params );
		rl.addView ( preview );
		
		ImageButton takePicButton = new ImageButton ( this );
		takePicButton.setImageResource ( android.R.drawable.ic_menu_camera );
		takePicButton.setOnClickListener ( new View.OnClickListener () {
			public void onClick ( View v ) {
				doTakePicture();
			}
		} );
		params = new RelativeLayout.LayoutParams ( RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT );
		params.addRule ( RelativeLayout.ALIGN_PARENT_BOTTOM );
		params.addRule ( RelativeLayout.ALIGN_PARENT_RIGHT );
		params.setMargins ( 0, 0, 8, 8 );
		takePicButton.setLayoutParams ( params );
		rl.addView ( takePicButton );
        
		// Set our view as the main content view
        setContentView ( rl );
	}
	
	// hard key handling
	public boolean onKeyDown ( int keyCode, KeyEvent event ) {
    	boolean retFlag = true;
    	
    	// The hardware camera key takes a picture and is consumed; all other keys keep default
    	// handling.
    	switch ( keyCode ) {
    		case KeyEvent.KEYCODE_CAMERA:
    			doTakePicture ();
    			break;
		    default:
		    	retFlag = super.onKeyDown ( keyCode, event );
		    	break;
    	}
    	return retFlag;
    }
    // Id's for each option menu entry.
	static private final int MENU_TAKE_PICTURE = Menu.FIRST;

	// Event handler for creating the options menu.  We'll use this to create
	// our single menu option, for taking the picture.
	@Override
	public boolean onCreateOptionsMenu ( Menu menu ) {
		// This creates an entry on the options menu.  The string title comes from a
		// resource string we have defined, and we assign the menu item an ID of
		// MENU_TAKE_PICTURE, so we can identify it later when it gets selected.
		menu.add ( 0, MENU_TAKE_PICTURE, 0, R.string.menu_take_picture )
				.setIcon ( android.R.drawable.ic_menu_camera );

		return true;
	}
	
	private void savePhoto ( final byte[] imgData ) {
		SimpleDateFormat sdf = new SimpleDateFormat ();
		// h is the 12-hour hour without padding, so two shots in the same second share a name and
		// the later overwrites the earlier; e.g. 9:05:07 PM gives 20240101905 07PM without the
		// space.
		sdf.applyPattern ( "yyyyMMddhmmssaa" );
		// The extra "a" prefix keeps names starting with aIMG_.
		final String imgFile = "/sdcard/.sugarsync/camera/a" + "IMG_" + sdf.format ( new Date () ) + ".jpg";
		FileOutputStream fos = null;
		File f = new File ( imgFile );
		try {
			f.createNewFile ();
			fos = new FileOutputStream ( imgFile );
			fos.write ( imgData );
			fos.close ();
			fos = null;
			
			// Upload is requested only after the file is fully written and closed, so the
			// requestor never sees a partial image.
			ServiceAccessor.bindAndRun(new ServiceAccessor.ServiceAction() {	
				@Override
				public void run(ISugarSyncService service) {
					ArrayList<File> newPhotos = new ArrayList<File>();
					newPhotos.add(new File(imgFile));
					CameraUploadRequestor.requestUploads(newPhotos);
				}
			});
		}
		catch ( IOException e ) {
			// The shot is lost; the user is told, so it can be taken again.
			final String msg = MessageFormat.format ( getString ( R.string.JavaApp_UploadQueueManager_file_write_fail ), imgFile );
			runOnUiThread ( new Runnable () {
				public void run () {
					Toast.makeText ( CameraPreview.this, msg, Toast.LENGTH_LONG ).show ();
				}
			} );
		}
		finally {
			if ( fos != null ) {
				try {
					fos.close();
				} catch ( IOException e ) {
				}
			}
		}
	}
	
	private void doTakePicture () {
		if ( preview.camera == null || preview.camera == shootingCamera )
			return;
		shootingCamera = preview.camera;
		// Only the JPEG callback is given; no shutter sound callback or raw data is requested.
		preview.camera.takePicture ( null, null, new Camera.PictureCallback() {
			public void onPictureTaken ( final byte[] imgData, Camera camera ) {
				// Restarting the preview and writing the file run off the callback thread to keep
				// the UI responsive.
				Thread t = new Thread () {
					@Override
					public void run () {
						// The preview stops after takePicture and must be restarted before another
						// shot can be taken.
						preview.camera.startPreview ();
						shootingCamera = null;
						savePhoto ( imgData );
					}
				};
				t.start ();
			}
		} );		
	}
	
	// Event handler for when the user selects an item from the Options Menu.
	// Here we will see which option was selected by its ID, and do the
	// appropriate action.
	@Override
	public boolean onOptionsItemSelected ( MenuItem item ) {
		int itemID = item.getItemId ();
		boolean retFlag = true;
		
		switch ( itemID ) {
			case MENU_TAKE_PICTURE:
				doTakePicture ();
				break;
			default:
				retFlag = super.onOptionsItemSelected ( item );
				break;
		}
		
		return retFlag;
	}
}
