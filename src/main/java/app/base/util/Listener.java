/*
 * Generic one-method callback whose implementer receives each event value through onEvent.
 */
package app.base.util;

/**
 * Receives one event value; AndroidApp's callback posts deliver their code through it.
 */
public interface Listener<T> {
	void onEvent(T value);
}
