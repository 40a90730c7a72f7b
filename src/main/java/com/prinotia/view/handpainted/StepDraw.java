/*
 * One recorded stroke: a path drawn with a snapshot of the paint, while the path object stays
 * shared so it keeps growing as touch points arrive.
 */
package com.prinotia.view.handpainted;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

public class StepDraw extends Step {
    Paint paint;
    Path path;

    public StepDraw(Paint paint, Path path) {
        // Copying keeps later colour or width changes from altering this stroke.
        this.paint = new Paint(paint);
        this.path = path;
    }

    @Override
    public void draw(Canvas canvas) {

        canvas.save();

        canvas.drawPath(path, paint);

        canvas.restore();

    }

}
