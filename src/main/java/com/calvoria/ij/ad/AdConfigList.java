/*
 * Filters a JSON array of ad entries into two views: an insertion-ordered map keyed by platform,
 * and a list of every accepted entry. Entries with an empty position code or a platform of -1 are
 * dropped, and all accessors are private.
 */
package com.calvoria.ij.ad;

import com.calvoria.ij.util.ActivityUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;

public final class AdConfigList {
  private LinkedHashMap<Integer, AdConfig> platformMap = new LinkedHashMap<>();
  private List<AdConfig> configs = new ArrayList<>();

  private AdConfigList(JSONArray array) {
    if (array != null && array.length() > 0) {
      for (int i = 0; i < array.length(); i++) {
        AdConfig config = new AdConfig(array.optJSONObject(i));
        // Both views receive the same accepted entries, but they treat a repeated platform
        // differently. The map replaces the value while keeping the key's original position; the
        // list keeps every duplicate, so index and platform lookups can return different entries.
        if (!ActivityUtil.isEmpty(config.positionCode) && (-1 != config.adPlatform)) {
          platformMap.put(config.adPlatform, config);
          configs.add(config);
        }
      }
    }
  }

  /**
   * Returns the current value of the earliest-inserted platform key, or null when nothing was
   * accepted.
   */
  private AdConfig getFirst() {
    if (platformMap.isEmpty()) return null;
    return platformMap.entrySet().iterator().next().getValue();
  }


  private AdConfig getByPlatform(int platform) {
    return platformMap.get(platform);
  }

  private AdConfig getByIndex(int index) {
    if (platformMap.isEmpty()) return null;
    if (index < 0 || index >= configs.size()) return null;
    return configs.get(index);
  }


  private boolean isEmpty() {
    return platformMap.isEmpty();
  }

}
