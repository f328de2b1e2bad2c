/*
 * Relative layout that paints a scrim drawable over the system-window inset bands, above its
 * children. The drawable is read from the ScrimInsetsFrameLayout styleable. fitSystemWindows keeps
 * a copy of the insets and enables drawing only if a drawable is set; draw fills the top, bottom,
 * left and right bands.
 */
package com.mivorio.dev241078.app226431;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import unnamed.InsetsUtils;

public class ScrimInsetsRelativeLayout extends RelativeLayout {
    public ScrimInsetsRelativeLayout(Context context) {
        super(context);
        initAttributes(context, null, 0);
    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs, defStyleAttr);
    }

    /**
     * All constructors call this. It reads the drawable at index 0, recycles the TypedArray, and
     * keeps drawing off until insets are known.
     */
    private void initAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        TypedArray attribs = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyleAttr, 0);
        if (attribs == null) return;
        scrimDrawable = attribs.getDrawable(0);
        attribs.recycle();
        setWillNotDraw(true);
    }

    /**
     * Stays null until fitSystemWindows, and draw paints nothing while it is null.
     */
    private Rect insets;
    /**
     * Allocated once and reset for each band, so drawing creates no garbage.
     */
    private Rect scrimBounds = new Rect();
    private OnInsetsCallback insetsCallback;
    private Drawable scrimDrawable;

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Copying shields the stored insets from later edits to the passed Rect.
        this.insets = new Rect(insets);
        if (scrimDrawable == null) {
            setWillNotDraw(true);
        } else {
            setWillNotDraw(false);
        }
        InsetsUtils.applyInsets(this);
        // Returning true reports the insets as consumed by this view.
        return true;
    }

    @Override
    public void draw(Canvas canvas) {
        // The scrim goes on after the normal drawing, covering children where bands overlap them.
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrimDrawable != null) {
            int saveCount = canvas.save();
            // Canvas is shifted by the scroll offset so the bands stay at the visible edges.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            scrimBounds.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Bottom
            scrimBounds.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Left
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            // Side bands are clipped vertically to the area between the top and bottom bands. For
            // example, width 1080 with right inset 0 gives an empty right band from x 1080 to
            // 1080.
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Right
            scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            canvas.restoreToCount(saveCount);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrimDrawable != null) {
            // Setting the view as callback lets an animated drawable invalidate it while attached;
            // the detach hook undoes this.
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrimDrawable != null) {
            scrimDrawable.setCallback(null);
        }
    }

    /**
     * Keeps the given listener; the interface has no methods.
     */
    public void setOnInsetsCallback(OnInsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    public interface OnInsetsCallback {

    }
}
