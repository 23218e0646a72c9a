/*
 * Callback pair for a success result or a coded failure.
 */
package com.calbetor.lib.base;

public interface OnCallBackDelegate {
    void onSuccess(String result);

    void onFailure(int errorCode, String errorMessage);
}
