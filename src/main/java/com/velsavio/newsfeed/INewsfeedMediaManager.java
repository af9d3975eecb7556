/*
 * What the newsfeed asks of its media manager: whether a message's video may play, how long to
 * wait for it, and the video's and the board's comings and goings. NewsfeedMediaManager is the
 * game's one.
 */
package com.velsavio.newsfeed;

public interface INewsfeedMediaManager {

    void videoWasPressed(NewsfeedMessage message, int index);

    void imageWasPressed(NewsfeedMessage message, int index);

    /**
     * isLandscape picks which of the message's videos is asked about.
     */
    boolean shouldShowVideoForMessage(NewsfeedMessage message, boolean isLandscape, int swipeState);

    void canShowVideo(boolean value);

    void willShowVideoForMessage(NewsfeedMessage message);

    void finishedShowingVideoForMessage(NewsfeedMessage message);

    void newsfeedWasClosed();

    void newsfeedWasOpened();

    int getVideoTimeoutInSeconds();

    void setVideoTimeoutInSeconds(int timeoutInSeconds);

    void setVideoOSRequirement(int major, int minor, int revision);

    void setVideoCPUCoresRequirement(int numberOfCores);

    void setVideoMemoryRequirement(long bytes);
}
