/*
 * Runs the welcome screen: a looping three-page intro pager with dot indicators, plus buttons that
 * launch the login and signup screens for a result. Results from those screens are routed in
 * onActivityResult. Depending on the code, it chains to the other screen, starts a login through
 * the sync service, or finishes with a result code that onPause checks. Signup depends on the sync
 * service state and may first ask, through a dialog answered in onDialogResult, whether to use an
 * existing partner account. onResume registers this activity as a media and sync listener and
 * turns polling on; onPause undoes those steps.
 */
package com.pelvabex.sugarsync.activity;

import androidx.fragment.app.FragmentActivity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.pelvabex.app.android.Analytics;
import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.Refreshable;
import com.pelvabex.app.android.SessionState;
import com.pelvabex.app.android.media.MiscUtil;
import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.cache.ActionCallbacks;
import com.pelvabex.sugarsync.cache.ServiceRegistry;
import com.pelvabex.sugarsync.service.ServiceLauncher;
import com.pelvabex.sugarsync.service.SyncServiceBinder;
import com.pelvabex.sugarsync.view.FragmentCallbackController;
import com.pelvabex.sugarsync.view.GeneralDialogFragment;

/**
 * Welcome screen with an intro pager and login and signup buttons.
 * A login error code passed in the intent is handed on to the login screen.
 */
public class Introduction extends FragmentActivity implements Refreshable,
    FragmentCallbackController.FragmentCallback, ActionCallbacks.Callback {

    /** All the page indicators */
    private ImageView[] indicators = new ImageView[3];

    /** Page indicator for current page */
    private Drawable selectedDot;

    /** Page indicator for not current page */
    private Drawable unselectedDot;

    /** Index of the highlighted page indicator, or -1 if none */
    private int currentPage;

    /** The pager */
    private ViewPager pager;

    /** The result code set for this activity, checked on finish */
    private int resultCode;

    /**
     * Set during construction through getServiceLocator, so a subclass overriding that method
     * supplies the registry used everywhere here.
     */
    private ServiceRegistry services = getServiceLocator();

    /**
     * A pager adapter that handles the various sub-screens
     */
    private class IntroPagerAdapter extends PagerAdapter {
        // 5 because we have two special case views for either end
        private View[] pageViews = new View[5];

        /**
         * Five positions hold three real pages plus a duplicate at each end. Position 0 shows the
         * same content as position 3, and position 4 the same as position 1. This lets
         * updateIndicator wrap a swipe past either end without a visible change.
         */
        @Override
        public int getCount() {
            return 5;
        }

        @Override
        public boolean isViewFromObject(View v, Object obj) {
            return v == obj;
        }

        /**
         * Nothing is saved, so after recreation the pages are rebuilt by createPage.
         */
        @Override
        public Parcelable saveState() {
            return null;
        }

        private View createPage(int page, View container) {
            View view = null;
            // The page is inflated against the container for layout params but not attached;
            // instantiateItem adds it to the pager.
            view = getLayoutInflater().inflate(R.layout.introduction_item, (ViewGroup)container, false);
            ImageView image = (ImageView)view.findViewById(R.id.intro_page_image);
            TextView header = (TextView)view.findViewById(R.id.intro_page_header);
            TextView content = (TextView)view.findViewById(R.id.intro_page_content);
            Resources res = getResources();

            switch (page) {
                case 0:
                case 3:
                    image.setImageDrawable(res.getDrawable(R.drawable.intro_image_3));
                    header.setText(R.string.intro_header_3);
                    content.setText(R.string.intro_content_3);
                    break;
                case 1:
                case 4:
                    image.setImageDrawable(res.getDrawable(R.drawable.intro_image_1));
                    header.setText(R.string.intro_header_1);
                    content.setText(R.string.intro_content_1);
                    break;
                case 2:
                    image.setImageDrawable(res.getDrawable(R.drawable.intro_image_2));
                    header.setText(R.string.intro_header_2);
                    content.setText(R.string.intro_content_2);
                    break;
                // Any position outside 0 to 4 yields no page; instantiateItem checks for this
                // null.
                default:
                    return null;
            }
            return view;
        }

        @Override
        public void destroyItem(View collection, int position, Object pager) {
            ((ViewPager) collection).removeView((View)pager);
        }

        /**
         * Creates the view to store
         */
        @Override
        public Object instantiateItem(View collection, int position) {
            // Each position is inflated once and cached in pageViews. destroyItem only removes the
            // view from the pager, so a later instantiation re-adds the same view.
            if (pageViews[position] == null) {
                pageViews[position] = createPage(position, collection);
            }
            if (pageViews[position] != null) {
                ((ViewPager)collection).addView(pageViews[position]);
            }
            return pageViews[position];
        }
    } // IntroPagerAdapter

    /**
     * Attempts to log in with the given credentials
     * @param msg the password
     */
    private void loginWithCredentials(String email, String msg) {
        // sanity check
        if (email == null || msg == null) {
            // A missing value ends the call silently: no login starts and the activity stays open.
            return;
        }

        // start the service, then call login
        Intent service = new Intent("com.sugarsync.sugarsync.service.SUGARSYNC_LOGIN");
        // The explicit component sends the login intent straight to the service class, with the
        // two values as extras.
        service.setComponent(new ComponentName("com.pelvabex.sugarsync",
                "com.pelvabex.sugarsync.service.SugarSyncService"));
        service.putExtra("com.sugarsync.sugarsync.service.EXTRA_UN", email);
        service.putExtra("com.sugarsync.sugarsync.service.EXTRA_PW", msg);
        startService(service);
        // The session is marked not ready and the resume time saved before this screen finishes
        // with result 6. The finish is posted with runOnUiThread so it runs on the UI thread
        // whichever thread calls this method.
        SessionState.getInstance().setReady(false);
        services.getConnectionService().saveResumeTime();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setResultCode(6);
                finish();
            }
        });
    }//loginWithCredentials

    /**
     * Unified cancel and finish
     */
    private void cancelAndFinish() {
        // Result 4 is the value onPause checks to set session flag 16 when the activity finishes.
        setResultCode(4);
        finish();
    }//cancelAndFinish

    /**
     * Logins the current user
     */
    private void startLogin() {
        Intent i = new Intent(this, Login.class);
        // Request code 2 marks Login results in onActivityResult, as request code 1 marks Signup
        // results.
        startActivityForResult(i, 2);
    }

    /**
     * Decides whether to create new account or start an existing
     */
    private void startSignup() {
        // State 0 goes straight to signup. State 3 asks whether to use the existing partner
        // account if its id is known, otherwise it goes to signup. State 4 only shows an
        // informational dialog. Any other state does nothing.
        int orangeStatus = services.syncService.getState();
        switch (orangeStatus) {
        case 0:
            Intent i = new Intent(this, Signup.class);
            startActivityForResult(i, 1);
            break;

        case 3:
            String email = services.syncService.getPartnerAccountId();
            if (email != null) {
                GeneralDialogFragment gd = new GeneralDialogFragment();
                gd.setTitle(getString(R.string.app_name));
                gd.setMessage(getString(R.string.Intro_orangeAccountExist_template, email));
                gd.setPosButton(R.string.JavaApp_yes);
                gd.setNegButton(R.string.JavaApp_no);
                // Id 100 is read back in onDialogResult to route the yes or no answer.
                gd.setDialogId(100);
                gd.show(getSupportFragmentManager(), "orangeAccountExist");
            } else {
                Intent sign = new Intent(this, Signup.class);
                startActivityForResult(sign, 1);
            }
            break;

        case 4:
            GeneralDialogFragment gd = new GeneralDialogFragment();
            gd.setTitle(getString(R.string.app_name));
            gd.setMessageWithLinks(getString(R.string.Intro_orangeNoAccount_message));
            gd.setPosButton(R.string.JavaApp_ok);
            gd.show(getSupportFragmentManager(), "noOrangeAccount");
            break;
        }
    }

    /** We should log in with this account, return true if handled */
    @Override
    public boolean onDialogResult(String actionName, FragmentCallbackController fcc) {
        Bundle args = fcc.getResults();
        // Dialogs shown without an id read as 0 and fall through to return false, as does the
        // no-account dialog's OK.
        int id = args.getInt("id", 0);

        switch (id) {
        case 100:
            if ("GeneralDialogFragment.Positive_action".equals(actionName)) {
                // Yes stores the partner account id as the session's current path before opening
                // login; No opens signup instead.
                SessionState.getInstance().setCurrentPath(services.syncService.getPartnerAccountId());
                startLogin();
                return true;
            } else if ("GeneralDialogFragment.Negative_action".equals(actionName)) {
                Intent sign = new Intent(this, Signup.class);
                startActivityForResult(sign, 1);
                return true;
            }
            break;
        }// switch
        return false;
    }//onDialogResult

    /**
     * Updates the status of the indicator and pager if necessary
     * @param updatePager may be true only if the current page is 0 or 4
     */
    private void updateIndicator(boolean updatePager) {
        // Pager positions are offset by one from indicators: positions 1 to 3 map to dots 0 to 2.
        // For example, position 0 gives pos -1, so dot 2 lights and, when updatePager is set, the
        // pager jumps without animation to position 3, which has the same content. Position 4
        // gives pos 3, which equals the array length, so dot 0 lights and the pager jumps to 1.
        int pos = pager.getCurrentItem() - 1;
        int internal;
        if (pos == -1) {
            if (updatePager) {
                pager.setCurrentItem(3, false);
            }
            internal = indicators.length - 1;
        } else if (pos == indicators.length) {
            if (updatePager) {
                pager.setCurrentItem(1, false);
            }
            internal = 0;
        } else {
            internal = pos;
        }

        // do nothing if no change
        if (internal == currentPage) {
            return;
        }

        // currentPage is -1 before the first call, so there is no previous dot to clear.
        if (currentPage >= 0) {
            indicators[currentPage].setImageDrawable(unselectedDot);
        }
        indicators[internal].setImageDrawable(selectedDot);
        currentPage = internal;
    }//updateIndicator

    /**
     * Returns the service registry to use
     */
    protected ServiceRegistry getServiceLocator() {
        // Protected so a subclass can return a different registry; the field initializer calls
        // this.
        return ServiceRegistry.instance;
    }

    /**
     * Set's the result code for the activity
     * @param resultCode
     */
    public void setResultCode(int resultCode) {
        setResult(resultCode);
        // The code is kept in a field so onPause can check it after finish.
        this.resultCode = resultCode;
    }

    /* (non-Javadoc)
     * @see com.pelvabex.app.android.Refreshable#refresh()
     */
    @Override
    public void refresh() {
        // Shows the no-storage-card message, and dismissing it cancels and finishes this screen.
        MiscUtil.showOkDialog(this, getString(R.string.MainTab_no_sdcard), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cancelAndFinish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A result of 1 or 4 from either login or signup closes this screen too, with result 4.
        if (requestCode == 1 || requestCode == 2) {
            if (resultCode == 1 || resultCode == 4) {
                cancelAndFinish();
                return;
            }
        }

        // result came from the signup buttons
        if (requestCode == 1 && resultCode == RESULT_OK && data != null) {
            // The service is connected before login; the credentials are read from the result
            // intent inside the callback, then passed to loginWithCredentials.
            ServiceLauncher.connect(new ServiceLauncher.ServiceCallback() {
                @Override
                public void onServiceReady(SyncServiceBinder binder) {
                    String email = data.getStringExtra("com.sugarsync.sugarsync.intentparams.email");
                    String pw = data.getStringExtra("com.sugarsync.sugarsync.intentparams.msg");
                    loginWithCredentials(email, pw);
                }
            });
        }

        // switch to login screen
        if (requestCode == 1 && resultCode == 2) {
            startLogin();
        }//if

        // switch to signup screen
        if (requestCode == 2 && resultCode == 11) {
            startSignup();
        }//if

        // A result of 6 from Login is passed on as this activity's own result 6.
        if (requestCode == 2 && resultCode == 6) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setResultCode(6);
                    finish();
                }
            });
        }
    }//onActivityResult

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resultCode = 0;

        // Makes sure the callback controller exists in this fragment manager before any dialog is
        // shown.
        FragmentCallbackController.getOrCreate(getSupportFragmentManager());

        setContentView(R.layout.introduction);

        // Wire the buttons up
        Button login = (Button)findViewById(R.id.loginBtn);
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startLogin();
            }
        });

        Button create = (Button)findViewById(R.id.createAccountBtn);
        create.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSignup();
            }
        });

        // load the page dots
        selectedDot = getResources().getDrawable(R.drawable.intro_curpath);
        unselectedDot = getResources().getDrawable(R.drawable.intro_path);

        ViewGroup indicatorArea = (ViewGroup)findViewById(R.id.intro_page_indicator);
        int size = getResources().getDimensionPixelSize(R.dimen.intro_page_indicator_size);
        LinearLayout.LayoutParams indicatorLayout = new LinearLayout.LayoutParams(size, size);
        indicatorLayout.rightMargin = getResources().getDimensionPixelSize(R.dimen.intro_page_indicator_offset);
        // Three dots are created, all unselected at first, and they share one LayoutParams
        // instance carrying the size and right margin.
        for (int i = 0; i < indicators.length; i++) {
            indicators[i] = new ImageView(this);
            indicators[i].setImageDrawable(unselectedDot);
            indicators[i].setLayoutParams(indicatorLayout);
            indicatorArea.addView(indicators[i]);
        }

        pager = (ViewPager)findViewById(R.id.intro_pager);
        pager.setAdapter(new IntroPagerAdapter());
        // Scrolling and selection only move the dot. The wrap jump happens when the scroll state
        // returns to 0 (idle), so the swipe settles before the pager is repositioned.
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                updateIndicator(false);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (state == 0) {
                    updateIndicator(true);
                }
            }//onPageScrollStateChanged

            @Override
            public void onPageSelected(int position) {
                updateIndicator(false);
            }
        });//setOnPageChangeListener

        // must be before setCurrentItem so we trap it properly, see updateIndicator
        currentPage = -1;
        // Start on position 1, the first real page, so a left swipe reaches the duplicate at 0.
        // The call below then lights dot 0.
        pager.setCurrentItem(1);
        updateIndicator(false);

        long errorCode = 0;
        // The error code is read only on a fresh start, so recreating the activity does not reopen
        // login. A non-zero code is forwarded to Login under request code 2.
        if (savedInstanceState == null) {
            // auto login errors if it occured
            errorCode = getIntent().getLongExtra("com.sugarsync.sugarsync.intentparams.login_error_code", 0);
        }
        if (errorCode != 0) {
            Intent i = new android.content.Intent(this, Login.class);
            i.putExtra("com.sugarsync.sugarsync.intentparams.login_error_code", errorCode);
            startActivityForResult(i, 2);
        }
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            // Back is consumed here and cancels with result 4 rather than the default finish.
            cancelAndFinish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Flag 16 is set only when the activity is finishing with result 4, from back, a cancel
        // result or the storage dialog.
        if (isFinishing()) {
            if (resultCode == 4) {
                SessionState.setFlag(16L, true);
            }
        }
        // Reverses the registrations made in onResume, and saves the resume time as
        // loginWithCredentials also does.
        SessionState.getInstance().setReady(false);
        AndroidApp.getInstance().removeMediaListener(this);
        services.syncService.removeListener(this);
        services.syncService.setPolling(false);
        services.getConnectionService().saveResumeTime();
    }//onPause

    @Override
    public void onResume() {
        super.onResume();
        services.getConnectionService().onActivityResumed(this);
        // An already initialized cache finishes this screen with result 8. The registrations below
        // still run, and the pause that follows finishing removes them.
        if (SessionState.getInstance().isCacheInitialized()) {
            setResultCode(8);
            finish();
        }

        SessionState.getInstance().setReady(true);
        AndroidApp.getInstance().addMediaListener(this);
        services.syncService.addListener(this);
        services.syncService.setPolling(true);
        refreshState();
        Analytics.logCodeWithDetail(20, null, this);
    }//onResume

    @Override
    public void onStart() {
        super.onStart();
        SessionState.getInstance().setReady(true);
    }

    @Override
    public void onStateChanged() {
        // Logs the new sync service state before refreshing.
        services.logger.debug("Orange status has been changed to " + services.syncService.getState());

        // refresh status if necessary
        refreshState();
    }//onStateChanged

    private void refreshState() {
    }//refreshState

    @Override
    public boolean isActive() {
        return false;
    }
}
