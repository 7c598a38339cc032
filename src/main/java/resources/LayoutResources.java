/*
 * Holds one fixed integer layout resource identifier as a constant.
 */
package resources;

public final class LayoutResources {

  public static final int LAYOUT_ID = 2130969470;
}
