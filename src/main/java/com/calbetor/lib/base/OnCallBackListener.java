/*
 * Single-callback listener that receives one string result.
 */
package com.calbetor.lib.base;

public interface OnCallBackListener {
    void onCallBack(String result);
}
