/*
 * Single-method contract returning one view taken from a data binding.
 */
package com.mivorio.dev413647.app1067694;

import android.databinding.ViewDataBinding;
import android.view.View;

public interface ItemImageViewProvider {
    View getItemImageViewFromBinding(ViewDataBinding binding);
}
