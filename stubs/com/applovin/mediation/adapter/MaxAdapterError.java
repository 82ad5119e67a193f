// Stand-in for AppLovin MAX: com.applovin.mediation.adapter.MaxAdapterError.
package com.applovin.mediation.adapter;

public final class MaxAdapterError {
    public static final MaxAdapterError BAD_REQUEST = new MaxAdapterError(-5201, "Bad Request");
    public static final MaxAdapterError AD_NOT_READY = new MaxAdapterError(-5205, "Ad Not Ready");
    public static final MaxAdapterError INTERNAL_ERROR = new MaxAdapterError(-5209, "Internal Error");

    private final int errorCode;
    private final String errorMessage;

    public MaxAdapterError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() { return errorCode; }

    public String getErrorMessage() { return errorMessage; }
}
