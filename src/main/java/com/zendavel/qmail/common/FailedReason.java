package com.zendavel.qmail.common;

/**
 * Why an item process (ItemProcessListenerInterface) failed: a type and the exception behind it.
 */
public class FailedReason {

    public enum FailedType {
        UNKNOWN
    }

    private final FailedType mType;
    private final Exception mException;

    public FailedReason(FailedType type, Exception exception) {
        mType = type;
        mException = exception;
    }
}
