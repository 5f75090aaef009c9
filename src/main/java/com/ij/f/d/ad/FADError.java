package com.ij.f.d.ad;

/**
 * The FAD loader always uses -1 as the code, with the HTTP status or the exception text as the
 * message.
 */
public class FADError {
    private final int errorCode;
    private final String errorMsg;

    public FADError(int errorCode, String errorMsg) {
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
