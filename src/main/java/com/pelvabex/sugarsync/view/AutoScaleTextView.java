package com.pelvabex.sugarsync.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

@SuppressLint("AppCompatCustomView")
public class AutoScaleTextView extends TextView {
    private int lastScaleWidth;

    public AutoScaleTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoScaleTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Adjusts the text view horizontal scale so the entire text fits within designated width.
     *
     * @param width the width of space available for text
     */
    private void setupXScale(int width)
    {
        // Measurement runs only when the available width differs from the last width measured, so
        // repeated layouts at the same width do no work.
        if (width != lastScaleWidth)
        {
            TextPaint paint = getPaint();
            // get text
            CharSequence text = getText().toString();
            if (getTransformationMethod() != null)
                text = getTransformationMethod().getTransformation(text, this);

            // extra room added to the measured text width
            float factor = 20;
            Rect bounds = new Rect();
            paint.getTextBounds(text.toString(), 0, text.length(), bounds);
            float textWidth = bounds.width()/paint.getTextScaleX()+factor;
            // The scale is changed only when the padded text is wider than the space.
            if (textWidth > width)
                setTextScaleX(width / textWidth);
            lastScaleWidth = width;
        }

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Runs only when the bounds change. The width passed excludes the compound paddings on
        // both sides.
        if (changed)
            setupXScale(right-left-getCompoundPaddingLeft()-getCompoundPaddingRight());
        super.onLayout(changed, left, top, right, bottom);
    }
}
