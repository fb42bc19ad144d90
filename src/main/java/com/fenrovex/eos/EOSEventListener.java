/*
 * Callback implemented by code that registers with EOSEventBroadcaster for one or more event
 * types.
 */
package com.fenrovex.eos;

/**
 * Receives the events fired through EOSEventBroadcaster. inObject is the sender.
 */
public interface EOSEventListener {
    void handleEvent(EOSEvent.EventType inEventType, Object inObject, EOSEvent inEvent);
}
