package com.calvoria.ij.h;

import android.view.ViewGroup;

/**
 * Callbacks of native custom ads; onClose names the closed ad by its index in the loaded list and
 * hands over its view.
 */
public interface ADNativeCustomListener {
  void onSuccess();

  void onError(ADError error);

  /**
   * index is the position of the closed ad in the list as loaded; view is that ad's own view.
   */
  void onClose(int index, ViewGroup view);
}
