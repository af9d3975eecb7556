/*
 * What the ulam adapters share: the load states they return to the engine, the consent states
 * they keep, elapsed time in seconds and the delay before the next start-up attempt.
 */
package com.velsavio.ads.ulam.utilities;

public class AdapterUtils
{
    public enum AdLoadState
    {
        Requested(0),
        RequestFailed(1);

        private final int value;

        AdLoadState(int value) { this.value = value; }

        public int getValue() { return value; }
    }

    public enum Consent
    {
        UNKNOWN,
        GRANTED,
        REVOKED
    }

    /**
     * Seconds since startTimeMillis, with their fraction.
     */
    public static double timeIntervalInSeconds(long startTimeMillis)
    {
        return (System.currentTimeMillis() - startTimeMillis) / 1000.0;
    }

    /**
     * One second after the first failure, doubling with each retry after it.
     */
    public static long calculateExponentialBackoffDelay(int retries)
    {
        return 1000L << (retries - 1);
    }
}
