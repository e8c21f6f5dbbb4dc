/* Stand-in for the platform SDK's error type (see Mobage.java): a message only. */
package com.mobage.android;

public class Error {

    private final String mMessage;

    public Error(String message) {
        mMessage = message;
    }

    @Override
    public String toString() {
        return "Error: " + mMessage;
    }
}
