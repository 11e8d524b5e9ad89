/*
 * Callbacks that report the start, failure, cancellation and completion of a processing step.
 */
package com.zendavel.qmail.common;

public interface ItemProcessListenerInterface {
    public void onProcessingStarted();
    public void onProcessingFailed(FailedReason reason);
    public void onProcessingCancelled();
    public void onProcessingComplete();
}
