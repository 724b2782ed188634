/*
 * Callback that receives the clicked view together with its ItemViewHolder.
 */
package com.mivorio.dev413647.app1067694;

import android.view.View;

public interface OnItemClickListener {
    void onItemClick(View v, ItemViewHolder holder);
}
