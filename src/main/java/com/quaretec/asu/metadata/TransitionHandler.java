/*
 * Pairs an event name with handler source text and exposes both through the IEventHandler
 * accessors.
 */
package com.quaretec.asu.metadata;

public class TransitionHandler extends Entity implements IEventHandler {
   public String  asu_transition_event_name;
   public String  handler_source;

  public String getEventName() {
    return asu_transition_event_name;
  }
  
  public String getHandlerSource() {
    return handler_source;
  }

}
