/*
 * A single shared CanvasBase instance, built with a null argument.
 */
package canvas;

public final class EmptyCanvas extends CanvasBase {
  public static final EmptyCanvas EMPTY = new EmptyCanvas();

  private EmptyCanvas() {
    super(null);
  }
}
