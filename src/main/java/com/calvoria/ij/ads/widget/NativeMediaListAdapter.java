/*
 * Backs a ListView that mixes caller-supplied rows with native ad objects placed at chosen
 * positions. A subclass supplies the rows through replaceItems and renders them in
 * createOtherView; setAds then splices the ads into that same list, and getItemViewType tells the
 * two kinds apart by checking whether an element is a NativeMediaADData. Ad rows are rebuilt from
 * scratch on each getView, tagged with their list index so the shared close listener can drop
 * them, and reported as exposed. The ad map is shared by the scroll, pause, resume and destroy
 * helpers, and pauseVideos fills the list that resumeVideos later replays.
 */
package com.calvoria.ij.ads.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.calvoria.ij.util.LogUtil;
import com.calvoria.ij.util.ModeType;
import com.calvoria.ij.v.view.AdNative1Image2Text;
import com.calvoria.ij.v.view.AdNative2Image2Text;
import com.calvoria.ij.v.view.AdNative3Image;
import com.qq.e.ads.nativ.NativeMediaADData;
import com.qq.e.comm.constants.AdPatternType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class NativeMediaListAdapter extends BaseAdapter {
    private Context context;
    /**
     * Content rows and spliced-in ads share this one list, so its indices are the positions the
     * ListView sees.
     */
    private List items = new ArrayList();
    /**
     * Ads keyed by the index they were inserted at; kept after setAds for the scroll, pause and
     * destroy helpers, which compare these keys with visible positions.
     */
    private Map<Integer, NativeMediaADData> adsByPosition;
    /**
     * Video ads that pauseVideos stopped, replayed by resumeVideos; null until the first pause.
     */
    private List<NativeMediaADData> playingAds;
    /**
     * Set by setAds; decides whether ad close buttons are shown and wired to clickListener.
     */
    private boolean clickable;
    /**
     * Passed to bindAd when a loaded video ad is bound.
     */
    private boolean autoPlay;
    public NativeMediaListAdapter(Context context) {
        this.context = context;
    }
    /**
     * Renders every non-ad row; ad rows never reuse convertView, so it only matters here.
     */
    public abstract View createOtherView(int position, View convertView, ViewGroup parent);
    @Override
    public int getCount() {
        // A null list counts as empty instead of failing.
        if (this.items == null) {
            return 0;
        }
        return this.items.size();
    }
    @Override
    public Object getItem(int position) {
        if (this.items == null) {
            return null;
        }
        return this.items.get(position);
    }
    @Override
    public long getItemId(int position) {
        return position;
    }
    @Override
    public int getItemViewType(int position) {
        // Ads give MODE_TWO minus one and everything else MODE_ONE minus one; getView turns the
        // result back into a mode by indexing ModeType.getValues(), so the two must stay aligned,
        // and ListView needs each type to be below getViewTypeCount.
        return (this.items.get(position) instanceof NativeMediaADData ? ModeType.MODE_TWO : ModeType.MODE_ONE) - 1;
    }
    @Override
    public int getViewTypeCount() {
        // One view type per ModeType value; ListView sizes its recycling pools from this count.
        return ModeType.getValues().length;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Ad rows go to createAdView, which ignores convertView and builds a new view each time;
        // other rows go to the subclass.
        if (ModeType.getValues()[getItemViewType(position)] == ModeType.MODE_TWO) {
            return createAdView(position);
        }
        return createOtherView(position, convertView, parent);
    }
    /**
     * Attached to the whole ad view in createAdView, so a tap on the ad reaches that ad's
     * onClicked.
     */
    final class ListAdClickListener implements View.OnClickListener {
        private NativeMediaADData ad;
        private ListAdClickListener(NativeMediaADData ad) {
            this.ad = ad;
        }
        @Override
        public final void onClick(View v) {
            if (this.ad != null) {
                this.ad.onClicked(v);
            }
        }
    }
    // 将滚动事件传给可见的视频广告
    private void onScrollVideos(View view) {
        // Only a ListView has the visible-range getters used here; any other view is ignored.
        if (view != null && view instanceof ListView) {
            ListView lv = (ListView) view;
            int firstVisibleItemIndex = lv.getFirstVisiblePosition();
            int lastVisibleItemIndex = lv.getLastVisiblePosition();

            if (adsByPosition != null) {
                for (int position : adsByPosition.keySet()) {
                    NativeMediaADData ad = adsByPosition.get(position);
                    // Keys are compared with the visible range: with rows 4 to 9 on screen, an ad
                    // keyed 6 gets onScroll and one keyed 12 does not, and only if it is a video
                    // whose data has loaded.
                    if (position >= firstVisibleItemIndex && position <= lastVisibleItemIndex) {
                        if (ad != null && ad.isVideoAD() && ad.isVideoLoaded()) {
                            ad.onScroll(position, lv);
                        }
                    }
                }
            }
        }
    }
    public void replaceItems(List items) {
        // An old list is cleared before the reference is swapped, so any outside holder of that
        // list also sees it emptied; the same list given again is kept.
        if (this.items != items) {
            this.items.clear();
        }
        this.items = items;
    }
    // 添加进广告
    public void setAds(Map<Integer, NativeMediaADData> ads, boolean clickable) {
        // Stored before the empty check, so it applies even when no ads are added.
        this.clickable = clickable;
        // With no content rows the ads are neither inserted nor stored; only a refresh is sent,
        // and adsByPosition keeps any earlier map.
        if (this.items == null || this.items.size() == 0) {
            notifyDataSetChanged();
            return;
        }
        this.adsByPosition = ads;
        if (this.adsByPosition != null) {
            // Counting from 1 and bumping after each preload means at most three video ads are
            // preloaded here; the rest start loading when their row is built.
            int preCacheVideoCount = 1;
            for (int position : this.adsByPosition.keySet()) {
                // Bounds use the current size, which grows with each insert, and each insert
                // shifts later rows down by one; e.g. rows A,B,C,D,E with ads keyed 2 and 4 taken
                // in that order become A,B,X,C,Y,D,E. A key equal to the row count is skipped, so
                // an ad cannot be appended after the last row.
                if (position >= 0 && position < this.items.size() && this.adsByPosition.get(position) != null) {
                    this.items.add(position, this.adsByPosition.get(position));
                    if (this.adsByPosition.get(position).getAdPatternType() == AdPatternType.NATIVE_VIDEO && preCacheVideoCount <= 3) {
                        // 提前加载前 3 个广告的视频
                        this.adsByPosition.get(position).preLoadVideo();
                        preCacheVideoCount++;
                    }
                }
            }
            // Reached only with a non-null map; one full refresh covers every insert.
            notifyDataSetChanged();
        }
    }
    // 该位置是否有广告
    private boolean hasAd(int position) {
        // Looks up by map key, the index the ad was inserted at; true only when a map is set and
        // holds a non-null ad there.
        return this.adsByPosition != null && this.adsByPosition.get(position) != null;
    }
    // 生成视图
    private View createAdView(final int position) {
        View view = null;
        try {
            // The cast relies on getView routing only NativeMediaADData rows here; any other
            // element throws and is caught below.
            final NativeMediaADData ad = (NativeMediaADData) this.items.get(position);
            switch (ad.getAdPatternType()) {
                case AdPatternType.NATIVE_3IMAGE:
                    AdNative3Image three_image = new AdNative3Image(this.context);
                    three_image.setText(ad.getDesc());
                    three_image.setTitle(ad.getTitle());
                    three_image.setImages(ad.getImgList());
                    // The close button shows only when clickable; its tag is this row's index,
                    // read back by clickListener.
                    three_image.closeButton.setVisibility(this.clickable ? View.VISIBLE : View.GONE);
                    three_image.closeButton.setTag(position);
                    three_image.closeButton.setOnClickListener(this.clickable ? this.clickListener : null);
                    view = three_image;
                    break;
                case AdPatternType.NATIVE_2IMAGE_2TEXT:
                // Video ads share the two-image layout, starting with the big image shown and the
                // media view hidden.
                case AdPatternType.NATIVE_VIDEO:
                    AdNative2Image2Text image2_text = new AdNative2Image2Text(this.context);
                    image2_text.setTitle(ad.getTitle());
                    image2_text.setText(ad.getDesc());
                    image2_text.setMediaImage(ad.getImgUrl());
                    image2_text.setLogoImage(ad.getIconUrl());
                    image2_text.mediaView.setVisibility(View.GONE);
                    image2_text.bigImage.setVisibility(View.VISIBLE);
                    image2_text.closeButton.setVisibility(this.clickable ? View.VISIBLE : View.GONE);
                    image2_text.closeButton.setTag(position);
                    image2_text.closeButton.setOnClickListener(this.clickable ? this.clickListener : null);
                    view = image2_text;
                    break;
                case AdPatternType.NATIVE_1IMAGE_2TEXT:
                    AdNative1Image2Text image1_text = new AdNative1Image2Text(this.context);
                    image1_text.setLogoImage(ad.getIconUrl());
                    image1_text.setTitle(ad.getTitle());
                    image1_text.setText(ad.getDesc());
                    image1_text.closeButton.setVisibility(this.clickable ? View.VISIBLE : View.GONE);
                    image1_text.closeButton.setTag(position);
                    image1_text.closeButton.setOnClickListener(this.clickable ? this.clickListener : null);
                    view = image1_text;
                    break;
                // Unknown pattern types leave view null, which is logged below.
                default:
                    break;
            }
            if (view != null) {
                // Exposure is reported every time the row is rebuilt, since each getView makes a
                // new view.
                ad.onExposured(view);
                view.setOnClickListener(new ListAdClickListener(ad));
                // A video whose data has loaded is bound with the autoPlay flag; otherwise loading
                // starts so a later rebuild can bind it.
                if (ad.getAdPatternType() == AdPatternType.NATIVE_VIDEO) {
                    if (ad.isVideoLoaded()) {
                        ((AdNative2Image2Text) view).bindAd(ad, this.autoPlay);
                    } else {
                        ad.preLoadVideo(); // 预加载
                    }
                }
            } else {
                LogUtil.error("NativeMediaRecyclerAdapter", "生成视图失败", new Exception("不支持的类型:" + ad.getAdPatternType()));
            }
        } catch (Exception e) {
            LogUtil.error("NativeMediaRecyclerAdapter", "生成视图失败", e);
        }
        // Never returns null: a failed build yields an empty View so the ListView still gets a
        // row.
        return view != null ? view : new View(this.context);
    }

    // 恢复视频
    private void resumeVideos() {
        // Replays every ad the latest pauseVideos recorded; the list is not cleared afterwards.
        if (this.playingAds != null && this.playingAds.size() > 0) {
            for (NativeMediaADData ad : this.playingAds) {
                if (ad != null) {
                    ad.play();
                }
            }
        }
    }

    // 暂停正在播放的视频并记下它们
    private void pauseVideos() {
        if (this.adsByPosition != null) {
            Iterator iterator = this.adsByPosition.keySet().iterator();

            // Each pause starts a fresh list, so resumeVideos restarts only ads that were playing
            // at the latest pause.
            this.playingAds = new ArrayList();

            while (iterator.hasNext()) {
                int position = ((Integer) iterator.next()).intValue();
                NativeMediaADData ad = this.adsByPosition.get(position);
                // Only video ads that are currently playing are stopped and recorded.
                if (ad != null && ad.getAdPatternType() == AdPatternType.NATIVE_VIDEO && ad.isPlaying()) {
                    ad.stop();
                    this.playingAds.add(ad);
                }
            }
        }
    }

    private void removeItem(int position) {
        // Out-of-range indices are ignored.
        if (position >= 0 && position < this.items.size()) {
            this.items.remove(position);
            notifyDataSetChanged();
        }
    }
    private void destroyAds() {
        if (this.adsByPosition != null) {
            // Destroys every non-null ad in the map; the same objects remain in items.
            for (NativeMediaADData ad : this.adsByPosition.values()) {
                if (ad != null) {
                    ad.destroy();
                }
            }
        }
    }

    // 关闭按钮：移除其标记位置上的条目
    private View.OnClickListener clickListener =new View.OnClickListener() {
        @Override
        public final void onClick(View v) {
            // The tag is the row index stored when the ad view was built; a non-Integer tag throws
            // ClassCastException, which is caught and printed.
            if (v.getTag() != null) {
                try {
                    int position = ((Integer) v.getTag()).intValue();

                    // Checked against the current list; the full refresh rebuilds every ad row,
                    // which re-tags each close button with its new index.
                    if (position >= 0 && position < items.size()) {
                        items.remove(position);
                        notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };



    final class ListFrameHolder extends RecyclerView.ViewHolder {
        public FrameLayout frame;
        private ListFrameHolder(View view) {
            super(view);
            // The row view must be a FrameLayout, or this cast throws.
            this.frame = (FrameLayout) view;
        }
    }
}
