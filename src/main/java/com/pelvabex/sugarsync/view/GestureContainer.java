/*
 * A ListView that draws a pinned section header over its rows and can pass touches to a
 * GestureDetector first. The header view is never added as a child: onMeasure measures it with the
 * list's own specs, onLayout and updateHeader position it, and dispatchDraw draws it after the
 * rows so it sits on top. On every scroll the HeaderController looks at the first visible position
 * and decides whether the header is hidden, pinned at the top or being pushed up. The controller
 * also fills in the header's content and alpha.
 */
package com.pelvabex.sugarsync.view;

import android.content.Context;
import android.graphics.Canvas;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.pelvabex.sugarsync.R;

public class GestureContainer extends ListView implements AbsListView.OnScrollListener   {
    public static interface HeaderController {
        // header state for a position: 0 hidden, 1 pinned at the top, 2 pushed up by the first child
        int headerStateFor(int position);
        // applies header content and alpha to the header view
        void applyHeader(View view, int position, int alpha);
    }

    private GestureDetector gestureDetector = null;
    private View headerView;
    private int headerHeight;
    private int headerWidth;

    private boolean headerVisible;

    private HeaderController headerController;

    public GestureContainer(Context context) {
        super(context);
        setBackgroundColor(context.getResources().getColor(R.color.app_background));
        setCacheColorHint(0);
        setId(R.id.list_main);
        // The list listens to its own scrolling, and a ListView holds one scroll listener, so
        // setting another listener would stop header updates.
        setOnScrollListener(this);
    }

    public void updateHeader(int firstVisible) {
        if (headerView == null)
            return;
        // A header controller is required whenever a header view is set, because it is called here
        // directly. State values other than 0, 1 and 2 leave headerVisible unchanged.
        int headerState = headerController.headerStateFor(firstVisible);
        switch (headerState) {
            case 0:
                headerVisible = false;
                break;
            case 1:
                headerController.applyHeader(headerView, firstVisible, 255);
                if (headerView.getTop() != 0)
                    headerView.layout(0,0,headerWidth,headerHeight);
                headerVisible = true;
                break;
            case 2:
                // View is actually changing placement
                int top = 0;
                int alpha = 255; // opaque
                int viewBottom = getChildAt(0).getBottom();
                int currentHeaderHeight = headerView.getHeight();
                // Example: with a header height of 60 and a first row bottom of 45, top is -15 and
                // alpha is (60-15)*255/60 = 191, so the header slides up and fades as the next
                // section arrives.
                if (viewBottom < currentHeaderHeight) {
                    top = viewBottom - currentHeaderHeight;
                    alpha = ((currentHeaderHeight+top)*255)/currentHeaderHeight;
                }
                headerController.applyHeader(headerView, firstVisible, alpha);
                if (headerView.getTop() != top)
                    headerView.layout(0,top,headerWidth, headerHeight+top);
                headerVisible = true;
                break;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisible, int visibleItemCount, int totalCount) {
        updateHeader(firstVisible);
    }

    public void setHeaderController(HeaderController controller) {
        this.headerController = controller;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (headerVisible)
            drawChild(canvas, headerView, getDrawingTime());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (headerView != null){
            headerView.layout(0, 0, headerWidth, headerHeight);
            updateHeader(getFirstVisiblePosition());
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (headerView != null) {
            measureChild(headerView, widthMeasureSpec, heightMeasureSpec);
            headerWidth = headerView.getMeasuredWidth();
            headerHeight = headerView.getMeasuredHeight();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = false;
        if (gestureDetector != null)
            handled = gestureDetector.onTouchEvent(event);
        // When the detector handles the event, the list's own scrolling and clicking skip that
        // event.
        return handled || super.onTouchEvent(event);
    }

    public void setGestureDetector(GestureDetector gestureDetector) {
        this.gestureDetector = gestureDetector;
    }

    public void setHeaderView(View headerView) {
        this.headerView = headerView;
        // Fading edges are turned off while a header is set. A null header also clears
        // headerVisible, so dispatchDraw stops drawing it.
        if (headerView != null)
            setFadingEdgeLength(0);
        else
            headerVisible = false;
        requestLayout();
    }
}
