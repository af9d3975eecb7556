/* Stand-in for the Facebook SDK's AccessToken: the signed-in user's token (see FacebookSdk). */
package com.facebook;

public class AccessToken {
    private static AccessToken current;
    public final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
    }
}
