/*
 * An activity that offers sharing for the records held in SugarSyncDataExchange, as a public-link
 * tab and a private-sharing tab. The tab controller and a pager without swiping stay in step: a
 * tab click moves the pager, and a page selection updates the tab and the soft keyboard. When the
 * selection is more than one record, or a single non-folder, only the web-link page is offered and
 * tab 1 is disabled. The activity finishes at once if there are no records, and again when the
 * public-link fragment reports a completed share.
 */
package com.pelvabex.sugarsync.activity;

import android.content.Context;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.SugarSyncDataExchange;
import com.pelvabex.app.recordwrapper.BBRecord;
import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.view.FragmentCallbackController;
import com.pelvabex.sugarsync.view.LayoutUtils;
import com.pelvabex.sugarsync.view.PrivateSharingFragment;
import com.pelvabex.sugarsync.view.PublicLinkFragment;

import java.util.Vector;

public class ShareTabs extends SugarActivity implements LayoutUtils.TabChangeListener, ViewPager.OnPageChangeListener,
    FragmentCallbackController.FragmentCallback {

  private static final String CUR_TAB_KEY = "share.tabs.cur.tab.key";

  /**
   * These indices match the order of the tab titles and the adapter positions.
   */
  private static final int PRIVATE_TAB = 1;
  private static final int WEB_LINK_TAB = 0;

  /**
   * A ViewPager whose touch handling can be switched off, so that pages change only through the
   * tabs.
   */
  public class NonSwipablePager extends ViewPager {
    private boolean enabled = true;

    public NonSwipablePager(Context context) {
      super(context);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
      return enabled ? super.onTouchEvent(event) : false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
      return enabled ? super.onInterceptTouchEvent(event) : false;
    }

    public void setPagingEnabled(boolean enabled) {
      this.enabled = enabled;
    }
  }

  public class ShareTabsAdapter extends FragmentPagerAdapter {

    public ShareTabsAdapter(FragmentManager fm) {
      super(fm);
    }

    @Override
    public int getCount() {
      return onlyWebLink ? 1 : 2;
    }

    @Override
    public int getItemPosition(Object object) {
      // POSITION_NONE makes the pager drop the private fragment after notifyDataSetChanged once
      // only the web link is allowed.
      if (onlyWebLink && object instanceof PrivateSharingFragment)
        return POSITION_NONE;
      return POSITION_UNCHANGED;
    }

    @Override
    public Fragment getItem(int i) {
      Fragment frag = null;
      if (i == 1) {
        // The reference is kept so that onKeyDown can ask the private fragment about back
        // navigation.
        privateFragment = new PrivateSharingFragment();
        frag = privateFragment;
      } else if (i == 0)
        frag = new PublicLinkFragment();

      return frag;
    }
  }

  private LayoutUtils.TabController controller;
  private NonSwipablePager pager;
  private int curTab;
  private PrivateSharingFragment privateFragment;
  private SugarSyncDataExchange exchange;
  private boolean onlyWebLink;

  @Override
  protected void afterOnCreate(Bundle b) {
    curTab = WEB_LINK_TAB;
    privateFragment = null;
    exchange = SugarSyncDataExchange.getInstance();
    FragmentCallbackController.getOrCreate(getSupportFragmentManager());

    // Without records the layout is never built, and the activity just finishes.
    if (exchange.getRecordList() == null || exchange.getRecordList().size() == 0)
      finish();
    else {
      determineOnlyWebLink();
      setupLayout(b);
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle b) {
    super.onSaveInstanceState(b);
    b.putInt(CUR_TAB_KEY, curTab);
  }

  @Override
  protected void onResume() {
    super.onResume();

    // This is recomputed on every resume, because the exchange's record list may differ from the
    // one seen at creation.
    determineOnlyWebLink();
    setupTitle();
    if (onlyWebLink) {
      pager.getAdapter().notifyDataSetChanged();
      updateTabLayout();
    }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {

    boolean ret = false;
    switch (keyCode) {
      case KeyEvent.KEYCODE_BACK:
        // On the private tab, back is consumed when the fragment reports that it cannot go back.
        // In every other case the code falls through to the default handling.
        if (curTab == PRIVATE_TAB && privateFragment != null && !privateFragment.canGoBack()) {
          ret = true;
          break;
        }
      default:
        ret = super.onKeyDown(keyCode, event);
        break;
    }
    return ret;
  }

  private void setupLayout(Bundle b) {
    setContentView(R.layout.share_tabs);
    ViewGroup mainList = (ViewGroup)findViewById(R.id.content);

    // The title order must match WEB_LINK_TAB = 0 and PRIVATE_TAB = 1.
    controller = LayoutUtils.createTabController(new int[] {R.string.title_public_links, R.string.title_private_sharing},
        curTab);
    controller.setListener(this);
    mainList.addView(controller.getTabs());

    pager = new NonSwipablePager(this);
    // FragmentPagerAdapter tags its fragments with the container id, so the pager needs an id.
    pager.setId(R.id.intro_pager);
    pager.setAdapter(new ShareTabsAdapter(getSupportFragmentManager()));
    pager.setCurrentItem(curTab);
    pager.setOnPageChangeListener(this);
    pager.setPagingEnabled(false);

    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.MATCH_PARENT);
    pager.setLayoutParams(params);
    mainList.addView(pager);
  }

  private void determineOnlyWebLink() {
    Vector<BBRecord> vec = exchange.getRecordList();
    onlyWebLink = false;
    // Examples: two records, or one file, allow only the web link. A single folder allows both
    // tabs.
    if (vec.size() > 1 || (vec.size() > 0 && !vec.get(0).isFolder()))
      onlyWebLink = true;
  }

  private void setupTitle() {
    TextView titleView = (TextView)findViewById(R.id.text_main);
    Vector<BBRecord> vec = exchange.getRecordList();
    String newText;
    if (vec.size() == 1) {
      BBRecord rec = vec.elementAt(0);
      newText = AndroidApp.getString(R.string.shareTabs_item_template, rec);
    } else {
      newText = AndroidApp.getString(R.string.shareTabs_items_template, vec.size());
    }
    titleView.setText(newText);
  }

  private void updateTabLayout() {
    // Index 1 is PRIVATE_TAB.
    controller.setTabDisabled(1, true);
  }


  @Override
  public void onTabChanged(int newId) {
    // Moves the pager without animation only on a real change. The pager then calls
    // onPageSelected, which syncs the controller.
    if (curTab != newId) {
      curTab = newId;
      pager.setCurrentItem(curTab, false);
    }
  }

  @Override
  public void onPageScrollStateChanged(int state) {

  }

  @Override
  public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
  }

  @Override
  public void onPageSelected(int newId) {
    curTab = newId;
    InputMethodManager im = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
    // The keyboard is hidden on the web-link page and forced open on the private page.
    if (curTab == 0)
      im.hideSoftInputFromWindow(pager.getApplicationWindowToken(), 0);
    else if (curTab == 1)
      im.toggleSoftInputFromWindow(pager.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);

    controller.setCurrentTab(curTab);
  }

  @Override
  public boolean isActive() {
    return false;
  }

  @Override
  public boolean onDialogResult(String action, FragmentCallbackController controller) {
    // The activity closes once the public-link fragment reports that the share is complete.
    if ("PublicLinkFragment.CompleteShare" == action) {
      finish();
      return true;
    } else
      return false;
  }

}
