/*
 * Stand-in for MoPub (see MoPub): settings for a mediated network.
 */
package com.mopub.common;

public interface MediationSettings {
}
