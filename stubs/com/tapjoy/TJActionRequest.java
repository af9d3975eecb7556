/*
 * Stand-in for Tapjoy (see Tapjoy): an action that content asks the app for.
 */
package com.tapjoy;

public interface TJActionRequest {
}
