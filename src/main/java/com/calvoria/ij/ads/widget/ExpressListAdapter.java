/*
 * Adapts a mixed list for a ListView. setItems supplies the content list, and setExpressViews
 * splices ad views into it at the map's keys. Rows holding a View are returned directly, and every
 * other row is built by the subclass through createPlaceholderView. Each time an ad row is shown
 * it is detached from any earlier parent and, if it is a NativeExpressADView, rendered again. The
 * list holds both kinds of object, so a row's view type is decided by its class alone.
 */
package com.calvoria.ij.ads.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.calvoria.ij.util.ModeType;
import com.qq.e.ads.nativ.NativeExpressADView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 模板广告的列表适配器，将广告视图加在已有数据源中
 */
public abstract class ExpressListAdapter extends BaseAdapter{

	/**
	 * This is the same list object passed to setItems, so the inserts made in setExpressViews also
	 * appear in the caller's list.
	 */
	private List items=new ArrayList();
	private Map<Integer, View> expressViewMap;
	
	private Context context;
	public ExpressListAdapter(Context context){
		super();
		this.context = context;
	}
	
	public void setItems(List items) {
		if (this.items != items) {
			this.items.clear();
		}
		this.items = items;
	}
	
	public void setExpressViews(Map<Integer, View> expressViewMap){
        if (this.items ==null || this.items.size() ==0) {
            notifyDataSetChanged();
            return;
        }
        this.expressViewMap = expressViewMap;
        if (this.expressViewMap != null) {
            Set<Integer> set = this.expressViewMap.keySet();
            Iterator<Integer> iter = set.iterator();
            while (iter.hasNext()) {
                Integer key = iter.next();
                // Keys outside 0..size-1 and null views are skipped, and each insert shifts the
                // later rows; for example, rows [a, b, c] with key 1 become [a, ad, b, c].
                if (key >= 0 && key < items.size() && this.expressViewMap.get(key) != null) {
                    items.add(key, this.expressViewMap.get(key));
                }
            }
            notifyDataSetChanged();
        }
	}
	
	private boolean hasViewAt(int position){
		return this.expressViewMap != null && this.expressViewMap.get(position) != null;
	}
	
	private View prepareView(int position) {
		View expressAdView = (View)items.get(position);
		if (expressAdView.getParent() != null) {
			((ViewGroup)expressAdView.getParent()).removeView(expressAdView);
		}
		if (expressAdView instanceof NativeExpressADView) {
			((NativeExpressADView)expressAdView).render();
		}
		
		return expressAdView;
	}
	
	private void removeItem(int position) {
		items.remove(position);
		notifyDataSetChanged();
	}
	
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
		return position;
	}
	//------------Convert type--------------//
	public int getItemViewType(int position) {
		// The value minus one is the view type index that getView looks up in
		// ModeType.getValues(), so that array's order must match these two values.
		int type=(this.items.get(position) instanceof View? ModeType.MODE_TWO:ModeType.MODE_ONE);
		return type-1;
	}
	@Override
	public int getViewTypeCount() {
		return ModeType.getValues().length;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(ModeType.getValues()[getItemViewType(position)]==ModeType.MODE_TWO){
			View expressAdView = (View)items.get(position);
			if (expressAdView.getParent() != null) {
				((ViewGroup)expressAdView.getParent()).removeView(expressAdView);
			}
			if (expressAdView instanceof NativeExpressADView) {
				((NativeExpressADView)expressAdView).render();
			}
			return expressAdView;
		}else
			return createPlaceholderView(position, convertView, parent);
	}

}
