package com.quaretec.asu.metadata;

/**
 * Pairs an event name with the handler source code that is run for it.
 */
public interface IEventHandler {
	
	/**
	 * Get the event handler source code for this handler
	 * @return The source code for the handler
	 */
	public String getHandlerSource();
	
	/**
	 * @return Returns the eventName.
	 */
	public String getEventName();
	
}
