package com.welletor.panoraman.util.base64;

/** Thrown when a base64 payload cannot be decoded. */
public class PayloadDecodeException extends Exception {

    public PayloadDecodeException(String message, Throwable cause) {
        super(message, cause);
    }
}
