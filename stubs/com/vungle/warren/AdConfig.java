/*
 * Stand-in for Vungle (see Vungle): the stand-in's ads take no settings.
 */
package com.vungle.warren;

public class AdConfig {
}
