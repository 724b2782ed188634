/*
 * RecyclerView holder that keeps its data binding, a set of Item objects and a Glide Request for
 * the ItemState contract. The constructor registers the holder itself as a binding variable, so
 * layout expressions can reach it.
 */
package com.mivorio.dev413647.app1067694;

import android.databinding.ViewDataBinding;
import android.support.v4.util.ArraySet;
import android.support.v7.widget.RecyclerView;

import com.bumptech.glide.request.Request;

import java.util.Set;

public final class ItemViewHolder extends RecyclerView.ViewHolder implements ItemState
{
    public final ViewDataBinding binding;
    public Set<Item> items;
    private Request request;
    
    @Override
    public final void setRequest(final Request request) {
        this.request = request;
    }
    
    @Override
    public final Request getRequest() {
        return this.request;
    }
    
    public ItemViewHolder(final ViewDataBinding viewDataBinding) {
        super(viewDataBinding.getRoot());
        // ArraySet keeps small per-row sets compact.
        this.items = new ArraySet<Item>();
        this.binding = viewDataBinding;
        // The holder registers itself only after the binding field is set, so the binding never
        // sees a half-built holder.
        viewDataBinding.setVariable(48, this);
    }
}
