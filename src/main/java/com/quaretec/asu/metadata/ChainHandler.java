/*
 * Holds the script source run for one named chain event and gives both values through the
 * IEventHandler getters.
 */
package com.quaretec.asu.metadata;

public class ChainHandler extends Entity implements IEventHandler {
   public String  asu_chain_event_name;
   public String  handler_source;

   public String getEventName() {
     return asu_chain_event_name;
   }

   public String getHandlerSource() {
     return handler_source;
   }

}
