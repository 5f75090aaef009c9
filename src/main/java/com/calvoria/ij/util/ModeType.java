/*
 * Defines two integer mode constants and exposes them together as an array.
 */
package com.calvoria.ij.util;

public final class ModeType {

  public static final int MODE_ONE = 1;

  public static final int MODE_TWO = 2;

  private static final int[] VALUES = new int[] {
      MODE_ONE,
      MODE_TWO
  };

  private ModeType(String name, int ordinal) {
  }

  public static int[] getValues() {
    // Returning a clone keeps callers from altering the shared array.
    return VALUES.clone();
  }

}
