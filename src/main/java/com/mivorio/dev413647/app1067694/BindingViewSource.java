/*
 * Contract for taking four designated views out of a data binding; BindingViewFinder returns null
 * for bindings it does not recognise.
 */
package com.mivorio.dev413647.app1067694;

import android.databinding.ViewDataBinding;
import android.view.View;

public interface BindingViewSource {
    View getPrimaryView(ViewDataBinding binding) ;
    View getSecondaryView(ViewDataBinding binding) ;
    View getTertiaryView(ViewDataBinding binding) ;
    View getQuaternaryView(ViewDataBinding binding) ;
}
