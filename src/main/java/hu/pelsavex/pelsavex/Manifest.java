/*
 * Exposes the app's custom permission name as a string constant, grouped under a nested permission
 * class.
 */
package hu.pelsavex.pelsavex;

public final class Manifest {

  public static final class permission {

    public static final String C2D_MESSAGE = "com.pelsavex.pelsavex.permission.C2D_MESSAGE";
  }
}
