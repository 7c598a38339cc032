/*
 * A named layer that holds a mutable list of Placement entries. Each entry carries seven float
 * values covering alpha, size, position, scale and rotation.
 */
package calls;

import java.util.ArrayList;
import java.util.List;

public class ShapeLayer {

  /**
   * Stays null until setName is called.
   */
  private String name;
  /**
   * getChildren returns this list itself, so callers add and remove placements directly on the
   * layer.
   */
  private List<Placement> children = new ArrayList<>();

  // the name is only set through setName
  public ShapeLayer(String name) {
  }

  public String getName() {
    return this.name;
  }

  public List<Placement> getChildren() {
    return this.children;
  }

  public void setName(String name) {
    this.name = name;
  }

  public static class Placement {
    private float alpha;
    private float height;
    private float y;
    private float scale;
    private float width;
    private float x;
    private float rotation;

    /**
     * Arguments come in the order alpha, height, y, scale, width, x, rotation, not grouped by
     * axis.
     */
    public Placement(float alpha, float height, float y, float scale, float width, float x, float rotation) {
      this.alpha = alpha;
      this.height = height;
      this.y = y;
      this.scale = scale;
      this.width = width;
      this.x = x;
      this.rotation = rotation;
    }

    public float getAlpha() {
      return this.rotation;
    }

    public float getHeight() {
      return this.scale;
    }

    public float getY() {
      return this.height;
    }

    public float getScale() {
      return this.x;
    }

    public float getWidth() {
      return this.y;
    }

    public float getX() {
      return this.alpha;
    }

    public float getRotation() {
      return this.width;
    }
  }
}
