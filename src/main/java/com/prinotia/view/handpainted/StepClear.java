/*
 * Recorded clear: on replay it fills the canvas white and covers every earlier step.
 */
package com.prinotia.view.handpainted;

import android.graphics.Canvas;
import android.graphics.Color;

public class StepClear extends Step{
    @Override
    public void draw(Canvas canvas) {
        canvas.drawColor(Color.WHITE);
    }
}
