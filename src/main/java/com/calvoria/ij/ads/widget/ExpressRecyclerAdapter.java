/*
 * Adapts a mixed list for a RecyclerView. setItems supplies the content rows, and setExpressViews
 * splices ad views into that list at the map's keys. A row whose object is a View gets a
 * FrameLayout holder, while other rows get a holder from createPlaceholderHolder. On binding, the
 * ad view is moved into the holder's container and, if it is a NativeExpressADView, rendered
 * again. onBindViewHolder fills only express holders; placeholder holders are left as the subclass
 * created them.
 */
package com.calvoria.ij.ads.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.calvoria.ij.util.ModeType;
import com.qq.e.ads.nativ.NativeExpressADView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 模板广告的 RecyclerView 适配器，将广告视图加在已有数据源中，展示时进行渲染
 */
public abstract class ExpressRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

	/**
	 * This is the list object passed to setItems, so ad views inserted by setExpressViews land in
	 * the caller's list too.
	 */
	private List items=new ArrayList();
	private Map<Integer, View> expressViewMap;
	
	private Context context;
	public ExpressRecyclerAdapter(Context context){
		super();
		this.context = context;
	}
	
	private void bindExpressView(ExpressViewHolder holder, int position) {
        View expressAdView = (View)items.get(position);
        //每次重新渲染，相当于一个重用设计
        holder.container.removeAllViews(); //去除原有view 从头添加
		if (expressAdView.getParent() != null) {
			((ViewGroup)expressAdView.getParent()).removeView(expressAdView);
		}
        holder.container.addView(expressAdView);
		if (expressAdView instanceof NativeExpressADView) {
			((NativeExpressADView)expressAdView).render();
		}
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
				// Invalid keys and null views are skipped; for example, rows [a, b] with key 0
				// become [ad, a, b], and getItemCount goes from 2 to 3.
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
	
	final class ExpressViewHolder extends RecyclerView.ViewHolder {
		public FrameLayout container;
		public ExpressViewHolder(View itemView) {
			super(itemView);
			// The cast holds because onCreateViewHolder always passes a new FrameLayout for this
			// holder.
			container = (FrameLayout)itemView;

		}
	}
	
	private void removeItem(int position) {
		// Unchecked index. The refresh range rebinds every remaining row.
		items.remove(position);
		notifyItemRemoved(position);
		notifyItemRangeChanged(0, items.size());
	}
	
	public abstract RecyclerView.ViewHolder createPlaceholderHolder();
    public abstract void onItemsChanged();
	// override count
	@Override
	public int getItemCount() {
		return items == null ? 0: items.size();
	}
	
	//------------Convert type--------------//
	public int getItemViewType(int position) {
		int type=(this.items.get(position) instanceof View? ModeType.MODE_TWO:ModeType.MODE_ONE);
		return type-1;
	}
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// viewType is the index returned by getItemViewType, which is the ModeType value minus
		// one.
		if(ModeType.getValues()[viewType]==ModeType.MODE_TWO)
			return new ExpressViewHolder(new FrameLayout(this.context));
		else
			return createPlaceholderHolder();
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		if (holder instanceof ExpressViewHolder) {
            View expressAdView = (View)items.get(position);
            //每次重新渲染，相当于一个重用设计
			ExpressViewHolder expressHolder=(ExpressViewHolder)holder;
			expressHolder.container.removeAllViews();
			// The ad view may still sit in another recycled holder's container, and addView fails
			// on a child that already has a parent, so it is detached first.
			if (expressAdView.getParent() != null) {
				((ViewGroup)expressAdView.getParent()).removeView(expressAdView);
			}
			expressHolder.container.addView(expressAdView);
			if (expressAdView instanceof NativeExpressADView) {
				((NativeExpressADView)expressAdView).render();
			}
		}
	}
}
