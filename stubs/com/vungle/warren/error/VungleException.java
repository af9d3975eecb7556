/*
 * Stand-in for Vungle (see com.vungle.warren.Vungle).
 */
package com.vungle.warren.error;

public class VungleException extends Exception {
    public VungleException(String message) {
        super(message);
    }
}
