/*
 * Animates a view's layout width toward a target over 300 ms by posting itself on the view's
 * message queue until the time runs out; only dimension 0 has any effect, since other values read
 * a size of 0 and never write. The optional end action runs once, when the final step runs or
 * right away for a change without animation.
 */
package com.pelvabex.sugarsync.view;

import android.view.View;
import android.view.ViewGroup;

public class MenuAnimator implements Runnable {

    private View view;

    private int dimension;
    private int targetSize;
    private long startTime;
    private int duration = 300;
    private int sizeDelta;

    private Runnable endAction = null;

    public MenuAnimator(View view, int dimension) {
        this.view = view;
        this.dimension = dimension;
    }

    /**
     * Uses the stored LayoutParams width, not the measured width, as the start value.
     */
    private int getParamSize(ViewGroup.LayoutParams p) {
        if (dimension == 0)
            return p.width;
        else
            return 0;
    }

    private void setParamSize(ViewGroup.LayoutParams p, int s) {
        if (dimension == 0) {
            p.width = s;
            view.setLayoutParams(p);
        }
    }

    private void runEndAction() {
        if (endAction != null) {
            endAction.run();
        }
    }

    /**
     * Reads the start size and time when called, so calling it mid-animation starts a new 300 ms
     * run from the current width.
     */
    public void animateTo(int newSize, boolean anim) {
        targetSize = newSize;
        startTime = System.currentTimeMillis();

        ViewGroup.LayoutParams p = view.getLayoutParams();

        if (anim) {
            int cs = getParamSize(p);
            sizeDelta = targetSize - cs;

            view.post(this);
        } else {
            setParamSize(p, newSize);

            runEndAction();
        }
    }

    public void setEndAction(Runnable r) {
        endAction = r;
    }

    @Override
    public void run() {
        ViewGroup.LayoutParams p = view.getLayoutParams();

        long currentTime = System.currentTimeMillis();
        int s = targetSize;
        if (currentTime - startTime < duration) {
            // Linear: at 150 ms of a 100→400 change, sizeDelta is 300, half the time is left,
            // delta is 150, and the width is set to 250.
            int delta = Math.round((1.0f * (duration - currentTime + startTime) / duration) * sizeDelta);
            s -= delta;

            view.post(this);
        } else {
            // The end action runs before the final width is applied just below, so it still sees
            // the previous step's width.
            runEndAction();
        }
        setParamSize(p, s);
    }
}
