package com.calvoria.ij.h;

/**
 * An ad failure handed to the app's listener: the network's error code (-1 for the SDK's own
 * checks) and its message.
 */
public final class ADError {
  private final int errorCode;
  private final String errorMsg;

  public ADError(int errorCode, String errorMsg) {
    this.errorCode = errorCode;
    this.errorMsg = errorMsg;
  }

  public int getErrorCode() {
    return errorCode;
  }

  public String getErrorMsg() {
    return errorMsg;
  }

  @Override
  public final String toString() {
    return errorCode + ":" + errorMsg;
  }
}
