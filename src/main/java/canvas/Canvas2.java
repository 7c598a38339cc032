/*
 * A drawing surface for filled rectangles, translation, matrix transforms, and clipping by
 * rectangle or shape.
 */
package canvas;

import graphics.ClipOp;
import graphics.ClipShape;

public interface Canvas2 {

    void drawRect(float left, float top, float right, float bottom, int color);

    final class CanvasDefaults {
        /**
         * Fills in clipPath's default op. When mask has the 2 bit set, the op passed in is
         * replaced by ClipOp's default, and a non-null o throws UnsupportedOperationException.
         */
        public static void clipPath(Canvas2 canvas, ClipShape path, int op, int mask, Object o) {
            if (o != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: clipPath-mtrdD-E");
            }
            if ((mask & 2) != 0) {
                op = ClipOp.Companion.getDefault();
            }

            canvas.clipPath(path, op);
        }
    }

    void translate(float x, float y);

    void clipPath(ClipShape clipShape, int clipOp);

    void transform(float[] floatArray);

    void clipRect(float left, float top, float right, float bottom);
}
