/*
 * Holds the package's C2D_MESSAGE permission name as a string constant.
 */
package com.valtevik.quotes;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.valtevik.quotes.permission.C2D_MESSAGE";
  }
}
