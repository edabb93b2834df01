/*
 * Positions a popup next to an anchor view in one of two modes: centred below the anchor, or
 * right-aligned above it. setupContainer measures the container and sets its left margin. In
 * UNDER_RIGHT_MODE it also records the measured height that calculateYOffset uses, so it must run
 * before the offset is computed.
 */
package com.pelvabex.sugarsync.view;

import android.content.Context;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;

import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.sugarsync.R;

public class BallonPopup extends IndicatePopup
{
	public static int BOTTOM_MIDDLE_MODE = 0;
	public static int UNDER_RIGHT_MODE = 1;
	
	private int mode;
	private int containerHeight;

	public BallonPopup(Context context)
	{
		super(context);

		popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

		mainResId = R.layout.ballonpopup;
		xOffset = -10;
		mode = BOTTOM_MIDDLE_MODE;
	}

	/**
	 * Switching to UNDER_RIGHT_MODE changes the layout and sets xOffset to 0; setting
	 * BOTTOM_MIDDLE_MODE afterwards leaves both as they are.
	 */
	public void setMode(int mode)
	{
		this.mode = mode;
		if (mode == UNDER_RIGHT_MODE)
		{
			mainResId = R.layout.menupopup;
			xOffset = 0;
		}
	}

	@Override
	protected void setupContainer(ViewGroup container, View view, int[] cords)
	{
		Display display = AndroidApp.getDisplay();
		int maxPos = display.getWidth();

		if (mode == BOTTOM_MIDDLE_MODE)
		{
			container.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			int containerWidth = container.getMeasuredWidth();

			// Centres the container on the anchor, then keeps it 5 pixels inside each screen edge.
			// Example: with a 480 screen, an anchor at 400 with width 60 and a 200 container, pos
			// is 330; 535 > 480, so it is pulled back to 275.
			int pos = cords[0] + (view.getWidth() >> 1) - (containerWidth >> 1);
			if (pos + containerWidth + 5 > maxPos)
			{
				pos = maxPos - containerWidth - 5;
			}
			// Checked last, so a container wider than the screen minus 10 ends up against the left
			// margin.
			if (pos < 5)
				pos = 5;

			ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) container
					.getLayoutParams();
			if (params == null)
				params = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);

			params.leftMargin = pos;
			container.setLayoutParams(params);
		}
		else if (mode == UNDER_RIGHT_MODE)
		{
			// Limits the container to half the display width and to the display height minus the
			// anchor height.
			container.measure(View.MeasureSpec.makeMeasureSpec(display.getWidth() >> 1,
					View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(display.getHeight()
					- view.getHeight(), View.MeasureSpec.AT_MOST));

			int containerWidth = container.getMeasuredWidth();
			containerHeight = container.getMeasuredHeight();

			// Right-aligns the container with the screen edge.
			int pos = maxPos - containerWidth;

			ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) container
					.getLayoutParams();
			if (params == null)
				params = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
			params.leftMargin = pos;

			container.setLayoutParams(params);
		}
	}

	/**
	 * Places the popup below the anchor in BOTTOM_MIDDLE_MODE. Otherwise the container's bottom
	 * meets the anchor's top, using the height stored by setupContainer, which stays 0 if
	 * setupContainer has not run in that mode.
	 */
	@Override
	protected int calculateYOffset(int anchorYPos, int anchorHeight)
	{
		return (mode == BOTTOM_MIDDLE_MODE) ? anchorYPos + anchorHeight : anchorYPos
				- containerHeight;
	}
}
