package com.zendavel.tutkcontroller.exception;

/** A cloud request was answered with a 4xx status and no body. */
public class CloudHttp4XxException extends Exception {
    public CloudHttp4XxException() {
        super("cloud request failed with a 4xx status");
    }
}
