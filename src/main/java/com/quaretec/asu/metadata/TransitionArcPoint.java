/*
 * One point of a transition's arc: an order number plus x and y.
 */
package com.quaretec.asu.metadata;

public class TransitionArcPoint extends Entity {
   public int     listorder;
   public int     point_x;
   public int     point_y;
}
