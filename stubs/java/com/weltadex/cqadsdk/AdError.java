// Stand-in for the ad SDK's AdError (ad service: plain stand-in).
package com.weltadex.cqadsdk;

public class AdError {
    private final int code;
    private final String message;

    public AdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int errorCode() {
        return code;
    }

    public String errorMsg() {
        return message;
    }
}
