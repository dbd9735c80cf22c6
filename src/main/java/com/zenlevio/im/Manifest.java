/*
 * Holds the app's custom permission names as string constants, in a nested permission class, so
 * code can refer to them as fields.
 */
package com.zenlevio.im;

public final class Manifest {
   public static final class permission {
      public static final String C2D_MESSAGE = "com.zenlevio.im.permission.C2D_MESSAGE";
      public static final String MESSAGE = "com.zenlevio.im.push.permission.MESSAGE";
      public static final String MIPUSH_RECEIVE = "com.zenlevio.im.permission.MIPUSH_RECEIVE";
   }
}
