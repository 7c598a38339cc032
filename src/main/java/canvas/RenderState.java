/*
 * Gives rendering code its canvas, its paint and a settable time value.
 */
package canvas;

import graphics.PaintStyle;

public interface RenderState {

  long getTime();

  Canvas2 getCanvas();

  void setTime(long nanos);

  PaintStyle getPaint();
}
