package com.pelvabex.app.util;

/**
 * This interface is implemented by classes that check conditions on some service, in an
 * asynchronous manner.
 */

public interface AsynchronousCondition {
    /**
     * Reports the outcome later through a Listener instead of returning it.
     */
    void check();

    public interface Listener {
        void onConditionPassed(AsynchronousCondition condition);
        void onConditionFailed(AsynchronousCondition condition);

        // Errors that happen during checking
        void onError(AsynchronousCondition condition);
    }
}
