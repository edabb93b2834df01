package com.pelvabex.sugarsync;

/**
 * Subscription status for sugarsync account.
 * Provides constants for interpreting
 * values from the subscription status record.
 *
 *
 */
public class SubscriptionStatus
{


    /**
     * Helper has not yet computed status or status not yet available
     */
    public static final int STATUS_UNKNOWN = -1;
    /**
     * Account is fully operational
     */
    public static final int STATUS_ACCOUNT_OK = 0;

    /** Trial will expire soon but not yet expired */
    public static final int STATUS_TRIAL_ENDING = 1;

    /** Trial will expire very soon but not yet expired */
    public static final int STATUS_TRIAL_ENDING_SOON = 2;

    /** Trial period is now over */
    public static final int STATUS_TRIAL_OVER = 3;

    /** Paid account will expire soon but not yet expired */
    public static final int STATUS_SUBSCRIPTION_ENDING = 4;

    /** Paid account will expire very soon but not yet expired */
    public static final int STATUS_SUBSCRIPTION_ENDING_SOON = 5;

    /** Paid account subscription is now over */
    public static final int STATUS_SUBSCRIPTION_OVER = 6;

    /** Account data is about to be purged from server */
    public static final int STATUS_PURGE_READY = 7;

    /** Account data has been purged from server */
    public static final int STATUS_PURGED = 8;


    /**
     * No constructor needed, this class has only constants.
     */
    private SubscriptionStatus()
    {
    }


}
