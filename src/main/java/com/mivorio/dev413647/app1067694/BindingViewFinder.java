/*
 * Implements BindingViewSource for ItemBinding, returning one of its four named child views; any
 * other binding, and null (for which instanceof is false), gives null.
 */
package com.mivorio.dev413647.app1067694;

import android.databinding.ViewDataBinding;
import android.view.View;

import com.mivorio.dev413647.app1067694.databinding.ItemBinding;

public final class BindingViewFinder implements BindingViewSource {

    @Override
    public View getPrimaryView(ViewDataBinding binding) {
        // The same instanceof check guards every getter, so a different layout's binding never
        // raises ClassCastException.
        if (binding instanceof ItemBinding) {
            return ((ItemBinding) binding).primaryView;
        } else {
            return null;
        }
    }

    @Override
    public View getSecondaryView(ViewDataBinding binding) {
        if (binding instanceof ItemBinding) {
            return ((ItemBinding) binding).secondaryView;
        } else {
            return null;
        }
    }

    @Override
    public View getTertiaryView(ViewDataBinding binding) {
        if (binding instanceof ItemBinding) {
            return ((ItemBinding) binding).tertiaryView;
        } else {
            return null;
        }
    }

    @Override
    public View getQuaternaryView(ViewDataBinding binding) {
        if (binding instanceof ItemBinding) {
            return ((ItemBinding) binding).quaternaryView;
        } else {
            return null;
        }
    }
}
