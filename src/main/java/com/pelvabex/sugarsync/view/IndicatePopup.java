/*
 * Shows a full-width popup that holds a caller-supplied view, placed just below the anchor view's
 * vertical centre, or above it when it would run past the bottom of the screen. The constructor
 * sets up the window once and makes it dismiss on outside touches; each show call inflates a fresh
 * layout, positions the pointer indicator under the anchor's horizontal centre, and picks the top
 * or bottom indicator depending on which side the popup lands. Subclasses can hook in through
 * setupContainer and calculateYOffset.
 */
package com.pelvabex.sugarsync.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.pelvabex.sugarsync.R;

public class IndicatePopup{

	protected int mainResId;
	protected PopupWindow popup;
	/**
	 * Shifts the indicator left of the anchor's centre; yOffset is added when the popup sits below
	 * the anchor and subtracted when it flips above.
	 */
	protected int xOffset;
	protected int yOffset;
	
	public IndicatePopup(Context context){
		popup = new PopupWindow(context);
		mainResId = R.layout.indicatepopup;
		xOffset = -20;
		yOffset = 0;		
		popup.setTouchInterceptor(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean result = false;
				// Consumes only outside touches, closing the popup; every other event returns
				// false so normal touch handling continues.
				if(event.getAction() == MotionEvent.ACTION_OUTSIDE){
					popup.dismiss();
					result = true;
				}			
				return result;
			}
		});		
        popup.setTouchable(true);
        popup.setFocusable(true);
        popup.setOutsideTouchable(true);
        popup.setWidth(ViewGroup.LayoutParams.FILL_PARENT);
        popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);        
        // An empty ColorDrawable gives the window a background.
        Drawable d = new ColorDrawable();
        popup.setBackgroundDrawable(d);		
	}
	
	public void dismiss(){
		popup.dismiss();
	}
	
	public void setOnDismissListener(PopupWindow.OnDismissListener listener){
		popup.setOnDismissListener(listener);
	}
	
	public void show(View anchorView, View dataContainer){
		LayoutInflater inflater = (LayoutInflater) anchorView.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		WindowManager windowManager = (WindowManager) anchorView.getContext().getSystemService(Context.WINDOW_SERVICE);
		int[] anchorLocationOnTheScreen = new int[2];
		anchorView.getLocationOnScreen(anchorLocationOnTheScreen);
		// A screen y of 0 is taken to mean the anchor has no usable on-screen position, so the
		// position is estimated from the anchor's layout offsets plus one panel height and two
		// title heights.
		if(anchorLocationOnTheScreen[1] == 0){
			Resources r = anchorView.getContext().getResources();
			anchorLocationOnTheScreen[1] = anchorView.getTop() + r.getDimensionPixelOffset(R.dimen.panel_height)  + 2 * r.getDimensionPixelOffset(R.dimen.title_height) ;
			anchorLocationOnTheScreen[0] = anchorView.getLeft();
		}
		ViewGroup layout = (ViewGroup) inflater.inflate(mainResId, null);
		View topIndicator = layout.findViewById(R.id.top_indicator);
		View bottomIndicator = layout.findViewById(R.id.bottom_indicator);
		ViewGroup dataContainerPlace = (ViewGroup)layout.findViewById(R.id.decorator_content);
		// The layout is freshly inflated on each call, but the placeholder is cleared so only
		// dataContainer is shown.
		dataContainerPlace.removeAllViews();
		dataContainerPlace.addView(dataContainer);
		setupContainer(dataContainerPlace, anchorView, anchorLocationOnTheScreen);
		// Example: anchor left 100 and width 60 give 100 + 30 - 20 = 110 pixels of left padding.
		topIndicator.setPadding(anchorLocationOnTheScreen[0] + (anchorView.getWidth()>>1) + xOffset , 0, 0, 0);
		bottomIndicator.setPadding(anchorLocationOnTheScreen[0] + (anchorView.getWidth()>>1) + xOffset, 0, 0, 0);
		layout.measure(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		int height = layout.getMeasuredHeight();
		int screenHeight = windowManager.getDefaultDisplay().getHeight();
		int yPos = calculateYOffset(anchorLocationOnTheScreen[1], anchorView.getHeight());
		// Example: yPos 700, height 200 and screen 800 give 900 > 800, so yPos becomes 700 - 200 -
		// 0 = 500 and the popup sits above the anchor with its bottom indicator showing.
		if(yPos + height > screenHeight){
			yPos -= (height + yOffset);
			topIndicator.setVisibility(View.INVISIBLE);
		}else{
			yPos += yOffset;
			bottomIndicator.setVisibility(View.GONE);
		}
		popup.setContentView(layout);
		// Gravity 0 and x 0 place the window at the left edge; horizontal alignment comes only
		// from the indicator padding.
		popup.showAtLocation(anchorView, 0, 0, yPos);
	}
    
    /**
     * Empty hook called after dataContainer is inserted and before measuring, so overrides can
     * adjust the container based on where the anchor is.
     */
    protected void setupContainer(ViewGroup dataContainer, View anchorView, int[] anchorLocationOnTheScreen){
    	
    }
    
    /**
     * Default vertical start is the anchor's middle: top 300 and height 80 give 340.
     */
    protected int calculateYOffset(int anchorViewTopOnTheScreen, int anchorViewHeight){
    	return (anchorViewHeight >> 1) + anchorViewTopOnTheScreen;
    }
}
