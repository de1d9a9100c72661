/*
 * Holds one permission name string built on this app's package name.
 */
package com.pelmelor.totalsearch;

public final class Manifest {
   public static final class permission {
      public static final String C2D_MESSAGE = "com.pelmelor.totalsearch.permission.C2D_MESSAGE";
   }
}
