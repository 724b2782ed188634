/*
 * Frame layout that paints a drawable into the system-window inset areas, over its children. The
 * drawable comes from the first attribute of the ScrimInsetsFrameLayout styleable. Drawing stays
 * off until fitSystemWindows records the insets, and after that draw() paints four bands along the
 * edges.
 */
package com.mivorio.dev413647.app1067694;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout {

    /**
     * Stays null when the attribute is absent, and then nothing is painted.
     */
    private Drawable statusBarBackground;
    /**
     * Copy of the latest insets, null until the system first dispatches them.
     */
    private Rect lastInsets;
    private OnInsetsCallback insetsCallback;
    /**
     * Reused for each band's bounds, so draw() allocates nothing per frame.
     */
    private Rect tempBounds = new Rect();

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle ) {
        super(context, attrs, defStyle);

        initAttributes(context, attrs, defStyle);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyle ) {
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (a == null) {
            return;
        }
        statusBarBackground = a.getDrawable(0);
        a.recycle();

        // Skips drawing until insets arrive; fitSystemWindows turns drawing back on when a
        // drawable exists.
        setWillNotDraw(true);
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Copied so that later changes to the passed Rect do not alter the stored insets.
        lastInsets = new Rect(insets);
        setWillNotDraw(statusBarBackground == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        // Returning true consumes the insets, so they are not passed further down.
        return true;
    }

    @Override
    public void draw(final Canvas canvas) {

        // Children are drawn first, so the bands lie on top of them.
        super.draw(canvas);
        final int width = getWidth();
        final int height = getHeight();

        if (lastInsets == null || statusBarBackground == null) {
            return;
        }

        // Example with width 1080, height 1920 and insets top 63, bottom 126, left and right 0:
        // the top band spans rows 0 to 63 and the bottom band rows 1794 to 1920. The side bands
        // run only from 63 to 1794, so corners are not painted twice, and zero-width side bands
        // draw nothing.
        final int saveCount = canvas.save();
        // Shifting by the scroll offset keeps the bands fixed to the visible edges when the
        // content is scrolled.
        canvas.translate(getScrollX(), getScrollY());

        // Draw top border.
        tempBounds.set(0, 0, width, lastInsets.top);
        statusBarBackground.setBounds(tempBounds);
        statusBarBackground.draw(canvas);

        // Draw bottom border.
        tempBounds.set(0, height - lastInsets.bottom, width, height);
        statusBarBackground.setBounds(tempBounds);
        statusBarBackground.draw(canvas);

        // Draw left border.
        tempBounds.set(0, lastInsets.top, lastInsets.left, height - lastInsets.bottom);
        statusBarBackground.setBounds(tempBounds);
        statusBarBackground.draw(canvas);

        // Draw right border.
        tempBounds.set(width - lastInsets.right, lastInsets.top, width, height - lastInsets.bottom);
        statusBarBackground.setBounds(tempBounds);
        statusBarBackground.draw(canvas);

        canvas.restoreToCount(saveCount);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (statusBarBackground != null) {
            // As callback, this view lets an animated drawable request redraws while attached; the
            // callback is cleared on detach so the drawable no longer refers to the view.
            statusBarBackground.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (statusBarBackground != null) {
            statusBarBackground.setCallback(null);
        }
    }

    public void setOnInsetsCallback(OnInsetsCallback callback) {
        this.insetsCallback = callback;
    }

    public static interface OnInsetsCallback {
    }
}
