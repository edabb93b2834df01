/*
 * Lets the user pick files or folders from a browsable list and add them to the session's pending
 * items, then closes and, unless in add mode, opens the share tabs. The list fragment, found by
 * tag or newly created, owns the adapter and folder navigation, and calls back here for row views
 * and header updates. A MultiSelect controller, attached to a bottom option bar, runs long-press
 * multi-selection and hands chosen paths back through its action with id 2000. initContent must
 * set up the fragment before initViews, and initViews creates the option bar before
 * initShareController attaches to it.
 */
package com.pelvabex.sugarsync.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.config.records.ChangeEvent;
import app.config.records.FolderItem;

import com.pelvabex.app.android.SessionState;
import com.pelvabex.sugarsync.MenuItem2;
import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.handlers.MultiSelect;
import com.pelvabex.sugarsync.handlers.SharePanelPresenter;
import com.pelvabex.sugarsync.view.BottomMenu;
import com.pelvabex.sugarsync.view.ElementSelectorFragment;
import com.pelvabex.sugarsync.view.ImageUtil;

import java.util.Vector;

public class ShareSelector extends BaseActivity
    implements BottomMenu.BottomMenuHandler, View.OnClickListener,
    ElementSelectorFragment.SelectorListener
{
    /**
     * Fragment whose adapter supplies items, keys and path lookups for every row, click and
     * pending-item comparison.
     */
    private ElementSelectorFragment elementList;
    private BottomMenu optionBar;
    /**
     * Null until initShareController runs after initViews, which is why the list listeners and
     * lifecycle methods check it first.
     */
    private MultiSelect shareController;
    /**
     * True keeps the existing pending items and adds to them, and stops the share tabs from
     * opening after the pick.
     */
    private boolean addMode;
    /**
     * Visibility of the up arrow saved by getSelectionHeader, so onSelectionFinished can put it
     * back as it was.
     */
    private int upArrowVisibility;

    private void initShareController(Bundle state)
    {
        shareController = new MultiSelect(this,
            new MenuItem2.NullMenuCallbacks()
            {
                @Override
                public void refreshItems() {
                    elementList.getAdapter().notifyDataSetChanged();
                }

                @Override
                public void onPermissions(MenuItem2 element, String[] files)
                {
                    // Only the action with id 2000 adds the selected paths; the ids of other
                    // actions are ignored here.
                    if( element.getId() == 2000 )
                        addSelectedPaths(files);
                }

                @Override
                public void onSelectionFinished() {
                    updateTitle();

                    findViewById(R.id.UpArrow).setVisibility(upArrowVisibility);
                }

                @Override
                public View getSelectionHeader() {
                    // Hides the up arrow while the selection header is in use, remembering its
                    // earlier state for onSelectionFinished.
                    View upArrow = findViewById(R.id.UpArrow);
                    upArrowVisibility = upArrow.getVisibility();
                    upArrow.setVisibility(View.INVISIBLE);
                    return findViewById(R.id.FirstHeader);
                }

            }, null, 2
        );

        shareController.setCallback(new SharePanelPresenter(ShareSelector.this));

        shareController.attachHost(optionBar);
        // Restoring comes after attachHost so that a selection saved before recreation works with
        // the new option bar.
        shareController.restoreInstanceState(state, optionBar);
    }

    private void shareElement(ChangeEvent item) {
        addSelectedPaths(new String[]{ elementList.getAdapter().keyOf(item)} );
    }

    /**
     * itemCount is fixed before the loop, so each path is checked only against items pending at
     * entry: in add mode with A and B pending, selecting B and C adds only C; outside add mode the
     * list starts empty, so nothing is skipped.
     */
    private void addSelectedPaths(String[] selectedPaths)
    {
        Vector<ChangeEvent> myPendingItems = SessionState.getInstance().getPendingItems();
        if( myPendingItems == null || !addMode )
            myPendingItems = new Vector<ChangeEvent>();
        SessionState.getInstance().setPendingItems(myPendingItems);
        int itemCount = myPendingItems.size();
        for( String path: selectedPaths )
        {
            boolean found = false;
            for( int idx = 0; idx < itemCount; idx++ )
            {
                if( elementList.getAdapter().keyOf(myPendingItems.get(idx)).
                    equals(path) )
                {
                    found = true;
                    break;
                }
            }
            if( !found )
                myPendingItems.add( elementList.getAdapter().findItem(path) );
        }

        finish();
        
        // The activity is finished first, and the share tabs open only for a fresh selection, not
        // when adding.
        if( !addMode )
            ShareTabsFragment.show(this);
    }

    private void initOptionBar()
    {
        optionBar = new BottomMenu( this );
        optionBar.setHandler(this);
        // Action id 1 is the one onBottomAction matches to switch multi-select on.
        optionBar.addAction(1, R.string.option_select,
                          R.drawable.option_bt_select);
        
        optionBar.updateLayout();
    }

    private void initViews()
    {
        setContentView(R.layout.folder_selector);
        updateTitle();
        initOptionBar();
        // The fragment itself handles up-arrow clicks, moving back toward the top path.
        findViewById(R.id.UpArrow).setOnClickListener(elementList);
        findViewById(R.id.button_info).setVisibility(View.INVISIBLE);

        ListView list = (ListView)findViewById(R.id.list);
        list.setAdapter( elementList.getAdapter() );
        list.setDividerHeight(0);
        list.setCacheColorHint(Color.TRANSPARENT);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                ChangeEvent item = elementList.getAdapter().getItem(position);
                String path = elementList.getAdapter().keyOf(item);
                // When toggleItem returns true the tap is used by the selection and nothing else
                // happens; otherwise a file is shared at once and a folder is opened.
                if( shareController != null &&
                    shareController.toggleItem(path) )
                    ;
                else if( !item.isFolder() )
                    addSelectedPaths(new String[]{path});
                else
                    elementList.navigateInto(position);
            }
        });
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
            {
                // A long press outside multi-select starts a selection that begins with the
                // pressed item, and returning true consumes the press.
                if( shareController != null && !shareController.isMultiSelect() )
                {
                    ChangeEvent item = elementList.getAdapter().getItem(position);

                    shareController.start(optionBar,
                        elementList.getAdapter().keyOf(item));

                    return true;
                }
                return false;
            }
        });

        // Syncs the title strip, up arrow and progress view with the fragment's current folder.
        onStateChanged();
    }

    private void updateTitle()
    {
        ((TextView)findViewById(R.id.text_main)).
            setText(R.string.Share_selector_title);
    }

    @Override
    public void onBottomAction(int id) {
        if( id == 1 )
            shareController.setMultiSelect(true, optionBar);
    }
    
    /**
     * A recycled view is reused only if its id shows that it is a row of this layout; other views
     * are replaced by a newly inflated row.
     */
    @Override
    public View getItemView(int position, View view, ViewGroup parent,
        ChangeEvent item)
    {
        View rowView = null;
        if( view == null || view.getId() != R.id.folder_selector_element ) {

            LayoutInflater inflater = getLayoutInflater();
            rowView = inflater.inflate(R.layout.folder_selector_element,
                    parent, false);

        } else
            rowView = view;

        // Only FolderItem rows pass a folder id as the image tag; other items pass null.
        String imageTag = (item instanceof FolderItem) ?
            ((FolderItem)item).getFolderId() : null;
        ImageUtil.bindNameAndTag(rowView, item.toString(), imageTag);

        ((ImageView) rowView.findViewById(R.id.icon_main)).
            setImageResource(ImageUtil.getItemIcon(item));

        ImageView right = (ImageView)rowView.findViewById(R.id.icon_right);
        View shareButton = rowView.findViewById(R.id.button_share);

        // In multi-select the right icon is bound to the item's key for its selected state;
        // otherwise the share button carries the item in its tag for onClick.
        if( shareController.isMultiSelect() )
        {
            shareButton.setVisibility(View.GONE);

            right.setVisibility(View.VISIBLE);
            shareController.bindItem(right,
                elementList.getAdapter().keyOf(item));
        }
        else
        {
            right.setVisibility(View.GONE);

            shareButton.setVisibility(View.VISIBLE);
            shareButton.setTag(item);
            shareButton.setOnClickListener(this);
        }

        // Odd rows show the custom background, so row 3 is shaded and row 4 is not.
        rowView.findViewById(R.id.view_customBackground).setVisibility(
            (position % 2 == 1)? View.VISIBLE : View.GONE);

        return rowView;
    }
    
    @Override
    protected void initContent(Bundle state)
    {
        // Cleared here so that listeners and callbacks that run while the views are being set up
        // see no controller.
        shareController = null;
        addMode = getIntent().getBooleanExtra(
            "share_selector_add_mode", false );

        //General init
        FragmentManager fm = getSupportFragmentManager();

        //Check for preconfigured ElementListFragment
        elementList = (ElementSelectorFragment)
            fm.findFragmentByTag("ElementListFragment");

        //Create list fragment if there was none
        if( elementList == null )
        {
            // When the fragment manager kept no fragment under this tag, a new one is created
            // rooted at "root"; a kept one is reused and only gets its listener set again.
            elementList = new ElementSelectorFragment();
            elementList.setTopPath("root");
            elementList.setListener(this);

            FragmentTransaction transaction =
                fm.beginTransaction();
            transaction.add(elementList,
                "ElementListFragment");
            transaction.commit();
        }
        else
            elementList.setListener(this);
        
        initViews();
        initShareController(state);
    }

    @Override
    public void onClosed() {
        finish();
    }
    
    @Override
    public void onStateChanged() {
        elementList.updateHeader((TextView)findViewById(R.id.titlestrip),
            null, findViewById(R.id.UpArrow),
            findViewById(R.id.progress) );
    }

    @Override
    public void onClick(View v)
    {
        // The tag set in getItemView is checked to be a ChangeEvent before it is shared.
        if( v.getId() == R.id.button_share )
        {
            Object item = v.getTag();
            if( item instanceof ChangeEvent )
                shareElement( (ChangeEvent)item );
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent ev)
    {
        // Back leaves multi-select without closing; only outside that mode does it reach the
        // default handling.
        if( keyCode == KeyEvent.KEYCODE_BACK &&
            shareController != null && shareController.isMultiSelect() )
        {
            shareController.setMultiSelect(false, null);
            return true;
        }

        return super.onKeyDown(keyCode, ev);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Pausing, resuming and saving are passed to the controller only once it exists.
        if( shareController != null )
            shareController.pauseSession();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        if( shareController != null )
            shareController.resumeSession();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if( shareController != null )
            shareController.saveInstanceState(outState);
    }

}
