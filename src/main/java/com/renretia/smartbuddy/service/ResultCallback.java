package com.renretia.smartbuddy.service;

/**
 * Generic callback interface for API results
 */
public interface ResultCallback<Type> {
    /**
     * Called once with the outcome, whether it succeeded or failed.
     */
    void onResult(ApiResult<Type> result);
}
