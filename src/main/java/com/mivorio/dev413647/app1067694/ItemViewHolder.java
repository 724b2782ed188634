package com.mivorio.dev413647.app1067694;

import android.databinding.ViewDataBinding;
import android.support.v4.f.b;
import android.support.v7.widget.RecyclerView;

import com.bumptech.glide.f.b_2;

import java.util.Set;

/**
 * Holds a binding, a set of items and a request exposed through ItemState. The request stays null
 * until setRequest is called.
 */
public final class ItemViewHolder extends RecyclerView.ViewHolder implements ItemState
{
    public final ViewDataBinding binding;
    public Set<Item> items;
    private b_2 request;
    
    @Override
    public final void setRequest(final b_2 request) {
        this.request = request;
    }
    
    @Override
    public final b_2 getRequest() {
        return this.request;
    }
    
    /**
     * The binding is stored before the holder passes itself back to it, so the field is already
     * set by then.
     */
    public ItemViewHolder(final ViewDataBinding viewDataBinding) {
        super(viewDataBinding.d);
        this.items = new b<Item>();
        this.binding = viewDataBinding;
        viewDataBinding.a(48, this);
    }
}
