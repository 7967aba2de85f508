/*
 * Unboxes an Integer argument to an int; a null or non-Integer argument throws.
 */
package com.lanreza.util;

import java.util.function.ToIntFunction;

public final class IntegerUnboxer implements ToIntFunction {
   @Override
   public final int applyAsInt(Object value) {
      return ((Integer)value).intValue();
   }
}
