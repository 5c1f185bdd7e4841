/*
 * Logs the outcome of a login-token refresh made during a mask update, through the owning
 * manager's logger; neither callback returns or changes data. Any Throwable raised while logging
 * goes to ExceptionProcessor, and if that throws, the second Throwable is passed to it once more.
 */
package com.mobile.auth.gatewayauth.manager;

import com.mobile.auth.gatewayauth.ExceptionProcessor;
import com.mobile.auth.gatewayauth.manager.base.ResultError;

class TokenMaskUpdateCallback implements RequestCallback<String, ResultError> {
    /**
     * Supplies only the logger both callbacks write to.
     */
    final TokenMaskManager manager;

    TokenMaskUpdateCallback(TokenMaskManager manager) {
        this.manager = manager;
    }

    @Override
    public void onError(ResultError resultError) {
        try {
            StringBuffer resultBuffer = new StringBuffer();
            // A null error still logs the failure message, with an empty detail string.
            if (resultError != null)
                resultBuffer.append(resultError.toString());
            manager.mLogger.e("Update LoginToken failed when update mask!", resultBuffer.toString());
        } catch (Throwable e) {
            try {
                ExceptionProcessor.processException(e);
            } catch (Throwable e1) {
                ExceptionProcessor.processException(e1);
            }
        }
    }

    @Override
    public void onSuccess(String maskToken) {
        try {
            // The returned mask token is ignored; only success is recorded.
            manager.mLogger.i("Update LoginToken success when update mask!");
        } catch (Throwable e) {
            try {
                ExceptionProcessor.processException(e);
            } catch (Throwable e1) {
                ExceptionProcessor.processException(e1);
            }
        }
    }
}
