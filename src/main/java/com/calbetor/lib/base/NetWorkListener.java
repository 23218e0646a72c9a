/*
 * Callback pair for the outcome of an HTTP request.
 */
package com.calbetor.lib.base;

public interface NetWorkListener {
    void onRequestSuccess(String response);

    void onRequestFailed(int errorCode, String errorMessage);
}
