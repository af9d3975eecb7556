/*
 * Handles Facebook login and logout through the SDK's LoginManager and reports login outcomes to
 * native code. login sets the login behaviour, registers a callback on Manager's shared callback
 * manager and starts a read-permission login from the current activity. Each outcome is queued
 * onto the Main context before the matching native method runs. The token accessors read and set
 * the SDK's current access token, which GraphRequestModule also reads when it builds requests.
 */
package com.velsavio.facebook;

import com.facebook.AccessToken;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.velsavio.framework.AbstractActivityListener;
import com.velsavio.framework.Velsavio;
import com.velsavio.framework.ThreadingContext;

import java.util.Set;

public class LoginModule extends AbstractActivityListener {
    public static AccessToken currentAccessToken() {
        return AccessToken.getCurrentAccessToken();
    }

    private static void login(Set<String> permissions, LoginBehavior loginBehavior) {
        LoginManager.getInstance().setLoginBehavior(loginBehavior);
        // The callback is registered again on every login call, before the login starts, so the
        // result forwarded by Manager.onActivityResult reaches it.
        LoginManager.getInstance().registerCallback(Manager.getCallbackManager(), new FacebookCallback<LoginResult>() {
            public void onSuccess(final LoginResult loginResult) {
                Velsavio.queueEvent(ThreadingContext.Main, new Runnable() {
                    public void run() {
                        LoginModule.nativeOnSuccess(loginResult);
                    }
                });
            }

            public void onCancel() {
                Velsavio.queueEvent(ThreadingContext.Main, new Runnable() {
                    public void run() {
                        LoginModule.nativeOnCancel();
                    }
                });
            }

            public void onError(final FacebookException fe) {
                Velsavio.queueEvent(ThreadingContext.Main, new Runnable() {
                    public void run() {
                        // An authorization failure while a token is still set logs the user out
                        // first, which clears that token before the error is reported.
                        if (fe instanceof FacebookAuthorizationException && AccessToken.getCurrentAccessToken() != null) {
                            LoginManager.getInstance().logOut();
                        }
                        LoginModule.nativeOnError(fe.getMessage());
                    }
                });
            }
        });
        LoginManager.getInstance().logInWithReadPermissions(Velsavio.getActivity(), permissions);
    }

    public static void loginWithReadPermissions(Set<String> permissions, LoginBehavior loginBehavior) {
        login(permissions, loginBehavior);
    }

    public static void logout() {
        LoginManager.getInstance().logOut();
    }

    public static void setAccessToken(AccessToken accessToken) {
        AccessToken.setCurrentAccessToken(accessToken);
    }

    public native static void nativeOnSuccess(LoginResult loginResult);

    public native static void nativeOnCancel();

    public native static void nativeOnError(String errorMessage);
}
