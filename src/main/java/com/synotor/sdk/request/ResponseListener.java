package com.synotor.sdk.request;

/**
 * Gets a request's outcome on the main thread.
 */
public interface ResponseListener<R> {
    void onSuccess(R response);

    void onFailure(int code, String msg);
}
