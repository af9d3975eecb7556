/*
 * Stand-in for AdMost (see AdMost).
 */
package admost.sdk.listener;

public interface AdMostAdListener {
    void onFail(int errorCode);

    void onShown(String network);
}
