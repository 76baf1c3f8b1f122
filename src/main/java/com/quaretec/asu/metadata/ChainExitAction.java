package com.quaretec.asu.metadata;

/**
 * One labelled exit action of a chain. listorder places it among the chain's exits.
 */
public class ChainExitAction extends Entity {
   public int    listorder;
   public String exit_action_label;
   public Action asu_action_key; // owned by the exit action
}
