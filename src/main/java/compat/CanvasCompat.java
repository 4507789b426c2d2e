/*
 * Saves a translucent offscreen layer over a rectangle, picking the saveLayerAlpha overload by
 * platform level; the returned save count is what Canvas.restoreToCount takes.
 */
package compat;

import android.graphics.Canvas;
import android.os.Build;

public class CanvasCompat {
    @SuppressWarnings("deprecation")
    public static int saveLayerAlphaCompat(Canvas cnv, float left, float top, float right, float bottom, int alpha) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP){
            return cnv.saveLayerAlpha(left, top, right, bottom, alpha);
        } else {
            // On API 21 and below, the overload that takes Canvas.ALL_SAVE_FLAG is used.
            return cnv.saveLayerAlpha(left, top, right, bottom, alpha, Canvas.ALL_SAVE_FLAG);
        }
    }
}
