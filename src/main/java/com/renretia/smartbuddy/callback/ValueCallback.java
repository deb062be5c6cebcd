/*
 * Generic listener: onResult receives a T value; onProfile receives a LocalizedApiError.
 */
package com.renretia.smartbuddy.callback;

import com.renretia.smartbuddy.model.LocalizedApiError;

public interface ValueCallback<T> {
    void onResult(T value);
    void onProfile(LocalizedApiError message);
}
