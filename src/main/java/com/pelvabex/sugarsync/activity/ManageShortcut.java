/*
 * Lets the user pick a file or folder and hands a home-screen shortcut back to the caller, and
 * later acts on that shortcut when it is opened. With ACTION_CREATE_SHORTCUT it shows a list
 * starting at "root" through an ElementSelectorFragment. Picking an entry returns an Intent whose
 * inner intent carries the Handle action plus folder and path extras. When the Handle action
 * arrives, a file found in the offline database is passed straight to an action handler. Folders
 * and files that cannot be found set resolvePending and wait for onInitialized, which runs
 * handlePendingIntent.
 */
package com.pelvabex.sugarsync.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.config.AppSession;
import app.config.records.ChangeEvent;
import app.config.records.FolderItem;
import app.log.Logger;
import app.net.session.NoOpResultListener;
import app.tables.Record;

import com.pelvabex.app.android.DatabaseException;
import com.pelvabex.app.android.OfflineDatabase;
import com.pelvabex.app.android.SessionState;
import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.handlers.HandlerFactory;
import com.pelvabex.sugarsync.service.ConnectionStateListener;
import com.pelvabex.sugarsync.service.ServiceLauncher;
import com.pelvabex.sugarsync.view.ElementSelectorFragment;
import com.pelvabex.sugarsync.view.ImageUtil;

/**
 * Defines functionality for return shortcut selection and handling it.
 */
public class ManageShortcut extends BaseActivity implements ElementSelectorFragment.SelectorListener, View.OnClickListener,
        AdapterView.OnItemClickListener, ConnectionStateListener
{
    /**
     * Assigned only for the ACTION_CREATE_SHORTCUT action, so it stays null when the activity
     * handles a shortcut; onDestroy checks for that.
     */
    private ElementSelectorFragment listFragment;

    /**
     * Set when the shortcut target could not be handled at launch; onInitialized reads it and
     * handlePendingIntent clears it.
     */
    private boolean resolvePending = false;

    /**
     * Builds extra parameters for Intent and returns shortcut info back to calling Activity.
     */
    private void returnShortcut(ChangeEvent item)
    {
        Intent result = new Intent();

        // Uses the same action string that initContent sends to handleShortcutIntent, so the
        // extras put here are read back there and in handlePendingIntent.
        Intent execIntent = new Intent("com.pelvabex.sugarsync.activity.ManageShortcut.Handle");
        execIntent.putExtra("folder_extra", item.isContainer());
        execIntent.putExtra("path_extra", item.getPath());
        result.putExtra(Intent.EXTRA_SHORTCUT_INTENT, execIntent);

        result.putExtra(Intent.EXTRA_SHORTCUT_NAME, item.toString());
        // The container flag picks the icon: folder entries get the folder drawable and all other
        // entries get the file drawable.
        Intent.ShortcutIconResource icon = Intent.ShortcutIconResource.fromContext(this, item.isContainer() ? R.drawable.ic_shortcut_folder
                : R.drawable.ic_shortcut_file);
        result.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);

        // Delivers the shortcut extras to the caller and closes the picker, so each pick returns
        // exactly one shortcut.
        setResult(RESULT_OK, result);
        finish();
    }

    /**
     * Delegates to UI thread need to close Activity
     */
    private void closeOnUiThread()
    {
        // Lets callbacks from the loadQuery listener end the activity; the finish call is posted
        // to the UI thread instead of being made from the callback itself.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                finish();
            }
        });
    }

    /**
     * Creates shortcut's for file by it's path.
     * 
     * @param path file or folder path
     */
    private void loadFileByPath(String path)
    {
        AppSession session = AppSession.getInstance();

        // Only success and failure are overridden. A loaded Record is wrapped as a ChangeEvent and
        // passed on to the UI thread through onFileLoaded, while a failure is logged with its code
        // and closes the activity.
        session.getService().loadQuery(path, new NoOpResultListener()
        {
            @Override
            public void onObjectLoaded(Record obj)
            {
                onFileLoaded(ChangeEvent.createRecord(obj));
            }

            @Override
            public void onFailure(long errorCode)
            {
                Logger.getInstance().error("ManageShortcut could not get file object: error = " + errorCode);
                closeOnUiThread();
            }
        });
    }

    /**
     * Runs the action handler made with code 380 on the raw folder path, and finishes the activity
     * only on success.
     */
    private void createFolderShortcut(String path)
    {
        HandlerFactory.ActionHandler handler = HandlerFactory.createHandler(this, 380);
        handler.addItem(path);
        handler.setParameter("success_callback", new Runnable()
        {
            @Override
            public void run()
            {
                finish();
            }
        });
        handler.start();
    }

    private void handleShortcutIntent(Intent intent)
    {
        // A missing folder extra counts as a file, and a missing path comes back as null.
        final boolean isFolder = intent.getBooleanExtra("folder_extra", false);
        final String path = intent.getStringExtra("path_extra");

        // Folders are always deferred. Files are first looked up in the offline database, using
        // the path as the dsid.
        if (isFolder)
        {
            resolvePending = true;
        }
        else
        {
            ChangeEvent item = null;
            try
            {
                item = OfflineDatabase.getInstance().getRecordByDsid(path);
            }
            catch (DatabaseException ex)
            {
                Logger.getInstance().error("ManageShortcut exception:", ex);
            }
            // The item is null both when the lookup finds nothing and when it throws
            // DatabaseException; either way the file is deferred.
            if (item != null)
            {
                setLoading(false);
                createFileShortcut(item);
            }
            else
            {
                resolvePending = true;
            }
        }
        // Deferring marks a resume as pending and registers with the action bar helper, so that
        // onInitialized is called later and can finish the work.
        if (resolvePending)
        {
            markResumePending();
            getActionBarHelper().addListener(this);
        }
    }

    /**
     * Counterpart of createFolderShortcut: runs the handler made with code 360 on the resolved
     * ChangeEvent and finishes the activity on success.
     */
    private void createFileShortcut(ChangeEvent file)
    {
        HandlerFactory.ActionHandler handler = HandlerFactory.createHandler(this, 360);
        handler.addItem(file);
        handler.setParameter("success_callback", new Runnable()
        {
            @Override
            public void run()
            {
                finish();
            }
        });
        handler.start();
    }

    private void onFileLoaded(final ChangeEvent file)
    {
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                createFileShortcut(file);
            }
        });
    }

    private void handlePendingIntent()
    {
        resolvePending = false;
        Intent intent = getIntent();
        // After this step, a second call reads a null path and does nothing, so the shortcut is
        // never handled twice.
        setIntent(new Intent()); // prevent re-process shortcut creation
        boolean isFolder = intent.getBooleanExtra("folder_extra", false);
        String path = intent.getStringExtra("path_extra");
        // With no path nothing is started and the activity stays open.
        if (path != null)
        {
            if (isFolder)
            {
                createFolderShortcut(path);
            }
            else
            {
                loadFileByPath(path);
            }
        }
    }

    @Override
    public View getItemView(int position, View convertView, ViewGroup parent, ChangeEvent item)
    {
        // A recycled view is reused only when its id is the element root; any other view is
        // replaced by a freshly inflated one.
        View view = ((convertView != null) && (convertView.getId() == R.id.manager_shortcut_element) ? convertView
                : getLayoutInflater().inflate(R.layout.manage_shortcut_element, parent, false));

        String id = null;
        // Only FolderItem entries pass a folder id as the tag, and every other entry passes null.
        if (item instanceof FolderItem)
        {
            id = ((FolderItem) item).getFolderId();
        }
        ImageUtil.bindNameAndTag(view, item.toString(), id);

        ImageView iconView = (ImageView) view.findViewById(R.id.icon_main);
        iconView.setImageResource(ImageUtil.getItemIcon(item));

        View addBtn = view.findViewById(R.id.btn_add);
        // The add button carries its item as its tag, so onClick can return a shortcut for folders
        // as well, which a row tap would only open.
        addBtn.setTag(item);
        addBtn.setOnClickListener(this);

        View background = view.findViewById(R.id.view_customBackground);
        // Shows the custom background on odd rows only: position 3 shows it, position 2 hides it.
        background.setVisibility(position % 2 == 1 ? View.VISIBLE : View.GONE);

        return view;
    }

    @Override
    protected boolean requiresCache()
    {
        return false;
    }

    @Override
    protected void initContent(Bundle savedInstanceState)
    {
        Intent intent = getIntent();
        String action = intent.getAction();

        // With a null or unknown action, no content view is set and no listeners are registered.
        if (action != null)
        {
            if (action.equals("com.pelvabex.sugarsync.activity.ManageShortcut.Handle"))
            {
                handleShortcutIntent(intent);
            }
            else if (action.equals(Intent.ACTION_CREATE_SHORTCUT))
            {
                setContentView(R.layout.manage_shortcuts);

                ListView listView = (ListView) findViewById(R.id.list_main);

                FragmentManager fm = getSupportFragmentManager();
                listFragment = (ElementSelectorFragment) fm.findFragmentByTag("list_manager");

                // After recreation the fragment is found by its tag and the header is refreshed at
                // once; otherwise a fragment with no view container is added, with "root" as its
                // top path.
                if (listFragment == null)
                {
                    listFragment = new ElementSelectorFragment();
                    listFragment.setTopPath("root");

                    FragmentTransaction ft = fm.beginTransaction();
                    ft.add(listFragment, "list_manager");
                    ft.commit();
                }
                else
                {
                    onStateChanged();
                }
                // The listener is set on every launch, because the found fragment may still point
                // at the earlier activity instance.
                listFragment.setListener(this);

                findViewById(R.id.UpArrow).setOnClickListener(listFragment);
                findViewById(R.id.button_info).setVisibility(View.INVISIBLE);
                listView.setAdapter(listFragment.getAdapter());
                listView.setOnItemClickListener(this);

                getActionBarHelper().addListener(this);
            }
        }
    }

    @Override
    public void onConnecting()
    {
    }

    @Override
    public void onInitialized()
    {
        // Marks the session cache as initialized before any deferred shortcut work runs.
        SessionState.getInstance().setCacheInitialized(true);
        if (resolvePending)
        {
            handlePendingIntent();
        }
    }

    @Override
    public void onConnectionFailed()
    {
    }

    @Override
    public void onAuthFailed(long error)
    {
        // Opens the simple-login splash with request code 1000; onActivityResult closes this
        // activity unless the login comes back with RESULT_OK.
        launchSplash(new Intent("com.sugarsync.sugarsync.intentaction.splash_simple_login"), 1000);
    }

    @Override
    public void onClosed()
    {
        finish();
    }

    @Override
    public void onStateChanged()
    {
        listFragment.updateHeader((TextView) findViewById(R.id.titlestrip), null, findViewById(R.id.UpArrow),
                findViewById(R.id.progress));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 1000)
        {
            if (resultCode != RESULT_OK)
            {
                finish();
            }
        }
        else
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View view)
    {
        Object buttonTag = view.getTag();
        // Only views tagged with a ChangeEvent, which are the add buttons set up in getItemView,
        // return a shortcut.
        if (buttonTag instanceof ChangeEvent)
        {
            returnShortcut((ChangeEvent) buttonTag);
        }
    }

    @Override
    protected void onDestroy()
    {
        if (listFragment != null)
        {
            listFragment.setListener(null);
        }

        getActionBarHelper().removeListener(this);
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
    {
        ChangeEvent item = listFragment.getAdapter().getItem(position);

        // A tap on a file returns it at once, while a tap on a container navigates into it instead
        // of returning it.
        if (!item.isContainer())
        {
            returnShortcut(item);
        }
        else
        {
            listFragment.navigateInto(position);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Sends the service start command on every resume.
        ServiceLauncher.sendCommand(this, "com.sugarsync.sugarsync.service.SUGARSYNC_START_SERVICE");
    }

}
