/*
 * Feeds a RecyclerView with caller rows from replaceItems, with native ads spliced in by setAds at
 * the keys of a position map. Each element's class decides its view type: ad types get a holder
 * around a bare FrameLayout, and each bind clears that frame and builds a fresh ad view inside it,
 * while other holders come from createOtherViewHolder and get nothing from this class's binding.
 * Close buttons carry their row index, and removals notify the removal and then rebind all rows so
 * those indices stay current. The ad map and the list of paused ads are shared by the scroll,
 * pause, resume and destroy helpers.
 */
package com.calvoria.ij.ads.widget;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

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

public abstract class NativeMediaRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    /**
     * Content rows and ad objects share this list, so its indices are adapter positions.
     */
    private List items = new ArrayList();
    /**
     * Ads keyed by insertion index, kept for the scroll, pause and destroy helpers.
     */
    private Map<Integer, NativeMediaADData> adsByPosition;
    /**
     * Filled by pauseVideos with the ads it stopped; replayed by resumeVideos.
     */
    private List<NativeMediaADData> playingAds;
    /**
     * Handed to bindAd for loaded video ads.
     */
    private boolean autoPlay;
    /**
     * Set by setAds; shows and wires the close buttons.
     */
    private boolean clickable;
    public NativeMediaRecyclerAdapter(Context context) {
        this.context = context;
    }
    public abstract void prepareAdsPlaceholder();

    /**
     * Called with no parent or view type, so one holder kind serves every non-ad row.
     */
    public abstract RecyclerView.ViewHolder createOtherViewHolder();
    @Override
    public int getItemCount() {
        if (this.items == null) {
            return 0;
        }
        return this.items.size();

    }
    @Override
    public int getItemViewType(int position) {
        // Ads give MODE_TWO minus one, others MODE_ONE minus one; onCreateViewHolder indexes
        // ModeType.getValues() with it to get the mode back.
        return (this.items.get(position) instanceof NativeMediaADData ? ModeType.MODE_TWO : ModeType.MODE_ONE) - 1;
    }
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        // Only ad holders are filled here; holders from createOtherViewHolder pass through
        // untouched.
        if (viewHolder instanceof RecyclerFrameHolder) {
            RecyclerFrameHolder holder = (RecyclerFrameHolder) viewHolder;
            try {
                // A recycled frame may still hold the previous ad's view, so it is emptied before
                // a new one is added.
                holder.frame.removeAllViews();
                // Built fresh on every bind; a non-ad element at this position throws on the cast
                // and is caught below.
                final NativeMediaADData ad = (NativeMediaADData) this.items.get(position);
                ViewGroup view = null;
                switch (ad.getAdPatternType()) {
                    case AdPatternType.NATIVE_3IMAGE:
                        AdNative3Image three_image = new AdNative3Image(this.context);
                        three_image.setText(ad.getDesc());
                        three_image.setTitle(ad.getTitle());
                        three_image.setImages(ad.getImgList());
                        three_image.closeButton.setVisibility(this.clickable ? View.VISIBLE : View.GONE);
                        // The index is captured at bind time; clickListener reads it back to
                        // remove this row.
                        three_image.closeButton.setTag(position);
                        three_image.closeButton.setOnClickListener(this.clickable ? clickListener : null);
                        view = three_image;
                        break;
                    case AdPatternType.NATIVE_2IMAGE_2TEXT:
                    // Video ads use the two-image layout, starting with the big image visible and
                    // the media view hidden.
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
                        image2_text.closeButton.setOnClickListener(this.clickable ? clickListener : null);
                        view = image2_text;
                        break;
                    case AdPatternType.NATIVE_1IMAGE_2TEXT:
                        AdNative1Image2Text image1_text = new AdNative1Image2Text(this.context);
                        image1_text.setLogoImage(ad.getIconUrl());
                        image1_text.setTitle(ad.getTitle());
                        image1_text.setText(ad.getDesc());
                        image1_text.closeButton.setVisibility(this.clickable ? View.VISIBLE : View.GONE);
                        image1_text.closeButton.setTag(position);
                        image1_text.closeButton.setOnClickListener(this.clickable ? clickListener : null);
                        view = image1_text;
                        break;
                }

                // A null view means the pattern type matched no case; the frame then stays empty
                // and the type is logged.
                if (view != null) {
                    holder.frame.addView(view);
                    // Exposure is reported on every bind, including the rebinds that follow
                    // removals.
                    ad.onExposured(view);
                    view.setOnClickListener(new RecyclerAdClickListener(ad));
                    if (ad.getAdPatternType() == AdPatternType.NATIVE_VIDEO) {
                        // A loaded video is bound with the autoPlay flag; otherwise loading starts
                        // so a later bind can attach it.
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
        }
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Maps the getItemViewType value back to a mode; the ad mode gets a frame holder.
        if (ModeType.getValues()[viewType] == ModeType.MODE_TWO) {
            // A bare FrameLayout with no layout params; ad views are added into it at bind time.
            return new RecyclerFrameHolder(new FrameLayout(this.context));
        }

        return createOtherViewHolder();
    }

    /**
     * Attached to the whole ad view so a tap on it reaches that ad's onClicked.
     */
    final class RecyclerAdClickListener implements View.OnClickListener {
        private NativeMediaADData ad;

        private RecyclerAdClickListener(NativeMediaADData ad) {
            this.ad = ad;
        }

        @Override
        public final void onClick(View v) {
            if (this.ad != null) {
                this.ad.onClicked(v);
            }
        }
    }
    // 将滚动事件传给视频广告
    private void onScrollVideos(View v) {
        // Anything but a RecyclerView, null included, is ignored.
        if (v != null && (v instanceof RecyclerView)) {
            RecyclerView rv = (RecyclerView) v;
            RecyclerView.LayoutManager layoutManager = rv.getLayoutManager();
            int firstVisibleItemIndex;
            int lastVisibleItemIndex;
            // A LinearLayoutManager reports its visible range, so only ads keyed inside it get
            // onScroll; with positions 3 to 7 visible, an ad keyed 5 is told and one keyed 9 is
            // not.
            if (layoutManager instanceof LinearLayoutManager) {
                LinearLayoutManager lManager = (LinearLayoutManager) layoutManager;
                firstVisibleItemIndex = lManager.findFirstVisibleItemPosition();
                lastVisibleItemIndex = lManager.findLastVisibleItemPosition();
                if (adsByPosition != null) {
                    for (int position : adsByPosition.keySet()) {
                        NativeMediaADData ad = adsByPosition.get(position);
                        if (position >= firstVisibleItemIndex && position <= lastVisibleItemIndex) {
                            if (ad != null && ad.isVideoAD() && ad.isVideoLoaded()) {
                                ad.onScroll(position, rv);
                            }
                        }
                    }
                }
                return;
            }
            // Any other or missing layout manager gives no range, so every loaded video ad in the
            // map is told.
            if (adsByPosition != null) {
                for (int position : adsByPosition.keySet()) {
                    NativeMediaADData ad = adsByPosition.get(position);
                    if (ad != null && ad.isVideoAD() && ad.isVideoLoaded()) {
                        ad.onScroll(position, rv);
                    }
                }
            }
        }
    }
    /**
     * Same build steps as onBindViewHolder for one frame holder, but returns early after logging
     * when the pattern type matches no case.
     */
    private void bindAdView(RecyclerFrameHolder holder, final int position) {
        try {
            // Cleared first so the frame never shows two ad views.
            holder.frame.removeAllViews();
            final NativeMediaADData ad = (NativeMediaADData) this.items.get(position);
            View view = null;
            switch (ad.getAdPatternType()) {
                case AdPatternType.NATIVE_3IMAGE:
                    AdNative3Image three_image = new AdNative3Image(this.context);
                    three_image.setText(ad.getDesc());
                    three_image.setTitle(ad.getTitle());
                    three_image.setImages(ad.getImgList());
                    three_image.closeButton.setVisibility(this.clickable ? View.VISIBLE : View.GONE);
                    three_image.closeButton.setTag(position);
                    three_image.closeButton.setOnClickListener(this.clickable ? clickListener : null);
                    view = three_image;
                    break;
                case AdPatternType.NATIVE_2IMAGE_2TEXT:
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
                    image2_text.closeButton.setOnClickListener(this.clickable ? clickListener : null);
                    view = image2_text;
                    break;
                case AdPatternType.NATIVE_1IMAGE_2TEXT:
                    AdNative1Image2Text image1_text = new AdNative1Image2Text(this.context);
                    image1_text.setLogoImage(ad.getIconUrl());
                    image1_text.setTitle(ad.getTitle());
                    image1_text.setText(ad.getDesc());
                    image1_text.closeButton.setVisibility(this.clickable ? View.VISIBLE : View.GONE);
                    image1_text.closeButton.setTag(position);
                    image1_text.closeButton.setOnClickListener(this.clickable ? clickListener : null);
                    view = image1_text;
                    break;
            }
            if (view == null) {
                LogUtil.error("NativeMediaRecyclerAdapter", "生成视图失败", new Exception("不支持的类型:" + ad.getAdPatternType()));
                return;
            }
            holder.frame.addView(view);
            ad.onExposured(view);
            view.setOnClickListener(new RecyclerAdClickListener(ad));
            if (ad.getAdPatternType() == AdPatternType.NATIVE_VIDEO) {
                if (ad.isVideoLoaded()) {
                    ((AdNative2Image2Text) view).bindAd(ad, this.autoPlay);
                } else {
                    ad.preLoadVideo(); // 预加载
                }
            }
        } catch (Exception e) {
            LogUtil.error("NativeMediaRecyclerAdapter", "生成视图失败", e);
        }
    }
    public void replaceItems(List items) {
        // Clears the old list before swapping unless the same list is passed again, so an outside
        // holder of the old list sees it emptied.
        if (this.items != items) {
            this.items.clear();
        }
        this.items = items;
    }
    // 添加进广告
    public void setAds(Map<Integer, NativeMediaADData> ads, boolean clickable) {
        // Stored first, so it takes effect even when the list is empty.
        this.clickable = clickable;
        // With no rows the map is neither stored nor inserted; only a refresh is sent.
        if (this.items == null || this.items.size() == 0) {
            notifyDataSetChanged();
            return;
        }
        this.adsByPosition = ads;
        if (this.adsByPosition != null) {
            // Counting from 1 and stopping after 3 means at most three video ads are preloaded up
            // front.
            int preCacheVideoCount = 1;
            for (int position : this.adsByPosition.keySet()) {
                // Bounds use the growing size and each insert shifts later rows by one; e.g. rows
                // A,B,C,D with ads keyed 1 and 3 taken in that order become A,X,B,Y,C,D. A key
                // equal to the row count is skipped.
                if (position >= 0 && position < this.items.size() && this.adsByPosition.get(position) != null) {

                    this.items.add(position, this.adsByPosition.get(position));
                    if (this.adsByPosition.get(position).getAdPatternType() == AdPatternType.NATIVE_VIDEO && preCacheVideoCount <= 3) {
                        // 提前加载前 3 个广告的视频
                        this.adsByPosition.get(position).preLoadVideo();
                        preCacheVideoCount++;
                    }
                }
            }
            // Runs only for a non-null map; one full refresh covers all inserts.
            notifyDataSetChanged();
        }
    }

    // 该位置是否有广告
    private boolean hasAd(int position) {
        // Looks up by map key, the index the ad was inserted at.
        return this.adsByPosition != null && this.adsByPosition.get(position) != null;
    }

    // 移除 item 的方法
    private void removeItem(int position) {
        // Out-of-range positions do nothing.
        if (position >= 0 && position < this.items.size()) {
            this.items.remove(position);
            notifyItemRemoved(position);
            // Starts from 0 and covers every remaining row, so each is rebound.
            notifyItemRangeChanged(0, this.items.size());
        }
    }

    // 恢复之前暂停的视频
    private void resumeVideos() {
        // Plays every ad the latest pauseVideos recorded; the list is kept afterwards.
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

            // A fresh list per pause, so only ads stopped this time are resumed.
            this.playingAds = new ArrayList();

            while (iterator.hasNext()) {
                int position = ((Integer) iterator.next()).intValue();
                NativeMediaADData ad = this.adsByPosition.get(position);
                // Only playing video ads are stopped and recorded.
                if (ad != null && ad.getAdPatternType() == AdPatternType.NATIVE_VIDEO && ad.isPlaying()) {
                    ad.stop();
                    this.playingAds.add(ad);
                }
            }
        }
    }
    private void destroyAds() {
        if (this.adsByPosition != null) {
            // Every non-null ad in the map is destroyed; items still refers to them.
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
            // The tag holds the row index set at bind time; a non-Integer tag throws and is caught
            // and printed.
            if (v.getTag() != null) {
                try {
                    int position = ((Integer) v.getTag()).intValue();

                    if (position >= 0 && position < items.size()) {
                        items.remove(position);
                        // The removal is announced by position, and the range change from 0
                        // rebinds all rows so later close buttons get their shifted indices.
                        notifyItemRemoved(position);
                        notifyItemRangeChanged(0, items.size());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };


    final class RecyclerFrameHolder extends RecyclerView.ViewHolder {
        public FrameLayout frame;

        public RecyclerFrameHolder(View view) {
            super(view);
            // The item view must be a FrameLayout; onCreateViewHolder creates its frame holders
            // with one.
            this.frame = (FrameLayout) view;
        }
    }
}
