/* Stand-in for the Facebook SDK's LoginResult: the token of a login that went through (see com.facebook.FacebookSdk). */
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginResult {
    public final AccessToken accessToken;

    public LoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }
}
