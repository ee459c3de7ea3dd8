/*
 * Single-method callback, run with no arguments once initialisation succeeds.
 */
package com.welvinor.mediationsdk;

public interface InitCallback {
    void onSuccess();
}
