package com.pelvabex.sugarsync.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.pelvabex.sugarsync.R;

/**
 * PopupWindow with pointer to anchor view.
 */
public class IndicatorPopup {
	
	/**
	 * Constructor
	 * @param context Context.
	 */
	public IndicatorPopup(Context context) {
		popupWindow = new PopupWindow(context);
		layoutRes = R.layout.indicatepopup;
		horizontalOffset = -20;	// 20px
		verticalOffset = 0;
		
		// prepare popup window settings
		popupWindow.setTouchInterceptor(new View.OnTouchListener() {
			/**
			 * Dismiss popup window when user clicked outside of it.
			 */
			public boolean onTouch(View v, MotionEvent event) {
				if  (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					popupWindow.dismiss();
					return true;
				}
				
				return false;
			}
		});
		popupWindow.setTouchable(true);
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
		popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
		popupWindow.setBackgroundDrawable(new ColorDrawable());
	}
	
	/**
	 * Compute anchor view center.
	 * @param offset The position.
	 * @param sizeOrOffset The width/height or x/y offset.
	 * @return The center point.
	 */
	protected int computeCenter(int offset, int sizeOrOffset) {
		// Adds half the size; for example offset 100 and height 50 give 125.
		return offset + (sizeOrOffset >> 1);
	}
	
	/**
	 * Get anchor view location on screen.
	 * @param anchor The anchor view.
	 * @return The location.
	 */
	private int[] getAnchorLocation(View anchor) {
		int[] location = new int[2];
		anchor.getLocationOnScreen(location);
		// A y of 0 is taken as an invalid reading; the position is then estimated from the view's
		// top plus one panel and two title heights.
		if (location[1] == 0) {
			// invalid location, workaround
			Resources res = anchor.getContext().getResources();
			location[1] = anchor.getTop() + res.getDimensionPixelOffset(R.dimen.panel_height);
			location[1] += res.getDimensionPixelOffset(R.dimen.title_height) * 2;
			location[0] = anchor.getLeft();
		}
		
		return location;
	}
	
	/**
	 * Align actions bar.
	 * @param embeddedView The embedded view.
	 */
	private void alignActions(View embeddedView) {
		if (anchorView != null) {
			
			View actions = embeddedView.findViewById(R.id.group_actions);
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) actions.getLayoutParams();
			lp.width = anchorView.getWidth();
			lp.leftMargin = getAnchorLocation(anchorView)[0];
			actions.setLayoutParams(lp);
		}
	}
	
	/**
	 * Hide popup.
	 */
	public void hide() {
		popupWindow.dismiss();
	}
	
	/**
	 * Prepare popup window content: adding background drawables, etc.
	 * @param embeddedView ViewGroup.
	 * @param anchorView Anchor view.
	 * @param anchorLocation Anchor view location.
	 */
	protected void prepareContent(ViewGroup embeddedView, View anchorView, int[] anchorLocation) {
		// do nothing
	}
	
	/**
	 * Popup window.
	 */
	protected PopupWindow popupWindow;
	
	/**
	 * Anchor view for this popup.
	 */
	protected View anchorView;

	/**
	 * Layout resource of the popup content.
	 */
	protected int layoutRes;
	
	/**
	 * Horizontal offset of popup window.
	 */
	protected int horizontalOffset;
	
	/**
	 * Vertical offset of popup window.
	 */
	protected int verticalOffset;

	/**
	 * Register listener to notify the OnDismissListener extension
	 * about events.
	 * @param listener OnDismissListener extension.
	 */
	public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
		popupWindow.setOnDismissListener(listener);
	}
	
	/**
	 * Popup window on top of the anchor view. 
	 * @param anchorView anchor view.
	 * @param content content to display.
	 */
	public void show(View anchorView, View content) {
		// initialize inflater
	    LayoutInflater inflater = (LayoutInflater) anchorView.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    WindowManager wm = (WindowManager) anchorView.getContext().getSystemService(Context.WINDOW_SERVICE);
	    
	    // get anchor screen coordinates of anchor view
	    int[] location = getAnchorLocation(anchorView);

	    // inflate indicator popup layout
	    ViewGroup embeddedView = (ViewGroup) inflater.inflate(layoutRes, null);
	    View upperArrow = embeddedView.findViewById(R.id.top_indicator);
	    View downArrow = embeddedView.findViewById(R.id.bottom_indicator);
	    
	    ViewGroup decoratorView = (ViewGroup)embeddedView.findViewById(R.id.decorator_content);
	    decoratorView.removeAllViews();
	    decoratorView.addView(content);
	    prepareContent(decoratorView, anchorView, location);
	    
	    // Both arrows point at the anchor's horizontal centre shifted by horizontalOffset; for
	    // example an anchor at x 40 and 100 wide gives padding 40 + 50 - 20 = 70.
	    upperArrow.setPadding(location[0] + (anchorView.getWidth() >> 1) + horizontalOffset, 0, 0, 0);
	    downArrow.setPadding(location[0] + (anchorView.getWidth() >> 1) + horizontalOffset, 0, 0, 0);
	    
	    // determine if the popup is showing on the top or bottom of the anchor widget
	    embeddedView.measure(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
	    int height = embeddedView.getMeasuredHeight();
	    int screenHeight = wm.getDefaultDisplay().getHeight();
	    
	    int popupPos = computeCenter(location[1], anchorView.getHeight());
	    // If the popup would run past the bottom of the screen it is placed above the anchor
	    // centre and the upper arrow is hidden; otherwise the lower arrow is removed.
	    if (popupPos + height > screenHeight) {
	        // show popup upper the anchor view
	        popupPos -= height;
	        popupPos -= verticalOffset;
	        upperArrow.setVisibility(View.INVISIBLE);
	    } else {
	        // show popup bottom the anchor view
	        popupPos += verticalOffset;
	        downArrow.setVisibility(View.GONE);
	    }

	    // align action buttons
	    alignActions(embeddedView);
	    
		// assign content view
		popupWindow.setContentView(embeddedView);
		// x is 0 because the popup spans the full width; only y comes from the computed position.
		popupWindow.showAtLocation(anchorView, Gravity.NO_GRAVITY, 0, popupPos);
	}
}
