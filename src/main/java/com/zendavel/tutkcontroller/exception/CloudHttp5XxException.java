package com.zendavel.tutkcontroller.exception;

/** A cloud request kept being answered with a 5xx status. */
public class CloudHttp5XxException extends Exception {
    public CloudHttp5XxException() {
        super("cloud request failed with a 5xx status");
    }
}
