package com.google.analytics;

import com.google.android.gms.tasks.OnSuccessListener;
import com.calbetor.lib.base.OnCallBackListener;

/**
 * 任务成功回调适配器（OnSuccessListener → OnCallBackListener）。
 */
public final class SuccessCallbackAdapter implements OnSuccessListener {

    final OnCallBackListener listener;

    public SuccessCallbackAdapter(OnCallBackListener listener) {
        this.listener = listener;
    }

    @Override
    public final void onSuccess(Object result) {
        // The result is cast to String, so any other result type throws ClassCastException.
        // The listener is not null-checked, unlike the other adapters.
        listener.onCallBack((String) result);
    }
}
