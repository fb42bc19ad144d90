/*
 * Process-wide singleton that routes each fired event to the listeners registered for its type.
 */
package com.fenrovex.eos;

import java.util.EnumMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Delivers events inline, on the firing thread, to the listeners of the event's type. Each list is
 * iterated over a snapshot, so listeners may be added or removed while an event is delivered.
 */
public class EOSEventBroadcaster {
    /**
     * Created eagerly when the class loads, so getInstance needs no locking.
     */
    private static final EOSEventBroadcaster sInstance = new EOSEventBroadcaster();

    private final EnumMap<EOSEvent.EventType, List<EOSEventListener>> mListeners =
            new EnumMap<EOSEvent.EventType, List<EOSEventListener>>(EOSEvent.EventType.class);

    private EOSEventBroadcaster() {
        // Every event type gets its list up front, so get never returns null in add, remove or
        // fire.
        for (EOSEvent.EventType type : EOSEvent.EventType.values()) {
            mListeners.put(type, new CopyOnWriteArrayList<EOSEventListener>());
        }
    }

    public static EOSEventBroadcaster getInstance() {
        return sInstance;
    }

    /**
     * A listener already registered for the type is not added twice.
     */
    public void addEventListener(EOSEvent.EventType inEventType, EOSEventListener inListener) {
        ((CopyOnWriteArrayList<EOSEventListener>) mListeners.get(inEventType)).addIfAbsent(inListener);
    }

    /**
     * Removes the listener from every type.
     */
    public void removeEventListener(EOSEventListener inListener) {
        for (List<EOSEventListener> listeners : mListeners.values()) {
            listeners.remove(inListener);
        }
    }

    /**
     * Package-private, so only code in this package fires events.
     */
    void fireEvent(EOSEvent.EventType inEventType, Object inSender, EOSEvent inEvent) {
        // An exception thrown by a listener propagates to the firing code, and the listeners after
        // it in the list are not called.
        for (EOSEventListener listener : mListeners.get(inEventType)) {
            listener.handleEvent(inEventType, inSender, inEvent);
        }
    }
}
