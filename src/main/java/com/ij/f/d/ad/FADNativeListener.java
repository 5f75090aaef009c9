package com.ij.f.d.ad;

import java.util.List;

/**
 * Called on the main thread.
 */
public interface FADNativeListener {
    void onNoAD(FADError error);

    void onADLoaded(List<FADNativeDataRef> list);

    /**
     * ref names the one ad the error concerns.
     */
    void onADError(FADNativeDataRef ref, FADError error);
}
