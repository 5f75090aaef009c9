/*
 * Adapts a mixed list for a ListView in which ad rows are native ad data objects rather than ready
 * views. setAdData splices NativeADDataRef entries into the content list at the map's keys. For
 * each ad row, getView builds a fresh layout chosen by its pattern type and fills in the title,
 * text and images. Each built ad view reports an exposure and forwards clicks to its ad, and when
 * showClose is set its close button removes that row from the list. Rows that are not ad data are
 * built by the subclass through createPlaceholderView.
 */
package com.calvoria.ij.ads.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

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
 * 自定义模板的适配器
 */
public abstract class NativeCustomListAdapter extends BaseAdapter{

    private List items=new ArrayList();
    private Map<Integer, NativeADDataRef> adDataMap;
    /**
     * Set by setAdData and read when ad views are built, it decides whether close buttons are
     * visible and clickable.
     */
    private boolean showClose;

    private Context context;
    public NativeCustomListAdapter(Context context){
        super();
        this.context = context;
    }

    public void setItems(List items) {
        if (this.items != items) {
            this.items.clear();
        }
        // Clears an old list before replacing it, so a list still held by the previous caller is
        // emptied as well; the same list given again is kept.
        this.items = items;
    }

    public void setAdData(Map<Integer, NativeADDataRef> adDataMap, boolean showClose){
        // It is stored before the empty-list return, so a later getView still uses it even if no
        // ads were inserted.
        this.showClose = showClose;
        if (this.items ==null || this.items.size() ==0) {
            return;
        }
        this.adDataMap = adDataMap;
        if (this.adDataMap != null) {
            Set<Integer> set = this.adDataMap.keySet();
            Iterator<Integer> iter = set.iterator();
            while (iter.hasNext()) {
                Integer key = iter.next();
                // Keys outside 0..size-1 and null entries are skipped, and each insert shifts the
                // later rows; for example, [a, b, c] with key 2 becomes [a, b, ad, c].
                if (key >= 0 && key < items.size() && this.adDataMap.get(key) != null) {
                    items.add(key, this.adDataMap.get(key));
                }
            }
            notifyDataSetChanged();
        }
    }

    private boolean hasAdAt(int position){
        return this.adDataMap != null && this.adDataMap.get(position) != null;
    }

    /**
     * Builds a fresh ad view on every call and never reuses convertView. Returns an empty view on
     * an unknown pattern type or any exception.
     */
    private View createAdView(int position) {
        View view = null;

        try {
            // A row that is not a NativeADDataRef throws ClassCastException here, and the catch
            // turns that into an empty view.
            NativeADDataRef ad = (NativeADDataRef)items.get(position);
            if (ad.getAdPatternType() == AdPatternType.NATIVE_3IMAGE) {
                AdNative3Image ad3Image = new AdNative3Image(context);
                ad3Image.setText(ad.getDesc());
                ad3Image.setTitle(ad.getTitle());
                ad3Image.setImages(ad.getImgList());
                ad3Image.closeButton.setVisibility(showClose ? View.VISIBLE: View.GONE);
                // The tag holds the row position at build time, and itemClickListener reads it to
                // remove that row. Because getView rebuilds ad views after each change, the tag
                // follows the current position.
                ad3Image.closeButton.setTag(position);
                ad3Image.closeButton.setOnClickListener(showClose ? itemClickListener: null);
                view =ad3Image;

            }
            else if (ad.getAdPatternType() == AdPatternType.NATIVE_2IMAGE_2TEXT || ad.getAdPatternType() == AdPatternType.NATIVE_VIDEO) {
                // Video ads share the two-image, two-text layout, with the media view hidden and
                // the big image shown instead.
                AdNative2Image2Text native2Image2Text = new AdNative2Image2Text(context);
                native2Image2Text.setTitle(ad.getTitle());
                native2Image2Text.setText(ad.getDesc());
                native2Image2Text.setBigImage(ad.getImgUrl());
                native2Image2Text.setLogoImage(ad.getIconUrl());
                native2Image2Text.mediaView.setVisibility(View.GONE);
                native2Image2Text.bigImage.setVisibility(View.VISIBLE);
                native2Image2Text.closeButton.setVisibility(showClose ? View.VISIBLE: View.GONE);
                native2Image2Text.closeButton.setTag(position);
                native2Image2Text.closeButton.setOnClickListener(showClose ? itemClickListener: null);
                view = native2Image2Text;
            }
            else if (ad.getAdPatternType() == AdPatternType.NATIVE_1IMAGE_2TEXT) {
                AdNative1Image2Text native1Image2Text = new AdNative1Image2Text(context);
                native1Image2Text.setLogoImage(ad.getIconUrl());
                native1Image2Text.setTitle(ad.getTitle());
                native1Image2Text.setText(ad.getDesc());
                native1Image2Text.closeButton.setVisibility(showClose ? View.VISIBLE: View.GONE);
                native1Image2Text.closeButton.setTag(position);
                native1Image2Text.closeButton.setOnClickListener(showClose ? itemClickListener: null);
                view = native1Image2Text;
            }

            if (view != null) {
                // An exposure is reported only when a view was built, and the whole view forwards
                // its clicks to this ad.
                ad.onExposured(view);
                view.setOnClickListener(new ListAdClickListener(ad));
            }
            else {
                LogUtil.error("NativeCustomRecyclerAdapter", "生成视图失败", new Exception("不支持的类型:" + ad.getAdPatternType()));

            }
        }
        catch (Exception e) {
            LogUtil.error("NativeCustomRecyclerAdapter", "生成视图失败", e);
        }

        return view != null ? view : new View(context);
    }

    /**
     * Holds one ad, so each built view reports clicks against its own row's data; a null ad makes
     * clicks do nothing.
     */
    final class ListAdClickListener implements View.OnClickListener {
        private NativeADDataRef ad;

        private ListAdClickListener(NativeADDataRef ad) {
            this.ad = ad;
        }

        @Override
        public final void onClick(View view) {
            if (this.ad != null) {
                this.ad.onClicked(view);
            }
        }
    }

    private void removeItem(int position) {
        // Positions outside the current list are ignored.
        if (position >= 0 && position < items.size()) {
            items.remove(position);
            notifyDataSetChanged();
        }
    }

    /**
     * One listener serves every close button and tells them apart by tag; the catch covers a tag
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

    public abstract View createPlaceholderView(int position, View convertView, ViewGroup parent);
    // override count
    @Override
    public int getCount() {
        return items == null ? 0: items.size();
    }

    @Override
    public Object getItem(int position) {
        return items == null ? null:items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids shift when ads are inserted or rows are removed.
        return position;
    }
    //------------Convert type--------------//
    public int getItemViewType(int position) {
        // Ad data rows map to MODE_TWO and all other rows to MODE_ONE. The value minus one is the
        // view type index that getView looks up in ModeType.getValues().
        int type=(this.items.get(position) instanceof NativeADDataRef ? ModeType.MODE_TWO:ModeType.MODE_ONE);
        return type-1;
    }
    @Override
    public int getViewTypeCount() {
        return ModeType.getValues().length;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(ModeType.getValues()[getItemViewType(position)]==ModeType.MODE_TWO)
            return createAdView(position);
        else
           return createPlaceholderView(position, convertView, parent);
    }
}
