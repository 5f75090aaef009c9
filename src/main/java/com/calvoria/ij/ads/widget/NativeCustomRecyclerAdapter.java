/*
 * Adapts a mixed list for a RecyclerView in which ad rows are native ad data. setAdData splices
 * NativeADDataRef entries into the content list at the map's keys, and onCreateViewHolder gives ad
 * rows an empty FrameLayout holder. On every bind, bindAdView fills that container with a layout
 * chosen by the ad's pattern type. Each bound ad view reports an exposure and forwards clicks to
 * its ad, and with showClose set its close button removes the row through removeItem. Other rows
 * use holders from createPlaceholderHolder and are not bound here.
 */
package com.calvoria.ij.ads.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.calvoria.ij.util.LogUtil;
import com.calvoria.ij.util.ModeType;
import com.calvoria.ij.v.view.AdNative1Image2Text;
import com.calvoria.ij.v.view.AdNative2Image2Text;
import com.calvoria.ij.v.view.AdNative3Image;
import com.qq.e.ads.nativ.NativeADDataRef;
import com.qq.e.comm.constants.AdPatternType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 自定义模板的适配器,将广告加在已有数据源中
 */
public abstract class NativeCustomRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    /**
     * This is the same list object given to setItems, so ads spliced in by setAdData also appear
     * in the caller's list.
     */
    private List items=new ArrayList();
    private Map<Integer, NativeADDataRef> adDataMap;
    private boolean showClose;

    private Context context;
    public NativeCustomRecyclerAdapter(Context context){
        super();
        this.context = context;
    }

    /**
     * Builds a new layout on each bind instead of reusing the container's previous child, so the
     * texts, images and close-button tag match the row being bound. An unsupported pattern type
     * leaves the container empty, and any exception is logged instead of thrown.
     */
    private void bindAdView(FrameViewHolder holder, int position) {
        try {
            // A non-ad row would throw ClassCastException here, but onBindViewHolder calls this
            // only for FrameViewHolder rows, and onCreateViewHolder makes those only for ad data.
            NativeADDataRef ad = (NativeADDataRef)items.get(position);
            //该方法首先清除当前所有子窗体
            holder.container.removeAllViews();
            View lastView =null;
            if (ad.getAdPatternType() == AdPatternType.NATIVE_3IMAGE) {
                AdNative3Image ad3Image = new AdNative3Image(context);
                ad3Image.setText(ad.getDesc());
                ad3Image.setTitle(ad.getTitle());
                ad3Image.setImages(ad.getImgList());
                ad3Image.closeButton.setVisibility(showClose ? View.VISIBLE: View.GONE);
                // The tag is the adapter position at bind time, and itemClickListener reads it
                // back to remove this row.
                ad3Image.closeButton.setTag(position);
                ad3Image.closeButton.setOnClickListener(showClose ? itemClickListener: null);
                lastView=ad3Image;

            }
            else if (ad.getAdPatternType() == AdPatternType.NATIVE_2IMAGE_2TEXT || ad.getAdPatternType() == AdPatternType.NATIVE_VIDEO) {
                // Video ads reuse the two-image, two-text layout, with its media view hidden and
                // the big image shown.
                AdNative2Image2Text native2Image2Text = new AdNative2Image2Text(context);
                native2Image2Text.setTitle(ad.getTitle());
                native2Image2Text.setText(ad.getDesc());
                native2Image2Text.setBigImage(ad.getImgUrl());
                native2Image2Text.setLogoImage(ad.getIconUrl());
                native2Image2Text.mediaView.setVisibility(View.GONE);
                native2Image2Text.bigImage.setVisibility(View.VISIBLE);
                native2Image2Text.closeButton.setVisibility(showClose ? View.VISIBLE: View.GONE);
                native2Image2Text.closeButton.setTag(position);
                native2Image2Text.closeButton.setOnClickListener(showClose ? itemClickListener: null); //将关闭按钮关闭事件绑定
                lastView=native2Image2Text;
            }
            else if (ad.getAdPatternType() == AdPatternType.NATIVE_1IMAGE_2TEXT) {
                AdNative1Image2Text native1Image2Text = new AdNative1Image2Text(context);
                native1Image2Text.setLogoImage(ad.getIconUrl());
                native1Image2Text.setTitle(ad.getTitle());
                native1Image2Text.setText(ad.getDesc());
                native1Image2Text.closeButton.setVisibility(showClose ? View.VISIBLE: View.GONE);
                native1Image2Text.closeButton.setTag(position);
                native1Image2Text.closeButton.setOnClickListener(showClose ? itemClickListener: null);
                lastView = native1Image2Text;
            }
            if (lastView != null) {
                holder.container.addView(lastView); //因为是viewHolder 重用的，所以这里需要进行添加
                ad.onExposured(lastView); //对广告进行曝光
                lastView.setOnClickListener(new RecyclerAdClickListener(ad)); //点击广告视图时上报点击
            }
            else {
                LogUtil.error("NativeCustomRecyclerAdapter", "生成视图失败",new Exception("不支持的类型:" + ad.getAdPatternType()));
            }
        }
        catch (Exception e) {
            LogUtil.error("NativeCustomRecyclerAdapter", "生成视图失败", e);
        }
    }
    public void setItems(List items) {
        if (this.items != items) {
            this.items.clear();
        }
        this.items = items;
    }

    public void setAdData(Map<Integer, NativeADDataRef> adDataMap, boolean showClose){
        // It is saved before the empty-list return, so a later bind still honours it even when no
        // ads were inserted.
        this.showClose = showClose;
        if (this.items ==null || this.items.size() == 0) {
            return;
        }
        this.adDataMap = adDataMap;
        if (this.adDataMap != null) {
            Set<Integer> set = this.adDataMap.keySet();
            Iterator<Integer> iter = set.iterator();
            while (iter.hasNext()) {
                Integer key = iter.next();
                // Keys outside 0..size-1 and null entries are skipped; for example, [a, b, c] with
                // key 1 becomes [a, ad, b, c], so getItemCount rises from 3 to 4.
                if (key >= 0 && key < items.size() && this.adDataMap.get(key) != null) {
                    items.add(key, this.adDataMap.get(key)); //直接在源数据上进行拼接
                }
            }
            notifyDataSetChanged(); //刷新数据源,直接刷新数据源
        }
    }

    private boolean hasAdAt(int position){
        return this.adDataMap != null && this.adDataMap.get(position) != null;
    }

    /**
     * Holds one ad, so each view reports clicks against its own data; a null ad makes clicks do
     * nothing.
     */
    final class RecyclerAdClickListener implements View.OnClickListener {
        private NativeADDataRef ad;

        private RecyclerAdClickListener(NativeADDataRef ad) {
            this.ad = ad;
        }

        @Override
        public final void onClick(View view) {
            if (this.ad != null) {
                this.ad.onClicked(view);
            }
        }
    }

    final class FrameViewHolder extends RecyclerView.ViewHolder {
        public FrameLayout container;

        public FrameViewHolder(View itemView) {
            super(itemView);
            // The cast holds because onCreateViewHolder always builds this holder around a new
            // FrameLayout.
            container = (FrameLayout)itemView;
        }
    }

    private void removeItem(int position) {
        // A tag outside the current list, such as a position already removed, is ignored.
        if (position >= 0 && position < items.size()) {
            items.remove(position);
            notifyItemRemoved(position);
            // Rebinds every remaining row so the position tags stored on close buttons match the
            // shifted positions.
            notifyItemRangeChanged(0, items.size());
        }
    }

    /**
     * One listener serves all close buttons and tells them apart by tag; the catch covers a tag
     * that is not an Integer.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v.getTag() != null) {
                try {
                    int position = (Integer)v.getTag();
                    removeItem(position);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    };

    public abstract RecyclerView.ViewHolder createPlaceholderHolder();
    public abstract void onItemsChanged();
    // override count
    @Override
    public int getItemCount() {
        return items == null ? 0: items.size();
    }

    //------------Convert type--------------//
    public int getItemViewType(int position) {
        // Ad data maps to MODE_TWO and everything else to MODE_ONE. The value minus one is the
        // viewType that onCreateViewHolder looks up in ModeType.getValues(), so that array's order
        // must match.
        int type=(this.items.get(position) instanceof NativeADDataRef ? ModeType.MODE_TWO:ModeType.MODE_ONE);
        return type-1;
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if(ModeType.getValues()[viewType]==ModeType.MODE_TWO)
           return new FrameViewHolder(new FrameLayout(this.context));
        else
           return createPlaceholderHolder();
    }
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof FrameViewHolder) {
            bindAdView((FrameViewHolder)holder, position);
        }
    }
}
