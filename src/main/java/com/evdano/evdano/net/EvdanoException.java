/*
 * Checked exception that carries a message and an integer code, which is -1 when only a message is
 * given.
 */
package com.evdano.evdano.net;

/**
 * 网络 / 业务异常。
 */
public class EvdanoException extends Exception {

    private final int code;

    public EvdanoException(String message) {
        this(message, -1);
    }

    public EvdanoException(String message, int code) {
        super(message);
        this.code = code;
    }

    public EvdanoException(String message, int code, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
