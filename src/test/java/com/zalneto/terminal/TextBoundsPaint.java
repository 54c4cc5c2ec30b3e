package com.zalneto.terminal;

import android.graphics.Paint;
import android.graphics.Rect;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowPaint;

/**
 * Robolectric's legacy graphics give text no height, and the terminal view divides by it: this
 * shadow gives monospace text the size it has on a device, a cell 0.6 x 1 of the text size.
 */
@Implements(Paint.class)
public class TextBoundsPaint extends ShadowPaint {
    @RealObject
    private Paint paint;

    @Implementation
    protected void getTextBounds(String text, int start, int end, Rect bounds) {
        bounds.set(0, 0, (int) measureText(text, start, end), (int) paint.getTextSize());
    }

    @Implementation
    protected float measureText(String text, int start, int end) {
        return (end - start) * paint.getTextSize() * 0.6f;
    }
}
