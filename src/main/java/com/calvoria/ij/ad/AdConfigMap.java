/*
 * Groups ad entries by the top-level keys of a JSON object, turning each key's array into a list
 * of parsed configs.
 */
package com.calvoria.ij.ad;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AdConfigMap {
  public Map<String, List<AdConfig>> configMap = new HashMap<>();

  public AdConfigMap(JSONObject json) {
    if (json != null && json.length() > 0) {
      final Iterator<String> iterator = json.keys();
      String key;
      while (iterator.hasNext()) {
        key = iterator.next();

        final JSONArray array = json.optJSONArray(key);
        // A key whose value is not an array, or is an empty array, gets no map entry, so
        // getConfigs returns null for it just as for an unknown key.
        if (array != null && array.length() > 0) {
          int length = array.length();
          List<AdConfig> configs = new ArrayList<>();

          for (int i = 0; i < length; i++) {
            // Nothing is filtered here. A non-object element makes optJSONObject return null,
            // which still yields a config with initializer defaults.
            AdConfig config = new AdConfig(array.optJSONObject(i));
            configs.add(config);
          }
          configMap.put(key, configs);
        }
      }
    }
  }

  private boolean isEmpty() {
    return configMap.isEmpty();
  }

  public final List<AdConfig> getConfigs(String type) {
    return configMap.get(type);
  }
}
