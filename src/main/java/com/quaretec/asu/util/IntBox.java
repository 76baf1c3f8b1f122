package com.quaretec.asu.util;

/**
 * Stores a cache of reusable Integer objects.  Returns the same
 * reference for a given value from 0 up to (but not including)
 * m_nMax, so those references can be safely compared for equality.
 */
public class IntBox {
  protected static final int m_nMax = 1000;
  protected static final Integer a_ints[] = new Integer[m_nMax];
  
  static {
    for (int n = 0; n < m_nMax; n++) {
      a_ints[n] = new Integer(n);
    }
  }
  
  /**
   * Returns an Integer object equivalent to <code>new Integer(i)</code>.
   */
  public static Integer get(int i) {
    // Values 0 to 999 share cached instances. Other values, negatives included, get a new Integer
    // on each call, so compare them with equals.
    return (i >= 0 && i < m_nMax) ? a_ints[i] : new Integer(i);
  }
}
