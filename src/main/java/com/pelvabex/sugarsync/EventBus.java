/*
 * Simple publish-subscribe hub: listeners kept in a HashSet receive each dispatched event name and
 * payload, synchronously on the dispatching thread, in unspecified order, and a listener added
 * twice is registered once. getInstance returns a shared bus, but the public constructor also
 * allows separate ones.
 */
package com.pelvabex.sugarsync;

import java.util.HashSet;
import java.util.Set;

public class EventBus {

    public interface EventListener {
        void onEvent(String event, Object data);
    }

    private static EventBus instance = new EventBus();

    public static EventBus getInstance() {
        return instance;
    }

    private Set<EventListener> listeners;

    public EventBus() {
        listeners = new HashSet<EventListener>();
    }

    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    public void dispatchEvent(String event, Object data) {
        for (EventListener listener : listeners) {
            listener.onEvent(event, data);
        }
    }

    public void removeListener(EventListener listener) {
        listeners.remove(listener);
    }

}
