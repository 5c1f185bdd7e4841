// Stand-in for the phone sign-in SDK's ResultError (not served anywhere): the error a failed request
// hands its RequestCallback. Callers only read its text (toString).
package com.mobile.auth.gatewayauth.manager.base;

public class ResultError {
}
