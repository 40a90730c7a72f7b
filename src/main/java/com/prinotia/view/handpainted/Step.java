/*
 * Base for one recorded drawing operation, replayed in order onto a canvas.
 */
package com.prinotia.view.handpainted;

import android.graphics.Canvas;

public abstract class Step {
    public abstract void draw(Canvas canvas);
}
