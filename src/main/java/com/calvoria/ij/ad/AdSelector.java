/*
 * Parses a JSON array of ad settings into one AdConfigMap per integer ad type, then answers two
 * kinds of lookup for a caller-supplied tag. The select methods turn a call counter into a slot
 * number. They map that slot to a config from a pool laid out in orderIndex order, where each
 * config spans as many slots as its proportion, so successive counters step through configs in
 * proportion. The get...Order methods return the config that follows a given one in orderIndex
 * order, wrapping at the end. Type 0 feeds the banner methods, 1 splash, 2 interstitial, 3 both
 * reward and reward-native, and 4 native-custom. Slot pools are cached for one tag at a time per
 * kind, while order maps are cached per tag and nothing here clears them.
 */
package com.calvoria.ij.ad;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

import com.calvoria.ij.util.LogUtil;

/**
 * The public select and order methods are synchronized on the instance, so their cache checks and
 * rebuilds do not interleave with one another.
 */
public final class AdSelector {
    /**
     * Ad type to its parsed configs, filled only by the constructor and read through getConfig; it
     * holds only non-empty maps, so a type with no configs reads as null.
     */
    private Map<Integer, AdConfigMap> configsByType = new HashMap();
    /**
     * Banner slot pool mapping slot numbers from 1 upward to the config owning that slot; valid
     * only for the tag in bannerWeightsTag.
     */
    private Map<Integer, AdConfig> bannerWeights = new HashMap();
    private Map<Integer, AdConfig> interstitialWeights = new HashMap();
    /**
     * Slot pool for selectReward with the same layout as bannerWeights; it is a public field, as
     * is nativeCustomWeights.
     */
    public Map<Integer, AdConfig> rewardWeights = new HashMap();
    private Map<Integer, AdConfig> rewardNativeWeights = new HashMap();
    private Map<Integer, AdConfig> splashWeights = new HashMap();
    public Map<Integer, AdConfig> nativeCustomWeights = new HashMap();
    /**
     * Tag each slot pool was last built for; a pool is reused only while the requested tag
     * matches, so alternating tags rebuild the pool on every call.
     */
    private String bannerWeightsTag, interstitialWeightsTag, rewardWeightsTag, rewardNativeWeightsTag, splashWeightsTag, nativeCustomWeightsTag;
    /**
     * Per tag, maps a "platform&position" key to the config after it; a tag whose build returned
     * null is stored with a null value and stays null, because containsKey then holds.
     */
    private Map<String, Map<String, AdConfig>> bannerOrders = new HashMap();
    /**
     * The other order caches share this layout; reward and reward-native both build from type 3
     * but keep separate maps.
     */
    private Map<String, Map<String, AdConfig>> interstitialOrders = new HashMap();
    private Map<String, Map<String, AdConfig>> rewardOrders = new HashMap();
    private Map<String, Map<String, AdConfig>> rewardNativeOrders = new HashMap();
    private Map<String, Map<String, AdConfig>> splashOrders = new HashMap();
    private Map<String, Map<String, AdConfig>> nativeCustomOrders = new HashMap();

    /**
     * Items lacking "AdType" or "Data", with a Data that is not an object, or with an AdType that
     * optInt reads as -1 are skipped. A later item with the same AdType replaces an earlier one,
     * and an empty array leaves the selector empty, as isEmpty then reports.
     */
    public AdSelector(JSONArray dataArr) {
        if (dataArr.length() > 0) {
            for (int i = 0; i < dataArr.length(); i += 1) {
                JSONObject item = dataArr.optJSONObject(i);
                if (item != null && item.has("AdType") && item.has("Data")) {
                    int adType = item.optInt("AdType", -1);
                    JSONObject data = item.optJSONObject("Data");
                    if (adType != -1 && data != null) {
                        AdConfigMap configMap = new AdConfigMap(data);
                        // Types whose data yielded no configs are dropped, so getConfig returns
                        // null for them just as for unknown types.
                        if (!configMap.configMap.isEmpty()) {
                            configsByType.put(adType, configMap);
                        }
                    }
                }
            }
        }
    }

    /**
     * Weighted random index: builds running totals and draws a number in 1..total, returning the
     * first index whose running total reaches it. With weights {2,0,3} the totals are 2,2,5; draws
     * 1 and 2 give index 0, draws 3 to 5 give index 2, and index 1 is never chosen. The sum must
     * be positive, since Random.nextInt needs a positive bound.
     */
    private static int pickIndex(int[] weight) {
        int[][] table = new int[weight.length][2];
        int total = 0;
        for (int i = 0; i < weight.length; i += 1) {
            total += weight[i];
            table[i][0] = i;
            table[i][1] = total;
        }
        // The +1 shifts the draw to 1..total so it compares against inclusive running totals; a
        // zero weight repeats the previous total and is passed over because an earlier index
        // already matched.
        int randTotal = new Random().nextInt(total) + 1;
        for (int i = 0; i < table.length; i += 1) {
            if (randTotal <= table[i][1]) {
                return table[i][0];
            }
        }
        // With non-negative weights the draw never exceeds the last total, so this line is not
        // reached.
        return table[0][0];
    }

    /**
     * Picks one config at random with chance proportional to its proportion, using the same
     * running-total draw as pickIndex written inline. A null list returns null.
     */
    private static AdConfig pickWeightedAd(List<AdConfig> adList) {
        if (adList == null) {
            return null;
        }
        int[] weight = new int[adList.size()];
        for (int i = 0; i < adList.size(); i += 1) {
            // Non-positive proportions stay at 0, so those configs are never drawn but keep their
            // positions, which keeps weight indexes aligned with adList.
            if (adList.get(i).proportion > 0) {
                weight[i] = adList.get(i).proportion;
            }
        }
        // The weight array has one entry per list element, so this holds only for an empty list.
        if (weight.length == 0) {
            return null;
        }
        int[][] table = new int[weight.length][2];
        int total = 0;
        for (int i = 0; i < weight.length; i += 1) {
            total += weight[i];
            table[i][0] = i;
            table[i][1] = total;
        }
        // At least one proportion must be positive for nextInt's bound. With proportions {1,3} the
        // totals are 1,4; a draw of 1 gives the first config and draws 2 to 4 the second, a 1-in-4
        // versus 3-in-4 split.
        int randTotal = new Random().nextInt(total) + 1;
        int index = 0;
        // Scans until a running total covers the draw; running off the end falls back to index 0.
        while (true) {
            if (index < table.length) {
                if (randTotal <= table[index][1]) {
                    index = table[index][0];
                    break;
                }
                index += 1;
            } else {
                index = table[0][0];
                break;
            }
        }
        return adList.get(index);
    }

    // Maps each "platform&position" key to the next differing config in sorted order, wrapping to the first.
    private Map<String, AdConfig> buildBannerOrders(String tag) {
        List<AdConfig> configList = null;
        // Banner orders are built from type 0 configs.
        AdConfigMap configMap = getConfig(0);
        if (configMap != null) {
            configList = configMap.getConfigs(tag);
        }
        // No configs for the tag gives null, which getBannerOrder stores so the tag is not built
        // again.
        if (configList == null || configList.size() == 0) {
            return null;
        }
        // This sorts the list returned by getConfigs in place. Equal orderIndex values keep their
        // list order.
        Collections.sort(configList, new BannerOrderComparator(this));
        int len = configList.size();
        Map<String, AdConfig> orders = new HashMap();
        int i = 0;
        // Example sorted list A1, A2, B, C where A1 and A2 share the key "p&x": at A1 the next
        // item has the same key and is skipped, A2 maps "p&x" to B, B maps to C, and C, being
        // last, wraps to A1. A one-config list maps its key to itself.
        while (i < len) {
            AdConfig current = configList.get(i);
            String key = current.adPlatform + "&" + current.positionCode;
            AdConfig next;
            i += 1;
            if (i == len) {
                // The last element always wraps to the first, even when the first shares its key.
                next = configList.get(0);
            } else {
                next = configList.get(i);
                // Skipping a same-key neighbour means each run of equal keys is mapped by its last
                // member; if one key appears in two separate runs, the later put replaces the
                // earlier.
                if (key.equals(next.adPlatform + "&" + next.positionCode)) {
                    continue;
                }
            }
            orders.put(key, next);
        }
        return orders;
    }

    /**
     * Same successor map as buildBannerOrders, built from type 2 configs.
     */
    private Map<String, AdConfig> buildInterstitialOrders(String tag) {
        List<AdConfig> configList = null;
        AdConfigMap configMap = getConfig(2);
        if (configMap != null) {
            configList = configMap.getConfigs(tag);
        }
        if (configList == null || configList.size() == 0) {
            return null;
        }
        Collections.sort(configList, new InterstitialOrderComparator(this));
        int len = configList.size();
        Map<String, AdConfig> orders = new HashMap();
        int i = 0;
        while (i < len) {
            AdConfig current = configList.get(i);
            String key = current.adPlatform + "&" + current.positionCode;
            AdConfig next;
            i += 1;
            if (i == len) {
                next = configList.get(0);
            } else {
                next = configList.get(i);
                if (key.equals(next.adPlatform + "&" + next.positionCode)) {
                    continue;
                }
            }
            orders.put(key, next);
        }
        return orders;
    }

    /**
     * Same successor map, built from type 3 configs.
     */
    private Map<String, AdConfig> buildRewardOrders(String tag) {
        List<AdConfig> configList = null;
        AdConfigMap configMap = getConfig(3);
        if (configMap != null) {
            configList = configMap.getConfigs(tag);
        }
        if (configList == null || configList.size() == 0) {
            return null;
        }
        Collections.sort(configList, new RewardOrderComparator(this));
        int len = configList.size();
        Map<String, AdConfig> orders = new HashMap();
        int i = 0;
        while (i < len) {
            AdConfig current = configList.get(i);
            String key = current.adPlatform + "&" + current.positionCode;
            AdConfig next;
            i += 1;
            if (i == len) {
                next = configList.get(0);
            } else {
                next = configList.get(i);
                if (key.equals(next.adPlatform + "&" + next.positionCode)) {
                    continue;
                }
            }
            orders.put(key, next);
        }
        return orders;
    }

    /**
     * Uses the same type 3 configs and ordering as buildRewardOrders, with the result kept in its
     * own cache.
     */
    private Map<String, AdConfig> buildRewardNativeOrders(String tag) {
        List<AdConfig> configList = null;
        AdConfigMap configMap = getConfig(3);
        if (configMap != null) {
            configList = configMap.getConfigs(tag);
        }
        if (configList == null || configList.size() == 0) {
            return null;
        }
        Collections.sort(configList, new RewardNativeOrderComparator(this));
        int len = configList.size();
        Map<String, AdConfig> orders = new HashMap();
        int i = 0;
        while (i < len) {
            AdConfig current = configList.get(i);
            String key = current.adPlatform + "&" + current.positionCode;
            AdConfig next;
            i += 1;
            if (i == len) {
                next = configList.get(0);
            } else {
                next = configList.get(i);
                if (key.equals(next.adPlatform + "&" + next.positionCode)) {
                    continue;
                }
            }
            orders.put(key, next);
        }
        return orders;
    }

    // Picks a config by slot: each config fills as many consecutive slots as its proportion.
    private AdConfig selectReward(int i, String tag) {
        List<AdConfig> adList = new ArrayList();
        AdConfigMap configMap = getConfig(3);
        if (configMap != null) {
            adList = configMap.getConfigs(tag);
        }
        // Every proportion is summed, so negative values lower the total although they get no slot
        // below; with only non-negative values the total equals the number of slots laid out.
        int totalWeight = 0;
        if (adList != null) {
            for (AdConfig ad : adList) {
                totalWeight += ad.proportion;
            }
        }
        // A null list from getConfigs also ends here with a total of 0, so the code below never
        // sorts a null list.
        if (totalWeight == 0) {
            LogUtil.error("ad", "reward\u672a\u627e\u5230\u4efb\u4f55\u914d\u7f6e[" + tag + "]", new Exception(""));
            return null;
        }
        // Maps the counter into 1..totalWeight: with a total of 5, i of 7 gives slot 2 and i of 10
        // gives 0, which becomes 5. A negative i leaves a negative remainder that matches no slot,
        // so the pool is rebuilt and null returned.
        int index = i % totalWeight;
        if (index == 0) {
            index = totalWeight;
        }
        // The pool is reused while it was built for this tag and holds the slot.
        if (this.rewardWeights.size() <= 0 || !tag.equals(this.rewardWeightsTag) || !this.rewardWeights.containsKey(Integer.valueOf(index))) {
            this.rewardWeights.clear();
            this.rewardWeightsTag = tag;
            // Sorts the list from getConfigs in place, so configs take slots in orderIndex order.
            Collections.sort(adList, new RewardWeightComparator(this));
            for (int idx = 0; idx < adList.size(); idx += 1) {
                AdConfig adConfig = adList.get(idx);
                if (adConfig != null && adConfig.proportion > 0) {
                    // Each config's slots start right after those already placed: proportions A=2
                    // then B=3 give slots 1-2 to A and 3-5 to B, so slot 4 returns B.
                    int rewardWeightsCount = this.rewardWeights.size();
                    for (int propIdx = 1; propIdx <= adConfig.proportion; propIdx += 1) {
                        this.rewardWeights.put(Integer.valueOf(rewardWeightsCount + propIdx), adConfig);
                    }
                }
            }
            LogUtil.debug("ad", "reward platform weight:" + this.rewardWeights);
            // A freshly built pool still lacking the slot means the slot lies beyond the sum of
            // positive proportions.
            if (this.rewardWeights.isEmpty() || !this.rewardWeights.containsKey(Integer.valueOf(index))) {
                LogUtil.error("ad", "reward\u672a\u627e\u5230\u4efb\u4f55\u914d\u7f6e[" + tag + "]", new Exception(tag));
                return null;
            }
        }
        return this.rewardWeights.get(Integer.valueOf(index));
    }

    /**
     * Successor map over type 1 configs, built as in buildBannerOrders.
     */
    private Map<String, AdConfig> buildSplashOrders(String tag) {
        List<AdConfig> configList = null;
        AdConfigMap configMap = getConfig(1);
        if (configMap != null) {
            configList = configMap.getConfigs(tag);
        }
        if (configList == null || configList.size() == 0) {
            return null;
        }
        Collections.sort(configList, new SplashOrderComparator(this));
        int len = configList.size();
        Map<String, AdConfig> orders = new HashMap();
        int i = 0;
        while (i < len) {
            AdConfig current = configList.get(i);
            String key = current.adPlatform + "&" + current.positionCode;
            AdConfig next;
            i += 1;
            if (i == len) {
                next = configList.get(0);
            } else {
                next = configList.get(i);
                if (key.equals(next.adPlatform + "&" + next.positionCode)) {
                    continue;
                }
            }
            orders.put(key, next);
        }
        return orders;
    }

    /**
     * Same slot scheme as selectReward, over type 4 configs and the nativeCustomWeights pool.
     */
    private AdConfig selectNativeCustom(int i, String tag) {
        List<AdConfig> adList = new ArrayList();
        AdConfigMap configMap = getConfig(4);
        if (configMap != null) {
            adList = configMap.getConfigs(tag);
        }
        int totalWeight = 0;
        if (adList != null) {
            for (AdConfig ad : adList) {
                totalWeight += ad.proportion;
            }
        }
        if (totalWeight == 0) {
            LogUtil.error("ad", "nativeCustom\u672a\u627e\u5230\u4efb\u4f55\u914d\u7f6e[" + tag + "]", new Exception(""));
            return null;
        }
        int index = i % totalWeight;
        if (index == 0) {
            index = totalWeight;
        }
        // The pool is rebuilt when another tag asks or the slot is missing.
        if (this.nativeCustomWeights.size() <= 0 || !tag.equals(this.nativeCustomWeightsTag) || !this.nativeCustomWeights.containsKey(Integer.valueOf(index))) {
            this.nativeCustomWeights.clear();
            this.nativeCustomWeightsTag = tag;
            Collections.sort(adList, new NativeCustomWeightComparator(this));
            for (int idx = 0; idx < adList.size(); idx += 1) {
                AdConfig adConfig = adList.get(idx);
                if (adConfig != null && adConfig.proportion > 0) {
                    // Slot keys continue from the current pool size, so they run without gaps from
                    // 1 to the sum of positive proportions.
                    int poolSize = this.nativeCustomWeights.size();
                    for (int propIdx = 1; propIdx <= adConfig.proportion; propIdx += 1) {
                        this.nativeCustomWeights.put(Integer.valueOf(poolSize + propIdx), adConfig);
                    }
                }
            }
            LogUtil.debug("ad", "native custom platform weight:" + this.nativeCustomWeights);
            if (this.nativeCustomWeights.isEmpty() || !this.nativeCustomWeights.containsKey(Integer.valueOf(index))) {
                LogUtil.error("ad", "nativeCustom\u672a\u627e\u5230\u4efb\u4f55\u914d\u7f6e[" + tag + "]", new Exception(tag));
                return null;
            }
        }
        return this.nativeCustomWeights.get(Integer.valueOf(index));
    }

    /**
     * Successor map over type 4 configs, built as in buildBannerOrders.
     */
    private Map<String, AdConfig> buildNativeCustomOrders(String tag) {
        List<AdConfig> configList = null;
        AdConfigMap configMap = getConfig(4);
        if (configMap != null) {
            configList = configMap.getConfigs(tag);
        }
        if (configList == null || configList.size() == 0) {
            return null;
        }
        Collections.sort(configList, new NativeCustomOrderComparator(this));
        int len = configList.size();
        Map<String, AdConfig> orders = new HashMap();
        int i = 0;
        while (i < len) {
            AdConfig current = configList.get(i);
            String key = current.adPlatform + "&" + current.positionCode;
            AdConfig next;
            i += 1;
            if (i == len) {
                next = configList.get(0);
            } else {
                next = configList.get(i);
                if (key.equals(next.adPlatform + "&" + next.positionCode)) {
                    continue;
                }
            }
            orders.put(key, next);
        }
        return orders;
    }

    /**
     * Slot selection over type 0 configs: consecutive values of i step through the slots, so over
     * totalWeight consecutive calls each config is returned as many times as its proportion when
     * none is negative.
     */
    public final synchronized AdConfig selectBanner(int i, String tag) {
        List<AdConfig> adList = new ArrayList();
        AdConfigMap configMap = getConfig(0);
        if (configMap != null) {
            adList = configMap.getConfigs(tag);
        }
        int totalWeight = 0;
        if (adList != null) {
            for (AdConfig ad : adList) {
                totalWeight += ad.proportion;
            }
        }
        if (totalWeight == 0) {
            LogUtil.error("ad", "banner\u672a\u627e\u5230\u4efb\u4f55\u914d\u7f6e[" + tag + "]", new Exception(""));
            return null;
        }
        int index = i % totalWeight;
        if (index == 0) {
            index = totalWeight;
        }
        // The cache answers only for the tag it was built for.
        if (!this.bannerWeights.isEmpty() && tag.equals(this.bannerWeightsTag) && this.bannerWeights.containsKey(Integer.valueOf(index))) {
            return this.bannerWeights.get(Integer.valueOf(index));
        }
        // Clearing and retagging before the rebuild keeps one pool from mixing configs of two
        // tags.
        this.bannerWeights.clear();
        this.bannerWeightsTag = tag;
        // Configs with equal orderIndex keep their list order.
        Collections.sort(adList, new Comparator() {
            private int comparePriority(AdConfig a, AdConfig b) {
                if (a.orderIndex > b.orderIndex) {
                    return 1;
                }
                return a.orderIndex < b.orderIndex ? -1 : 0;
            }

            @Override
            public final int compare(Object o1, Object o2) {
                return comparePriority((AdConfig) o1, (AdConfig) o2);
            }
        });
        for (int idx = 0; idx < adList.size(); idx += 1) {
            AdConfig adConfig = adList.get(idx);
            if (adConfig != null && adConfig.proportion > 0) {
                // Slots for this config follow those already placed, numbered from one past the
                // current pool size.
                int bannerWeightsCount = this.bannerWeights.size();
                for (int propIdx = 1; propIdx <= adConfig.proportion; propIdx += 1) {
                    this.bannerWeights.put(Integer.valueOf(bannerWeightsCount + propIdx), adConfig);
                }
            }
        }
        LogUtil.debug("ad", "banner platform weight:" + this.bannerWeights);
        // Fails only when the slot lies beyond the sum of positive proportions.
        if (!this.bannerWeights.isEmpty() && this.bannerWeights.containsKey(Integer.valueOf(index))) {
            return this.bannerWeights.get(Integer.valueOf(index));
        }
        LogUtil.error("ad", "banner\u672a\u627e\u5230\u4efb\u4f55\u914d\u7f6e[" + tag + "]", new Exception(tag));
        return null;
    }

    /**
     * Returns the config that follows adConfig in orderIndex order for this tag, building the map
     * on the tag's first request. adConfig must be non-null; null comes back when the tag has no
     * configs or adConfig's key is not in the map.
     */
    public final synchronized AdConfig getBannerOrder(String tag, AdConfig adConfig) {
        // containsKey already covers the empty case; a tag stored with a null map keeps
        // containsKey true, so no rebuild is attempted.
        if (this.bannerOrders.size() == 0 || !this.bannerOrders.containsKey(tag)) {
            this.bannerOrders.put(tag, buildBannerOrders(tag));
        }
        Map<String, AdConfig> platformOrders = this.bannerOrders.get(tag);
        LogUtil.debug("ad", "banner platform orders:" + platformOrders);
        if (platformOrders == null || platformOrders.isEmpty()) {
            return null;
        }
        // The lookup goes by "platform&position" rather than identity, so any config with the same
        // platform and position finds the same successor.
        return platformOrders.get(adConfig.adPlatform + "&" + adConfig.positionCode);
    }

    /**
     * Returns null for a type that was absent, unreadable or had no configs.
     */
    public final AdConfigMap getConfig(int adType) {
        return this.configsByType.get(Integer.valueOf(adType));
    }

    /**
     * True when the constructor kept no ad type at all.
     */
    public final boolean isEmpty() {
        return this.configsByType.isEmpty();
    }

    /**
     * Same slot scheme as selectBanner over type 2 configs, with its own pool and tag.
     */
    public final synchronized AdConfig selectInterstitial(int i, String tag) {
        List<AdConfig> adList = new ArrayList();
        AdConfigMap configMap = getConfig(2);
        if (configMap != null) {
            adList = configMap.getConfigs(tag);
        }
        int totalWeight = 0;
        if (adList != null) {
            for (AdConfig ad : adList) {
                totalWeight += ad.proportion;
            }
        }
        if (totalWeight == 0) {
            LogUtil.error("ad", "interstitial\u672a\u627e\u5230\u4efb\u4f55\u914d\u7f6e[" + tag + "]", new Exception(""));
            return null;
        }
        int index = i % totalWeight;
        if (index == 0) {
            index = totalWeight;
        }
        if (!this.interstitialWeights.isEmpty() && tag.equals(this.interstitialWeightsTag) && this.interstitialWeights.containsKey(Integer.valueOf(index))) {
            return this.interstitialWeights.get(Integer.valueOf(index));
        }
        this.interstitialWeights.clear();
        this.interstitialWeightsTag = tag;
        Collections.sort(adList, new Comparator() {
            private int comparePriority(AdConfig a, AdConfig b) {
                if (a.orderIndex > b.orderIndex) {
                    return 1;
                }
                return a.orderIndex < b.orderIndex ? -1 : 0;
            }

            @Override
            public final int compare(Object o1, Object o2) {
                return comparePriority((AdConfig) o1, (AdConfig) o2);
            }
        });
        for (int idx = 0; idx < adList.size(); idx += 1) {
            AdConfig adConfig = adList.get(idx);
            if (adConfig != null && adConfig.proportion > 0) {
                int interstitialWeightsCount = this.interstitialWeights.size();
                for (int propIdx = 1; propIdx <= adConfig.proportion; propIdx += 1) {
                    this.interstitialWeights.put(Integer.valueOf(interstitialWeightsCount + propIdx), adConfig);
                }
            }
        }
        LogUtil.debug("ad", "interstitial platform weight:" + this.interstitialWeights);
        if (!this.interstitialWeights.isEmpty() && this.interstitialWeights.containsKey(Integer.valueOf(index))) {
            return this.interstitialWeights.get(Integer.valueOf(index));
        }
        LogUtil.error("ad", "interstitial\u672a\u627e\u5230\u4efb\u4f55\u914d\u7f6e[" + tag + "]", new Exception(tag));
        return null;
    }

    /**
     * Successor lookup as in getBannerOrder, over the type 2 order map.
     */
    public final synchronized AdConfig getInterstitialOrder(String tag, AdConfig adConfig) {
        if (this.interstitialOrders.size() == 0 || !this.interstitialOrders.containsKey(tag)) {
            this.interstitialOrders.put(tag, buildInterstitialOrders(tag));
        }
        Map<String, AdConfig> platformOrders = this.interstitialOrders.get(tag);
        LogUtil.debug("ad", "interstital platform orders:" + platformOrders);
        if (platformOrders == null || platformOrders.isEmpty()) {
            return null;
        }
        return platformOrders.get(adConfig.adPlatform + "&" + adConfig.positionCode);
    }

    /**
     * Slot selection over type 3 configs, the same type as selectReward, but with its own pool.
     */
    public final synchronized AdConfig selectRewardNative(int i, String tag) {
        List<AdConfig> adList = new ArrayList();
        AdConfigMap configMap = getConfig(3);
        if (configMap != null) {
            adList = configMap.getConfigs(tag);
        }
        int totalWeight = 0;
        if (adList != null) {
            for (AdConfig ad : adList) {
                totalWeight += ad.proportion;
            }
        }
        if (totalWeight == 0) {
            LogUtil.error("ad", "rewardNative\u672a\u627e\u5230\u4efb\u4f55\u914d\u7f6e[" + tag + "]", new Exception(""));
            return null;
        }
        int index = i % totalWeight;
        if (index == 0) {
            index = totalWeight;
        }
        // Same reuse test as selectReward, but kept separately, so the two methods called with
        // different tags do not discard each other's pool.
        if (this.rewardNativeWeights.size() <= 0 || !tag.equals(this.rewardNativeWeightsTag) || !this.rewardNativeWeights.containsKey(Integer.valueOf(index))) {
            this.rewardNativeWeights.clear();
            this.rewardNativeWeightsTag = tag;
            Collections.sort(adList, new Comparator() {
                private int comparePriority(AdConfig a, AdConfig b) {
                    if (a.orderIndex > b.orderIndex) {
                        return 1;
                    }
                    return a.orderIndex < b.orderIndex ? -1 : 0;
                }

                @Override
                public final int compare(Object o1, Object o2) {
                    return comparePriority((AdConfig) o1, (AdConfig) o2);
                }
            });
            for (int idx = 0; idx < adList.size(); idx += 1) {
                AdConfig adConfig = adList.get(idx);
                if (adConfig != null && adConfig.proportion > 0) {
                    int rewardNativeWeightsCount = this.rewardNativeWeights.size();
                    for (int propIdx = 1; propIdx <= adConfig.proportion; propIdx += 1) {
                        this.rewardNativeWeights.put(Integer.valueOf(rewardNativeWeightsCount + propIdx), adConfig);
                    }
                }
            }
            LogUtil.debug("ad", "rewardnative platform weight:" + this.rewardNativeWeights);
            if (this.rewardNativeWeights.isEmpty() || !this.rewardNativeWeights.containsKey(Integer.valueOf(index))) {
                LogUtil.error("ad", "rewardNative\u672a\u627e\u5230\u4efb\u4f55\u914d\u7f6e[" + tag + "]", new Exception(tag));
                return null;
            }
        }
        return this.rewardNativeWeights.get(Integer.valueOf(index));
    }

    /**
     * Successor lookup as in getBannerOrder, over the type 3 map cached in rewardOrders.
     */
    public final synchronized AdConfig getRewardOrder(String tag, AdConfig adConfig) {
        if (this.rewardOrders.size() == 0 || !this.rewardOrders.containsKey(tag)) {
            this.rewardOrders.put(tag, buildRewardOrders(tag));
        }
        Map<String, AdConfig> platformOrders = this.rewardOrders.get(tag);
        LogUtil.debug("ad", "reward platform orders:" + platformOrders);
        if (platformOrders == null || platformOrders.isEmpty()) {
            return null;
        }
        return platformOrders.get(adConfig.adPlatform + "&" + adConfig.positionCode);
    }

    /**
     * Same slot scheme as selectBanner over type 1 configs, with its own pool and tag.
     */
    public final synchronized AdConfig selectSplash(int i, String tag) {
        List<AdConfig> adList = new ArrayList();
        AdConfigMap configMap = getConfig(1);
        if (configMap != null) {
            adList = configMap.getConfigs(tag);
        }
        int totalWeight = 0;
        if (adList != null) {
            for (AdConfig ad : adList) {
                totalWeight += ad.proportion;
            }
        }
        if (totalWeight == 0) {
            LogUtil.error("ad", "splash\u672a\u627e\u5230\u4efb\u4f55\u914d\u7f6e[" + tag + "]", new Exception(""));
            return null;
        }
        int index = i % totalWeight;
        if (index == 0) {
            index = totalWeight;
        }
        if (this.splashWeights.size() > 0 && tag.equals(this.splashWeightsTag) && this.splashWeights.containsKey(Integer.valueOf(index))) {
            return this.splashWeights.get(Integer.valueOf(index));
        }
        this.splashWeights.clear();
        this.splashWeightsTag = tag;
        Collections.sort(adList, new Comparator() {
            private int comparePriority(AdConfig a, AdConfig b) {
                if (a.orderIndex > b.orderIndex) {
                    return 1;
                }
                return a.orderIndex < b.orderIndex ? -1 : 0;
            }

            @Override
            public final int compare(Object o1, Object o2) {
                return comparePriority((AdConfig) o1, (AdConfig) o2);
            }
        });
        for (int idx = 0; idx < adList.size(); idx += 1) {
            AdConfig adConfig = adList.get(idx);
            if (adConfig != null && adConfig.proportion > 0) {
                int splashWeightsCount = this.splashWeights.size();
                for (int propIdx = 1; propIdx <= adConfig.proportion; propIdx += 1) {
                    this.splashWeights.put(Integer.valueOf(splashWeightsCount + propIdx), adConfig);
                }
            }
        }
        LogUtil.debug("ad", "splash platform weight:" + this.splashWeights);
        if (!this.splashWeights.isEmpty() && this.splashWeights.containsKey(Integer.valueOf(index))) {
            return this.splashWeights.get(Integer.valueOf(index));
        }
        LogUtil.error("ad", "splash\u672a\u627e\u5230\u4efb\u4f55\u914d\u7f6e[" + tag + "]", new Exception(tag));
        return null;
    }

    /**
     * Successor lookup over type 3 configs, cached apart from getRewardOrder in
     * rewardNativeOrders.
     */
    public final synchronized AdConfig getRewardNativeOrder(String tag, AdConfig adConfig) {
        if (this.rewardNativeOrders.size() == 0 || !this.rewardNativeOrders.containsKey(tag)) {
            this.rewardNativeOrders.put(tag, buildRewardNativeOrders(tag));
        }
        Map<String, AdConfig> platformOrders = this.rewardNativeOrders.get(tag);
        LogUtil.debug("ad", "rewardnative platform orders:" + platformOrders);
        if (platformOrders == null || platformOrders.isEmpty()) {
            return null;
        }
        return platformOrders.get(adConfig.adPlatform + "&" + adConfig.positionCode);
    }

    /**
     * Successor lookup as in getBannerOrder, over the type 1 order map.
     */
    public final synchronized AdConfig getSplashOrder(String tag, AdConfig adConfig) {
        if (this.splashOrders.size() == 0 || !this.splashOrders.containsKey(tag)) {
            this.splashOrders.put(tag, buildSplashOrders(tag));
        }
        Map<String, AdConfig> platformOrders = this.splashOrders.get(tag);
        LogUtil.debug("ad", "splash platform orders:" + platformOrders);
        if (platformOrders == null || platformOrders.isEmpty()) {
            return null;
        }
        return platformOrders.get(adConfig.adPlatform + "&" + adConfig.positionCode);
    }

    /**
     * Successor lookup as in getBannerOrder, over the type 4 order map; a tag with no type 4
     * configs keeps returning null.
     */
    public final synchronized AdConfig getNativeCustomOrder(String tag, AdConfig adConfig) {
        if (this.nativeCustomOrders.size() == 0 || !this.nativeCustomOrders.containsKey(tag)) {
            this.nativeCustomOrders.put(tag, buildNativeCustomOrders(tag));
        }
        Map<String, AdConfig> platformOrders = this.nativeCustomOrders.get(tag);
        LogUtil.debug("ad", "native custom platform orders:" + platformOrders);
        if (platformOrders == null || platformOrders.isEmpty()) {
            return null;
        }
        return platformOrders.get(adConfig.adPlatform + "&" + adConfig.positionCode);
    }
}
