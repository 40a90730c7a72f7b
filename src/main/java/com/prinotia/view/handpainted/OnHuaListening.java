/*
 * Callback that receives each touch point and MotionEvent action passed on by the hand-painted
 * drawable.
 */
package com.prinotia.view.handpainted;

public interface OnHuaListening {
    public void onHua(float x, float y, int action);
}
