/*
 * Shows a grid of JPEG thumbnails for an album. The grid is fed either by a list and query handler
 * already held in SugarSyncDataExchange, or by a new query run on a background thread. Query
 * updates come in through resultListener, are filtered to JPEG image records, and edit imagesList
 * under its own lock; the adapter and scroll listener read the list under the same lock. Each
 * added record is queued with the thumbnail downloader, and its thumbAvailable callback finds the
 * visible cell with the same path and swaps in the decoded bitmap. Back or destroy detaches the
 * listener, may close the query, and stops downloads.
 */
package com.pelvabex.sugarsync.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.flurry.android.FlurryAgent;
import com.pelvabex.app.android.SugarSyncDataExchange;
import com.pelvabex.app.android.util.AndroidExtensionUtil;
import com.pelvabex.app.android.util.ListThumbnailDownloadUtil;
import com.pelvabex.app.android.util.MiscUtil;
import com.pelvabex.app.handler.QueryResultListener;
import com.pelvabex.app.handler.SugarSyncListViewHandler;
import com.pelvabex.app.recordwrapper.BBImageFileRecord;
import com.pelvabex.app.recordwrapper.BBRecord;
import com.pelvabex.app.util.ListThumbnailDownloadListener;
import com.pelvabex.net.Cursor;
import com.pelvabex.sugarsync.R;

import java.util.Vector;

public class ThumbnailWall extends SugarActivity implements ListThumbnailDownloadListener {
    /**
     * updateAvailable posts an adapter refresh only once batchCounter exceeds this. The counter
     * climbs 0..11 and is then reset, so the grid is redrawn on every 12th update rather than on
     * each one.
     */
    private static final int BATCH_UPDATE_SIZE = 10;
    /**
     * Extra width per column, used only in the column-count formula in afterOnCreate.
     */
    private static final int THUMB_PADDING = 5;
    private GridView gridView;
    private ImageAdapter imageAdapter;
    private Vector<BBImageFileRecord> imagesList;
    private QueryResultListener resultListener;
    private ListThumbnailDownloadUtil thumbDownloader;    
    private SugarSyncListViewHandler handler;
    /**
     * When true, this screen owns the query: it starts it in onCreate and closes it on Back or
     * destroy.
     */
    private boolean shouldStartQuery = false;
    private int batchCounter = 0;
    
    /**
     * Builds the screen from shared exchange state. Either the list or the handler may be absent.
     * With no handler, one is made from the exchange record; if there is no record either, the
     * screen finishes before any listener or grid is set up.
     */
    protected void afterOnCreate(Bundle savedInstanceState) {
        setContentView(R.layout.thumbnailwall);
        Display display = getWindowManager().getDefaultDisplay(); 
        int displayWidth = display.getWidth();
        thumbDownloader = new ListThumbnailDownloadUtil(this);
        
        // If the image list is passed in (when using an existing list of images to display), use it.
        imagesList = (Vector<BBImageFileRecord>) (Vector) SugarSyncDataExchange.getInstance().getRecordList();
        if (imagesList == null) {
	        imagesList = new Vector<BBImageFileRecord>();
        }
        
        handler = SugarSyncDataExchange.getInstance().getHandler();
        if (handler == null) {
        	// Indicate that we need to manually start the query
        	shouldStartQuery = true;
            BBRecord rec = SugarSyncDataExchange.getInstance().getRecord();
            if (rec == null) {
            	finish();
            	return;
            }
            handler = new SugarSyncListViewHandler(rec);
            handler.setUserPath(SugarSyncDataExchange.getInstance().getStringData());
            FlurryAgent.onEvent("OpenPhotoAlbum");
        }
        // Only set to true if we explicitly want to open it
        // Since it is possible for handler not to be null (if there is a query already in progress)
        boolean doManage = getIntent().getBooleanExtra("com.sugarsync.sugarsync.intentparams.manage_handler", true);
        if (doManage) {
        	shouldStartQuery = true;
        }
        setTitle(handler.getRec().toString());
        setupQueryResultsListener();
        // The listener is registered before the query thread is started below, so updates from the
        // start of the query reach it.
        handler.addQueryListener(resultListener);
        gridView = (GridView) findViewById(R.id.wall);
        // Integer division fits as many cells as the width allows. For example, a 480 px display
        // with a 100 px thumb gives 480 / (100 + 5 + 10) = 4 columns.
        gridView.setNumColumns(displayWidth / (thumbDownloader.getThumbSize() + THUMB_PADDING + 10));
        gridView.setVerticalSpacing(7);
        gridView.setBackgroundColor(Color.WHITE);
        imageAdapter = new ImageAdapter(this);
        gridView.setAdapter(imageAdapter);
        gridView.setOnItemClickListener(
            new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                	// The tag is the record set by getView. Placeholder views from getView carry
                	// no tag, so a tap on one passes null and displayFullImage ignores it.
                	displayFullImage((BBImageFileRecord)view.getTag());
                }
            }
        );
        if (shouldStartQuery) {
        	// The query runs off the UI thread so onCreate returns at once; results arrive through
        	// resultListener.
        	Thread t = new Thread() {
        		public void run() {
        			handler.startQuery();
        		}
        	};
        	t.start();
        }
        
        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Intentionally empty
			}

			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Holding the list lock keeps the bounds check and getItem consistent while query
				// updates remove records concurrently.
				synchronized (imagesList) {
					if (firstVisibleItem < imageAdapter.getCount()) {
						// Prioritize displaying the visible items first
						thumbDownloader.setDownloadRec((BBImageFileRecord)imageAdapter.getItem(firstVisibleItem));
					}
				}
			}
        });
    }

	private void setupQueryResultsListener() {
		resultListener = new QueryResultListener() {
			public void updateAvailable(Vector updates) {
	            for (int i = 0; i < updates.size(); ++i) {
	                Cursor.CursorEntry entry = (Cursor.CursorEntry)updates.elementAt(i); 
	                BBRecord newRec = BBRecord.getWrapperForRecord(entry.record);
		            if (newRec instanceof BBImageFileRecord &&  
		            		AndroidExtensionUtil.getInstance().isJPEG(newRec.toString())) {
		                ThumbnailWall.this.updateAvailable((BBImageFileRecord) newRec, entry.type);
		            }
	            }				
			}
	    
			public void updatesComplete() {
				runOnUiThread(new Runnable() {
					public void run() {
						// This final refresh shows any updates left over below the batch
						// threshold.
						imageAdapter.notifyDataSetChanged();
					}
				});
			}
	    
			public void queryError() {
				runOnUiThread(new Runnable() {
					public void run() {
						MiscUtil.showSimpleOKAlertDialog(ThumbnailWall.this, getString(R.string.fatal_query_error));
					}
				});			
			}   
		};
	}

    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, 1, 0, R.string.menu_share_album).setIcon(android.R.drawable.ic_menu_share);
    	return true;
    }
            
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean handled = false;
        int itemID = item.getItemId();
        switch (itemID) {
            case 1: // Share Album
            	Intent i = new Intent(this, ShareAlbum.class);
            	// The album's record goes to ShareAlbum through the shared exchange rather than
            	// through the intent.
            	SugarSyncDataExchange.getInstance().setRecord(handler.getRec());
            	startActivity(i);
            	handled = true;
            	break;
            default:
            	handled = super.onOptionsItemSelected(item);
        }
    	return handled;
    }
    
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
        	// Release happens first; super.onKeyDown then handles Back as usual.
        	releaseQuery();
            break;
        }
        return super.onKeyDown(keyCode, event);
    }

    protected void onDestroy() {
        // releaseQuery nulls resultListener, so this guard stops a second release after Back. It
        // also skips release when afterOnCreate finished early, before the listener existed.
        if (resultListener != null) {
            releaseQuery();
        }
        super.onDestroy();
    }

    private void releaseQuery() {
    	handler.removeQueryListener(resultListener);
    	if (shouldStartQuery) {
    		// The query is closed only when this screen owns it; a shared, in-progress query stays
    		// open for its other listeners.
    		handler.closeQuery();
        }
		thumbDownloader.stopThumbDownloads();
		thumbDownloader.clearListener();
		// A null listener marks the query as released; onDestroy checks for this.
		resultListener = null;
    }
    
    /**
     * Matches records by path, not identity. Matches are collected first and removed afterwards so
     * the list is not changed while it is being iterated. Callers hold the list lock.
     */
    private void clearExisting(BBImageFileRecord newRec) {
    	Vector<BBRecord> removeRecs = new Vector<BBRecord>();
    	for (BBRecord bbr : imagesList) {
    		if (bbr.getPath().equals(newRec.getPath())) {
    			removeRecs.add(bbr);
    		}
    	}
    	imagesList.removeAll(removeRecs);
    }
    
    /**
     * Every update first drops any record with the same path. Type 1 then re-adds the new record
     * at the end and queues its thumbnail, and any other type only removes. An updated image
     * therefore moves to the end of the grid.
     */
    private void updateAvailable(final BBImageFileRecord newRec, final int type) {
        // Remove and re-add updated items.
        synchronized (imagesList) {
            clearExisting(newRec);
            if (type == 1) {
                imagesList.add(newRec);
                thumbDownloader.addThumbDownload(newRec);                
            }
        }
		if (batchCounter > BATCH_UPDATE_SIZE) {
            runOnUiThread(new Runnable() {
            	public void run() {
            		imageAdapter.notifyDataSetChanged();
            	}
            });
            batchCounter = 0;		
		}
		else {
			batchCounter++;
		}
    }
        
    private void displayFullImage(BBImageFileRecord rec) {
        if (rec != null) {
            Intent i = new Intent(this, SugarSyncImageView.class);
            SugarSyncDataExchange.getInstance().setRecord(rec);
            // The whole list is passed so the image viewer can page through the album.
            SugarSyncDataExchange.getInstance().setRecordList((Vector) imagesList);
            startActivity(i);
        }
    }

	class ImageAdapter extends BaseAdapter {
	    private Context mContext;
	    
	    public ImageAdapter(Context context) {
	        mContext = context;
	    }

	    public View getView(int position, View convertView, ViewGroup parent) {
	        ImageView imageView;
	        BBImageFileRecord rec;
	        synchronized (imagesList) {
	        	// A position past the end returns a plain, untagged View instead of throwing.
	        	if (position >= imagesList.size()) {
	        		// Was unable to retrieve the record... the query results have 
	        		// been altered with a remove event for a record before it was
	        		// loaded or after it has been removed.
	        		return new View(mContext);
	        	}
	        	rec = imagesList.elementAt(position);
	        }
	        // Recycled views may be those plain placeholders, so only an ImageView is reused.
	        if (convertView == null || !(convertView instanceof ImageView)) {
	            imageView = new ImageView(mContext);
	        }
	        else {
	        	imageView = (ImageView)convertView;
	        }
	        imageView.setBackgroundColor(Color.BLACK);
	        imageView.setPadding(2, 2, 2, 2);
	        imageView.setLayoutParams(new GridView.LayoutParams(thumbDownloader.getThumbSize(), thumbDownloader.getThumbSize()));
	        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
	        // The tag links the cell to its record for clicks and for findImageViewForRec.
	        imageView.setTag(rec);
	        Bitmap bm = null;
	        if (rec.getPreviewFilename() != null) {
	            bm = BitmapFactory.decodeFile(rec.getPreviewFilename());
	            // A cached preview file that no longer decodes is cleared and queued for download
	            // again.
	            if (bm == null) {
	                rec.setPreviewFilename(null);
	                thumbDownloader.addThumbDownload(rec);
	            }	            
	        }
	        
	        if (rec.getPreviewFilename() == null || bm == null) {
	        	// The loading image stays until thumbAvailable replaces it, or until getView runs
	        	// again after the file exists.
	        	imageView.setImageResource(R.drawable.images_loading);
	        	thumbDownloader.startDownload();
	        }
	        else {
		        imageView.setImageBitmap(bm);
	        }
	        return imageView;
	    }
	    public int getItemPosition(BBImageFileRecord ifr) {
	    	synchronized (imagesList) {
	    		return imagesList.indexOf(ifr);
	    	}
	    }

	    public int getCount() {
	    	synchronized (imagesList) {
	    		return imagesList.size();
	    	}
	    }

	    public Object getItem(int position) {
	    	synchronized (imagesList) {
	    		return imagesList.get(position);
	    	}
	    }

	    public long getItemId(int position) {
	        // Item ids are not used, so every position reports 0.
	        return 0;
	    }
	}    
    /**
     * Called by the downloader, possibly off the UI thread. The work is posted to the UI thread
     * because it touches views. If the cell has scrolled away, nothing happens here, and getView
     * decodes the file when the cell is shown again.
     */
    public void thumbAvailable(final BBImageFileRecord rec) {
        runOnUiThread(new Runnable() {
            public void run() {
                ImageView iv = findImageViewForRec(rec);
                if (iv != null) {
                    Bitmap bm = BitmapFactory.decodeFile(rec.getPreviewFilename());
                    iv.setImageBitmap(bm);
                    iv.setTag(rec);
                }
            }
        });
    }
    
    public void thumbError(BBImageFileRecord rec) {
    	
    }
    
    private ImageView findImageViewForRec(BBImageFileRecord rec) {
        for (int i = 0; i < gridView.getChildCount(); ++i) {
            View v = gridView.getChildAt(i);
            if (v instanceof ImageView) {
                ImageView iv = (ImageView)v;
                // Compares by path because an update may replace the record object for the same
                // file.
                if (((BBImageFileRecord)iv.getTag()).getPath().equals(rec.getPath())) {
                    return iv;
                }
            }
        }
        return null;
    }
}
