package com.mivorio.dev413647.app1067694;

/**
 * Binding variable ids, as the data-binding generator writes them. ItemViewHolder binds itself
 * under id 48.
 */
public class BR {
    public static final int _all = 0;
    public static final int holder = 48;
}
