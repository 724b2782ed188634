/*
 * Binds the item layout's four views by id and holds an ItemViewHolder variable. The constructor
 * collects the views through mapBindings into slots 0 to 3, tags the root and requests a first
 * rebind. executeBindings writes nothing, so setting the holder only stores it and changes no
 * view.
 */
package com.mivorio.dev413647.app1067694.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mivorio.dev413647.app1067694.BR;
import com.mivorio.dev413647.app1067694.ItemViewHolder;
import com.mivorio.dev413647.app1067694.R;

/**
 * Binding of layout/item, as the data-binding generator writes it: the four views by id and the
 * holder variable.
 */
public class ItemBinding extends ViewDataBinding {

    /**
     * Maps each view id to its slot in the array that mapBindings returns. The constructor reads
     * slots 0 to 3 in this order.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    static {
        sViewsWithIds.put(R.id.primaryView, 0);
        sViewsWithIds.put(R.id.secondaryView, 1);
        sViewsWithIds.put(R.id.tertiaryView, 2);
        sViewsWithIds.put(R.id.quaternaryView, 3);
    }

    public final View primaryView;
    public final View secondaryView;
    public final View tertiaryView;
    public final View quaternaryView;
    private ItemViewHolder mHolder;

    public ItemBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        final Object[] bindings = mapBindings(bindingComponent, root, 4, null, sViewsWithIds);
        this.primaryView = (View) bindings[0];
        this.secondaryView = (View) bindings[1];
        this.tertiaryView = (View) bindings[2];
        this.quaternaryView = (View) bindings[3];
        setRootTag(root);
        invalidateAll();
    }

    public static ItemBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return bind(inflater.inflate(R.layout.item, root, attachToRoot));
    }

    public static ItemBinding bind(View view) {
        return new ItemBinding(null, view);
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Only the holder variable is accepted. Any other id returns false and leaves the binding
        // unchanged.
        if (BR.holder == variableId) {
            mHolder = (ItemViewHolder) variable;
            return true;
        }
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
    }

    @Override
    public void invalidateAll() {
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        // Always false, because no binding work is ever queued.
        return false;
    }
}
