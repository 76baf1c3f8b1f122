/*
 * Pairs an event name with handler source text and exposes both through the IEventHandler
 * accessors.
 */
package com.quaretec.asu.metadata;

public class NodeHandler extends Entity implements IEventHandler {
   public String  asu_node_event_name;
   public String  handler_source;

   public String getEventName() {
     return asu_node_event_name;
   }
   
   public String getHandlerSource() {
     return handler_source;
   }

}
