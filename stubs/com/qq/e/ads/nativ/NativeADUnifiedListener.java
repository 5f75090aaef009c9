// Stand-in for the GDT ad SDK (not available here): the answer to a native ad request.
package com.qq.e.ads.nativ;

import com.qq.e.comm.util.AdError;

import java.util.List;

public interface NativeADUnifiedListener {
  void onADLoaded(List<NativeUnifiedADData> ads);

  void onNoAD(AdError error);
}
