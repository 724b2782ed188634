package com.mivorio.dev413647.app1067694;

import com.bumptech.glide.request.Request;

/**
 * Keeps the Glide request that loads an item's image.
 */
public interface ItemState {
    void setRequest(Request request);

    Request getRequest();
}
