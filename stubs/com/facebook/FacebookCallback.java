// Stand-in for the Facebook SDK (a sign-in and share service that cannot be had here): only the members the app calls.
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
