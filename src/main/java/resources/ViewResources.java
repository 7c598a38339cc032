/*
 * Holds one fixed integer view resource identifier as a constant.
 */
package resources;

public final class ViewResources {

  public static final int VIEW_ID = 2131362766;
}
