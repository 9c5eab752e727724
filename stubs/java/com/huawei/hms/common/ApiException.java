// Stand-in for the Huawei HMS error type (not served by a registry).
package com.huawei.hms.common;

public class ApiException extends Exception {
    /**
     * The HMS one takes a Status.
     */
    public ApiException(String message) {
        super(message);
    }
}
