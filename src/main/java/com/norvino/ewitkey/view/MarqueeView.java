/*
 * A ViewFlipper that callers fill with addViewInQueue and then start with startScroll. The
 * optional parent view is shown or hidden depending on whether any child exists. Flipping runs
 * only when there is more than one child to rotate, and stopScroll halts it.
 */
package com.norvino.ewitkey.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ViewFlipper;

/**
 * Shows its queued views one at a time, in turn, every flipInterval (set in the layout).
 * The parent view given by setParentView is shown only while there is something to show.
 */
public class MarqueeView extends ViewFlipper {
    private View parentView;

    public MarqueeView(Context context) {
        super(context);
    }

    public MarqueeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setParentView(View parentView) {
        this.parentView = parentView;
    }

    public void addViewInQueue(View view) {
        addView(view);
    }

    /**
     * Shows the view at index first, then moves on to the next one in turn.
     */
    public void startScroll(int index) {
        if (parentView != null) {
            // With no children the whole parent is hidden; it is made visible again on a later
            // call once a child has been added.
            parentView.setVisibility(getChildCount() > 0 ? View.VISIBLE : View.GONE);
        }
        // An index past the last child leaves the displayed child unchanged.
        if (index < getChildCount()) {
            setDisplayedChild(index);
        }
        // A single child just stays on screen, with no flipping.
        if (getChildCount() > 1) {
            startFlipping();
        }
    }

    public void stopScroll() {
        stopFlipping();
    }
}
