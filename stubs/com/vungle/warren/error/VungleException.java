// Stand-in for the Vungle SDK: com.vungle.warren.error.VungleException.
package com.vungle.warren.error;

public class VungleException extends Exception {
    public static final int NO_AD = 1;
    public static final int NOT_INITIALIZED = 2;
    public static final int MISSING_ID = 3;
    private final int exceptionCode;

    public VungleException(int exceptionCode) {
        super(exceptionCode == NO_AD ? "no ad loaded" : exceptionCode == NOT_INITIALIZED ? "not initialized" : "id is empty");
        this.exceptionCode = exceptionCode;
    }

    public int getExceptionCode() {
        return exceptionCode;
    }
}
