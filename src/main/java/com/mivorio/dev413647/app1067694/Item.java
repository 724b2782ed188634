package com.mivorio.dev413647.app1067694;

/**
 * An element shown by an ItemViewHolder.
 */
public class Item {
}
