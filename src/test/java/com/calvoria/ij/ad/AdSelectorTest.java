package com.calvoria.ij.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdSelectorTest {
  // banner "main": GDT a (order 1, weight 2), TT b (order 2, weight 1), FAD c (order 3, weight 0)
  static final String CONFIG = "[{\"AdType\":0,\"Data\":{\"main\":["
      + "{\"AdPlatform\":2,\"PositionCode\":\"b\",\"OrderIndex\":2,\"Proportion\":1,\"AppID1\":\"tt1\"},"
      + "{\"AdPlatform\":1,\"PositionCode\":\"a\",\"OrderIndex\":1,\"Proportion\":2,\"AppID\":\"gdt1\",\"AppID1\":\"x\"},"
      + "{\"AdPlatform\":4,\"PositionCode\":\"c\",\"OrderIndex\":3,\"Proportion\":0,\"AppID4\":\"fad1\"}],"
      + "\"none\":[]}},"
      + "{\"AdType\":2},{\"AdType\":-1,\"Data\":{\"main\":[{\"PositionCode\":\"z\"}]}},{\"AdType\":1,\"Data\":{}}]";

  @Test
  public void selectsBySlotInOrderOfIndex() throws Exception {
    // Entries are ranked by OrderIndex, not by their place in the JSON: b is listed before a.
    AdSelector selector = new AdSelector(new JSONArray(CONFIG));
    // slots 1 and 2 belong to a, slot 3 to b; the slot count wraps
    assertEquals("a", selector.selectBanner(1, "main").positionCode);
    assertEquals("a", selector.selectBanner(2, "main").positionCode);
    assertEquals("b", selector.selectBanner(3, "main").positionCode);
    // The weights add up to 2 + 1 + 0 = 3, so slot 4 counts as 1 and slot 6 as 3. c, with weight
    // 0, is never chosen.
    assertEquals("a", selector.selectBanner(4, "main").positionCode);
    assertEquals("b", selector.selectBanner(6, "main").positionCode);
    assertNull(selector.selectBanner(1, "other"));
    // Neither AdType 1 nor AdType 2 in CONFIG has a "main" list, so there is no interstitial.
    assertNull(selector.selectInterstitial(1, "main"));
  }

  @Test
  public void eachTargetAnswersFromItsOwnPositions() throws Exception {
    JSONArray config = new JSONArray();
    for (int type = 0; type < 4; type++) {
      config.put(new org.json.JSONObject("{\"AdType\":" + type + ",\"Data\":{"
          + "\"home\":[{\"AdPlatform\":1,\"PositionCode\":\"1001\",\"Proportion\":1}],"
          + "\"level\":[{\"AdPlatform\":2,\"PositionCode\":\"2002\",\"Proportion\":1}]}}"));
    }
    AdSelector selector = new AdSelector(config);
    // A second round shows that earlier selections do not change the answer.
    for (int round = 0; round < 2; round++) {
      assertEquals("1001", selector.selectBanner(1, "home").positionCode);
      assertEquals("2002", selector.selectBanner(1, "level").positionCode);
      assertEquals("1001", selector.selectSplash(1, "home").positionCode);
      assertEquals("2002", selector.selectSplash(1, "level").positionCode);
      assertEquals("1001", selector.selectInterstitial(1, "home").positionCode);
      assertEquals("2002", selector.selectInterstitial(1, "level").positionCode);
      assertEquals("1001", selector.selectRewardNative(1, "home").positionCode);
      assertEquals("2002", selector.selectRewardNative(1, "level").positionCode);
    }
    assertNull(selector.selectBanner(1, "shop"));
  }

  @Test
  public void successorChainWrapsAround() throws Exception {
    AdSelector selector = new AdSelector(new JSONArray(CONFIG));
    AdConfig a = selector.selectBanner(1, "main");
    // The successor follows OrderIndex and includes c despite its weight of 0. After the last
    // entry it wraps to the first.
    AdConfig b = selector.getBannerOrder("main", a);
    assertEquals("b", b.positionCode);
    AdConfig c = selector.getBannerOrder("main", b);
    assertEquals("c", c.positionCode);
    assertEquals("a", selector.getBannerOrder("main", c).positionCode);
    assertNull(selector.getBannerOrder("other", a));
  }

  @Test
  public void readsTheAppIdOfItsNetwork() throws Exception {
    AdSelector selector = new AdSelector(new JSONArray(CONFIG));
    AdConfig a = selector.selectBanner(1, "main");
    // GDT reads AppID, not the AppID1 also on a. Platform 3 has no key of its own, so its id is
    // empty.
    assertEquals("gdt1", a.appId);
    assertEquals("tt1", selector.getBannerOrder("main", a).appId);
    assertEquals("fad1", selector.getBannerOrder("main", selector.getBannerOrder("main", a)).appId);
    assertEquals("", new AdConfig(new org.json.JSONObject("{\"AdPlatform\":3,\"AppID\":\"q\"}")).appId);
  }

  @Test
  public void skipsEntriesWithoutTypeDataOrConfigs() throws Exception {
    AdSelector selector = new AdSelector(new JSONArray(CONFIG));
    // Type 2 has no Data, type -1 is skipped even with Data, and type 1 has an empty Data. An
    // empty list counts as none.
    assertNull(selector.getConfig(2));
    assertNull(selector.getConfig(-1));
    assertNull(selector.getConfig(1));
    assertNull(selector.getConfig(0).getConfigs("none"));
    assertEquals(3, selector.getConfig(0).getConfigs("main").size());
    assertTrue(new AdSelector(new JSONArray("[{\"AdType\":3}]")).isEmpty());
  }
}
