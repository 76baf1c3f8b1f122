package com.quaretec.asu.util;

import java.util.ArrayList;

/**
 * A stack kept in an ArrayList: the top is the end of the list, get(0) the bottom.
 */
public class ArrayListStack extends ArrayList {

  public Object push(Object o) {
    add(o);
    return o;
  }

  public Object pop() {
    return remove(size() - 1);
  }

  public Object peek() {
    return get(size() - 1);
  }
}
