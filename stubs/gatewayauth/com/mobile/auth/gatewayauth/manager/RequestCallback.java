// Stand-in for the phone sign-in SDK's RequestCallback (not served anywhere): the outcome of one
// request, a result on success or an error on failure.
package com.mobile.auth.gatewayauth.manager;

public interface RequestCallback<T, E> {
    void onSuccess(T result);

    void onError(E error);
}
