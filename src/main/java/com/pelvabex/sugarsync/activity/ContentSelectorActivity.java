package com.pelvabex.sugarsync.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import app.config.EnvironmentRegistry;
import app.config.records.ChangeEvent;
import app.config.records.FileItem;
import app.config.records.FolderItem;
import app.log.Logger;

import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.Refreshable;
import com.pelvabex.app.android.media.MiscUtil;
import com.pelvabex.sugarsync.MessageHub;
import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.cache.ExportFileCache;
import com.pelvabex.sugarsync.folders.FilteredFolderList;
import com.pelvabex.sugarsync.view.ElementSelectorFragment;
import com.pelvabex.sugarsync.view.FragmentCallbackController;
import com.pelvabex.sugarsync.view.ImageUtil;
import com.pelvabex.sugarsync.view.TransferUiFragment;

/**
 * Shows a folder view that allows the user to select a particular file. The
 * file is downloaded to the export cache and its uri is returned as the
 * activity result.
 */
public class ContentSelectorActivity extends BaseActivity implements Refreshable, FragmentCallbackController.FragmentCallback, ElementSelectorFragment.SelectorListener
	{
	private ElementSelectorFragment elementListFragment;

	/**
	 * Handles callbacks from fragments used to obtain notifications form the
	 * responding fragment.
	 * 
	 * @param tag the tag that identifies the fragment
	 * @param cb the callback object to handle the fragment's result
	 * @return true if the event should be consumed
	 */
	@Override
	public boolean onDialogResult(String tag, FragmentCallbackController cb)
		{
		if ("transfer_ui_fragment.finish".equals(tag))
			{
			// Handle the result
			Uri uri = null;
			// A missing file name still finishes with RESULT_OK, with null as the result data.
			String path = cb.getResults().getString("file_name");
			if (path != null)
				{
				ExportFileCache cache = ExportFileCache.getInstance();
				uri = cache.getUri(path);
				}
			
			// Report result
			Intent intent = new Intent();
			intent.setData(uri);
			setResult(RESULT_OK, intent);
			ContentSelectorActivity.this.finish();
			return true;
			}
		else if ("transfer_ui_fragment.error".equals(tag))
			{
			Bundle result = cb.getResults();
			long errorCode = result.getLong("error");
			// An error code of 0 shows no message, but the event is still consumed.
			if (errorCode != 0)
				MessageHub.showSugarSyncMessage(getString(R.string.Export_Fail));
			return true;
			}
		return false;
		}

	/**
	 * Obtains a view for a position in the backing collection.
	 * 
	 * @param position the position
	 * @param convertView the view passed in that can be filled with the correct
	 * data, or null if one needs to be created
	 * @param parent the parent ViewGroup
	 * @param data the data element
	 * @return the view to use at this position
	 */
	@Override
	public View getItemView(int position, View convertView, ViewGroup parent, ChangeEvent data)
		{
		final View view;
		// A recycled row is reused only if it came from the content_selector_element layout.
		// Anything else is inflated fresh.
		if (convertView == null || convertView.getId() != R.id.content_selector_element)
			{
			view = getLayoutInflater().inflate(R.layout.content_selector_element, parent, false);
			}
		else view = convertView;
		
		// Obtain the group id from the item
		ImageView iconView = (ImageView)view.findViewById(R.id.icon_main);
		String groupId = null;
		if (data instanceof FolderItem)
			groupId = ((FolderItem)data).getFolderId();
		
		// Set icon
		iconView.setImageResource(ImageUtil.getItemIcon(data));
		
		// At the root, items outside the sync root show their owner label. Containers show their
		// folder id, which is null for non-FolderItem containers. Any other item is treated as a
		// FileItem.
		if (!data.isInSyncRoot() && elementListFragment.isRoot())
			ImageUtil.bindWithStatus((ViewGroup)view, data.toString(), null, FilteredFolderList.ownerLabel(playbackState, data, false));
		else if (data.isContainer())
			ImageUtil.bindWithTag((ViewGroup)view, data.toString(), groupId);
		else
			{
			FileItem file = (FileItem)data;
			ImageUtil.setModifiedAndSize((ViewGroup)view, data.toString(), file.getLastModified(), file.getTotalSize());
			}
		
		return view;
		}

	/**
	 * Initializes the activity content.
	 * 
	 * @param savedInstanceState the data saved from a previous instantiation
	 */
	@Override
	protected void initContent(Bundle savedInstanceState)
		{
		setContentView(R.layout.content_selector_activity);
		
		// Register for fragment callbacks
		FragmentCallbackController.getOrCreate(getSupportFragmentManager());
		
		// Obtain the path fragment
		androidx.fragment.app.FragmentManager manager = getSupportFragmentManager();
		// An existing fragment is reused, keeping its path and adapter. Its comparator was set
		// when it was created.
		elementListFragment = (ElementSelectorFragment)manager.findFragmentByTag("ElementListFragment");
		if (elementListFragment == null)
			{
			elementListFragment = new ElementSelectorFragment();
			elementListFragment.setTopPath("root");
			elementListFragment.setSharedFolders();
			elementListFragment.setListener(this);
			
			// Set the comparator for the collection
			elementListFragment.getAdapter().setSortOrder(new FilteredFolderList.FolderComparator(playbackState, true), false);
			
			// Add fragment for managing lifecycle
			FragmentTransaction transaction = manager.beginTransaction();
			transaction.add(elementListFragment, "ElementListFragment");
			transaction.commit();
			}
		else
			{
			// Turn events on again
			elementListFragment.setListener(this);
			}
		
		// Hook up up arrow
		View tv = findViewById(R.id.UpArrow);
		tv.setOnClickListener(elementListFragment);
		
		// Register click handlers and attach the collection adapter
		ListView listView = (ListView)findViewById(R.id.list);
		listView.setAdapter(elementListFragment.getAdapter());
		listView.setDivider(ImageUtil.createDividerDrawable());
		listView.setDividerHeight(1);
		listView.setCacheColorHint(0);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> adapter, View itemView, int position, long id)
				{
				// Handle navigation or open
				ChangeEvent data = elementListFragment.getAdapter().getItem(position);
				// Containers navigate in place. Files start a download whose outcome arrives in
				// onDialogResult.
				if (data.isContainer())
					{
					elementListFragment.navigateInto(position);
					}
				else
					{
					// Do the copy
					androidx.fragment.app.DialogFragment udf = TransferUiFragment.newInstance((FileItem)data, 1, R.string.ContentSelector_downloadTitle);
					if (udf != null)
						udf.show(getSupportFragmentManager(), "ContentSelectorActivity_downloadFragment");
					}
				}});
		
		// Update the arrow or app logo
		onStateChanged();
		}

	/**
	 * Called when the selector fragment closes; finishes the activity.
	 */
	@Override
	public void onClosed()
		{
		finish();
		}

	/**
	 * Receives notifications that the SD card was removed while the app
	 * is open.
	 */
	@Override
	public void refresh()
		{
		Logger.getInstance().warn("Do Exit because No SDCard during shared content uploading");
		// The connectivity receiver is unregistered and the activity finishes only when the dialog
		// button is pressed.
		MiscUtil.showDialog(this, null, getString(R.string.MainTab_no_sdcard), new DialogInterface.OnClickListener(){
			@Override public void onClick(DialogInterface dialog, int which)
				{
				AndroidApp app = EnvironmentRegistry.getEnvironment();
				app.unregisterConnectivityReceiver();
				finish();
				}});
		}

	/**
	 * Updates the state of the view to reflect a change in the tree parent
	 * information. 
	 */
	@Override
	public void onStateChanged()
		{
		// Find views
		TextView title = (TextView)findViewById(R.id.titlestrip);
		TextView owner = (TextView)findViewById(R.id.text_owner_name);
		View tv = findViewById(R.id.UpArrow);
		View progressBar = findViewById(R.id.progress);
		// Update header
		elementListFragment.updateHeader(title, owner, tv, progressBar);
		}
	
	/**
	 * Always returns false for this activity.
	 * 
	 * @return false
	 */
	@Override
	protected boolean requiresCache()
		{
		return false;
		}

	/**
	 * Unregisters this activity from notifications while it's paused.
	 */
	@Override
	protected void onPause()
		{
		super.onPause();
		// Pairs with onResume, so SD card notifications reach refresh only while the activity is
		// in the foreground.
		AndroidApp.getInstance().removeMediaListener(this);
		}

	/**
	 * Registers this activity for notifications.
	 */
	@Override
	protected void onResume()
		{
		super.onResume();
		AndroidApp.getInstance().addMediaListener(this);
		}
	
	/**
	 * Always returns false for this activity.
	 * 
	 * @return false
	 */
	@Override
	public boolean isActive()
		{
		return false;
		}
	}
