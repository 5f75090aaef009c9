// Stand-in for the Pangle ad SDK (not available here): an image of a native ad.
package com.bytedance.sdk.openadsdk;

public class TTImage {
  private final String imageUrl;

  TTImage(String imageUrl) {
    this.imageUrl = imageUrl;
  }

  public boolean isValid() {
    return imageUrl != null && imageUrl.length() > 0;
  }

  public String getImageUrl() {
    return imageUrl;
  }
}
