/*
 * Stand-in for AdMost (see AdMost).
 */
package admost.sdk.listener;

public interface AdMostInitListener {
    void onInitCompleted();

    void onInitFailed(int error);
}
