/*
 * Decides whether a message's video may play by combining a client switch with a cached check of
 * the device against adjustable minimums. The check covers memory, CPU core count and OS version,
 * all read through native methods. The cached result is computed in the constructor and recomputed
 * whenever a requirement setter changes a minimum. Video start and finish notifications are
 * forwarded to native methods, and a since-open flag is set when video is allowed and cleared on
 * close.
 */
package com.velsavio.newsfeed;

public class NewsfeedMediaManager implements INewsfeedMediaManager {

    public NewsfeedMediaManager(){
        technicalRequirementsAreMet = hasMinimumRequirementsToShowVideo();
    }

    @Override
    public void videoWasPressed(NewsfeedMessage message, int index) {

    }

    @Override
    public void imageWasPressed(NewsfeedMessage message, int index) {

    }

    /**
     * Returns false at once when the message has no stored video URL for the flag passed.
     * Otherwise both the client switch and the cached device check must hold, and a true result
     * sets both shown flags.
     */
    @Override
    public boolean shouldShowVideoForMessage(NewsfeedMessage message, boolean isSwipeRight, int swipeState) {

        if(message.videoIsValid(isSwipeRight) == false)
            return false;

        boolean shouldShowValue = clientCanShowVideo &&  technicalRequirementsAreMet;

        if(shouldShowValue == true){

            showedVideoAlreadyInThisSession = true;
            showedVideoAlreadySinceNewsfeedOpen = true;
        }

        return shouldShowValue;
    }

    @Override
    public void canShowVideo(boolean value){
        clientCanShowVideo = value;
    }

    @Override
    public void willShowVideoForMessage(NewsfeedMessage message) {
        newsfeedWillShowVideo();
    }

    @Override
    public void finishedShowingVideoForMessage(NewsfeedMessage message) {
        newsfeedFinishedShowingVideo();
    }

    @Override
    public void newsfeedWasClosed() {
        showedVideoAlreadySinceNewsfeedOpen = false;
    }

    @Override
    public void newsfeedWasOpened() {

    }

    @Override
    public int getVideoTimeoutInSeconds() {
        return timeout;
    }

    @Override
    public void setVideoTimeoutInSeconds(int timeoutInSeconds) {
        // Negative values are ignored, and zero is accepted because the comparison is strict.
        if(timeoutInSeconds < MIN_TIMEOUT)
            return;
        timeout = timeoutInSeconds;
    }

    /**
     * A request equal to the current minimum returns early without re-running the device check.
     */
    @Override
    public void setVideoOSRequirement(int major, int minor, int revision) {
        if(minMajor == major && minMinor == minor && minPatch == revision)
            return;

        // A version at or below the default, compared part by part from the major one, is ignored.
        if(major < MIN_MAJOR || (major == MIN_MAJOR && (minor < MIN_MINOR || (minor == MIN_MINOR && revision <= MIN_PATCH))))
            return;

        minMajor = major;
        minMinor = minor;
        minPatch = revision;
        technicalRequirementsAreMet = hasMinimumRequirementsToShowVideo();
    }

    @Override
    public void setVideoCPUCoresRequirement(int numberOfCores) {
        if(numberOfCores == minCores)
            return;

        // Counts at or below the built-in default of two are ignored, so this minimum never drops
        // under the default; an accepted change triggers a fresh device check.
        if(numberOfCores <= MIN_CORES)
            return;

        minCores = numberOfCores;
        technicalRequirementsAreMet = hasMinimumRequirementsToShowVideo();
    }

    @Override
    public void setVideoMemoryRequirement(long bytes) {
        if(bytes == minMemory)
            return;

        // Likewise, amounts at or below the default are ignored, and an accepted change re-runs
        // the check.
        if(bytes <= MIN_MEMORY)
            return;

        minMemory = bytes;
        technicalRequirementsAreMet = hasMinimumRequirementsToShowVideo();
    }

    /**
     * Checks memory, then cores, then OS version, and returns false at the first failure so later
     * native reads are skipped. The version string is split on dots, missing or non-numeric parts
     * count as zero, and parts compare major first. Against 4.2.0, "4.4.2" passes, "4.1" fails on
     * minor 1 < 2, and "5" passes on major alone.
     */
    private boolean hasMinimumRequirementsToShowVideo(){
        long memorySize = getMemorySize();
        boolean validMemory = memorySize >= minMemory;

        if(validMemory == false)
            return validMemory;

        int cpuCores = getNumberOfCpuCores();
        boolean validCpuCores = cpuCores >= minCores;

        if(validCpuCores == false)
            return validCpuCores;

        String osVersion = getOSVersion();
        String[] components = osVersion.split("\\.");
        // String.split never returns null, and the array is empty only when the string is
        // non-empty and made only of dots.
        if(components == null || components.length == 0)
            return false;

        int major =  getVersionNumberFromString(components[0]);

        int minor = 0;
        if(components.length > 1)
            minor = getVersionNumberFromString(components[1]);

        int patch = 0;
        if(components.length > 2)
            patch = getVersionNumberFromString(components[2]);

        if (major < minMajor)
            return false;
        if (major == minMajor) {
            if (minor < minMinor)
                return false;
            if (minor == minMinor && patch < minPatch)
                return false;
        }

        return true;
    }


    /**
     * Any part that Integer.parseInt rejects, such as "2-rc", reads as 0.
     */
    private int getVersionNumberFromString(String string) {
        int value = 0;
        try {
            value = Integer.parseInt(string);
        } catch (NumberFormatException e) {
            //Not a number.
        }
        return value;
    }

    private native int getNumberOfCpuCores();
    private native long getMemorySize();
    private native String getOSVersion();
    public native void newsfeedWillShowVideo();
    public native void newsfeedFinishedShowingVideo();

    private final long MIN_MEMORY = 512000000;  //512 MB
    private final int MIN_CORES = 2;
    private final int MIN_MAJOR = 4; //Major OS Version
    private final int MIN_MINOR = 2; //Minor OS Version
    private final int MIN_PATCH = 0; //Patch OS Version

    private final int MIN_TIMEOUT = 0;


    /**
     * Default timeout in seconds, returned until a non-negative value is set.
     */
    private int timeout = 5;
    private long minMemory = MIN_MEMORY;
    private int minCores = MIN_CORES;
    private int minMajor = MIN_MAJOR;
    private int minMinor = MIN_MINOR;
    private int minPatch = MIN_PATCH;

    private boolean showedVideoAlreadyInThisSession;
    /**
     * Cleared by newsfeedWasClosed, so it covers only the current opening, unlike the session
     * flag.
     */
    private boolean showedVideoAlreadySinceNewsfeedOpen;

    /**
     * The client switch starts enabled, and canShowVideo overrides it.
     */
    private boolean clientCanShowVideo = true;
    /**
     * Cache of hasMinimumRequirementsToShowVideo, which shouldShowVideoForMessage reads instead of
     * querying the device again.
     */
    private boolean technicalRequirementsAreMet;
}
