/*
 * A FrameListener that also receives a redraw callback.
 */
package canvas;

public interface RedrawListener extends FrameListener {

  public void onRedraw();
}
