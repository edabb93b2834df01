package com.pelvabex.sugarsync.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Activity for displaying web help information.
 * This activity can be used as standard mechanism to load external web resources with option to handle all internal
 * links by itself.
 */
public class HelpActivity extends SugarActivity {

    private static final String HELP_STATE_KEY = "help_state";

    private static final String HELP_URL = "https://www.docs.example/rn/android.html";

    private WebView helpView;

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {

        // requestFeature must be called before setContentView, or Android throws an
        // AndroidRuntimeException.
        getWindow().requestFeature(Window.FEATURE_PROGRESS); // must be before content set

        helpView = createWebView();

        setContentView(helpView);

        // Restoring the WebView's saved back/forward history keeps the current page across
        // recreation instead of reloading the start URL.
        if (savedInstanceState != null) {
            helpView.restoreState(savedInstanceState.getBundle(HELP_STATE_KEY));
        } else {
            helpView.loadUrl(HELP_URL);
        }
    }

    private WebView createWebView() {

        WebView view = new WebView(this);

        WebSettings settings = view.getSettings();

        settings.setJavaScriptEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_NORMAL);

        WebViewClient viewClient = new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every link, including external ones, loads in this WebView rather than a
                // browser, so back navigation works.
                helpView.loadUrl(url);
                return true; // we handled the url
            }
        };
        view.setWebViewClient(viewClient);

        WebChromeClient chromeClient = new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                setProgress(toActivityProgress(newProgress));
            }
        };
        view.setWebChromeClient(chromeClient);

        return view;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through the page history first; the activity handles it only once there is no
        // earlier page.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && helpView.canGoBack()) {
            helpView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    // Range for activity progress is from 0 to 10K
    private int toActivityProgress(int webProgress) {
        // web progress range is from 0 to 100, so multiply it on 100 to scale
        return webProgress * 100;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        Bundle helpState = new Bundle();
        helpView.saveState(helpState);
        outState.putBundle(HELP_STATE_KEY, helpState);
    }
}
