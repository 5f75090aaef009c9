package com.mob4399.adunion.listener;

/**
 * Stand-in for the 4399 ad union SDK (the real one can't be had here): the answer to AdUnionSDK.init.
 */
public interface OnAuInitListener {
    void onSucceed();

    void onFailed(String msg);
}
