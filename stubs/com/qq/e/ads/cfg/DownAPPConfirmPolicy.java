// Stand-in for the GDT ad SDK (not available here): whether an app download asks first.
package com.qq.e.ads.cfg;

public enum DownAPPConfirmPolicy {
  Default
}
