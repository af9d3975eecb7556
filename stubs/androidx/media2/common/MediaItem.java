/*
 * Stand-in for AndroidX media2, which no registry here serves: a media item to play.
 */
package androidx.media2.common;

public class MediaItem {
}
